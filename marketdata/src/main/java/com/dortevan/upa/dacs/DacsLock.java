package com.dortevan.upa.dacs;

import java.nio.ByteBuffer;

/**
 * Information defining a lock to associate with an item.
 */
public interface DacsLock
{
    /**
     * Set DacsLock's ByteBuffer data.
     *
     * @param data - the user specified ByteBuffer to hold the DacsLock data.
     */
    void data(ByteBuffer data);

    /**
     * Return DacsLock's ByteBuffer data.
     *
     * @return ByteBuffer
     */
    ByteBuffer data();

    /**
     * Return DacsLock's data length in bytes.
     *
     * @return int
     */
    int length();

    /**
     * Return DacsLock's data ByteBuffer's position
     *
     * @return int
     */
    int startPosition();

    /**
     * It would copy this DacsLock's data to the data buffer of the destination DacsLock.
     *
     * @param destLock - the DacsLock to copy to
     * @param error -the DacsError to get back the error resulting from the copy
     * @return integer - return code
     */
    int copy(DacsLock destLock, DacsError error);

    /**
     * Return true if input DacsLocks data bytes match.
     *
     * @param inputLock - the DacsLock to compare with
     * @return boolean - true if the locks match
     */
    boolean equals(DacsLock inputLock);
}

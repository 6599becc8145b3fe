package com.dortevan.upa.dacs;

import java.nio.ByteBuffer;

/**
 * Provides the basic interface to the DACS LockParser and LockBuilder's dacsLib().
 */
public abstract class JDacsLock
{
    /**
     * It would create the DacsLock instance.
     *
     * @return DacsLock
     */
    public static DacsLock createLock()
    {
        // The returned lock has no buffer; set one with data() before it is written to.
        return new DacsLockImpl();
    }

    /**
     * It would return the DacsError instance containing the error code and errorText.
     *
     * @return DacsError
     */
    public static DacsError createDacsError()
    {
        return new DacsErrorImpl();
    }

    /**
     * It would create one singleton JDacsLockImpl object to access the DACS LockParser(jDacsLib)
     *
     * @return JDacsLock
     */
    public static JDacsLock createJDacsLock()
    {
        // Every call returns the same shared instance.
        return JDacsLockImpl.getSingleton();
    }

    /**
     * Combines the given DacsLocks and transfers the combined lock contents to the lock's ByteBuffer.
     *
     * @param lock A output param to the combined {@link DacsLock}.
     * @param classArray Array of DacsLocks to combine, min length = 1.
     * @param classArrayLength The number of valid locks in classArray, May be different than classArray.length.
     * @param error A DacsError to get returned error, or logging messages.
     * @return int.
     */
    public abstract int combineLock(DacsLock lock, DacsLock[] classArray, int classArrayLength, DacsError error);

    /**
     * Determines the data length, in bytes, of a lock calling combineLock().
     *
     * @param classArray Array of DacsLocks to combine, min length = 1.
     * @param classArrayLength The number of valid locks in classArray, May be different than classArray.length.
     * @param error A {@link DacsError} to get returned error, or logging messages.
     * @return int.
     */
    public abstract int calculateCombineLockLength(DacsLock[] classArray, int classArrayLength, DacsError error);

    /**
     * Creates a lock from the given values and transfers it to the lock's ByteBuffer.
     *
     * @param classId #define values of DACS_LOCK_USER_CLASS or DACS_LOCK_PROFILE
     * @param operation valid values are {@link DacsOperations#AND_OPERATION} or {@link DacsOperations#OR_OPERATION}
     * @param arrayData Array of userClasses, min length = 1.
     * @param arrayLength The number of valid userClasses in classArray, May be different than classArray.length.
     * @param lock A output param to validated {@link DacsLock}.
     * @param error A DacsError to get returned error, or logging messages.
     * @return int.
     */
    public abstract int createLock(int classId, char operation, long[] arrayData, int arrayLength, DacsLock lock, DacsError error);

    /**
     * Determines the data length, in bytes, of a lock calling DACS_GetLock.
     *
     * @param classId #define values of DACS_LOCK_USER_CLASS or DACS_LOCK_PROFILE
     * @param operation valid values are {@link DacsOperations#AND_OPERATION} or {@link DacsOperations#OR_OPERATION}
     * @param arrayData Array of userClasses, min length = 1.
     * @param arrayLength The number of valid userClasses in classArray, May be different than classArray.length.
     * @param error A DacsError to get returned error, or logging messages.
     * @return int.
     */
    public abstract int calculateLockLength(int classId, char operation, long [] arrayData, int arrayLength,DacsError error);

    /**
     * Returns true if input ByteBuffer's bytes match.
     *
     * @param bb0 - the ByteBuffer to compare with
     * @param bb1 - the ByteBuffer to compare with
     * @return boolean - true if the bytes match
     */
    public static boolean equals(ByteBuffer bb0, ByteBuffer bb1)
    {
        // Compares only the bytes between position and limit, using absolute reads so neither
        // buffer's position moves.
        int length = (bb0.limit() - bb0.position());
        // Different remaining lengths never match, and two empty remainders always match.
        if (bb1.limit() - bb1.position() != length) return false;
        // A buffer at position 2 with limit 6 matches any buffer whose 4 remaining bytes are
        // equal, whatever its position.
        for(int i = 0; i < length; ++i)
        {
            if (bb0.get(bb0.position()+i) == bb1.get(bb1.position()+i))
                continue;
            return false;
        }
        return true;
    }
}

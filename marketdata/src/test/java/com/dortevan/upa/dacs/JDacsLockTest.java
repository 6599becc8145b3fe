/*
 * Tests building DACS locks into caller-supplied byte buffers. createLock writes one lock,
 * calculateLockLength predicts its size, and combineLock joins several finished locks into a
 * larger buffer. Outputs are compared byte by byte from each lock's start position for its length.
 * Error codes are checked for a bad operator, a buffer that is too small, a malformed input lock,
 * an input lock that was never filled, and an empty lock list.
 */
package com.dortevan.upa.dacs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class JDacsLockTest
{
    private final JDacsLock _lib = JDacsLock.createJDacsLock();

    private DacsLock lock(int capacity)
    {
        // The capacity of the heap buffer is what lets a test force BUFFER_TOO_SMALL.
        DacsLock lock = JDacsLock.createLock();
        lock.data(ByteBuffer.allocate(capacity));
        return lock;
    }

    private static byte[] bytes(DacsLock lock)
    {
        byte[] bytes = new byte[lock.length()];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = lock.data().get(lock.startPosition() + i);
        return bytes;
    }

    @Test
    public void createLockWritesVersionServiceAndPEDigits()
    {
        DacsError error = JDacsLock.createDacsError();
        DacsLock lock = lock(16);
        // The array has three elements but the count is 2, so only the first two values are used
        // and the trailing 0 is ignored.
        assertEquals(DacsReturnCodes.NO_ERROR, _lib.createLock(257, DacsOperations.OR_OPERATION, new long[] {62, 63, 0}, 2, lock, error));
        // 03, service 0x0101, then 6 2 OR 6 3 EOF
        assertArrayEquals(new byte[] {0x03, 0x01, 0x01, 0x62, (byte)0xB6, 0x3C}, bytes(lock));
        // The predicted length for the same inputs equals the 6 bytes that were actually written.
        assertEquals(6, _lib.calculateLockLength(257, DacsOperations.OR_OPERATION, new long[] {62, 63}, 2, error));
    }

    @Test
    public void combineLockPutsEverySectionInOneLock()
    {
        DacsError error = JDacsLock.createDacsError();
        DacsLock first = lock(16);
        DacsLock second = lock(16);
        _lib.createLock(257, DacsOperations.OR_OPERATION, new long[] {62, 63}, 2, first, error);
        _lib.createLock(2, DacsOperations.AND_OPERATION, new long[] {5}, 1, second, error);
        DacsLock combined = lock(32);
        assertEquals(DacsReturnCodes.NO_ERROR, _lib.combineLock(combined, new DacsLock[] {first, second}, 2, error));
        // the first section now ends with EOS (0xD); the second starts on the next byte
        assertArrayEquals(new byte[] {0x03, 0x01, 0x01, 0x62, (byte)0xB6, 0x3D, 0x00, 0x02, 0x5C}, bytes(combined));
    }

    @Test
    public void badInputIsRefusedWithItsCode()
    {
        DacsError error = JDacsLock.createDacsError();
        assertEquals(DacsReturnCodes.BAD_OPERATOR, _lib.createLock(1, '+', new long[] {5}, 1, lock(16), error));
        // Three bytes cannot hold this lock, so the call refuses it.
        assertEquals(DacsReturnCodes.BUFFER_TOO_SMALL, _lib.createLock(1, DacsOperations.AND_OPERATION, new long[] {5}, 1, lock(3), error));

        DacsLock notALock = lock(4);
        notALock.data().put(new byte[] {0x03, 0x00, 0x01, 0x55}).flip();
        ((DacsLockImpl)notALock)._length = 4;
        DacsLock good = lock(16);
        _lib.createLock(1, DacsOperations.AND_OPERATION, new long[] {5}, 1, good, error);
        // the PE digits run to the end with no EOF nibble
        assertEquals(DacsReturnCodes.INVALID_LOCK, _lib.combineLock(lock(32), new DacsLock[] {good, notALock}, 2, error));
        // The second lock was never filled by createLock, and combining with it is refused with a
        // different code than a malformed lock.
        assertEquals(DacsReturnCodes.DACS_BAD_INPUT_LOCK, _lib.combineLock(lock(32), new DacsLock[] {good, lock(4)}, 2, error));
        // A zero count with no locks gives NO_LOCKS rather than an empty result.
        assertEquals(DacsReturnCodes.NO_LOCKS, _lib.combineLock(lock(32), new DacsLock[0], 0, error));
    }
}

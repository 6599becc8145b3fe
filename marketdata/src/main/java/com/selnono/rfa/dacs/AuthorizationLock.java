package com.selnono.rfa.dacs;

/**
 * A DACS lock: byte 0 is the version 3, then each service section holds a 2-byte service ID and
 * a nibble stream of decimal PE digits separated by the AND and OR operator nibbles, ended by
 * EOS (another section follows on the next byte boundary) or EOF (end of lock).
 */
public class AuthorizationLock
{
    /**
     * A nibble value with a meaning in the lock format.
     */
    public static final class LockOperator
    {
        private final int _value;

        private LockOperator(int value)
        {
            _value = value;
        }

        public int value()
        {
            return _value;
        }
    }

    public static final LockOperator LOCK_AND_OPERATOR = new LockOperator(10);
    public static final LockOperator LOCK_OR_OPERATOR = new LockOperator(11);
    public static final LockOperator LOCK_EOF_OPERATOR = new LockOperator(12);
    public static final LockOperator LOCK_EOS_OPERATOR = new LockOperator(13);
    public static final LockOperator LOCK_EXTEND_OPERATOR = new LockOperator(15);

    /**
     * Operators for building a lock: AND needs every PE, OR any one of them. They equal the
     * operator nibbles, which is also what a parsed AuthorizationStructuredServiceIDLock reports.
     */
    public static final int AND = 10;
    public static final int OR = 11;

    private byte[] _lock;

    /**
     * Wraps lock bytes; they must be at least 4 bytes of a version 3 lock.
     */
    public AuthorizationLock(byte[] lock) throws AuthorizationException
    {
        if (lock == null || lock.length < 4)
            throw new AuthorizationException("Invalid DACS Lock, bad length");
        if (lock[0] != 0x03)
            throw new AuthorizationException("Invalid DACS Lock, wrong version");
        _lock = lock.clone();
    }

    public AuthorizationLock(AuthorizationLock lock)
    {
        _lock = lock._lock.clone();
    }

    /**
     * Builds the lock of one service: operator AND needs every PE of the list, OR any one.
     */
    public AuthorizationLock(int serviceID, int operator, long[] PEs) throws AuthorizationException
    {
        char op = (operator == AND) ? '&' : ((operator == OR) ? '|' : ' ');
        ITEM_LOCK_TYPE itemLock = new ITEM_LOCK_TYPE();
        DACS_ERROR_TYPE error = jDacsLib.DACS_GetLock(serviceID, op, PEs, itemLock);
        if (error.get_dacs_error() != DACS_ERROR_TYPE.DACS_NO_ERROR)
            throw new AuthorizationException(error.get_dacs_errorText());
        _lock = itemLock.getBinaryLock();
    }

    public byte[] getAuthorizationLock()
    {
        return _lock;
    }
}

/*
 * Bridges DacsLock buffers to the jDacsLib library. combineLock and createLock copy their inputs
 * into the library's types, call DACS_CsLock or DACS_GetLock, and write the resulting binary lock
 * into the caller's lock buffer. The two calculate methods run the same operations against a
 * scratch buffer and return the resulting length, or -1 on failure. getSingleton must run before
 * any lock operation, because it creates the library handle kept in static state.
 */
package com.dortevan.upa.dacs;

import com.selnono.rfa.dacs.COMB_LOCK_TYPE;
import com.selnono.rfa.dacs.DACS_ERROR_TYPE;
import com.selnono.rfa.dacs.ITEM_LOCK_TYPE;
import com.selnono.rfa.dacs.jDacsLib;

import java.nio.ByteBuffer;

/**
 * Provides the interface to the DACS LockParser and LockBuilder's dacsLib().
 */
public class JDacsLockImpl extends JDacsLock
{
    /**
     * Both are process-wide; getSingleton creates them lazily and every later call reuses them.
     */
    private static JDacsLockImpl _jDacsLock;
    private static jDacsLib _dacsLibApi;

    private JDacsLockImpl(){}

    public static JDacsLock getSingleton()
    {
        if (_jDacsLock == null)
        {
            _jDacsLock = new JDacsLockImpl();
        }

        if (_dacsLibApi == null)
        {
            _dacsLibApi = new jDacsLib();
        }

        return _jDacsLock;
    }

    @Override
    public int combineLock(DacsLock lock, DacsLock[] classArray, int classArrayLength, DacsError error)
    {
        ITEM_LOCK_TYPE outputItemLock = new ITEM_LOCK_TYPE();
        COMB_LOCK_TYPE[] inputCombArray = new COMB_LOCK_TYPE[classArrayLength];

        // Each input lock's bytes are read by absolute index from its buffer's current position,
        // which is also recorded as its start, so the input buffers' positions do not move.
        for ( int i=0; i < classArrayLength; ++i )
        {
            byte[] inputByteArray = new byte[classArray[i].length()];
            DacsLockImpl dacsLockImpl = (DacsLockImpl)classArray[i];
            dacsLockImpl._startPosition =  dacsLockImpl._data.position();
            for (int j = 0;j < dacsLockImpl.length();j++)
            {
                inputByteArray[j] = dacsLockImpl._data.get(dacsLockImpl._startPosition + j);
            }

            inputCombArray[i] = new COMB_LOCK_TYPE(inputByteArray);
            inputByteArray = null;
        }

        // On a library error, the code and text are copied into error and the code is returned,
        // leaving the output lock untouched.
        DACS_ERROR_TYPE retError = _dacsLibApi.DACS_CsLock(outputItemLock, inputCombArray);

        // check if any error occurred calling combineLock
        if (retError.get_dacs_error() != DacsReturnCodes.NO_ERROR)
        {
            ((DacsErrorImpl)error)._errorId = retError.get_dacs_error();
            ((DacsErrorImpl)error)._text = retError.get_dacs_errorText();

            return ((DacsErrorImpl)error)._errorId;
        }

        DacsLockImpl dacsLockImpl = (DacsLockImpl)lock;
        // The output is written at the lock buffer's current position. It needs at least as many
        // free bytes as the combined binary lock; otherwise BUFFER_TOO_SMALL is reported with the
        // library's text for that code.
        dacsLockImpl._startPosition =  dacsLockImpl._data.position();

        byte[] itemLockBuffer  = outputItemLock.getBinaryLock();

        if ( ( dacsLockImpl._data.limit() -  dacsLockImpl._data.position()) < itemLockBuffer.length)
        {
            DACS_ERROR_TYPE errorType = new DACS_ERROR_TYPE(DacsReturnCodes.BUFFER_TOO_SMALL);
            ((DacsErrorImpl)error)._text = errorType.get_dacs_errorText();
            ((DacsErrorImpl)error)._errorId = DacsReturnCodes.BUFFER_TOO_SMALL;
            return DacsReturnCodes.BUFFER_TOO_SMALL;
        }
        for (int i=0; i < itemLockBuffer.length; i++)
        {
            dacsLockImpl._data.put(itemLockBuffer[i]);
        }
        dacsLockImpl._length = itemLockBuffer.length;
        dacsLockImpl._data.limit( dacsLockImpl._data.position() );
        dacsLockImpl._data.position( dacsLockImpl._startPosition );

        return DacsReturnCodes.NO_ERROR;
    }

    @Override
    public int calculateCombineLockLength(DacsLock[] classArray, int classArrayLength, DacsError error)
    {
        DacsLockImpl dacsLockImpl = new DacsLockImpl();
        // The scratch buffer is sized as the sum of the input lengths, for example 12 + 9 gives 21
        // bytes. A combined result larger than that fails with BUFFER_TOO_SMALL, and -1 is
        // returned.
        int lockLength =  0;
        for (int i=0; i < classArrayLength; ++i)
        {
            lockLength += classArray[i].length();
        }

        dacsLockImpl._data = ByteBuffer.allocate(lockLength);

        if (combineLock(dacsLockImpl, classArray, classArrayLength, error) == DacsReturnCodes.NO_ERROR)
        {
            return dacsLockImpl.length();
        }
        return -1 ;
    }

    public int createLock(int classId, char operation, long[] arrayData, int arrayLength, DacsLock lock, DacsError error)
    {
        // Only the first arrayLength values are passed to the library, so arrayData may be longer
        // than the count used.
        long[] inputArrayData =  new long [arrayLength];
        for ( int i=0; i< arrayLength; ++i )
        {
            inputArrayData[i] =  arrayData[i];
        }
        ITEM_LOCK_TYPE itemLock = new ITEM_LOCK_TYPE();
        DACS_ERROR_TYPE retError = _dacsLibApi.DACS_GetLock(classId, operation, inputArrayData, itemLock);
        inputArrayData = null;

        // check if any error occurred calling DACS_GetLock
        if (retError.get_dacs_error() != DacsReturnCodes.NO_ERROR)
        {
            ((DacsErrorImpl)error)._errorId = retError.get_dacs_error();
            ((DacsErrorImpl)error)._text = retError.get_dacs_errorText();

            return ((DacsErrorImpl)error)._errorId;
        }

        DacsLockImpl dacsLockImpl = (DacsLockImpl)lock;
        // Output handling matches combineLock: write at the current position, fail with
        // BUFFER_TOO_SMALL when space is short, then set position and limit around the new bytes.
        dacsLockImpl._startPosition =  dacsLockImpl._data.position();

        byte[] itemLockBuffer  = itemLock.getBinaryLock();

        itemLock = null;
        retError = null;

        if ( ( dacsLockImpl._data.limit() -  dacsLockImpl._data.position()) < itemLockBuffer.length)
        {
            DACS_ERROR_TYPE errorType = new DACS_ERROR_TYPE(DacsReturnCodes.BUFFER_TOO_SMALL);
            ((DacsErrorImpl)error)._text = errorType.get_dacs_errorText();
            ((DacsErrorImpl)error)._errorId = DacsReturnCodes.BUFFER_TOO_SMALL;
            return DacsReturnCodes.BUFFER_TOO_SMALL;
        }
        for (int i=0; i < itemLockBuffer.length; i++)
        {
            dacsLockImpl._data.put(itemLockBuffer[i]);
        }
        dacsLockImpl._length = itemLockBuffer.length;
        dacsLockImpl._data.limit( dacsLockImpl._data.position() );
        dacsLockImpl._data.position( dacsLockImpl._startPosition );

        return DacsReturnCodes.NO_ERROR;
    }

    public int calculateLockLength(int classId, char operation, long[] arrayData, int arrayLength,DacsError error)
    {
        DacsLockImpl dacsLock = new DacsLockImpl();
        // Capacity follows the inline size terms: for 2 values, 3 + 10 + 2 + 1 = 16 bytes. A lock
        // longer than this makes createLock fail, and -1 is returned.
        ByteBuffer bb = ByteBuffer.allocate(3 /* dacs header */+ (arrayLength * 5) /* variable encoded lock values */+ (arrayLength * 1) /* operators */ + 1 /* end marker */);
        dacsLock._data = bb;
        if (createLock(classId, operation, arrayData, arrayLength, dacsLock, error) == DacsReturnCodes.NO_ERROR)
        {
            return dacsLock.length();
        }
        // A return of -1 covers both library errors and a scratch buffer that is too small; error
        // holds the reason.
        return -1;
    }
}

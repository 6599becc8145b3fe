/*
 * Checks that AuthorizationLock encodes a service ID, an operator and a PE list into bytes that
 * AuthorizationLockUtility parses back into a single structured group. This holds for locks built
 * here and for one built by JDacsLock. Values outside the format must be refused with
 * AuthorizationException, both when building from parts and when reading bytes.
 */
package com.selnono.rfa.dacs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dortevan.upa.dacs.DacsLock;
import com.dortevan.upa.dacs.DacsOperations;
import com.dortevan.upa.dacs.JDacsLock;

import java.nio.ByteBuffer;

import org.junit.Test;

public class AuthorizationLockTest
{
    /**
     * Fails with the status text unless parsing reports SUCCESS; the data is an array with one
     * group per service.
     */
    private static AuthorizationStructuredServiceIDLock[] parse(AuthorizationLock lock)
    {
        AuthorizationLockResult result = AuthorizationLockUtility.getStructuredServiceIDLock(lock);
        assertEquals(result.getStatusText(), AuthorizationLockResult.SUCCESS, result.getStatusCode());
        return (AuthorizationStructuredServiceIDLock[])result.getData();
    }

    private static void assertGroup(AuthorizationStructuredServiceIDLock group, int serviceID, int operator, long[] PEs)
    {
        assertEquals(serviceID, group.getServiceID());
        assertEquals(operator, group.getOperator());
        assertArrayEquals(PEs, group.getPEList());
    }

    @Test
    public void builtLocksParseBackToTheirServiceAndPEs() throws AuthorizationException
    {
        // 4294967295 is the largest unsigned 32-bit value, so this checks that the top of the PE
        // range survives the round trip.
        AuthorizationStructuredServiceIDLock[] or = parse(new AuthorizationLock(300, AuthorizationLock.OR, new long[] {62, 4294967295L}));
        assertEquals(1, or.length);
        assertGroup(or[0], 300, AuthorizationLock.OR, new long[] {62, 4294967295L});

        // The expected list keeps the input order 1, 20, 0, so PEs come back neither sorted nor
        // de-duplicated, and PE 0 is kept.
        AuthorizationStructuredServiceIDLock[] and = parse(new AuthorizationLock(7, AuthorizationLock.AND, new long[] {1, 20, 0}));
        assertEquals(1, and.length);
        assertGroup(and[0], 7, AuthorizationLock.AND, new long[] {1, 20, 0});
    }

    @Test
    public void upaLockParsesBackToItsServiceAndPEs() throws AuthorizationException
    {
        DacsLock lock = JDacsLock.createLock();
        // JDacsLock writes into a buffer the caller supplies; 32 bytes leaves room for this two-PE
        // lock, and length() then says how many bytes were written.
        lock.data(ByteBuffer.allocate(32));
        JDacsLock.createJDacsLock().createLock(12, DacsOperations.OR_OPERATION, new long[] {5, 6}, 2, lock, JDacsLock.createDacsError());
        byte[] bytes = new byte[lock.length()];
        lock.data().get(bytes);

        AuthorizationStructuredServiceIDLock[] groups = parse(new AuthorizationLock(bytes));
        assertEquals(1, groups.length);
        assertGroup(groups[0], 12, AuthorizationLock.OR, new long[] {5, 6});
    }

    @Test
    public void lockOutsideTheFormatIsRefused()
    {
        try
        {
            // 0x100000000 is 2^32, one past the largest value a 32-bit PE can hold.
            new AuthorizationLock(1, AuthorizationLock.OR, new long[] {0x100000000L});
            fail("a PE above 32 bits was encoded");
        }
        catch (AuthorizationException expected)
        {
        }
        try
        {
            // The first byte is a version of 4, and the constructor rejects it.
            new AuthorizationLock(new byte[] {0x04, 0x00, 0x01, 0x5C});
            fail("a version 4 lock was taken");
        }
        catch (AuthorizationException expected)
        {
        }
    }
}

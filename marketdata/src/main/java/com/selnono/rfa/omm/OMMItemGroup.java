package com.selnono.rfa.omm;

import com.selnono.rfa.internal.rwf.RwfItemGroup;

/** A handle object used to represent the value of an RWF ItemGroup. */
public abstract class OMMItemGroup
{
    /** The default item group, created from group id 0. */
    static public OMMItemGroup DEFAULT = create(0);
    
    /** Creates an ItemGroup from an existing ItemGroup and a group id. */
    public static OMMItemGroup create(OMMItemGroup itemGroup, int id)
    {
        // Every factory here hands construction to RwfItemGroup; this class holds no state of its
        // own.
        return RwfItemGroup.createInternal(itemGroup, id);
    }
    
    /** Creation allows a group-id integer value to be encoded and sent with a message. */
    public static OMMItemGroup create(int id)
    {
        // DEFAULT is built through this call when the class initializes, so RwfItemGroup must be
        // loadable on first use of OMMItemGroup.
        return RwfItemGroup.createInternal(id);
    }

    /** Creation from a byte[] representation of an ItemGroup. */
    public static OMMItemGroup create(byte[] b)
    {
        // Builds a group from its byte[] form, the same form that getBytes() returns.
        return RwfItemGroup.createInternal(b);
    }

    /** @return The raw byte[] of this OMMItemGroup. */
    public abstract byte[] getBytes();

    /** @return printable object representation of OMMItemGroup.  */
    public abstract String toString();

    /** @return true if and only if this ItemGroup is equal to another. */
    public abstract boolean equals(Object obj);

    /** @return The hashcode of this OMMItemGroup. */
    public abstract int hashCode();
}

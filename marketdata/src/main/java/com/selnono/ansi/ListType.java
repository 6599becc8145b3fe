/*
 * Keeps a fixed table of 256 UpdateType entries plus a short index, and copies both deeply on
 * clone.
 */
package com.selnono.ansi;

final public class ListType implements Cloneable
{
    public UpdateType upd_list[] = new UpdateType[256];
    public short index;

    public ListType()
    {
        for(int ii=0; ii<256; ii++)
            upd_list[ii] = new UpdateType();
    }

    /**
     * Leaves every slot null so that clone can fill each one with a copied entry.
     */
    private ListType(short upd_list_index)
    {
        index = upd_list_index;
    }

    public Object clone()
    {
        ListType c = new ListType(index);
        
        for(int ii=0;ii<256;++ii)
            c.upd_list[ii] = (UpdateType) upd_list[ii].clone();
            
        return c;
    }
}

/*
 * Holds a row value and a begin/end pair as shorts; clone copies all three into a new instance.
 */
package com.selnono.ansi;

final public class UpdateType implements Cloneable
{
    public short row;
    public short upd_beg;
    public short upd_end;

    public Object clone()
    {
        UpdateType u = new UpdateType();
        
        u.row     = row;
        u.upd_beg = upd_beg;
        u.upd_end = upd_end;

        return u;
    }
}

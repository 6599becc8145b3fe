package com.selnono.rfa.session;

/**
 * GenericPub is an object used to request for generic publications.
 */
public class GenericPub implements Publication
{
    /**
     * The subject to publish the generic message on. 
     **/
    protected String _subject;
    
    /**
     * The data to include in the generic message. 
     **/
    protected Object _data;

    /** 
     * Returns GENERIC
     * @return the PublicationType
     */
    public PublicationType getPublicationType()
    {
        return GENERIC;
    }

    /**
     * Returns a shallow clone
     * @return shallow clone
     */
    public Object clone()
    {
        try
        {
            // The clone shares the same data object as the original, so changes inside that object
            // show through both. The subject is a String, which is immutable and needs no copy.
            return super.clone();
        }
        catch ( CloneNotSupportedException e )
        {
            // When cloning is refused, null is returned instead of an exception, so callers must
            // check for null.
            return null;
        } 
    }

    /**
     * Get the publication subject. 
     * @return the publication subject 
     */
    public String getSubject()
    {
        return _subject;
    }
    
    /**
     * Set the publication subject.
     * @param s the publication subject
     */
    public void setSubject(String s)
    {
        _subject = s;
    }
    
    /**
     * Get the publication data.
     * @return the publication data
     */
    public Object getData()
    {
        return _data;
    }
    
    /**
     * Set the publication data.
     * @param data the publication data
     */
    public void setData(Object data)
    {
        // The data is stored as given, with no copy and no null check.
        _data = data;
    }
}

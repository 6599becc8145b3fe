package com.selnono.rfa.session;

import com.selnono.rfa.common.InterestSpec;

/**
 * GenericSub is the interest given to GenericSubscriber.subscribe: the
 * subject to receive generic messages on.
 * 
 * @see GenericSubscriber#subscribe
 */
public class GenericSub implements InterestSpec
{
    /**
     * The subject to subscribe to; null until set.
     */
    protected String _subject;

    /**
     * Returns the generic subscription InterestSpec type.
     * @return the InterestSpecType
     */
    public int getInterestSpecType()
    {
        return 107;
    }

    /**
     * Returns a shallow clone
     * @return shallow clone
     */
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch ( CloneNotSupportedException e )
        {
            return null;
        }
    }

    /**
     * Get the subscription subject.
     * @return the subscription subject
     */
    public String getSubject()
    {
        return _subject;
    }

    /**
     * Set the subscription subject.
     * @param s the subscription subject
     */
    public void setSubject(String s)
    {
        _subject = s;
    }
}

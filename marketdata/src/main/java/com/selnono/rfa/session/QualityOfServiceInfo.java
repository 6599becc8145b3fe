package com.selnono.rfa.session;

import com.selnono.rfa.common.QualityOfService;

/**
 * QualityOfServiceInfo holds the Quality Of Service information and a 
 * count associated with it.
 * The <em>QualityOfServiceInfo</em>
 * has the notion of a <em>less than</em> relationship for the 
 * support of a Comparable for a sorted collection.<br><br>
 *
 * @see com.selnono.rfa.common.QualityOfService
 */
public final class QualityOfServiceInfo implements Cloneable, Comparable<Object>
{
    /**
     * Creates a QualityOfServiceInfo.
     */
    public QualityOfServiceInfo()
    {
        _qos = new QualityOfService();
    }

    /**
     * Creates a QualityOfServiceInfo with a specified QualityOfService.
     * @param qos A QualityOfService that will be associated to this object.
     */
    public QualityOfServiceInfo (QualityOfService qos)
    {
        // A null argument falls back to a default QualityOfService. Together with the setter
        // ignoring null, this keeps _qos non-null.
        if (qos != null)
        {
            _qos = qos;
        }
        else
        {
            _qos = new QualityOfService();
        }
    }

    /**
     * Returns true if this object is equal to a given object.
     * Equality occurs if the given object is derived from QualityOfServiceInfo and
     * if they have the same QualityOfService.
     * @param obj The object to which this object is compared.
     * @return True if the object is equal to this object.
     */
    @Override
    public boolean equals (Object obj)
    {
        if (obj == this)
            return true;

        // Only the QualityOfService is compared. Two infos with different counts are still equal.
        if (obj instanceof QualityOfServiceInfo)
            return ((QualityOfServiceInfo)obj).getQualityOfService().equals (_qos);

        return false;
    }

    /**
     * Returns a hash code consistent with equals, based on the QualityOfService only.
     * @return The hash code of the associated QualityOfService.
     */
    @Override
    public int hashCode()
    {
        return _qos.hashCode();
    }

    /**
     * Compare this object to a given object for ordering. 
     *
     * @return 0 if both QualityOfService are equal or the object is not a
     *         QualityOfServiceInfo, 1 if this object is less than the
     *         specified object, -1 otherwise.
     */
	public int compareTo(Object obj) 
	{
		// Any argument that is not a QualityOfServiceInfo, including null, compares as 0, that is,
		// equal.
		if (obj instanceof QualityOfServiceInfo)
        {
			QualityOfService qos = ((QualityOfServiceInfo)obj).getQualityOfService();

			if (_qos.equals (qos))
				return 0;
			// The sign is inverted: 1 when this is lessThan the other. A sorted collection
			// therefore runs from greatest to least. Given A lessThan B, B sorts before A.
			return _qos.lessThan(qos) ? 1 : -1;
		}
		return 0;
	}

	/**
	 * Retrieve the QualityOfService for this instance.
	 * @return QualityOfService for the object.
	 */
    public QualityOfService getQualityOfService()
    {
        return _qos;
    }
    
    /**
     * Associate a specified QualityOfService to this object.
     * A null value is ignored.
     * @param qos QualityOfService that will be associate to this object.
     */
    public void setQualityOfService(QualityOfService qos)
    {
    	// Ignoring null keeps the non-null _qos invariant that equals, compareTo and toString rely
    	// on.
    	if (qos == null)
    		return;
    	
    	_qos = qos;
    }

    /**
     * Retrieve value assigned for the QualityOfServiceInfo instance
     * count. Default count value is 0.
     * @return QoSiCount.
     */
    public long getQualityOfServiceInstCount()
    {
        return _count;
    }

    /**
     * Assign specific value for the QoSiCount.
     * @param count Count value to be associated with the object.
     */
    public void setQualityOfServiceInstCount (long count)
    {
        _count = count;
    }

    /**
     * Creates and returns a complete copy of this object.
     * @return A complete copy of this object.
     */
    @Override
	public QualityOfServiceInfo clone()
    {
        QualityOfServiceInfo my = null;

        try {
            my = (QualityOfServiceInfo)super.clone();

            // The QualityOfService is cloned so that changing the copy's QoS leaves the original
            // untouched. _count is already copied by super.clone.
            my._qos = (QualityOfService)_qos.clone();
        }
        catch (CloneNotSupportedException ex) {
            // if this happen, then our implementation is broken,
            // since this class is Cloneable.
            return (null);
        }

        return my;
    }

    /**
     * Returns a String representation of this object:
     * the QualityOfService followed by the count.
     */
    @Override
    public String toString()
    {
    	// For a count of 5 this gives the QoS text followed by " - 5".
    	return _qos.toString() + " - " + _count; 
    }

    protected QualityOfService _qos;
    /**
     * Defaults to 0 and plays no part in equals or compareTo.
     */
    protected long _count;
}

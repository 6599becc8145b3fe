package com.selnono.rfa.session;

/**
 * DataDictInfo is a class to carry information that define a data dictionary.
 * <p>
 * The internal utility object per {@linkplain DataDictInfo} instance is the
 * DictType object. Use this class to hold information describing a
 * dictionary type.
 */
public class DataDictInfo implements Cloneable
{
   /**
    * Used by DataDictInfo.getDictType to inform caller that application
    * has not provided dictionary type information.
    */
    public static final DictType UNKNOWN = new DictType ("Unknown");

   /**
    * Dictionary type of a MarketFeed field dictionary.
    */
    public static final DictType MARKETFEED = new DictType ("MarketFeed");

   /**
    * Dictionary type of a Sass field dictionary.
    */
    public static final DictType SASS = new DictType ("Sass");

    /**
     * DictType defines a type to identify a dictionary.
     * A <em>DictType</em> is created from a String description using the
     * <em>DictType(String)</em> constructor.<br><br>
     *
     * @see com.selnono.rfa.session.DataDictInfo
     */   
    public static class DictType
    {
    	/**
    	 * The description is the whole identity of a DictType. Both equals and hashcode read only
    	 * this field, so two instances with the same text are interchangeable.
    	 */
    	protected String _desc;    	

    	/**
    	 * Constructor used to create DictType with a String description.
    	 * Applications should choose a convenient <em>description</em>that defines
    	 * "some type of dictionary".
    	 */
    	protected DictType (String description)
    	{
    		// Stored as given. With a null description, equals and hashcode on this instance throw
    		// NullPointerException.
    		_desc = description;
    	}
    	
    	/**
	     * Returns true if this object is equal to a given object.
	     * @return True if this DictType is equal to the specified DictType.
	     */
		public boolean equals (Object obj)
		{
			// instanceof is false for null, so equals(null) returns false rather than throwing.
			if (!(obj instanceof DictType))
				return false;

			// Compares by text, not identity. For example, new DataDictInfo("Unknown") holds a new
			// DictType that still equals UNKNOWN.
			return _desc.equals (((DictType)obj)._desc);
		}
		
		/**
    	 * Returns a hash code value for the object.
    	 */
		public int hashcode()
		{
			return _desc.hashCode();
		}
		
		@Override
		public int hashCode()
		{
			return hashcode();
		}
		
		/**
	     * Returns a descriptive string containing this object's
	     * information.
	     */
		@Override
		public String toString()
		{
			return _desc;
		}
    }

    protected DictType _dictType;

    /**
     * Creates a new DataDictInfo with a UNKNOWN DictType.
     */
    public DataDictInfo()
    {
    	// Every default-constructed instance shares the single UNKNOWN object.
    	_dictType = UNKNOWN;
    }
    
    /**
     * Creates a new DataDictInfo with the given DictType.
     * @param type The DictType that will be utilize for this DataDictInfo.
     */
    public DataDictInfo (DictType type)
    {
    	_dictType = type;
    }
    
    /**
     * Creates a new DataDictInfo with a DictType
     * identified by the type String argument.
     * @param type The String that will be utilize for this DataDictInfo.
     */
    public DataDictInfo (String type)
    {
    	// A new DictType is built on every call. Matching against other instances therefore
    	// depends on the description text, not on the object.
    	_dictType = new DictType(type);
    }
      
    /**
     * Returns a hash code value for the object.
     * @return A hash code value for the object.
     */
    public int hashcode()
    {
    	// Delegates to the DictType, so the result follows the description string.
    	return _dictType.hashcode();
    }
    
    @Override
    public int hashCode()
    {
    	return hashcode();
    }
    
    /**
     * Returns true if this object is equal to a given object.
     * Equality occurs if the given object is of the same class
     * and they have the same DictType or both 
     * have UNKNOWN DictType.
     *
     * @param obj The object to which this object is compared.
     * @return True if the object is equal to this object.
     */
    @Override
	public boolean equals (Object obj)
    {
		// An exact class match is required. A subclass instance never equals a plain DataDictInfo,
		// even with the same DictType.
		if (obj == null || getClass() != obj.getClass())
			return false;

		// A null _dictType, from the DictType constructor or setDictType(null), makes this throw
		// NullPointerException.
		return _dictType.equals(((DataDictInfo)obj)._dictType);
	}

    /**
     * Assigns a value for the type of dictionary that this interest apply to.
     * @param type A specific type of DictType.
     */
    public void setDictType (DictType type)
    {
        _dictType = type;
    }

    /**
     * Retrieve current value assigned for the type of dictionary that this
     * interest applies to.
     * @return DictType of this interest.
     */
    public DictType getDictType()
    {
        return _dictType;
    }

    /**
     * Creates and returns a copy of this object.
     * @return A copy of this object.
     */
    @Override
	public Object clone()
    {
        try {
            // Object.clone is shallow, so the copy shares the same DictType object.
            return (super.clone());
        } catch (CloneNotSupportedException ex) {
            // if this happen, then our implementation is broken,
            // since this class is Cloneable.
            return (null);
        }
    }

    /**
     * Returns a String representation of this object.
     * The default implementation is <code>getDictType()</code>.
     */
    @Override
    public String toString()
    {
    	return _dictType.toString();
    }    
}

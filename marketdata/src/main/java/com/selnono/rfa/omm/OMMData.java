package com.selnono.rfa.omm;

/**
 * The OMMData interface is the common interface for all OMM data types. It
 * provides methods to access attributes that are common among all the data
 * types, like getType and isBlank, as well as methods to encode data.
 * 
 * <ul>
 * <dl>
 * <li>The <code>OMMData.getType()</code> method returns the type
 * representation of this data.</li>
 * <li>The <code>OMMData.isBlank()</code> method returns a flag that signifies a
 * BLANK value has been set in this data</li>
 * <li>The <code>OMMData.getBytes()</code> and
 * <code>OMMData.getBytes(byte[], int)</code> methods return the wire format
 * representation of this data.</li>
 * <li>The <code>OMMData.isPrimitive()</code> method returns a flag that
 * signifies whether or not this data type is a simple type.</li>
 * </dl>
 * </ul>
 */
public interface OMMData {
	/**
	 * The <code>getType</code> method returns the type representation of this
	 * data.
	 * 
	 * @return An <code>OMMTypes</code> describing the type of this data.
	 * @see com.selnono.rfa.omm.OMMTypes
	 */
	public short getType();
	
	/**
     * The <code>isBlank</code> method returns true if the contained data is BLANK; otherwise it returns false.
     *
     * @return <code>true</code> if the data is BLANK, otherwise <code>false</code>.
     */
    public boolean isBlank();

	/**
	 * The <code>isPrimitive</code> method returns true if this data object is
	 * a simple type; otherwise it returns false.
	 * 
	 * @return <code>true</code> if this is a simple type, otherwise
	 *         <code>false</code>.
	 */
	public boolean isPrimitive();

	/**
	 * The <code>getBytes</code> method returns the wire format representation
	 * of this Data.
	 * 
	 * @return byte Array containing the wire format representation of this
	 *         Data.
	 */
	public byte[] getBytes();
	
	/**
	 * This method will copy the wire format representation of this Data
     * into the provided buffer.
	 * 
	 * @param buffer
	 *            byte[] to receive the wire format representation of this Data.
	 * @param encodingOffset the start index
	 * @return the result of the copy
	 */
	public int getBytes(byte[] buffer, int encodingOffset);
	
	/**
	 * This method will return the encoded length of the object.
	 * 
	 * @return Encoded length of this object.
	 */
	public int getEncodedLength();

	/**
	 * @return the compositeMajorVersion
	 */
    public byte getMajorVersion();

	/**
	 * @return the compositeMinorVersion
	 */
    public byte getMinorVersion();
    
    /** 
     * Sets version information on this data.
     *
     * @param compositeMajorVersion the major version 
     * @param compositeMinorVersion the minor version
     */
    public void setAssociatedMetaInfo(byte compositeMajorVersion, byte compositeMinorVersion);    
}

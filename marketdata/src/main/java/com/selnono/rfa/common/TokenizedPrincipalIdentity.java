package com.selnono.rfa.common;

/**
 * TokenizedPrincipalIdentity class which represents tokenized principal
 * identification information in a byte array. This class is an extension to the
 * abstract PrincipalIdentity class.
 */

public final class TokenizedPrincipalIdentity extends PrincipalIdentity
{
    /**
     * A byte array that forms the Tokenized Principal Identity buffer.
     */
    protected byte[] _buffer;

    /**
     * Gets the PrincipalIdentityType described by this Object. (will be
     * PrincipalIdentityType.TOKENIZED_PRINCIPAL)
     * 
     * @return PrincipalIdentityType
     */
    public PrincipalIdentityType getIdentityType()
    {
        // Always the same type, whatever the buffer holds.
        return PrincipalIdentity.TOKENIZED_PRINCIPAL;
    }

    /**
     * Returns the Buffer byte array.
     * 
     * @return byte[]
     * @see #setBuffer
     */
    public byte[] getBuffer()
    {
        // Returns the stored array itself, so changes made through it are visible to every holder.
        return _buffer;
    }

    /**
     * Sets the Buffer byte array.
     * 
     * @param buffer
     *            The specific byte array to set.
     * @see #getBuffer
     */
    public void setBuffer(byte[] buffer)
    {
        // The array is kept by reference and not copied. Null is accepted.
        _buffer = buffer;
    }
}

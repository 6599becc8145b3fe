package com.selnono.rfa.common;

/**
 * Publisher principal identity, made of a publisher ID and a publisher
 * address.
 * 
 * @see PrincipalIdentity
 * @see StandardPrincipalIdentity
 */
public final class PublisherPrincipalIdentity extends PrincipalIdentity
{
	long _publisherId;
	long _publisherAddress;

	public PrincipalIdentityType getIdentityType()
	{
		return PrincipalIdentity.PUBLISHER_PRINCIPAL;
	}

	/**
	 * Returns the publisher ID.
	 * 
	 * @return publisher ID.
	 */
	public long getPublisherId()
	{
		return _publisherId;
	}

	/**
	 * Returns the publisher address.
	 * 
	 * @return publisher address.
	 */
	public long getPublisherAddress()
	{
		return _publisherAddress;
	}

	/**
	 * Sets the publisher ID.
	 * 
	 * @param publisherId
	 *          publisher ID.
	 */
	public void setPublisherId( long publisherId )
	{
		this._publisherId = publisherId;
	}

	/**
	 * Sets the publisher address.
	 * 
	 * @param publisherAddress
	 *          publisher address.
	 */
	public void setPublisherAddress( long publisherAddress )
	{
		this._publisherAddress = publisherAddress;
	}

	/**
	 * Tests that this publisher principal identity is equivalent to the specified
	 * principal identity.
	 */
	public boolean equals( Object o )
	{
		if( this == o ) return true;
		if( o instanceof PublisherPrincipalIdentity ) {
			PublisherPrincipalIdentity _o = (PublisherPrincipalIdentity) o;
			// Only the two numeric fields are compared, so two cleared identities are equal.
			return _o.getPublisherAddress() == _publisherAddress && _o.getPublisherId() == _publisherId;
		}
		return false;
	}

	public int hashCode()
	{
		// Built from the same two fields that equals compares, so equal objects hash alike.
		// Example: address 10 and id 5 give "10+5". Lowercasing leaves digits, '+' and '-'
		// unchanged.
		return toString().toLowerCase().hashCode();
	}

	public String toString()
	{
		return _publisherAddress + "+" + _publisherId;
	}

	public void clear()
	{
		// Afterwards both fields are 0 and toString gives "0+0".
		_publisherId = 0;
		_publisherAddress = 0;
	}
}

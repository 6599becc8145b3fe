package com.selnono.rfa.common;

/**
 * PrincipalIdentity identifies the user on whose behalf a Session works. The
 * subclasses carry the identity in its different forms; getIdentityType tells
 * which form an instance has.
 * 
 * @see StandardPrincipalIdentity
 * @see TokenizedPrincipalIdentity
 * @see PublisherPrincipalIdentity
 */
public abstract class PrincipalIdentity implements Cloneable
{
	/**
	 * Identity of a user name, application name and position.
	 * 
	 * @see StandardPrincipalIdentity
	 */
	public static final PrincipalIdentityType STANDARD_PRINCIPAL = new PrincipalIdentityType("STANDARD_PRINCIPAL");

	/**
	 * Identity held in an opaque byte buffer.
	 * 
	 * @see TokenizedPrincipalIdentity
	 */
	public static final PrincipalIdentityType TOKENIZED_PRINCIPAL = new PrincipalIdentityType("TOKENIZED_PRINCIPAL");

	/**
	 * Identity of a publisher ID and a publisher address.
	 * 
	 * @see PublisherPrincipalIdentity
	 */
	public static final PrincipalIdentityType PUBLISHER_PRINCIPAL = new PrincipalIdentityType("PUBLISHER_PRINCIPAL");

	/**
	 * Identity taken from an OMM login request.
	 */
	public static final PrincipalIdentityType OMM_LOGIN_PRINCIPAL = new PrincipalIdentityType("OMM_LOGIN_PRINCIPAL");

	/**
	 * Kind of a principal identity. The constants above are the only values and are compared by
	 * identity.
	 */
	public static class PrincipalIdentityType
	{
		protected String _name;

		protected PrincipalIdentityType(String name)
		{
			_name = name;
		}

		public String toString()
		{
			return _name;
		}
	}

	/**
	 * Returns the kind of this principal identity.
	 * 
	 * @return one of the PrincipalIdentityType constants of this class.
	 */
	public abstract PrincipalIdentityType getIdentityType();

	/**
	 * Returns a shallow copy of this identity.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Not reached: this class is Cloneable.
			return null;
		}
	}
}

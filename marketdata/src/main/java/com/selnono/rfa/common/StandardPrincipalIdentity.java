package com.selnono.rfa.common;

/**
 * Standard principal identity, made of a user name, an application name and
 * a user position.
 * 
 * @see PrincipalIdentity
 * @see PublisherPrincipalIdentity
 */
public final class StandardPrincipalIdentity extends PrincipalIdentity 
{

	/**
	 * All three fields start as empty strings, not null; the setters store whatever they are
	 * given, null included.
	 */
	String _userName = "", _appName = "", _position = "";

	public PrincipalIdentityType getIdentityType()
	{
		return STANDARD_PRINCIPAL;
	}

	/**
	 * Returns user name.
	 * 
	 * @return user name.
	 */
	public String getName() 
	{
		return this._userName;
	}

	/**
	 * Sets user name.
	 * 
	 * @param userName
	 *         		 user name.
	 */
	public void setName(String userName) 
	{
		this._userName = userName;
	}

	/**
	 * Returns application name.
	 * 
	 * @return application name.
	 */
	public String getAppName() 
	{
		return this._appName;
	}

	/**
	 * Sets application name.
	 * 
	 * @param appName
	 *            application name.
	 */
	public void setAppName(String appName) 
	{
		this._appName = appName;
	}

	/**
	 * Describes position or role held by the user.
	 * 
	 * @return user position.
	 */
	public String getPosition() 
	{
		return this._position;
	}

	/**
	 * Sets user position.
	 * 
	 * @param position
	 *           user position.
	 */
	public void setPosition(String position) 
	{
		this._position = position;
	}

	/**
	 * Tests that this standard principal identity is equivalent to the specified
	 * principal identity
	 */
	public boolean equals(Object o) 
	{
		if (this == o)
			return true;
		if (o instanceof StandardPrincipalIdentity) 
		{
			StandardPrincipalIdentity _o = (StandardPrincipalIdentity) o;
			// The comparison ignores case. A null field on either side makes the result false,
			// except when an object is compared with itself.
			return _o.getName() != null && _o.getName().equalsIgnoreCase(_userName)
					&& _o.getPosition() != null
					&& _o.getPosition().equalsIgnoreCase(_position)
					&& _o.getAppName() != null
					&& _o.getAppName().equalsIgnoreCase(_appName);
		}
		return false;
	}

	public int hashCode() 
	{
		// Lowercasing keeps the hash in step with the case-insensitive equals. Example: "A+B+C"
		// and "a+b+c" hash alike.
		String s = this.toString();
		int h = 0;
		for (int i = 0; i < s.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		return h;
	}

	public String toString() 
	{
		// Fields that contain '+' can produce the same text, and so the same hash, for different
		// identities. Example: "a+b","c","d" and "a","b+c","d". equals still tells them apart.
		return _userName + "+" + _appName + "+" + _position;
	}
}

package com.selnono.rfa.session;

/**
 * A Publication is a message handed to a publisher event source.
 * 
 * @see GenericPub
 * @see MarketDataUnmanagedItemPub
 */
public interface Publication extends Cloneable
{
	/**
	 * PublicationType identifies the kind of a publication. The constants of
	 * Publication are the only values and are compared by identity.
	 */
	public static class PublicationType
	{
		protected String _desc;

		protected PublicationType(String description)
		{
			_desc = description;
		}

		@Override
		public String toString()
		{
			return _desc;
		}
	}

	/**
	 * A generic publication.
	 * 
	 * @see GenericPub
	 */
	public static final PublicationType GENERIC = new PublicationType("GENERIC");

	/**
	 * A market data item of an unmanaged publisher.
	 * 
	 * @see MarketDataUnmanagedItemPub
	 */
	public static final PublicationType MARKET_DATA_UNMANAGED_ITEM = new PublicationType("MARKET_DATA_UNMANAGED_ITEM");

	/**
	 * Returns the kind of this publication.
	 */
	public PublicationType getPublicationType();

	/**
	 * Creates and returns a copy of this publication.
	 */
	public Object clone();
}

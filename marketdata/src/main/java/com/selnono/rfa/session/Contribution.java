package com.selnono.rfa.session;

/**
 * A Contribution is a message handed to a MarketDataContributor.
 * 
 * @see MarketDataItemCont
 */
public interface Contribution extends Cloneable
{
	/**
	 * ContributionType identifies the kind of a contribution. The constants of
	 * Contribution are the only values and are compared by identity.
	 */
	public static class ContributionType
	{
		protected String _desc;

		protected ContributionType(String description)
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
	 * A market data item.
	 * 
	 * @see MarketDataItemCont
	 */
	public static final ContributionType MARKET_DATA_ITEM = new ContributionType("MARKET_DATA_ITEM");

	/**
	 * Returns the kind of this contribution.
	 */
	public ContributionType getContributionType();

	/**
	 * Creates and returns a copy of this contribution.
	 */
	public Object clone();
}

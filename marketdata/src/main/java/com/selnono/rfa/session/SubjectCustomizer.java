package com.selnono.rfa.session;

/**
 * A SubjectCustomizer builds the network subject of a market data item. A
 * connection loads the class named in its configuration by name, so an
 * implementation needs a public no-argument constructor.
 */
public interface SubjectCustomizer
{
	/**
	 * Tells whether this customizer builds the subject of the given item.
	 * 
	 * @param serviceName
	 *          service of the item.
	 * @param itemName
	 *          name of the item.
	 */
	public boolean makesSubjectFor(String serviceName, String itemName);

	/**
	 * Builds the subject of the given item.
	 * 
	 * @param serviceName
	 *          service of the item.
	 * @param itemName
	 *          name of the item.
	 * @return the network subject.
	 */
	public String makeSubject(String serviceName, String itemName);
}

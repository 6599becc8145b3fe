package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Event;

/**
 * The LicensingEvent tracks the status of the RFA (Market Data or MessageBased)
 * application license. Clients can register to receive these events which will
 * be delivered by the registered event sources.
 * <p>
 * On any informational change, a LicensingEvent will arrive with the status
 * being updated.
 * <p>
 * The LicensingEvent has the following attributes:
 * <ul>
 *	<li>LicensingStatus;</li>
 *	<li>LicenseType;</li>
 * </ul>
 * @see com.selnono.rfa.session.event.LicensingStatus
 */
public interface LicensingEvent extends Event
{
	public class LicenseType
	{
		protected String _name;
		/**
		 * The constructor is private but reachable from the constants below, because they sit in
		 * the same enclosing interface. No code outside this interface can create a LicenseType,
		 * so these two constants are the only values.
		 */
		private LicenseType(String desc) { _name = desc; }
		/**
		 * This returns the text given at construction, for example "MDS_STANDARD_RUNTIME" for
		 * STANDARD_RUNTIME_LICENSE.
		 */
		public String toString() { return _name; }
	}

	public static final LicenseType STANDARD_RUNTIME_LICENSE = new LicenseType("MDS_STANDARD_RUNTIME");
	public static final LicenseType MESSAGING_RUNTIME_LICENSE = new LicenseType("MDS_MESSAGING_RUNTIME");

	/**
	 * Gets the LicenseType associated with this event.
	 * 
	 * @return LicenseType
	 * @see #STANDARD_RUNTIME_LICENSE
	 * @see #MESSAGING_RUNTIME_LICENSE
	 */
	public LicenseType getLicenseType(); 

	/**
	 * Gets the LicensingStatus contained
	 * inside of an LicensingEvent object.
	 * 
	 * @return LicensingStatus object associated with event
	 */
	public LicensingStatus getStatus();

}

// Stand-in for the RV library, which no registry serves: only the members this project calls.
// No daemon is contacted; transports with the same service share one in-process bus.
package com.tibco.tibrv;

public class TibrvRvdTransport extends TibrvTransport
{
	public TibrvRvdTransport(String service, String network, String daemon, String licenseTicket)
	    throws TibrvException
	{
		super(service == null ? "" : service);
		if (!Tibrv.isOpen())
			throw new TibrvException("Tibrv is not open");
	}
}

/*
 * Contract for login handling: it accepts login requests and reissues, processes login refresh,
 * status and update events, each reporting a boolean, and exposes the login status provider.
 */
package com.selnono.rfa.internal.session.omm;

public interface OMMLoginMsgProcessor 
{
	void processLoginReqMsg(OMMSubReqMsg r, boolean isPrivate);

	void processLoginReissueMsg(OMMSubReqMsg m);

	boolean processLoginRefresh(OMMLoginItemEventMsg itemEvent);

	boolean processLoginStatus(OMMLoginItemEventMsg i);

	boolean processLoginUpdate(OMMLoginItemEventMsg i);
	OMMLoginStatusProvider getOMMLoginStatusProvider();
}

// Stand-in for the RV library, which no registry serves: only the members this project calls.
package com.tibco.tibrv;

public interface TibrvMsgCallback
{
	void onMsg(TibrvListener listener, TibrvMsg msg);
}

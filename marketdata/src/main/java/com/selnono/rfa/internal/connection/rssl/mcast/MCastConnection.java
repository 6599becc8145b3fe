package com.selnono.rfa.internal.connection.rssl.mcast;

import com.selnono.mainloop.MainLoop;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.connection.SubHandler;
import com.selnono.rfa.internal.connection.rssl.RSSLConnection;

/* RSSLConnection state for Multicast. */
public class MCastConnection extends RSSLConnection {
	
	/** The _gapTimerInterval indicates the time interval (in milliseconds) used to detect gaps in streams. 
     * When a gap is detected for a stream the entry is inserted
     * into the gap watch list and a timer is set. When the timer expires
     * the items on the gap watch list recover their streams.
     * The gap timer must be long enough to allow for mismatching sequence numbers because of 
     * out of order UDP delivery.
     * The timer is reset if additional gaps are detected.
     * */
	private int _gapTimerInterval;
	
	/**
	 * _updateBufferLimit determines how many updates may be buffered.
     **/ 
	private int _updateBufferLimit;

	/**
	 * Gap detection and recovery for Reliable Multicast streams is
	 * controlled by the _gapRecoveryEnabled flag. 
	 */ 
	private boolean _gapRecoveryEnabled;
	
	public MCastConnection(ComponentName componentName, PrincipalIdentity principalIdentity, MainLoop mainLoop) {
		super(componentName, principalIdentity, mainLoop);
		// Stays on until createSubHandler reads the options.
		_gapRecoveryEnabled = true;
	}
	
	@Override
	protected SubHandler createSubHandler() {
		/* sequenceRetryInterval should be renamed to gapTimerInterval at some later time! */
		_gapTimerInterval = _options.sequenceRetryInterval * 1000; 
		_updateBufferLimit = _options.updateBufferLimit;
		_gapRecoveryEnabled = _options.sequenceNumberRecovery;
		return new McastSubHandler(_componentName, this);
	}

	/**
	 * Used when a group goes down to notify subscribers on the affected group.
	 * <br>
	 * FT may have producer down, consumer can use the same interface for behavor.
	 * <br>
	 * 
	 * @param anId The groupID of the group that has gone down.
	 */
	public void FTGroupDown(int anId) {
		((McastSubHandler)_subHandler).fanoutFTGroupStatus(anId);
	}

	public void clearMcastWatchList() {
		((McastSubHandler)_subHandler).clearMcastWatchList();
	}
	
	public int get_gapTimerInterval() {
		return _gapTimerInterval;
	}

	public int get_updateBufferLimit() {
		return _updateBufferLimit;
	}
	
	public boolean get_gapRecoveryEnabled() {
		return _gapRecoveryEnabled;
	}
	
	/* set_gapTimerInterval updates, in seconds, the time interval used to create delay after a sequence number gap is detected. 
	 * A positive interval creates the gap timer, otherwise the gap timer is destroyed.
	 * The gap timer should be long enough to allow for delayed out of order delivery of UDP packets.
	 */
	public void set_gapTimerInterval(int gapTimerInterval) {
		// Seconds to milliseconds, so 3 becomes 3000. Zero or a negative value destroys the timer.
		_gapTimerInterval = gapTimerInterval * 1000;
		if (_gapTimerInterval > 0)
			((McastSubHandler)_subHandler).createGapTimer();
		else
			((McastSubHandler)_subHandler).destroyGapTimer();
	}

	public void set_updateBufferLimit(int limit) {
		_updateBufferLimit = limit;
	}
	
	public void set_gapRecoveryEnabled(boolean state) {
		_gapRecoveryEnabled = state;
	}
	
	/**
	 * Restarts the gap timer, but only while items are waiting on the gap watch list.
	 */
	public void processMcastGapDetected()
	{
		((McastSubHandler)_subHandler).resetGapTimers();
	}

} /* MCastConnection */

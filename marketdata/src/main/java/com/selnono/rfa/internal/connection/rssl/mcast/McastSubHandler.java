package com.selnono.rfa.internal.connection.rssl.mcast;

import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.rssl.RSSLClientConnection;
import com.selnono.rfa.internal.connection.rssl.RSSLSubHandler;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.ReadArgs;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.util.MDJAVDevTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/*
 *
 * McastSubHandler is a container class for Multicast streams.
 * It implements processMsg(OMMMsg msg) to dispatch messages to
 * Multicast subscriptions.
 *
 */
public class McastSubHandler extends RSSLSubHandler implements TimerClient {
	
	private final MultipleEntriesHashMap _mcastWatchlist; //MCastSubscriptions subscribing to multicast hash
	private final List<FTGroup> _FTGroups = new ArrayList<FTGroup> (); //list of all FT groups in use
	
	private TimerCmd _bcGapTimeoutTimer;
	/**
	 * Used as a set, with every value null. It is null while no gap timer exists, which also marks
	 * gap support as off.
	 */
	private HashMap<MCastSubscription,MCastSubscription> _mcastGapWatchList;  // msubs waiting for gap recovery

	private boolean DEBUG = false;
	private String _debugText = null;
	
	public McastSubHandler(ComponentName componentName, ConnectionImpl rsslConnection) {
		super(componentName, rsslConnection);
		_mcastWatchlist = new MultipleEntriesHashMap(this);
		
		/* Create an idle gap timer automatically if gapTimerInterval is set.
		 * Otherwise the gap timer must be created by the application.
		 */
		if (((MCastConnection)_connection).get_gapTimerInterval() > 0)
			createGapTimer();
		
		if(((MCastConnection)_connection).getOptions().traceMulticastCons) {
			DEBUG = true;
		}
	}

	/* An active gap timer is required to reset to an idle state */
	public void createGapTimer()
	{
		/* Create gap detection timer */
		if (_bcGapTimeoutTimer == null)
		{
			// The timer and the gap watch list are created together, so both are null or both are
			// set.
			_bcGapTimeoutTimer = _connection.mainLoop().createTimerCmd(this);
			_mcastGapWatchList = new HashMap<MCastSubscription,MCastSubscription>();
		}
		// The offset is applied on every call, so a changed interval takes effect even when the
		// timer already exists.
		_bcGapTimeoutTimer.setOffset(((MCastConnection)_connection).get_gapTimerInterval());
	}

	/* Has no effect on any associated WorkerEvent */
	public void destroyGapTimer()
	{
		if (_bcGapTimeoutTimer != null)
		{
			// Afterwards addGapItemTimer returns false and resetGapTimers does nothing.
			if (_bcGapTimeoutTimer.isActive())
				_bcGapTimeoutTimer.cancel();
			_bcGapTimeoutTimer = null;
			_mcastGapWatchList.clear();
			_mcastGapWatchList = null;
		}
	}

	@Override
	public void processMsg(OMMMsg msg) {
		
		ReadArgs readArgs = ((OMMMsgInt)msg).getReadArgs();
		int hashId = readArgs.getHashId();
		
		int streamId = ((OMMMsgInt)msg).getStreamId();
		
		MCastSubscription sub = null;

		/* Look up the subscription by its multicast hash. */
		if (streamId == 0)
		{
			sub = _mcastWatchlist.get(msg, hashId);
		}

		readArgs.getFTGroupId(); 
		if (sub != null)
		{
			if (DEBUG) {
				_debugText = "msub!=null for hash=="+hashId;
				MDJAVDevTools.printTrace(_debugText);
			}
			if(DEBUG) {
				_debugText = "so do msub.processMsg(msg)";
				MDJAVDevTools.printTrace(_debugText);
			}
			sub.processMsg(msg);
		}
		else 
		{
			if(DEBUG) {
				_debugText = "msub==null for hash=="+hashId;
				MDJAVDevTools.printTrace(_debugText);
				_debugText = "_mcastWatchlist._attribHashMap.size()=="+_mcastWatchlist._attribHashMap.size();
				MDJAVDevTools.printTrace(_debugText);
				_debugText = "FTGroupId=="+ readArgs.getFTGroupId();
				MDJAVDevTools.printTrace(_debugText);
			}	
			/* Unless it was a multicast streamId 0 message route to RSSLSubHandler. */
			if (streamId != 0)
			{
				if(DEBUG) {
					_debugText = "streamId!=0 so do super.processMsg(msg)";
					MDJAVDevTools.printTrace(_debugText);
				}
				super.processMsg(msg);
			}
			else
			{
				if (_connection.getTraceItemMessages())
					System.out.println("Received Multicast message (streamId==0) with unknown Hash Id "+hashId);
				if(DEBUG) {
					_debugText = "streamId==0 multicast message??";
					MDJAVDevTools.printTrace(_debugText);
				}				
			}	

		} //if sub == null
		
	} /* processMsg */

	/* Add an entry watch list. This creates a hash association anytime a subscription is created. */
	public void addEntry(MCastSubscription sub)
	{
		/* register a hash value locally */
		int hashId = getHashAndRegister(sub.getKey(), true);
		// Passing true registers the hash with the transport as well as returning it.
		_mcastWatchlist.put(hashId, sub);

		if (_connection.getTraceItemMessages())
			System.out.println("Multicast Watchlist, added Hash Id "+hashId+" for item "+sub.getKey().getName());
		
		if(DEBUG) {
			_debugText = "added Hash Id "+hashId+" for item "+sub.getKey().getName();
			MDJAVDevTools.printTrace(_debugText);
		}
	}

	/* Remove entry from watch list. */
	public void removeEntry(MCastSubscription sub)
	{
		_mcastWatchlist.remove(sub);

		if (_connection.getTraceItemMessages())
			System.out.println("Multicast Watchlist, removed Hash Id (item "+sub.getKey().getName()+")");
		
		if(DEBUG) {
			_debugText = "removed Hash Id (item "+sub.getKey().getName()+")";
			MDJAVDevTools.printTrace(_debugText);
		}
		
		boolean done = false;
		FTGroup removeFTGroup = null;
		// A subscription may belong to several groups. After removing an emptied group, the scan
		// starts over, since removing from _FTGroups inside the for-each would throw
		// ConcurrentModificationException. It stops once a full pass empties no group.
		while (!done)
		{
			for (FTGroup group : _FTGroups)
			{
				// remove FTGroup if no more interested item for FTGroup
				if (group.getSubscriptions().contains(sub))
				{
					group.removeSubscriber(sub);
					if (group.isEmpty())
					{
						removeFTGroup = group;
						break;
					}
				}
			} //iterator FTGroup
			
			if (removeFTGroup != null)
			{
				_FTGroups.remove(removeFTGroup);
				removeFTGroup = null;
			}
			else
				done = true;
		}
	}

	public int getHashAndRegister(OMMAttribInfo attribInfo, boolean reg)
	{
		return ((RSSLClientConnection)_connection)._transport.getHashAndRegister(attribInfo, reg);
	}

	// when a group goes down, inform all the subscribers about it
	public void fanoutFTGroupStatus(int FTGroupId)
	{
        // The throttle queue stays disabled while the subscribers recover and is enabled again at
        // the end.
        _throttleQueue.disable();

		FTGroup removeFTGroup = null;
		// Group ids are unique, because addFTGrpId creates a group only when no group matches.
		for (FTGroup grp : _FTGroups)
		{
			//find the FTGroupId that has been taken offline.
			if (grp.getId() == FTGroupId)
			{	
				removeFTGroup = grp;
			}
		}

		if (removeFTGroup != null)
		{
			/* fanout to all items belonging to this FTGroupId */
			String reason = new String("FT Group " + FTGroupId + " is no longer available... will recover when alternate group is up");

			int i = 0;
			boolean done = false;
			int count = removeFTGroup.size();

			while(!done)
			{
				if(i == count)
				{
					done = true;
					break;
				}
				for (MCastSubscription msub : removeFTGroup.getSubscriptions())
				{
					if(DEBUG) {
						_debugText = reason;
						MDJAVDevTools.printTrace(_debugText);
					}
					i++;
					if (msub != null)
					{
						if(DEBUG) {
							_debugText = "msub not null, so do msub.processItemRecover(reason)";
							MDJAVDevTools.printTrace(_debugText);
						}	
						msub.processItemRecover(reason);
						break;					
					}
					else
					{
						System.out.println("McastSubHandler::fanoutFTGroupStatus(int FTGroupId)   msub null");
						if(DEBUG) {
							_debugText = "msub null";
							MDJAVDevTools.printTrace(_debugText);
						}
					}
				}
			}
			
			// The downed group is cleared and dropped. A later addFTGrpId with the same id creates
			// a fresh group and adds its ping again.
			removeFTGroup.clear();
			_FTGroups.remove(removeFTGroup);			
		}
		
		_throttleQueue.enable();
	}

	public void clearMcastWatchList()
	{
		_mcastWatchlist.clear();
	}

	public void unregisterHash(int hash)
	{
		((RSSLClientConnection)_connection)._transport.unregisterHash(hash);
	}

	public void resetGapTimers()
	{
		// With nothing waiting, the timer is left idle.
		if (_mcastGapWatchList == null || _mcastGapWatchList.size() == 0)
		{
			return;
		}

		// Cancel followed by activate restarts the full interval.
		_bcGapTimeoutTimer.cancel();
		_bcGapTimeoutTimer.activate();
	}

	/* addGapItemTimer returns true if the item was not on the watch list and has been added;
	 * the gap timer is then started or restarted.
	 */
	public boolean addGapItemTimer(MCastSubscription msub)
	{
		/* If gap support has not been enabled. */
		if (_mcastGapWatchList == null)
		{
			return false;
		}

		if (_mcastGapWatchList.containsKey(msub))
		{
			return false;
		}

		// The value is null, so membership is tested with containsKey rather than get.
		_mcastGapWatchList.put(msub, null);

		/* Start the timer, or restart it if it is already running. */
		if (!_bcGapTimeoutTimer.isActive())
		{
			_bcGapTimeoutTimer.activate();
		}
		else
		{
			_bcGapTimeoutTimer.cancel();
			_bcGapTimeoutTimer.activate();
		}
		return true;
	}

	/* Return true if entry was on the watch list */
	public boolean removeGapItemTimer(MCastSubscription msub)
	{
		/* If gap support has not been enabled. */
		if (_mcastGapWatchList == null || _mcastGapWatchList.size() == 0)
		{
			return false;
		}
		
		boolean flag = _mcastGapWatchList.containsKey(msub);
		_mcastGapWatchList.remove(msub);

		/* If the gap watch list is empty cancel the timer. */
		if (_mcastGapWatchList.size() == 0)
		{
			// No item is waiting, so the pending expiry is dropped.
			_bcGapTimeoutTimer.cancel();
		}
		
		return flag;
	}

	@Override
	public void timerDispatch(TimerCmd timer) {
		if (_mcastGapWatchList.size() == 0)
			return;

		/* Reset the watch list timer... */
		if (_bcGapTimeoutTimer.isActive())
			_bcGapTimeoutTimer.cancel();

		/* Tell each item to recover its stream when the gap timer fires. */
		String reason = new String("Gap detected");
		// Every waiting item is recovered in one pass.
		Set<MCastSubscription> keySet = _mcastGapWatchList.keySet();  
		Iterator<MCastSubscription> iter = keySet.iterator(); 
		while(iter.hasNext()) 
		{ 
			MCastSubscription msub = iter.next(); 
			msub.processItemRecover(reason);
		}

		// Cleared after the loop rather than during it, so the key set is not changed while it is
		// being iterated.
		_mcastGapWatchList.clear();
	} // timerDispatch

	/* Used to associate a group-ID with an item for multicast deliveries*/
	public void addFTGrpId(MCastSubscription subscriber, int FTGrpId)
	{
		if(subscriber == null)
		{
			//Warning returning based on arguments
			return;
		}
	
		//in complex cases many FTGrpId might be currently 
		//associated with a subscription at the same time.

		// find the FTGroup associated with this FTGroupId
		FTGroup notOrigGroup = null;
		for (FTGroup origGroup : _FTGroups)
		{	
			if (origGroup.getId() == FTGrpId)
			{
				notOrigGroup = origGroup;
				//if msub object not in the origGrp
				if (!origGroup.getSubscriptions().contains(subscriber))
				{
					//add msub to subscriber list for origGrp
					if(DEBUG) {
						_debugText = "group.addSubscriber(msub) for FTGroupId=="+FTGrpId;
						MDJAVDevTools.printTrace(_debugText);
					}
					origGroup.addSubscriber(subscriber);
				}
			}
		} //iterator FTGroup

		//if could not find an FT Group belonging to this msg being sent
		if(notOrigGroup == null)
		{
			FTGroup itemFTGroup = new FTGroup(FTGrpId);
			itemFTGroup.addSubscriber(subscriber);
			// set the FT group ID
			subscriber.setFTGroupId(FTGrpId);
			
			if(DEBUG) {
				_debugText = "_FTGroups.add(itemFTGroup)   groupId=="+FTGrpId;
				MDJAVDevTools.printTrace(_debugText);
			}	
			_FTGroups.add(itemFTGroup);
			
			((RSSLClientConnection)_connection)._transport.addFTGroupPing(FTGrpId);
		}
	} //addFTGrpId

} /* McastSubHandler */

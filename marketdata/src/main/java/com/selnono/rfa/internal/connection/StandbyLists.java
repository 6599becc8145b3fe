/*
 * Loads named standby lists from system configuration into one static map and serves static
 * lookups by list name. init reads each list's serverList, splits it on commas into host:port
 * entries, shuffles them when serverSelectionOrder is set, and stores a StandbyList. That
 * StandbyList holds the parsed servers, a type that is always 1 here and an optional starting
 * active server. removeStandby deletes a server from every list, and clear empties each list and
 * then the map.
 */
package com.selnono.rfa.internal.connection;

import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.rssl.RSSLConnectionConfigKeys;
import com.selnono.util.ServerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class StandbyLists 
{
	private static  HashMap <String,StandbyList> _StandbyLists = new HashMap<String,StandbyList> ();
	/**
	 * As an inner class it can only be created through an enclosing StandbyLists instance, which
	 * init supplies.
	 */
	class StandbyList {
		String _standbyListName;
		ArrayList <ServerInfo> _serverList = new ArrayList <ServerInfo> ();
		int _standbyType;
		ServerInfo _startingActiveServer;
		StandbyList (String name,String[] serverList,int standbyType,String startingActiveServer) {
			_standbyListName = name;
			addToServerList(serverList);
			_standbyType = standbyType;
			setStartingActiveServer(startingActiveServer);
		}
		/**
		 * After this _serverList is null, so the list must not be used again; StandbyLists.clear
		 * drops it from the map right after.
		 */
		void clear() {
			_serverList.clear();
			_serverList = null;
			_startingActiveServer = null;
		}
		void addToServerList(String serverList [ ]) {
			for (int i = 0; i < serverList.length; i++) {
				// An entry without a colon is skipped; a port that is not a number throws
				// NumberFormatException out of the constructor and so out of init.
				String serviceString [] = serverList[i].split(":");
				if ( serviceString.length > 1 ) {
					ServerInfo si = new ServerInfo(serviceString[0], Integer.parseInt(serviceString[1]));
					_serverList.add(si);
				}
			}
		}
		void setStartingActiveServer(String startingActiveServer){
			if ( startingActiveServer != null ) {
				String serviceString [] = startingActiveServer.split(":");
				if ( serviceString.length > 1 ) {
					_startingActiveServer = new ServerInfo(serviceString[0], Integer.parseInt(serviceString[1]));
				}
			}
		}
		ServerInfo getActiveServer(){
			return _startingActiveServer;
		}
		int getType(){
			return _standbyType;
		}
		ServerInfo[] getServerList(){
			return _serverList.toArray(new ServerInfo[_serverList.size()]);
		}
		void removeFromList(int serverIdx) {
			_serverList.remove(serverIdx);
		}
	}

	protected void init(ComponentName name)
	{
		boolean serverSelectionOrder =  ContextImpl.configDb().variable(name,ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.
				serverSelectionOrder);
		String []stbyListNames = ContextImpl.configDb().childrenNames(ComponentName.CN_SYSTEM,ComponentPath.STANDBYLISTS);
		if ( stbyListNames != null ) {
			for (int i = 0; i < stbyListNames.length; i++) 
			{
				ComponentPath stbyListPath = new ComponentPath(ComponentPath.STANDBYLISTS.toString()+"/"+stbyListNames[i]);	
				int stbyListType = 1;

				String startingActiveServer = ContextImpl.configDb().variable(ComponentName.CN_SYSTEM, stbyListPath, StandbyListConfigKeys.startingActiveServer);

				String serverListString = ContextImpl.configDb().variable(ComponentName.CN_SYSTEM, stbyListPath, StandbyListConfigKeys.serverList);
 
				if ( serverListString != null ) {
					ArrayList<String> stbyListMembers = new ArrayList<String> ();
					// For "a:1, b:2" the tokens are trimmed to a:1 and b:2; a value with no comma
					// becomes one trimmed entry.
					if (serverListString.indexOf(',') > -1 ) {
						StringTokenizer st = new StringTokenizer(serverListString,",");
						while ( st.hasMoreTokens() ){
							stbyListMembers.add(st.nextToken().trim());
						}
					} else {
						stbyListMembers.add(serverListString.trim());
					}
					String [] serverList = stbyListMembers.toArray(new String[0]);
					if ( serverSelectionOrder )
						randomizeList(serverList);
					StandbyList newStby = new StandbyList(stbyListNames[i],serverList,stbyListType,startingActiveServer);
					_StandbyLists.put(stbyListNames[i],newStby);
				}
			}
		}
	}
	/**
	 * Shuffles in place using the current clock value as the index source: each step removes the
	 * element at rand modulo the remaining count. With [a, b, c] and rand 7 it takes index 1 (b),
	 * then 7 mod 2 = 1 (c), then a, giving [b, c, a]. The clock is read each step but usually
	 * repeats within one millisecond.
	 */
	private void randomizeList(String serverList [ ]) {
		ArrayList<String> randomizedList = new ArrayList<String> (Arrays.asList(serverList));
		for ( int i=0; i < serverList.length;i++){
			int rand = (int)System.currentTimeMillis();  
			//keep the random number positive, just in case
			if ( rand < 0 )
				rand = -rand;
			serverList[i] =  randomizedList.remove(rand % (serverList.length - i ));
		}
	}
	/**
	 * True only once init has stored at least one list, since lists without a serverList are never
	 * added.
	 */
	public static boolean isInitialized() {
		if ( _StandbyLists.size() > 0 )
			return true;
		return false;
	}
	public static String[] getStbyListNames() {
		String [] standbyListNames = new String[_StandbyLists.size()];
		int i=0;
		Iterator<String> stbyList = _StandbyLists.keySet().iterator();
		while(stbyList.hasNext()) {
			standbyListNames[i] = stbyList.next();
			i++;
		}
		return standbyListNames;
	}
	public static boolean isStbyList(String stbyListName) {
		String [] stbyListNames = getStbyListNames();
		if ( stbyListNames == null )
			return false;
		for ( int i = 0; i < stbyListNames.length; i++ ) {
			if (stbyListName.equals(stbyListNames[i])){
				return true;
			}
		}
		return false;
	}
	/**
	 * The name must be a loaded list; otherwise the map lookup yields null and this throws
	 * NullPointerException, as do GetServerList and GetStbyType.
	 */
	public static ServerInfo GetActiveServer(String stbyListName) {
		return _StandbyLists.get(stbyListName).getActiveServer();
	}
	public static ServerInfo [] GetServerList(String stbyListName) {
		return _StandbyLists.get(stbyListName).getServerList();
	}
	public static int GetStbyType(String stbyListName) {
		return _StandbyLists.get(stbyListName).getType();
	}
	public static void removeStandby (ServerInfo srvInfo){
	 String [] stbyListNames =  getStbyListNames();
	 for ( int name = 0; name < stbyListNames.length; name++ ) {
		 ServerInfo [ ] memberList = GetServerList(stbyListNames[name]);
		 // Walks the snapshot backwards so removing index i leaves the indices still to visit
		 // unchanged; every matching copy is removed.
		 for (int i = memberList.length - 1; i >= 0; i-- ) {
			 if ( memberList[i].equals(srvInfo) ){
				_StandbyLists.get(stbyListNames[name]).removeFromList(i);
			 }
		 }	 
	 }
	}
	public static void clear () {
		 Iterator<StandbyList> stbyList = _StandbyLists.values().iterator();
		 while(stbyList.hasNext()) {
			 StandbyList s =  stbyList.next();
			 s.clear();
		 }
		 _StandbyLists.clear();
	}
}

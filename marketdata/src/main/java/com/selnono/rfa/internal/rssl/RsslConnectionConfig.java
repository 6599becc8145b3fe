package com.selnono.rfa.internal.rssl;

import com.selnono.util.ServerInfo;

import java.util.ArrayList;

/**
 * This utility class holds the active and standby servers used by the RSSL
 * connection and tracks which server is currently used to connect.
 */

public class RsslConnectionConfig {
    /** Active Servers */
    ServerInfo[] _activeServers = null;
    /** StandBy/Backup Servers */
    ServerInfo[] _standbyServers = null;
    /** Index of the server currently used to connect */
    int _currentActiveServerIndex = 0;
    /**
     * Actives and standbys share one index space: 0 to _numActives-1 are actives, then standbys
     * follow. With 2 actives and 3 standbys, index 3 is _standbyServers[1].
     */
    int _numActives = 0;
    int _numStandbys = 0;
    int _reqNumStandbyServers;

    /**
     * Initializes the Connection Configuration Information with the given
     * active and standby servers and the desired number of standby servers.
     */
    public RsslConnectionConfig(ServerInfo[] activeServers, ServerInfo[] standbyServers, int reqNumStandbyServers) {
        _reqNumStandbyServers = reqNumStandbyServers;
        _activeServers = activeServers;
        _standbyServers = standbyServers;
        if (_activeServers != null)
            _numActives = _activeServers.length;
        if (_standbyServers != null)
            _numStandbys = _standbyServers.length;
    }

    /**
     * Clears all configuration information.
     */
    public void clear() {
        // Because the caller's arrays are held directly, this also nulls the entries in the
        // caller's arrays.
        for (int i = 0; i < _numActives; i++) {
            _activeServers[i] = null;
        }
        for (int i = 0; i < _numStandbys; i++) {
            _standbyServers[i] = null;
        }
        _activeServers = null;
        _standbyServers = null;
    }

    /**
     * Returns Current Active Server.
     * 
     * @return ServerInfo like 127.0.0.1:14002
     */
    public ServerInfo getCurrentActiveServer() {
        // Call this only while the index is in range, e.g. after nextActiveServer() returned true.
        // Past the end it throws ArrayIndexOutOfBoundsException.
        if (_currentActiveServerIndex < _numActives)
            return _activeServers[_currentActiveServerIndex];
        return _standbyServers[_currentActiveServerIndex - _numActives];
    }

    /**
     * Moves to the Next Active Server.
     * 
     * @return boolean True if another server is available
     */
    public boolean nextActiveServer() {
        // The index advances even when false is returned. With 2 actives and 3 standbys, moving
        // from 4 to 5 returns false and leaves the index at 5.
        _currentActiveServerIndex++;
        if (_currentActiveServerIndex > (_numActives + _numStandbys - 1))
            return false;
        return true;
    }

    /**
     * Returns boolean indicating availability of Standby Servers.
     * 
     * @return boolean True if standby servers are requested and the current
     *         index is within the server lists
     */
    public boolean hasStandby() {
        if (_reqNumStandbyServers > 0 && _currentActiveServerIndex < (_numActives + _numStandbys))
            return true;
        return false;
    }

    /**
     * Get array of all standby servers (including active servers) will be
     * before or after current active server
     * 
     * @return ArrayList of ServerInfo
     */
    public ArrayList<ServerInfo> getStandbyServers() {
        ArrayList<ServerInfo> standbyServers = new ArrayList<ServerInfo>();
        // Checks whether more servers remain after the current one than are requested. Example: 5
        // servers, current 0, 2 requested gives 4 > 2.
        if ((_numActives + _numStandbys - _currentActiveServerIndex - 1) > _reqNumStandbyServers) {
            // Back ups are after all active servers or inside group of backup
            // servers
            if (_currentActiveServerIndex >= _numActives) {
                // The bound stays in range because the outer test guarantees more than
                // _reqNumStandbyServers standbys follow the current one.
                for (int idx = (_currentActiveServerIndex - _numActives + 1); idx < (_currentActiveServerIndex
                        - _numActives + _reqNumStandbyServers + 1); idx++)
                    standbyServers.add(_standbyServers[idx]);
            }
            // Back ups are before all non-active servers or inside group of
            // active servers
            else if (_numStandbys < _reqNumStandbyServers) {
                // If available get all standby servers
                for (int idx = 0; idx < _numStandbys; idx++)
                    standbyServers.add(_standbyServers[idx]);
                // And get remaining reqStandbyServer from active servers
                for (int idx = (_currentActiveServerIndex + 1); idx < (_currentActiveServerIndex + 1
                        + _reqNumStandbyServers - _numStandbys); idx++)
                    standbyServers.add(_activeServers[idx]);
            } else {
                // Standbys are always taken before the actives that follow the current one. With 3
                // actives and 1 standby, current 0 and 2 requested, the result is standby[0], then
                // active[1].
                for (int idx = 0; idx < _reqNumStandbyServers; idx++)
                    standbyServers.add(_standbyServers[idx]);
            }
        } else {
            // Back ups are all rest of servers after current active server
            // position
            if (_currentActiveServerIndex >= _numActives) {
                // With too few servers left, everything after the current position is returned:
                // standbys first, then any later actives.
                for (int idx = (_currentActiveServerIndex - _numActives + 1); idx < _numStandbys; idx++)
                    standbyServers.add(_standbyServers[idx]);
            } else {
                for (int idx = 0; idx < _numStandbys; idx++)
                    standbyServers.add(_standbyServers[idx]);
            }
            if (_currentActiveServerIndex < (_numActives - 1)) {
                for (int idx = (_currentActiveServerIndex + 1); idx < _numActives; idx++)
                    standbyServers.add(_activeServers[idx]);
            }
        }
        return standbyServers;
    }
}

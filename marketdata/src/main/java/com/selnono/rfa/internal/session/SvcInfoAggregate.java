/*
 * Holds one service's state within a session, as seen through the connections serving it.
 * Subclasses supply the connections, the quality of service, the service id and the up and ready
 * states. Construction registers the object as a management bean, and cleanup must later
 * unregister it. Route lookups walk connectionIterator in order and return the first connection
 * that passes every check. Equality uses the service name plus quality of service, and ordering
 * sorts by quality of service reversed, then by name.
 */
package com.selnono.rfa.internal.session;

import com.selnono.rfa.common.QualityOfService;
import com.selnono.rfa.common.QualityOfServiceRequest;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.bean.MBeanLoader;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.session.msg.ServiceInfoMsg;

import java.util.Iterator;

/**
 * Container class that assembles the connections serving a service and the corresponding information involving a Session.
 *
 */
public abstract class SvcInfoAggregate implements Comparable<SvcInfoAggregate>, SvcInfoAggregateMBean {
    protected String _serviceName;

    protected SessionImpl _sessionImpl;

    /**
     * Stays -11 unless a subclass assigns it. getServiceName(int) matches against this field
     * directly, not against get_ServiceId().
     */
    protected int _serviceID = -11; // Service ID that this aggregate is associated with

    public boolean _discovered;

    public SvcInfoAggregate(String svcName, SessionImpl session) {
        _serviceName = svcName;
        _sessionImpl = session;
        // The fields are set before this call because the object name is built from the session's
        // component name and the service name.
        MBeanLoader.getBeanMonitor().registerMBean(this, getMBeanObjectName());
    }

    public String getMBeanObjectName() {
        ComponentName name = _sessionImpl.getComponentName();
        // The identity hash suffix tells apart several aggregates for the same service in one
        // session. For example, service SVC gives subname "SVC-" followed by that number.
        return "com.selnono.rfa:type=Session,name=\"" + name + "\",subtype=ServiceInfo,subname=\"" + _serviceName +
                              "-" + System.identityHashCode(this) + "\"";
    }
    
    public String getServiceName() {
        return _serviceName;
    }

    public String getServiceName(int serviceId) {
        // With _serviceID 5, getServiceName(5) returns the name and getServiceName(6) returns
        // null.
        if (serviceId == _serviceID)
            return _serviceName;
        return null;
    }

    public abstract boolean isServiceUp();

    public abstract boolean isServiceDown();

    public boolean getIsServiceUp() { return isServiceUp(); }

    public int getServiceId() { return get_ServiceId(); }
    public abstract int get_ServiceId();


    /**
     * @param connectionImpl
     * @param entry
     * @return true if connection can handle at least one of the entry's submsgs
     */
    public abstract boolean hasSubCapabilities(ConnectionImpl connectionImpl, RouteableWatchlistEntry entry);

    public abstract void processConnectionServiceStatus(ServiceInfoMsg serviceInfoMsg);

    public abstract boolean canHandleRequestRange(QualityOfServiceRequest qosRequest, RouteableWatchlistEntry entry);

    /**
     * @return the qualityOfService
     */
    public String getQOS() { return getQualityOfService().toString(); }
    public abstract QualityOfService getQualityOfService();

    public abstract Iterator<ConnectionImpl> connectionIterator();

    public abstract int connectionCount();

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof SvcInfoAggregate) {
            SvcInfoAggregate sia = (SvcInfoAggregate) obj;
            // Equal aggregates share a name and an equal quality of service, so hashCode's sum of
            // the two hashes agrees with this test.
            return sia.getServiceName().equals(_serviceName)
                              && getQualityOfService().equals(sia.getQualityOfService());

        }
        return false;
    }

    public int hashCode() {
        QualityOfService qos = getQualityOfService();
        return _serviceName.hashCode() + (qos != null ? qos.hashCode() : 0);
    }

    public int compareTo(SvcInfoAggregate obj) {
        SvcInfoAggregate sia = obj;
        if (this == sia)
            return 0;
        // A shared name compares as 0 before quality of service is examined, so same-named
        // aggregates are never ordered apart.
        if (_serviceName.equals(sia.getServiceName()))
            return 0;

        QualityOfService q1 = getQualityOfService();
        QualityOfService q2 = sia.getQualityOfService();
        // A missing quality of service is compared as realtime tick-by-tick.
        if (q1 == null)
            q1 = QualityOfService.QOS_REALTIME_TICK_BY_TICK;
        if (q2 == null)
            q2 = QualityOfService.QOS_REALTIME_TICK_BY_TICK;
        int qosResult = q1.compareTo(q2);

        if (qosResult == 0) {
            return _serviceName.compareTo(sia.getServiceName());
        } else {
            // The sign is flipped, so the order is the reverse of QualityOfService.compareTo. For
            // example, a result of 1 becomes -1 and places this aggregate first.
            return 0 - qosResult;
        }
    }

    // Returns the first connected connection, not yet tried by the entry, that serves the entry.
    public ConnectionImpl getNextRoute(RouteableWatchlistEntry entry) {
        // If the service as a whole is down, no route is returned. A candidate the entry already
        // tried is skipped, and with a null entry nothing is skipped. A candidate is accepted only
        // when it is up for this service, can handle the entry's submessages and is connected.
        // Otherwise connection is reset to null, so exhausting the iterator returns null.
        if (!isServiceUp())
            return null;
        ConnectionImpl connection = null;
        for (Iterator<ConnectionImpl> iter = connectionIterator(); iter.hasNext();) {
            ConnectionImpl candidate = iter.next();
            if (entry != null && entry.hasTriedConnection(candidate))
                continue;
            connection = candidate;
            if (isServiceUp(candidate) && hasSubCapabilities(connection, entry) && connection.isConnected())
                break;
            connection = null;
        }
        return connection;
    }

    // Returns the first connected connection having the given capabilities.
    public ConnectionImpl getNextRoute(long capabilities) {
        // This follows the same walk as the entry-based lookup, but with no tried-connection
        // filter, and it matches on capability bits instead of the entry's submessages.
        if (!isServiceUp())
            return null;
        ConnectionImpl connection = null;
        for (Iterator<ConnectionImpl> iter = connectionIterator(); iter.hasNext();) {
            ConnectionImpl candidate = iter.next();
            connection = candidate;
            if (isServiceUp(candidate) && hasCapabilities(connection, capabilities) && connection.isConnected())
                break;
            connection = null;
        }
        return connection;
    }

    /**
     * This applies the same test as getNextRoute(entry), but it also considers connections the
     * entry has already tried.
     */
    public ConnectionImpl hasSameCapabilities(RouteableWatchlistEntry entry) {
        if (!isServiceUp())
            return null;
        ConnectionImpl connection = null;
        for (Iterator<ConnectionImpl> iter = connectionIterator(); iter.hasNext();) {
            ConnectionImpl candidate = iter.next();
            connection = candidate;
            if (isServiceUp(candidate) && hasSubCapabilities(connection, entry) && connection.isConnected())
                break;
            connection = null;
        }
        return connection;
    }

    public boolean hasCapabilities(ConnectionImpl connectionImpl, long capabilities) {
        // Delegates the bit test to the connection's capabilities object.
        return connectionImpl.connectionCapabilities().has(capabilities);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(_serviceName);
        sb.append(" - ( ");
        // With connections c1 and c2 this builds "SVC - ( c1 c2 )".
        for (Iterator<ConnectionImpl> iter = connectionIterator(); iter
                                  .hasNext();) {
            sb.append(iter.next().getName());
            sb.append(" ");
        }
        sb.append(")");
        return sb.toString();
    }

    public void cleanup() {
        // Unregisters under the same object name the constructor registered, as long as the
        // session's component name has not changed.
        MBeanLoader.getBeanMonitor().unregisterMBean(getMBeanObjectName());
    }

    public abstract boolean isServiceReady();

    public abstract boolean isServiceUp(ConnectionImpl connectionImpl);
};

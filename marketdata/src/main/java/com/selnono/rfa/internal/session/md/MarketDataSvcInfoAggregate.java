package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.QualityOfService;
import com.selnono.rfa.common.QualityOfServiceRequest;
import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.md.MDServiceInfo;
import com.selnono.rfa.internal.session.RouteableWatchlistEntry;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.SvcInfoAggregate;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.ServiceInfoMsg;
import com.selnono.rfa.session.DataDictInfo;
import com.selnono.rfa.session.QualityOfServiceInfo;
import com.selnono.rfa.session.event.MarketDataSvcStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Market data state of one service, merged over every connection that reported it.
 */
public class MarketDataSvcInfoAggregate extends SvcInfoAggregate {
	// returned while the service has not reported a QoS
	private static QualityOfServiceInfo DEFAULT_QOS_INFO = new QualityOfServiceInfo(); 

    // the quality of service offered by this service
    private QualityOfServiceInfo _qosInfo;

    // the current aggregated status of this service
    protected MarketDataSvcStatus         	_aggregateStatus;
    // data dictionaries announced by this service
    protected DataDictInfo[] 				_dataDictInfo;
    // data format announced by this service
    protected int            				_dataFormat = 0;

    /**
     * Holds the latest service info per connection. Its size is the connection count.
     */
    protected Map<ConnectionImpl, ServiceInfoMsg> 
        									_serviceStatusMsgMap = new HashMap<ConnectionImpl, ServiceInfoMsg>();
    
	/**
	 * Create a SvcInfoAggregate (MarketData) for the given service name.
	 * @param serviceName the name of the service.
	 * @param session the Session owning the service.
	 */
    MarketDataSvcInfoAggregate(String serviceName, SessionImpl session) {
        super(serviceName, session);
        // Initialize to the unknown state
        _aggregateStatus = new MarketDataSvcStatus(Status.UNKNOWN, Status.NONE, "");
    }

    public QualityOfService getQualityOfService() {
    	return getQualityOfServiceInfo().getQualityOfService();
    }

    public boolean canHandleRequestRange(QualityOfServiceRequest qosRequestRange, RouteableWatchlistEntry item) {
		//Check if dicts loaded before anything else.
    	if (!isServiceReady()) {
    		//mark the entry as waiting for dictionaries
    		if (item != null) {
    			((MarketDataWatchlistEntry)item)._bDictionaryPending = true;
    		}
    		return false;
    	}
    	else if (item != null) {
    		((MarketDataWatchlistEntry)item)._bDictionaryPending = false;
    	}
    	  
		//no QoS requested, any QoS will do
    	if (qosRequestRange == null) return true;
    		
    	//check that the service QoS lies within the requested range
    	long timeliness = getQualityOfServiceInfo().getQualityOfService().getTimeliness();
    	long rate = getQualityOfServiceInfo().getQualityOfService().getRate();
  
    	long bestRate  		  = qosRequestRange.getBestRate();
    	long worstRate        = qosRequestRange.getWorstRate();
    	long bestTimeliness   = qosRequestRange.getBestTimeliness();
    	long worstTimeliness  = qosRequestRange.getWorstTimeliness();
    	
    	if ((rate < bestRate || rate > worstRate)
    			|| (timeliness < bestTimeliness || timeliness > worstTimeliness))
    		return false;

        return true;
    }

    public boolean isServiceUp() {
    	return (_aggregateStatus.getState() == MarketDataSvcStatus.UP); 
    }

    public boolean isServiceDown() {
        return (_aggregateStatus.getState() == MarketDataSvcStatus.DOWN);
    }

    public DataDictInfo[] getDataDictInfo() {
        return _dataDictInfo;
    }

    public int getDataFormat() {
        return _dataFormat;
    }

    public boolean isServiceReady() {
    	if (DictLoader.isEnabled()) {
    		// With the loader enabled, a service that announced no dictionaries is not ready.
    		if (_dataDictInfo == null) return false;
    		for (int i=0; i< _dataDictInfo.length; ++i) {
    			if (!DictLoader.isDictLoaded(_dataDictInfo[i])) return false;
    		}
    	}
    	
    	return true;
    }
	/**
	 * Users get the default QoS info until the service reports one, never null.
	 * 
	 * @return the QoS info of this service
     */
    public QualityOfServiceInfo getQualityOfServiceInfo() {
    	return (_qosInfo == null) ? DEFAULT_QOS_INFO: _qosInfo;
    }
	
     /**
      * Process the ServiceInfoMsg received from the underlying connection.
      * The dictionary info and QoS are taken from the first message and kept afterwards.
      * @param msg ServiceInfoMsg an internal message instance no java user exposure.
      */
     public void processConnectionServiceStatus(ServiceInfoMsg msg) {
    	//remember the latest service info per connection
		_serviceStatusMsgMap.put(msg.getConnection(),msg);
		
		// The message must be an MDServiceInfoMsg. Dictionaries and QoS from the first message are
		// kept, and later values are ignored.
		MDServiceInfo serviceInfo = (MDServiceInfo)((MDServiceInfoMsg)msg).getServiceInfo();
    	//sticky dictInfo set
    	if (_dataDictInfo == null)
    		_dataDictInfo = serviceInfo.getDataDictInfo();
    	
    	if (_qosInfo == null)
    		_qosInfo = new QualityOfServiceInfo(serviceInfo.qos());
    		
    	//the service is up if it is up on any connected connection
		Status.State state = MarketDataSvcStatus.DOWN;
		String statusText = null;
		Iterator cur = _serviceStatusMsgMap.values().iterator();
		MDServiceInfoMsg aggregateState = null;
		while (cur.hasNext()) {
			aggregateState = (MDServiceInfoMsg)cur.next();
			if (aggregateState.getServiceInfo().isServiceUp() && aggregateState.getConnection().isConnected()) {
				state = MarketDataSvcStatus.UP;
				statusText = ((MDServiceInfo)aggregateState.getServiceInfo()).status().getStatusText();
				break;
			}
			else if (!aggregateState.getConnection().isConnected()) {
	    		statusText = aggregateState.getConnection().getConnectionStatus().getStatusText();
	    	}
			else {	
	    		statusText = "service down";
	    	}		
    	}
		_aggregateStatus = new MarketDataSvcStatus(state, Status.NONE, statusText);

		// set the data format
        _dataFormat = serviceInfo.dataFormat();
        //update instance count for group recording and reporting.
        if (_aggregateStatus.getState() == MarketDataSvcStatus.DOWN) {
				//reset count to 0 for multiple calls to a down service
        		_qosInfo.setQualityOfServiceInstCount(0);
        }
     	else {
        	_qosInfo.setQualityOfServiceInstCount(1);
     	}
    }

	/**
	 * Check if dicts have all been loaded successfully.
	 * @return false if any dictionary is missing, true otherwise
	 */
	protected boolean verifyDictLoad(){
		// Same rule as isServiceReady.
		if (DictLoader.isEnabled()) {
    		if (_dataDictInfo == null) return false;
    		for(int i=0; i<_dataDictInfo.length; ++i) {
    			if (!DictLoader.isDictLoaded(_dataDictInfo[i])) return false;
    		}
    	}    	
    	return true;
	}

	public boolean hasSubCapabilities(ConnectionImpl connection, RouteableWatchlistEntry item){
		if (item.isSnapshotReq())
			return (connection.connectionCapabilities().hasMarketDataSubSnapshotCapability());
		else
			return (connection.connectionCapabilities().hasMarketDataSubStreamCapability());
	}

    public ResponseMessage getSvcMsg(RequestMessage requestMsg) {
        return new MarketDataSvcEventMsg((InterestSpecOpenReqMsg)requestMsg, getServiceName(), _dataDictInfo, 
        								new QualityOfServiceInfo[] {
        								this.getQualityOfServiceInfo()}, _aggregateStatus);
    }

    public boolean isServiceUp(ConnectionImpl connection) {
    	// The connection must already have sent service info, or get returns null.
    	return _serviceStatusMsgMap.get(connection).isServiceUp();
    }
    
    public Iterator<ConnectionImpl> connectionIterator() {
    	return _serviceStatusMsgMap.keySet().iterator();
	}
	
    public int connectionCount() {
    	return _serviceStatusMsgMap.size();
	}
    
	public int get_ServiceId() {
		//no service id with these services.
		return 0;
	}
}

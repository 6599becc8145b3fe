/*
 * Wraps one service or service-group status update as a response to a directory client's open
 * request. The constructor takes the handle from that request and stores the service name, its
 * dictionary and quality-of-service arrays, and a status, none of which the shown code changes
 * later. The MarketDataSvcEvent getters return these values, and toString renders all of them for
 * logging.
 */
package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.session.DataDictInfo;
import com.selnono.rfa.session.QualityOfServiceInfo;
import com.selnono.rfa.session.event.MarketDataSvcEvent;
import com.selnono.rfa.session.event.MarketDataSvcStatus;

public class MarketDataSvcEventMsg extends ResponseMessage
                                     implements MarketDataSvcEvent
{
    protected String _svcName;
    protected DataDictInfo[] _dataDictInfo;  
    protected QualityOfServiceInfo[] _qos; 
    protected MarketDataSvcStatus _status;  
   
    /**
     * Constructor.
     *
     * @param   reqMsg              The <code>InterestSpecOpenReqMsg</code>
     *                              to which this msg is a response message.
     *
     * @param   svcName             <code>String</code> containing the service name.
     *
     * @param   dataDictInfo        <code>DataDictInfo</code> array of the service.
     *
     * @param   qualityOfService    <code>QualityOfServiceInfo</code> array of the service.
     *
     * @param   status              <code>MarketDataSvcStatus</code> of the service.
     *
     */
    public MarketDataSvcEventMsg(InterestSpecOpenReqMsg reqMsg, String svcName, DataDictInfo[] dataDictInfo, 
                                 QualityOfServiceInfo[] qualityOfService, MarketDataSvcStatus status)
    {
        // Type 103 and the market-data-service-event subtype label this response; passing reqMsg
        // ties it to the request it answers.
        super(103 /*type*/, Message.MARKET_DATA_SVC_EVENT_MSG /*subtype*/, reqMsg);

        // Using the request's handle routes the event to the client that opened the directory
        // interest, not to a handle of its own.
        _handleInt = reqMsg.getHandle();
        _dataDictInfo = dataDictInfo;
        _qos = qualityOfService;
        _svcName = svcName;
        _status = status;
    }

    @Override
    public String  getServiceName()
    { 
        return _svcName;
    }
    
    @Override
    public DataDictInfo[] getDataDictInfo()
    { 
        // Returns the stored array reference itself, so a caller sees the same array that was
        // passed to the constructor.
        return _dataDictInfo;
    }
    
    @Override
    public QualityOfServiceInfo[] getQualityOfServiceInfo()
    { 
        return _qos;
    }
    
    @Override
    public MarketDataSvcStatus getStatus()
    {
        return _status;
    }
     
    @Override
    public String toString() {  
        StringBuilder buf = new StringBuilder(256);
        buf.append(EnumToString.toString((Event)this));
        buf.append(", Service Name = ");
        buf.append(_svcName);
        buf.append(", Data Dictionary List = {");
        // A separator is added after every element except the last, so entries a, b and c print as
        // "{a, b, c}" and an empty array prints as "{}".
        for (int i = 0; i < _dataDictInfo.length; i++) {
            buf.append(_dataDictInfo[i].toString());
            if (i != _dataDictInfo.length - 1)
                buf.append(", ");
        }
        buf.append("}");

        buf.append(", Quality Of Service List = {");
        // Same separator rule as the dictionary list; each entry is added through its own
        // toString.
        for (int i = 0; i < _qos.length; i++) {
            buf.append(_qos[i]);
            if (i != _qos.length-1)
                buf.append(", ");
        }
        buf.append("}");
        
        buf.append(", Service Status = ");
        buf.append(_status.toString());
        
        return buf.toString();
    }
}

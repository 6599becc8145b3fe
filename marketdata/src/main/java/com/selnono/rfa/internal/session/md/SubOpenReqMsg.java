/*
 * Open request for a market-data subscription that fills in service, item and sector names from
 * the handle's interest spec when it is built. For an item spec (type 101) that has a subject, all
 * three names are parsed from the subject by NPartSubjectHandler. Without a subject, the service
 * and item come straight from the spec and the sector stays null. The setters ignore null, so they
 * can replace a name but never clear it, and setNewRequestParams can rename the item from a
 * response.
 */
package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.connection.md.NPartSubjectHandler;
import com.selnono.rfa.internal.session.msg.ItemEventMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.session.MarketDataDictSub;
import com.selnono.rfa.session.MarketDataItemSub;

public class SubOpenReqMsg extends OpenReqMsg
{
    /**
     * Stays 0 until setServiceID is called; initialize never sets it.
     */
    private int _serviceID;
    protected String _serviceName;
    protected String _sectorName;
    protected String _itemName;
    protected StandardPrincipalIdentity _principal;
    
    public SubOpenReqMsg(HandleInt handle, StandardPrincipalIdentity principal)
    {
        super(Message.SUB_OPEN_REQ_MSG, handle);
        _principal = principal;
        // Runs after super has stored the handle, which initialize reads.
        initialize();
    }
    
    
    public StandardPrincipalIdentity getPrincipal() {
    	return _principal;
    }
    
    public String toString()
    {
        String s = EnumToString.toString(this) + "/" + EnumToString.toString(_handle.getInterestSpec());
        String s2;
        switch (_handle.getInterestSpec().getInterestSpecType())
        {
            // For a dictionary spec, the string shows its DataDictInfo.
            case 106: // dictionary
                s2 = ((MarketDataDictSub) _handle.getInterestSpec()).getDataDictInfo()
                        .toString();
                s += ", DataDictInfo = " + s2;
                break;
            case 101: // item
                MarketDataItemSub mdItem = (MarketDataItemSub)_handle.getInterestSpec();
                if (mdItem.getSubject() != null) {
	                s += ", subject = " + mdItem.getSubject();
                }
                else
                	s += ", service = " + mdItem.getServiceName() + ", item = " + _itemName;
        		s += ", snap = " + mdItem.isSnapshotReq();
        		break;
            default:
                break;
        }
        return s;
    }

    public void setServiceName (String serviceName) {
    	// A null argument leaves the current service name unchanged.
    	if (serviceName!=null) {
    		_serviceName = serviceName;
    	}
    }
	public String getServiceName() {
		return _serviceName;
	}

	public int getServiceID() {
		return _serviceID;
	}
	
	public void setServiceID(int svcId) {
		_serviceID = svcId;
	}

	
    public void setSectorName (String sectorName) {
    	if (sectorName != null) {
    		_sectorName = sectorName;
    	}
    }
	public String getSectorName() {
		return _sectorName;
	}
	
	public void  setNewRequestParams(ItemEventMsg respMsg){
		// The response must be a MarketDataItemEventMsg. A null new item name keeps the current
		// one, so only a real rename changes _itemName.
		String tick = ((MarketDataItemEventMsg)respMsg).getNewItemName();
		if (tick != null)
			_itemName = tick;
	}
	
	public String getItemName() {
		return _itemName;
	}

	protected void initialize()
	{
		MarketDataItemSub item;
		
		InterestSpec spec = _handle.getInterestSpec(); 
		// With no interest spec, all names stay null.
		if (spec == null)
			return; 
		
		switch (spec.getInterestSpecType())
		{
		case 101: // item
			item = (MarketDataItemSub)spec;
			String subject = item.getSubject();
			// Without a subject the sector name is not set and stays null.
			if (subject == null) {
				_serviceName = item.getServiceName();
				_itemName = item.getItemName();
			}
			else {
				// All three names come from the same subject string; the false argument to
				// getRicName is passed exactly as given.
				_serviceName = NPartSubjectHandler.getServiceFromSubject(subject);
				_itemName = NPartSubjectHandler.getRicName(subject, false);
				_sectorName = NPartSubjectHandler.getSectorFromSubject(subject);
			}
			break;
		// Types other than 101, including dictionary specs, leave all names null.
		default:
			break;
		}
	}
	
	public void setItemName(String itemName)
	{
		if (itemName != null)
			_itemName = itemName;
	}
}

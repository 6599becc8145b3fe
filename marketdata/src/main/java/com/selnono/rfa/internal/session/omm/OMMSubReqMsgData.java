/*
 * Holds the contents of one OMM subscription request: header fields, a pooled copy of the attrib
 * info, the payload, and an accumulated view of requested fields. updateView decides, from the
 * initial and refresh flags, whether to replace the payload, rebuild the view or merge into it. It
 * relies on accumulateView, which scans an element list for the :ViewType and :ViewData entries,
 * adds new field ids or names to _viewList, and re-encodes the payload with the merged view.
 * setReqMsgData refills a pooled instance and drops any view state, so the view is rebuilt on the
 * next update.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.QualityOfServiceRequest;
import com.selnono.rfa.internal.connection.OMMMsgReEncoder;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.RwfElementList;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.internal.session.RouteableWatchlistEntry;
import com.selnono.rfa.omm.OMMArray;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMEntry;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMPriority;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.util.IntHashMap;

import java.util.Iterator;

public class OMMSubReqMsgData {

    protected byte                  _ommMsgType;
    protected short                 _mmt;
    protected OMMAttribInfo         _attribInfo;
    protected OMMPriority           _priority;
    protected QualityOfServiceRequest _qosr;

    protected OMMData               _payload;
    protected short                 _dataType;
    /**
     * For view type 1 the keys are field ids mapped to null; for type 2 each name is stored under
     * its hashCode.
     */
    protected IntHashMap            _viewList;
    /**
     * 0 means no view is active; accumulateView accepts only 1 or 2.
     */
    protected long                  _viewType;
    protected RouteableWatchlistEntry _sessionWLEntry;

    /**
     * When a new entry arrives and the list already holds more than this many, the list is cleared
     * first, so adding to a 100-entry list leaves a single entry.
     */
    static final int VIEW_FIELDS_LIMIT = 99;

    /**
     * Copies the attrib info and, unless the data type is NO_DATA, the payload from the given
     * pool; a missing QoS request becomes QOSR_ANY_DYNAMIC.
     */
    public OMMSubReqMsgData(OMMMsgInt requestMsg, OMMPool pool) {
        this._ommMsgType = requestMsg.getMsgType();
        this._mmt = requestMsg.getMsgModelType();
        this._priority = requestMsg.getPriority();
        this._qosr = requestMsg.getQosReq() != null ? requestMsg.getQosReq().toQosReq() : QualityOfServiceRequest.QOSR_ANY_DYNAMIC;
        this._attribInfo = pool.acquireCopy(requestMsg.getAttribInfo(), false);

        this._dataType = requestMsg.getDataType();
        if (_dataType != OMMTypes.NO_DATA && requestMsg.getPayload() != null) {
            this._payload = pool.acquireCopy(requestMsg.getPayload());
        }
    }

    public OMMSubReqMsgData() {
    }

    /**
     * Copies only the four header fields. Attrib info, payload, data type, view state and
     * watchlist entry are left at their defaults for the caller to fill in.
     */
    public OMMSubReqMsgData clone(){
    	OMMSubReqMsgData clone = new OMMSubReqMsgData();
    	clone._ommMsgType = this._ommMsgType;
    	clone._mmt = this._mmt;
    	clone._priority = this._priority;
    	clone._qosr = this._qosr;
    	
    	return clone;
    }
    
    /**
     * Returns true when a view remains in effect after the update. The four cases are: an initial
     * non-refresh update, which replaces the payload and clears the view; an update without
     * payload, which changes nothing; a refresh, which rebuilds the view from the update alone;
     * and any other update, which merges into the current view.
     */
    public boolean updateView(OMMSubReqMsg update, boolean initial, boolean refresh, OMMPool pool){
        if (initial && !refresh){
		    if (_viewList != null){
		        _viewList.clear();
		        _viewType = 0;
		    }
			_payload = null;
			_payload = update.getData();
			_dataType = update.getDataType(); 
		    return false;  // SNAPSHOT cleared; no need for View logic in provider
        }
		// An update that carries no data leaves the stored payload and view untouched.
		if (update._reqMsgData._dataType == OMMTypes.NO_DATA || update._reqMsgData._payload == null)
			return false;  //Do not need to do view image handling.

		// The view list is emptied and refilled from the update only. Because accumulateView is
		// called with initial=true it returns no payload, and the update's payload is adopted only
		// if it set a view type.
		if (!initial && refresh){
		    if (_viewList == null) _viewList = new IntHashMap();
		    else _viewList.clear();
		    _viewType = 0;
		    accumulateView(update.getData(), pool, true);
		    if (this._viewType != 0){
				_payload = null;
				_payload = update.getData();
				_dataType = update.getDataType(); 
			    return true;
		    }
		    return false;
		}
        // The view list is created lazily, seeded from the current payload so that earlier view
        // entries are kept in the merge.
        if (_viewList == null){
            _viewList = new IntHashMap();
            if (_payload != null)
                accumulateView(_payload, pool, true);
        }
		
		// A non-null result is either a re-encoded payload carrying the merged view or the
		// update's own payload, and it replaces the stored payload.
		OMMData viewData = accumulateView(update.getData(), pool, false);
		if (viewData != null) { // If true, accumulated ViewData here is valid
		    _payload = null;
			_payload = viewData;
		}
			
		if (_viewType > 0 && _viewList.size() > 0)
			return true;

	    return false;
	}

    /**
     * payload must be an element list, because it is cast without a check. The first pass
     * validates the view entries and notes whether the list holds any other content. If the view
     * is valid, it merges new ids or names into _viewList. If anything was added and this is not
     * an initial pass, the list is re-encoded with its non-view entries followed by the full
     * merged view.
     */
    private OMMData accumulateView(OMMData payload, OMMPool pool, boolean initial){
        boolean viewParsingErr = false;
        boolean haveNonViewDataContent = false;
        OMMData viewData = null;
        OMMElementList elemList = (OMMElementList) payload;
        OMMEncoder encoder = pool.acquireEncoder();
        long reqViewType = 0;
        // An empty list counts as a parse error.
        if (elemList.getCount() == 0) viewParsingErr = true;
        for (Iterator i = elemList.iterator(); i.hasNext();) {
            OMMElementEntry entry = (OMMElementEntry) i.next();
            if (entry.getName().equals(":ViewData")) {
                viewData = pool.acquireCopy(entry.getData());
                // :ViewData must be an array; any other type ends the scan as an error.
                if (viewData == null || entry.getData().getType() != OMMTypes.ARRAY) {
                    viewParsingErr = true; 
                    break;
                }
                continue;
            } else if (entry.getName().equals(":ViewType")) {
                reqViewType = ((OMMNumeric)entry.getData()).getLongValue();
                // Only types 1 and 2 are accepted, and a request must match the current type
                // unless there is no view yet; for example, a current type of 1 with a requested
                // type of 2 is an error.
                if (reqViewType == 1 || reqViewType == 2){
                    if (_viewType == 0) continue;
                    else if (_viewType != reqViewType){
                        viewParsingErr = true; 
                        break;
                    }
                }
                else {
                    viewParsingErr = true; 
                    break;
                }
                continue;
            }
            haveNonViewDataContent = true;
        }
        // If neither a view type nor view data was found, the payload comes back as it is, or null
        // when the scan hit an error such as an empty list. In every other failure the view is
        // reset, and the payload is returned only if it holds entries besides the view ones.
        if (viewParsingErr || reqViewType == 0 || viewData == null){
            if (viewData != null) pool.releaseData(viewData);
            pool.releaseEncoder(encoder);
            if (reqViewType == 0 && viewData == null){
                return viewParsingErr ? null : payload;
            }
            _viewType = 0;
            _viewList.clear();
            if (haveNonViewDataContent) return payload; else return null;
        }
        // From here on the request has a valid type and array data, and the type is stored for
        // later merges.
        _viewType = reqViewType;  //viewParsingErr never set true from here on
        boolean inited = false;
        boolean handled = false;
        if (_viewType == 1) {
            for (Iterator iter = ((OMMArray)viewData).iterator(); iter.hasNext();) {
                OMMEntry fieldId = (OMMEntry) iter.next();
                // Only ids not already in the list count as new; for example, a list of {22, 25}
                // merged with [25, 30] adds just 30 and marks the merge as handled.
                if (!_viewList.containsKey((int)((OMMNumeric)fieldId.getData()).getLongValue())){
                    if (_viewList.size() > VIEW_FIELDS_LIMIT) _viewList.clear();  //max
                    _viewList.put((int)((OMMNumeric)fieldId.getData()).getLongValue(), null);
                    handled = true;
                }
            }

        } else if (_viewType == 2) {
            for (Iterator i = ((OMMArray)viewData).iterator(); i.hasNext();) {
                OMMEntry fieldId = (OMMEntry) i.next();
                String nameId = fieldId.getData().toString();
                // Names are matched by value but stored under their hashCode.
                if (!_viewList.containsValue(nameId)){
                    if (_viewList.size() > VIEW_FIELDS_LIMIT) _viewList.clear();  //max
                    _viewList.put(nameId.hashCode(), nameId);
                    handled = true;
                }
            }
        }
        else {
            if (viewData != null) pool.releaseData(viewData);
            pool.releaseEncoder(encoder);
            return null;
        }
        // On an initial pass, or when nothing new was added, the view list stays updated but no
        // payload is built.
        if (!handled || initial){  //does not need to send on initial or if not handled
            if (viewData != null) pool.releaseData(viewData);
            pool.releaseEncoder(encoder);
            return null;
        } 
        int encodedLen;

        // The buffer estimate covers the stored payload plus the incoming one plus 100, for
        // example 200 + 150 + 100 = 450.
        if (_payload != null) {
            encodedLen = _payload.getEncodedLength() + payload.getEncodedLength() + 100;
        } else {
            encodedLen = payload.getEncodedLength() + 100;
        }
        // Copies every non-view entry of the incoming list, opening the element list with that
        // list's flags, list number and data definition id at the first entry. Aggregate entries
        // are re-encoded as nested aggregates, and other entries are encoded directly.
        for (Iterator iter = elemList.iterator(); iter.hasNext();) {
            OMMElementEntry entry = (OMMElementEntry) iter.next();
            if (entry.getName().equals(":ViewData")) {
                continue;
            } else if (entry.getName().equals(":ViewType")) {
                continue;
            }

            if (OMMTypes.isAggregate(entry.getDataType())) {
                if (!inited) {
                    encoder.initialize(OMMTypes.ELEMENT_LIST, encodedLen);
                    encoder.encodeElementListInit(RwfUtil.getFlags(elemList), elemList.getListNum(), elemList.getDataDefId());
                    inited = true;
                }
                encoder.encodeElementEntryInit(entry.getName(), entry.getDataType());
                OMMData data =  entry.getData();
                OMMMsgReEncoder.initAggregate(data, encoder);
                encoder.encodeAggregateEntries(data);
                encoder.encodeAggregateComplete();
            } else {
                if (!inited) {
                    encoder.initialize(OMMTypes.ELEMENT_LIST, encodedLen);
                    encoder.encodeElementListInit(RwfUtil.getFlags(elemList), elemList.getListNum(), elemList.getDataDefId());
                    inited = true;
                }
                encoder.encodeElementEntryInit(entry.getName(), entry.getDataType());
                encoder.encodeData(entry.getData());
            }
        }

        // View type 1 is encoded as an INT array with entry size 2, and type 2 as an ASCII string
        // array with entry size 0.
        int arrayTypeEnc = _viewType == 1? OMMTypes.INT : OMMTypes.ASCII_STRING;
        int arrayEntrySiz = _viewType == 1?  2: 0; 
        // If the incoming list had no non-view entries, the element list is opened here so the
        // view entries still have a container.
        if (!inited) {
            encoder.initialize(OMMTypes.ELEMENT_LIST, encodedLen);
            encoder.encodeElementListInit(RwfUtil.getFlags(elemList), elemList.getListNum(), elemList.getDataDefId());
            inited = true;
        }
        // The view entries always come last, and they carry the whole merged list rather than only
        // the incoming ids.
        encoder.encodeElementEntryInit(":ViewType", OMMTypes.UINT);
        encoder.encodeUInt(_viewType);
        encoder.encodeElementEntryInit(":ViewData", OMMTypes.ARRAY);
        encoder.encodeArrayInit((short)arrayTypeEnc, arrayEntrySiz);
        if (_viewType == 1) {
            int arr[] = _viewList.keys(); 
            for (int i = 0; i < arr.length; i++){
                encoder.encodeArrayEntryInit();
                encoder.encodeInt(arr[i]);
            }
        }
        else {
            Object arr[] = _viewList.values(); 
            for (int i = 0; i < arr.length; i++){
                encoder.encodeArrayEntryInit();
                encoder.encodeString((String)arr[i], OMMTypes.ASCII_STRING);
            }
        }
        // The first completion closes the view array and the second closes the element list, in
        // reverse order of the init calls.
        encoder.encodeAggregateComplete();
        encoder.encodeAggregateComplete();
        OMMData encodedPayloadAND_viewData = (OMMData) encoder.acquireEncodedObject();

        if (viewData != null) pool.releaseData(viewData);
        pool.releaseEncoder(encoder);
        return encodedPayloadAND_viewData;  //on the wire payload
    }

    public void setSessionWLEntry(RouteableWatchlistEntry entry) {
        _sessionWLEntry = entry;
    }

    public RouteableWatchlistEntry getSessionWLEntry() {
        return _sessionWLEntry;
    }

    /**
     * Returns the "ApplicationId" element from the attrib's element list as a string, or null when
     * there is no attrib info, no attrib, or no such element.
     */
    public String getApplicationId(){
         String appId = null;
	     if (_attribInfo != null && _attribInfo.has(OMMAttribInfo.HAS_ATTRIB)){
	         OMMElementEntry entry = ((OMMElementList)_attribInfo.getAttrib()).find("ApplicationId");
             if (entry != null)
                 appId = entry.getData().toString(); 
	    }
	     return appId;
	 }

	 /**
	  * Refills a pooled instance from a new request. The old payload goes back to its own pool
	  * only when it is an RwfElementList, and is otherwise just dropped. The view list is
	  * discarded, so the next merging updateView rebuilds it from the new payload.
	  */
	 public void setReqMsgData(OMMMsgInt reqMsg, OMMPool pool){
        this._ommMsgType = reqMsg.getMsgType();
        this._mmt = reqMsg.getMsgModelType();
        this._priority = reqMsg.getPriority();
        this._qosr = reqMsg.getQosReq() != null ? reqMsg.getQosReq().toQosReq() : QualityOfServiceRequest.QOSR_ANY_DYNAMIC;
        this._attribInfo = pool.acquireCopy(reqMsg.getAttribInfo(), true);
        this._dataType = reqMsg.getDataType();
        if (_dataType != OMMTypes.NO_DATA && reqMsg.getPayload() != null) {
	        if (this._payload instanceof RwfElementList) {
	            ((RwfElementList)(this._payload)).getPool().releaseData(this._payload);
	        }
	        this._payload = pool.acquireCopy(reqMsg.getPayload());
	    } else {
	    	if (this._payload != null) {
	    		if(this._payload instanceof RwfElementList){
	    			((RwfElementList)(this._payload)).getPool().releaseData(this._payload);
	    		}
	    		this._payload = null;
	        }
	    }
	    // Setting _viewList to null, not just clearing it, sends the next merge through the lazy
	    // re-seeding path in updateView.
	    if (_viewList != null){
		    _viewList.clear();
	    	_viewList = null;
		    _viewType = 0;
	    }
	 }

	 /**
	  * Unlike OMMSubReqMsg.setServiceID, this method lets any exception from the attrib info reach
	  * the caller.
	  */
	 public void setServiceID(int newTargetServiceID){
		 this._attribInfo.setServiceID(newTargetServiceID);
	 }
	

}

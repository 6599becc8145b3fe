/*
 * Wraps a message and substitutes selected values: the response type, state, item group and
 * attribute info. Every other read goes to the wrapped message. Each overriding getter checks its
 * own field and falls back to the wrapped message when no override was set. State and attribute
 * info overrides come from the pool on first use and go back to it in privateClear. When the
 * wrapped message's reference count is released, this wrapper itself returns to the pool.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.DataWriter;
import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.common.PublisherPrincipalIdentity;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMItemGroup;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;

public class RwfMsgOverride extends RwfMsgProxy
{
    /**
     * A separate flag is needed because 0 is a valid response type value, so _respTypeNum alone
     * cannot show whether an override is set.
     */
    boolean _hasRespTypeNum = false;
    short _respTypeNum;
    OMMAttribInfoInt _attribInfo;
    OMMState _state;
    OMMItemGroup _itemGroup;
    /**
     * Unlike the proxy base, which reports no pool, this pool supplies the override state and
     * attribute info and receives this object back on release.
     */
    OMMPoolInt _pool;
    
    public RwfMsgOverride (OMMPoolInt pool, OMMMsgInt msg)
    {
        super(msg);
        _pool = pool;
    }

    public void setMsgTarget (OMMMsgInt msg)
    {
        _ommmsg = msg;
    }

    public OMMPool getPool() {
        return _pool;
    }

    public void setPool (OMMPoolInt pool)
    {
        _pool = pool;
    }

    public void overrideSolicited (boolean solicited)
    {
        _hasRespTypeNum = true;
        // 0 = solicited, 1 = unsolicited
        _respTypeNum = solicited ? (short) 0 : (short) 1;
    }
    
    public void overrideState (byte streamState, byte dataState)
    {
        // Code and text are copied from the wrapped message's state through super. Repeated calls
        // therefore reset them from the wrapped message, not from the previous override.
        OMMState state = super.getState();
        if (_state == null) {
            _state = _pool.acquireState();
        }
        _state.setStreamState(streamState);
        _state.setDataState(dataState);
        _state.setCode(state.getCode());
        _state.setText(state.getText());
    }

    public void overrideState (byte streamState)
    {
        OMMState state = super.getState();
        if (_state == null) {
            _state = _pool.acquireState();
        }
        _state.setStreamState(streamState);
        _state.setDataState(state.getDataState());
        _state.setCode(state.getCode());
        _state.setText(state.getText());
    }

    public void overrideItemGroup (OMMItemGroup group)
    {
        _itemGroup = group;
    }

    public void overrideServiceName (String serviceName, OMMAttribInfo info)
    {
        if (_attribInfo == null) {
            // The override is created once from the given info. On later calls the info argument
            // is ignored and only the existing override's service name changes.
            _attribInfo = _pool.acquireAttribInfoOverride((OMMAttribInfoInt)info);
        }
        _attribInfo.setServiceName(serviceName);
    }
    
    public void overrideServiceNameAndStreamId (String serviceName, int serviceId)
    {
        if (_attribInfo == null) {
            // The base info comes from the wrapped message through super, not from an earlier
            // override, but only the first call reads it.
            _attribInfo = _pool.acquireAttribInfoOverride((OMMAttribInfoInt)super.getAttribInfo());
        }
        _attribInfo.setServiceName(serviceName);
        _attribInfo.setServiceID(serviceId);
    }
    
    public OMMItemGroup getItemGroup()
    {
        if (_itemGroup == null) {
            return super.getItemGroup();
        }
        return _itemGroup;
    }

    public short getRespTypeNum()
    {
        if (!_hasRespTypeNum) {
            return super.getRespTypeNum();
        }
        return _respTypeNum;
    }

    public OMMAttribInfo getAttribInfo()
    {
        if (_attribInfo == null) {
            return super.getAttribInfo();
        }
        return _attribInfo;
    }

    public boolean isFinal() {
        if (_state == null) {
            return super.isFinal();
        }
        // With a state override, finality is judged from this object, so the overridden stream
        // state is used instead of the wrapped message's.
        return RwfUtil.isFinalMsg(this);
    }
    
    public OMMState getState() {
        if (_state == null) {
            return super.getState();
        }
        return _state;
    }

    public boolean isValid() {
        return RwfMsgDomainValidator.isValid (this);
    }    
    
    public void privateClear()
    {
        // Both pooled overrides go back to the pool and their fields are nulled, so the getters
        // fall back to the wrapped message again. The response type value is left in place but
        // ignored once its flag is false.
        if (_attribInfo != null) {
            _pool.releaseAttribInfo(_attribInfo);
            _attribInfo = null;
        }
        if (_state != null) {
            _pool.releaseState (_state);
            _state = null;
        }
        _hasRespTypeNum = false;
        _itemGroup = null;
    }

    public void write (OMMEncoder encoder, DataWriter writer)
    {
        ((OMMEncoderInt)encoder).initialize(OMMTypes.MSG, writer);
        encoder.encodeMsg(this);
    }
    
    public byte getMajorVersion() {
        return _ommmsg.getMajorVersion();
    }
    public byte getMinorVersion() {
        return _ommmsg.getMinorVersion();
    }
    public void setAssociatedMetaInfo(Handle handle) {
        _ommmsg.setAssociatedMetaInfo(handle);
    }
    public void setAssociatedMetaInfo(byte majorVersion, byte minorVersion) {
        _ommmsg.setAssociatedMetaInfo(majorVersion, minorVersion);
    }
    
    public int getAttribInfoFlags()
    {
        return 0;
    }
    public void incrementReferenceCount() {
        _ommmsg.incrementReferenceCount();
    }
    public boolean decrementReferenceCount() {
        // The count lives on the wrapped message. Only when it reports release does this wrapper
        // return to its pool, so the wrapper must not be used after a true result.
        boolean released = _ommmsg.decrementReferenceCount();
        if (released) {
            ((OMMPoolInt)getPool()).releaseOverrideMsg(this);
        }
        return released;
    }
    
    public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder,
            RwfTypedBuffer tBuffer) throws OutOfBoundsException
    {
        return null;
    }

    /**
     * Empty because the wrapped message holds the count; incrementReferenceCount and
     * decrementReferenceCount forward to it.
     */
    public void initializeReferenceCount() {
    }
    
    public short getAttribDataType()
    {
        // Goes through getAttribInfo, so an attribute info override is honoured here and in
        // getServiceID.
        return getAttribInfo().getAttribType();
    }
    
    public PublisherPrincipalIdentity createPublisherPrincipalIdentity()
    {
        return null;
    }
    
    public OMMMsg createBatchRequestedItemReq(OMMPool pool, OMMMsg sourceMsg, String requestedItemName, RwfElementList elementList, int msgBaseIndex)
    {
        return null;
    }
    
    public void internalSetAttribInfoFromExistingMsg(OMMAttribInfo attribInfo, OMMAttribInfo existingAttribInfo)
    {
    }
    public PrincipalIdentity getPrincipalIdentity()
    {
        return this._ommmsg.getPrincipalIdentity();
    }

    public void setAttribInfo(int serviceId, String serviceName, short attribType)
    {
        throw new OMMException("RwfAttribInfoReadOnly setServiceID(int id) is not yet impl'd");
    }
    public int getServiceID()
    {
        return this.getAttribInfo().getServiceID();
    }
    public void setServiceName(String serviceName)
    {
    }
    public void setPartNum(int partNum) {
        _ommmsg.setPartNum(partNum);
    }
    public int getPartNum() {
        return _ommmsg.getPartNum();
    }
    public void write2Writer(DataWriter writer, OMMEncoder encoder)
    {
    }
    public short getUserRightsMask()
    {
        return 0;
    }
    public void setUserRightsMask(short userRightsMask)
    {
    }
    public OMMAttribInfo internalGetAttribInfoQuick()
    {
        if (_attribInfo == null) {
            return super.getAttribInfo();
        }
        return _attribInfo;
    }
    public void copy2RWFMsgForUseByProviderAPI(RwfPool pool, RwfMsgParsed msg)
    {
        this._ommmsg.copy2RWFMsgForUseByProviderAPI(pool, msg);
    }
    public ReadArgs getReadArgs()
    {
        return null;
    }
    public void setReadArgs(ReadArgs readArgs)
    {
    }
    public byte[] getReferenceToByteArrayData()
    {
        return this._ommmsg.getReferenceToByteArrayData();
    }
    public int getBestServiceID(OMMAttribInfo attribInfo)
    {
        return 0;
    }
}

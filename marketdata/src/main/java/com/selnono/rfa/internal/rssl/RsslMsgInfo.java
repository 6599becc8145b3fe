/*
 * Carries one outgoing OMM message together with its stream, estimated size, service id and, for
 * the full constructor, part number, user address, user id and a feature type. The getters only
 * read fields fixed at construction.
 */
package com.selnono.rfa.internal.rssl;

import com.selnono.rfa.omm.OMMMsg;

public class RsslMsgInfo {

    OMMMsg _msg;
    int _stream;
    int _estSize;
    int _serviceId;
    int _partNumber;
    long _userAddress;
    long _userId;
    int _msgReqFeatureType;
    /**
     * Feature-type codes for _msgReqFeatureType, and the two shorter constructors always set
     * FEATURE_UNSPECIFIED.
     */
    static final int FEATURE_UNSPECIFIED = 0;
    static final int FEATURE_POSTING = 1;
    static final int FEATURE_PAR = 2;

    public RsslMsgInfo(int stream, OMMMsg msg, int estSize, int serviceId) {
        _msg = msg;
        _stream = stream;
        _estSize = estSize;
        _serviceId = serviceId;
        _msgReqFeatureType = FEATURE_UNSPECIFIED;
    }

    /**
     * serviceId is set to 0, and partNumber, userAddress and userId keep their default 0, as they
     * also do in the four-argument constructor.
     */
    public RsslMsgInfo(int stream, OMMMsg msg, int estSize) {
        _msg = msg;
        _stream = stream;
        _estSize = estSize;
        _serviceId = 0;
        _msgReqFeatureType = FEATURE_UNSPECIFIED;
    }

    public RsslMsgInfo(int stream,
                       int serviceId,
                       int partNumber,
                       long userAddress,
                       long userId,
                       OMMMsg msg,
                       int estSize,
                       int msgReqFeatureType) {
        _stream = stream;
        _serviceId = serviceId;
        _partNumber = partNumber;
        _userAddress = userAddress;
        _userId = userId;
        _msg = msg;
        _estSize = estSize;
        _msgReqFeatureType = msgReqFeatureType;
    }

    public OMMMsg getMsg() {
        return _msg;
    }

    public int getStream() {
        return _stream;
    }

    public int getEstSize() {
        return _estSize;
    }

    public int getServiceId() {
        return _serviceId;
    }

    public int getPartNumber() {
        return _partNumber;
    }

    public long getUserAddress() {
        return _userAddress;
    }

    public long getUserId() {
        return _userId;
    }
}

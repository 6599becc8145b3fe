/*
 * Checks that a yield-curve message has the content its message type requires, returning false and
 * logging if it does not. isValid branches on the message type. Requests are checked against
 * NO_DATA and for valid attribute info. Refresh, status and update responses have their payload,
 * indication, attribute info and response type checked. Close, priority and post messages pass
 * unchecked, and any other type is logged as unsupported and rejected. The private attribute-info
 * helper is shared by the request and response branches.
 */
package com.selnono.rfa.internal.rdm;

import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rwf.DomainValidator;
import com.selnono.rfa.internal.rwf.OMMAttribInfoInt;
import com.selnono.rfa.internal.rwf.OMMKeys;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.OMMPoolInt;
import com.selnono.rfa.internal.rwf.RwfMsgDomainValidator;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMMsgTypes;

/**
 * Domain validator for Yield Curve messages
 */
public class YieldCurveDomainValidator implements DomainValidator
{

    /**
     * @see com.selnono.rfa.internal.rwf.DomainValidator#getMessageModelType()
     */
    public short getMessageModelType()
    {
        // The same type name is also used as a parameter in the unsupported-type log message
        // below.
        return RDMMsgTypes.YIELD_CURVE;
    }

    /**
     * @see com.selnono.rfa.internal.rwf.DomainValidator#isValid(com.selnono.rfa.omm.OMMMsg)
     */
    public boolean isValid(OMMMsg msg)
    {
        boolean isValid = true;
        OMMMsgInt omm_msg = (OMMMsgInt)msg;
        int msgType = omm_msg.getMsgType();

        switch (msgType)
        {
            case OMMMsg.MsgType.NONSTREAMING_REQ:
                RwfMsgDomainValidator.hasNotUsedFlagsSet(omm_msg, OMMMsg.HAS_HEADER);
                // The next step uses &&, so if the data check fails, the attribute-info check is
                // skipped and its missing-attribute log is not written.
                isValid = RwfMsgDomainValidator.isValidData(omm_msg, OMMTypes.NO_DATA);

                // Check Attribute Info of MP data
                isValid = isValid && isValidAttribInfoForMarketPrice(omm_msg);
                break;

            case OMMMsg.MsgType.STREAMING_REQ:
            case OMMMsg.MsgType.REQUEST:
                RwfMsgDomainValidator.hasNotUsedFlagsSet(omm_msg, OMMMsg.HAS_HEADER);
                isValid = RwfMsgDomainValidator.isValidData(omm_msg, OMMTypes.NO_DATA);
                // Check Attribute Info of MP data
                isValid = isValid && isValidAttribInfoForMarketPrice(omm_msg);
                break;

            // A close request is accepted with no checks.
            case OMMMsg.MsgType.CLOSE_REQ:
                break;

            case OMMMsg.MsgType.REFRESH_RESP:
            case OMMMsg.MsgType.STATUS_RESP:
            case OMMMsg.MsgType.UPDATE_RESP:
                RwfMsgDomainValidator.hasNotUsedFlagsSet(omm_msg, OMMMsg.HAS_HEADER);

                // payload is only checked when a data type other than 128 is present
                if (omm_msg.getDataType() != OMMTypes.NO_DATA)
                {
                    // isValid is still true at this point, so this is the first check that can
                    // fail a response, and only when a payload is present.
                    isValid = isValid && RwfMsgDomainValidator.isValidData(omm_msg, OMMTypes.FIELD_LIST);
                }

                if (msgType == OMMMsg.MsgType.REFRESH_RESP)
                {
                    // Only a refresh is checked for the REFRESH_COMPLETE indication; status and
                    // update responses skip this check.
                    isValid = isValid && RwfMsgDomainValidator.hasRequiredIndicationFlagsSet(omm_msg, OMMMsg.Indication.REFRESH_COMPLETE);
                }

                // If OMMAttribInfo's present, its fields should be validated
                if (omm_msg.has(OMMMsg.HAS_ATTRIB_INFO))
                {
                    // Unlike requests, responses may omit attribute info. The helper runs only
                    // when it is present, so its missing-info branch cannot be reached from here.
                    isValid = isValid && isValidAttribInfoForMarketPrice(omm_msg);
                }

                // This runs for status and update responses as well as refreshes.
                isValid = isValid && RwfMsgDomainValidator.isValidRespTypeForRefresh(omm_msg);
                break;

            // Priority requests and posts are accepted with no checks.
            case OMMMsg.MsgType.PRIORITY_REQ:
            case OMMMsg.MsgType.POST:
                break;
                
            default:
                // These two values fill the MSGTYPE_NOT_SUPPORT message: the domain name first,
                // then the rejected message type.
                Object[] msgParam = { RDMMsgTypes.toString(RDMMsgTypes.YIELD_CURVE) , OMMMsg.MsgType.toString(omm_msg.getMsgType()) };
                Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MSGTYPE_NOT_SUPPORT, msgParam);
                isValid = false;
                break;
        }
        return isValid;
    }

	/**
	 * Checks if the Attribinfo of a given OMMMsg is valid
	 * 
	 * @param	msg the OMMMsg to check the AttribInfo for 
	 * @return	true or false
	 */
	private boolean isValidAttribInfoForMarketPrice(OMMMsgInt msg)
	{
	    boolean isValid = true;

	    if (msg.has(OMMMsg.HAS_ATTRIB_INFO))
	    {
	        OMMAttribInfo attribInfo = msg.getAttribInfo();
	        RwfMsgDomainValidator.hasNotUsedAttribInfoFlagsSet((OMMAttribInfoInt)attribInfo, 56);
	        RwfMsgDomainValidator.hasRecommendedAttribInfoFlagsSet((OMMAttribInfoInt)attribInfo, OMMAttribInfo.HAS_NAME_TYPE);
	        // Only this required-flags check affects the returned value; the results of the two
	        // calls above are not used.
	        isValid = isValid && RwfMsgDomainValidator.hasRequiredAttribInfoFlagsSet((OMMAttribInfoInt)attribInfo, 3);
	    }
	    else
	    {
	        //Report missing OMMAttribInfo
	        Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.REQUIRED_BUT_MISSING, "OMMAttribInfo");
	        // Missing attribute info is logged with its name as the parameter and fails the
	        // message.
	        isValid = false;
	    }
	    return isValid;
	}
}

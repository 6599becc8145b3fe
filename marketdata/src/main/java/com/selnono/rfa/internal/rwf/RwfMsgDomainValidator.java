package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rdm.YieldCurveDomainValidator;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMTypes;

import java.util.HashMap;

/**
 * Validates a message: first the rules of its message type (RwfMsgValidator), then the rules of
 * its domain when a DomainValidator is registered for its message model type. The static checks
 * below are the building blocks the domain validators use; each logs what it finds.
 */
public class RwfMsgDomainValidator
{
    private static final HashMap<Short, DomainValidator> Validators = new HashMap<Short, DomainValidator>();

    static
    {
        register(new YieldCurveDomainValidator());
    }

    static void register(DomainValidator validator)
    {
        Validators.put(validator.getMessageModelType(), validator);
    }

    public static boolean isValid(OMMMsgInt msg)
    {
        boolean valid = RwfMsgValidator.isValid(msg);
        DomainValidator validator = Validators.get(msg.getMsgModelType());
        if (validator != null)
            valid = validator.isValid(msg) && valid;
        return valid;
    }

    /**
     * Reports the message members (hint flags) that the domain does not use.
     * @return true if any of them is set
     */
    public static boolean hasNotUsedFlagsSet(OMMMsgInt msg, int hintFlags)
    {
        int set = msg.hintFlags() & hintFlags;
        if (set != 0)
        {
            Object[] args = { RwfUtil.convertNumericMember2Str(OMMMsg.class, set), msgTypeName(msg) };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.NOT_USED_FLAG_SET, args);
            return true;
        }
        return false;
    }

    /**
     * @return true if the message's payload is of the given type
     */
    public static boolean isValidData(OMMMsgInt msg, short dataType)
    {
        if (msg.getDataType() != dataType)
        {
            Object[] args = { msgTypeName(msg), OMMTypes.toString(msg.getDataType()) };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.CONTAIN_INVALID_DATA, args);
            return false;
        }
        return true;
    }

    /**
     * @return true if every one of the indication flags is set
     */
    public static boolean hasRequiredIndicationFlagsSet(OMMMsgInt msg, int indicationFlags)
    {
        if ((msg.indicationFlags() & indicationFlags) != indicationFlags)
        {
            Object[] args = { OMMMsg.Indication.indicationString(msg), msgTypeName(msg) };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.REQUIRED_TO_BE_SET, args);
            return false;
        }
        return true;
    }

    /**
     * A refresh is either solicited (0) or unsolicited (1); other message types pass.
     */
    public static boolean isValidRespTypeForRefresh(OMMMsgInt msg)
    {
        if (msg.getMsgType() != OMMMsg.MsgType.REFRESH_RESP)
            return true;
        short respType = msg.getRespTypeNum();
        if (respType != OMMMsg.RespType.SOLICITED && respType != OMMMsg.RespType.UNSOLICITED)
        {
            Object[] args = { "response type " + respType, msgTypeName(msg) };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.NOT_SUPPORT, args);
            return false;
        }
        return true;
    }

    /**
     * Reports the attrib info members that the domain does not use.
     * @return true if any of them is set
     */
    public static boolean hasNotUsedAttribInfoFlagsSet(OMMAttribInfoInt attribInfo, int flags)
    {
        int set = attribInfo.getFlags() & flags;
        if (set != 0)
        {
            Object[] args = { attribInfoFlagsString(set), "OMMAttribInfo" };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.NOT_USED_FLAG_SET, args);
            return true;
        }
        return false;
    }

    /**
     * Reports the recommended attrib info members that are missing.
     * @return true if all of them are set
     */
    public static boolean hasRecommendedAttribInfoFlagsSet(OMMAttribInfoInt attribInfo, int flags)
    {
        int missing = flags & ~attribInfo.getFlags();
        if (missing != 0)
        {
            Object[] args = { attribInfoFlagsString(missing), "OMMAttribInfo" };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.RECOMMEND_TO_SET, args);
            return false;
        }
        return true;
    }

    /**
     * Reports the required attrib info members that are missing.
     * @return true if all of them are set
     */
    public static boolean hasRequiredAttribInfoFlagsSet(OMMAttribInfoInt attribInfo, int flags)
    {
        int missing = flags & ~attribInfo.getFlags();
        if (missing != 0)
        {
            Object[] args = { attribInfoFlagsString(missing), "OMMAttribInfo" };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.REQUIRED_BUT_MISSING, args);
            return false;
        }
        return true;
    }

    private static String msgTypeName(OMMMsg msg)
    {
        return OMMMsg.MsgType.toString(msg.getMsgType());
    }

    private static String attribInfoFlagsString(int flags)
    {
        StringBuilder sb = new StringBuilder();
        for (int bit = 1; bit <= 0x40; bit <<= 1)
        {
            if ((flags & bit) != 0)
            {
                if (sb.length() > 0)
                    sb.append(" | ");
                sb.append(RwfUtil.convertNumericMember2Str(com.selnono.rfa.omm.OMMAttribInfo.class, bit));
            }
        }
        return sb.toString();
    }
}

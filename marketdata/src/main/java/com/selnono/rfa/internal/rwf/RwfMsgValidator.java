/*
 * Checks an OMM message against rules, set per message type, about which parts and indication
 * flags it must or must not carry. It logs each broken rule instead of stopping at the first one.
 * isValid is the entry point: it runs the type-independent check in isMsgValid, then, only if that
 * passed, dispatches on the message type to one type-specific checker. The three request variants
 * share isRequestMsgValid, while the response, generic, post, acknowledgement and close checkers
 * each list their own rules. Every logged violation also raises the static counter _count, which
 * callers read with getCount and overwrite with setCount, so one validation call can raise it by
 * several.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.omm.OMMMsg;

/**
 * Holds no instance state; every member is static, so a check depends only on the message passed
 * in, while _count accumulates across all calls.
 */
public class RwfMsgValidator {

    /**
     * Running total of violations logged by every checker here, shared by all callers because it
     * is static. Checkers only ever increment it, once per log call, and it changes otherwise only
     * through setCount. For a per-message tally, a caller sets it to 0 first and reads getCount
     * afterwards.
     */
    private static int _count = 0;
    
    /**
     * Returns true only when the message passes both the common check and the check for its own
     * type. A null argument fails with a NullPointerException inside isMsgValid. Each
     * type-specific call is guarded by the result of isMsgValid, so a message missing its model
     * type is rejected without its type rules being examined or logged. Example: a close (type 5)
     * with model type 0 and a priority logs one violation, not two, and returns false.
     */
    public static boolean isValid(OMMMsgInt msgInt) {
        boolean valid = false;

        // Runs before the switch and unconditionally, so its logging happens even for unsupported
        // types. A message type of 0 therefore raises _count by at least two: once here as a
        // required field, and once more in the default branch.
        valid = isMsgValid(msgInt);
        
        // The numeric type selects the checker, and the message is passed on as an OMMMsg. The
        // labels that appear in log lines come from OMMMsg.MsgType.toString inside each checker,
        // not from this switch.
        switch(msgInt.getMsgType()) {
            // Type 1 shares the streaming request rules that type 4 uses when its 0x200 flag is
            // clear, including the log label built from type 4.
            case 1:
                if (valid)
                    valid = isStreamingReqMsgValid(msgInt);
                break;
            case 6:
                if (valid)
                    valid = isRefreshRespMsgValid(msgInt);
                break;
            case 7:
                if (valid)
                    valid = isStatusRespMsgValid(msgInt);
                break;
            case 8:
                if (valid)
                    valid = isUpdateRespMsgValid(msgInt);
                break;
            case 5:
                if (valid)
                    valid = isCloseReqMsgValid(msgInt);
                break;
            // Type 9 uses rules that invert the request rules for attribute info and sequence
            // number; see isAckRespMsgValid.
            case 9:
                if (valid)
                    valid = isAckRespMsgValid(msgInt);
                break;
            case 10:
                if (valid)
                    valid = isGenericMsgValid(msgInt);
                break;
            case 11:
                if (valid)
                    valid = isPostMsgValid(msgInt);
                break;
            // Type 4 is the only type whose checker depends on a flag as well as the type.
            // Example: indicationFlags() of 0x201 has the 0x200 bit set, so the non-streaming
            // rules apply, adding two flag bans on top of the shared request rules; with 0x001 the
            // streaming rules apply instead.
            case 4:
                // indication flag 0x200 marks the request as non-streaming
                if ((msgInt.indicationFlags() & 0x200) != 0) {
                    if (valid)
                        valid = isNonStreamingReqMsgValid(msgInt);
                }
                else {
                    if (valid)
                        valid = isStreamingReqMsgValid(msgInt);
                }
                break;
            // Type 3 uses the same request rules as streaming requests, differing only in the type
            // name passed for logging.
            case 3:
                if (valid)
                    valid = isPriorityReqMsgValid(msgInt);
                break;
            // Type 2 always takes the non-streaming rules, whatever its 0x200 flag holds.
            case 2:
                if (valid)
                    valid = isNonStreamingReqMsgValid(msgInt);
                break;
            default:
            {
                // The unsupported type is logged as its decimal number, because no checker claims
                // it. The result is forced to false even if isMsgValid passed.
                Object[] args = { "OMMMsg", Integer.toString( msgInt.getMsgType() ) };
                Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MSGTYPE_NOT_SUPPORT, args);
                ++_count;
                valid = false;
            }    
        }
    
        return valid;
    }
        
    /**
     * Checks only the two fields every type needs, message type and model type. Both checks always
     * run, so a message with both at 0 logs two violations and raises _count by two before
     * returning false. It is public and can be called alone, in which case no type-specific rule
     * is applied.
     */
    public static boolean isMsgValid(OMMMsg msg) {
        boolean valid = true;
        
        // 0 counts as unset for both fields. Any nonzero value passes here, including types the
        // switch in isValid does not support, which are rejected there instead.
        if (msg.getMsgType() == 0) {
            Object[] args = { "Message type", "OMMMsg" };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.REQUIRED_TO_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.getMsgModelType() == 0) {
            Object[] args = { "Message model type", "OMMMsg" };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.REQUIRED_TO_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        return valid;
    }
    
    /**
     * Shared rules for request messages. Attribute info is required. Sequence number, QoS, state,
     * item group, permission data, conflation info and response type must be absent, as must the
     * indication flags tested by values 4, 8, 16, 32 and 64. msgTypeName is only a label placed in
     * the log arguments, which lets streaming, non-streaming and priority requests reuse these
     * checks under their own names. The flags tested by values 1 and 2 are not checked here;
     * isNonStreamingReqMsgValid adds those.
     */
    static boolean isRequestMsgValid(OMMMsg msg, String msgTypeName) {
        boolean valid = true;
        
        // This is the only required element in this method. A missing attribute info is logged as
        // REQUIRED_TO_BE_SET, while every later check logs MUST_NOT_BE_SET.
        if (!msg.has(OMMMsg.HAS_ATTRIB_INFO)) {
            Object[] args = { "OMMAttribInfo", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.REQUIRED_TO_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        // None of the checks returns early, so together with the attribute-info check, thirteen
        // independent checks run. One call can log up to thirteen violations and raise _count by
        // the same amount.
        if (msg.has(OMMMsg.HAS_SEQ_NUM)) {
            Object[] args = { "sequence number", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_QOS)) {
            Object[] args = { "OMMQos", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_STATE)) {
            Object[] args = { "OMMState", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_ITEM_GROUP)) {
            Object[] args = { "OMMItemGroup", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_PERMISSION_DATA)) {
            Object[] args = { "permission data ", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_CONFLATION_INFO)) {
            Object[] args = { "conflation information", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_RESP_TYPE_NUM)) {
            Object[] args = { "response type", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        // isSet is queried with single flag values. Each label string names the flag its value is
        // treated as, and that label is what appears in the log.
        if (msg.isSet(4)) {
            Object[] args = { "REFRESH_COMPLETE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(8)) {
            Object[] args = { "CLEAR_CACHE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(16)) {
            Object[] args = { "DO_NOT_CACHE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(32)) {
            Object[] args = { "DO_NOT_CONFLATE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(64)) {
            Object[] args = { "DO_NOT_RIPPLE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        return valid;
    }
    
    /**
     * Rules for type 10. QoS, item group, conflation info, response type, state, QoS request and
     * priority must be absent, as must the indication flags tested by values 1, 2, 8, 16, 32 and
     * 64. Unlike requests it requires nothing. It does not look at attribute info, sequence
     * number, permission data or flag value 4, so a message may carry any of those.
     */
    static boolean isGenericMsgValid(OMMMsg msg) {
        boolean valid = true;
        // Computed once and reused in every log call below, so all violations from this method
        // carry the same label.
        String msgTypeName = OMMMsg.MsgType.toString((byte) 10);
        
        if (msg.has(OMMMsg.HAS_QOS)) {
            Object[] args = { "OMMQos", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_ITEM_GROUP)) {
            Object[] args = { "OMMItemGroup", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_CONFLATION_INFO)) {
            Object[] args = { "conflation information", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_RESP_TYPE_NUM)) {
            Object[] args = { "response type", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_STATE)) {
            Object[] args = { "OMMState", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        // QoS request and priority are banned here but are not checked in isRequestMsgValid. Apart
        // from the missing attribute-info requirement, this is the main difference from the
        // request rules.
        if (msg.has(OMMMsg.HAS_QOS_REQ)) {
            Object[] args = { "OMMQosReq", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_PRIORITY)) {
            Object[] args = { "OMMPriority", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(1)) {
            Object[] args = { "ATTRIB_INFO_IN_UPDATES indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(2)) {
            Object[] args = { "CONFLATION_INFO_IN_UPDATES indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(8)) {
            Object[] args = { "CLEAR_CACHE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(16)) {
            Object[] args = { "DO_NOT_CACHE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(32)) {
            Object[] args = { "DO_NOT_CONFLATE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(64)) {
            Object[] args = { "DO_NOT_RIPPLE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        return valid;
    }

    /**
     * Rules for type 11, the same checks in the same order as isGenericMsgValid; only the type
     * used for the log label differs. The two sets are separate code, so keeping generic and post
     * messages aligned means editing both.
     */
    static boolean isPostMsgValid(OMMMsg msg) {
        boolean valid = true;
        String msgTypeName = OMMMsg.MsgType.toString((byte) 11);
        
        if (msg.has(OMMMsg.HAS_QOS)) {
            Object[] args = { "OMMQos", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_ITEM_GROUP)) {
            Object[] args = { "OMMItemGroup", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_CONFLATION_INFO)) {
            Object[] args = { "conflation information", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_RESP_TYPE_NUM)) {
            Object[] args = { "response type", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_STATE)) {
            Object[] args = { "OMMState", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_QOS_REQ)) {
            Object[] args = { "OMMQosReq", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_PRIORITY)) {
            Object[] args = { "OMMPriority", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(1)) {
            Object[] args = { "ATTRIB_INFO_IN_UPDATES indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(2)) {
            Object[] args = { "CONFLATION_INFO_IN_UPDATES indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(8)) {
            Object[] args = { "CLEAR_CACHE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(16)) {
            Object[] args = { "DO_NOT_CACHE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(32)) {
            Object[] args = { "DO_NOT_CONFLATE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(64)) {
            Object[] args = { "DO_NOT_RIPPLE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        return valid;
    }
    
    /**
     * Rules for type 9, which reverse the request rules on two points: attribute info must be
     * absent and a sequence number is required. The remaining bans match isRequestMsgValid except
     * for state, which is not checked here, so this message type may carry one.
     */
    static boolean isAckRespMsgValid(OMMMsg msg) {
        boolean valid = true;
        String msgTypeName = OMMMsg.MsgType.toString((byte) 9);
        
        if (msg.has(OMMMsg.HAS_ATTRIB_INFO)) {
            Object[] args = { "OMMAttribInfo", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        // This is the only REQUIRED_TO_BE_SET check in this method. A message without a sequence
        // number fails even if nothing else is wrong.
        if (!msg.has(OMMMsg.HAS_SEQ_NUM)) {
            Object[] args = { "sequence number", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.REQUIRED_TO_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_QOS)) {
            Object[] args = { "OMMQos", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_ITEM_GROUP)) {
            Object[] args = { "OMMItemGroup", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_PERMISSION_DATA)) {
            Object[] args = { "permission data ", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_CONFLATION_INFO)) {
            Object[] args = { "conflation information", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_RESP_TYPE_NUM)) {
            Object[] args = { "response type", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(4)) {
            Object[] args = { "REFRESH_COMPLETE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(8)) {
            Object[] args = { "CLEAR_CACHE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(16)) {
            Object[] args = { "DO_NOT_CACHE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(32)) {
            Object[] args = { "DO_NOT_CONFLATE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(64)) {
            Object[] args = { "DO_NOT_RIPPLE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        return valid;
    }
    
    /**
     * Applies the shared request rules with the type-4 label and adds nothing, so the flags tested
     * by values 1 and 2 are allowed here. isValid routes type 1, and type 4 without the 0x200
     * flag, to this method.
     */
    static boolean isStreamingReqMsgValid(OMMMsg msg) {
        return isRequestMsgValid(msg, OMMMsg.MsgType.toString((byte) 4));
        
    }

    /**
     * Adds two bans, the flags tested by values 1 and 2, on top of the shared request rules. The
     * extra checks still run when the shared rules have already failed, so every violation is
     * logged. Example: a request with no attribute info and flag value 1 set logs two violations,
     * raises _count by two and returns false.
     */
    static boolean isNonStreamingReqMsgValid(OMMMsg msg) {
        boolean valid = true;
        String msgTypeName = OMMMsg.MsgType.toString((byte) 4);
        // Overwrites the initial true with the shared result. The checks below only ever clear
        // valid, so a failure from the shared rules carries through to the return.
        valid = isRequestMsgValid(msg, msgTypeName);
        
        if (msg.isSet(1)) {
            Object[] args = { "ATTRIB_INFO_IN_UPDATES indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        if (msg.isSet(2)) {
            Object[] args = { "CONFLATION_INFO_IN_UPDATES indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
       
        return valid;        
    }

    /**
     * Same rules as a streaming request; only the log label differs, since it is built from type
     * 3.
     */
    static boolean isPriorityReqMsgValid(OMMMsg msg) {
        return isRequestMsgValid(msg, OMMMsg.MsgType.toString((byte) 3));
    }

    /**
     * Rules for type 6. State is required, and QoS request, priority, conflation info and the
     * flags tested by values 1, 2, 32 and 64 must be absent. QoS, sequence number, item group,
     * permission data, response type and the flags tested by 4, 8 and 16 are not checked, so a
     * message of this type may carry any of them.
     */
    static boolean isRefreshRespMsgValid(OMMMsg msg) {
        boolean valid = true;
        String msgTypeName = OMMMsg.MsgType.toString((byte) 6);
        
        // State is the one required element here. A message of this type without it fails even
        // when every ban is met.
        if (!msg.has(OMMMsg.HAS_STATE)) {
            Object[] args = { "OMMState", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.REQUIRED_TO_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_QOS_REQ)) {
            Object[] args = { "OMMQosReq", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_PRIORITY)) {
            Object[] args = { "OMMPriority", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(1)) {
            Object[] args = { "ATTRIB_INFO_IN_UPDATES indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(2)) {
            Object[] args = { "CONFLATION_INFO_IN_UPDATES indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_CONFLATION_INFO)) {
            Object[] args = { "conflation information", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }

        if (msg.isSet(32)) {
            Object[] args = { "DO_NOT_CONFLATE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
                
        if (msg.isSet(64)) {
            Object[] args = { "DO_NOT_RIPPLE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        return valid;        
    }

    /**
     * Rules for type 7. Nothing is required. Priority, QoS request, QoS, response type, conflation
     * info and the flags tested by values 1, 2, 4, 16, 32 and 64 must be absent. State, item
     * group, permission data, attribute info and the flag tested by 8 are not checked.
     */
    static boolean isStatusRespMsgValid(OMMMsg msg) {
        boolean valid = true;
        String msgTypeName = OMMMsg.MsgType.toString((byte) 7);
        
        if (msg.has(OMMMsg.HAS_PRIORITY)) {
            Object[] args = { "OMMPriority", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }

        if (msg.has(OMMMsg.HAS_QOS_REQ)) {
            Object[] args = { "OMMQosReq", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
 
        if (msg.isSet(1)) {
            Object[] args = { "ATTRIB_INFO_IN_UPDATES indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }

        if (msg.isSet(2)) {
            Object[] args = { "CONFLATION_INFO_IN_UPDATES indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        // A status message may carry a sequence number as long as its value is 0; only a nonzero
        // value is rejected. This check and the secondary sequence number check below log the
        // violation and clear valid. They also add to _count, so getCount() includes
        // them.
        if (msg.has(OMMMsg.HAS_SEQ_NUM) && msg.getSeqNum() != 0) {
            Object[] args = { "sequence number", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        // Follows the sequence-number rule above: a secondary sequence number that is present with
        // value 0 passes, while a nonzero one is logged. Because of the short-circuit, the value
        // is never read when the presence flag is clear.
        if (msg.has(OMMMsg.HAS_SECONDARY_SEQ_NUM) && msg.getSecondarySeqNum() != 0) {
            Object[] args = { "secondary sequence number", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_QOS)) {
            Object[] args = { "OMMQos", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }

        if (msg.has(OMMMsg.HAS_RESP_TYPE_NUM)) {
            Object[] args = { "response type", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_CONFLATION_INFO)) {
            Object[] args = { "conflation information", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(4)) {
            Object[] args = { "REFRESH_COMPLETE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(16)) {
            Object[] args = { "DO_NOT_CACHE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(32)) {
            Object[] args = { "DO_NOT_CONFLATE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(64)) {
            Object[] args = { "DO_NOT_RIPPLE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        return valid;        
    }

    /**
     * Rules for type 8. Priority, QoS request, QoS, state, item group and the flags tested by
     * values 1, 2, 4 and 8 must be absent. This method does not check conflation info, response
     * type, sequence number or the flags tested by 16, 32 and 64, so a message of this type may
     * carry those.
     */
    static boolean isUpdateRespMsgValid(OMMMsg msg) {
        boolean valid = true;
        String msgTypeName = OMMMsg.MsgType.toString((byte) 8);
        
        if (msg.has(OMMMsg.HAS_PRIORITY)) {
            Object[] args = { "OMMPriority", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_QOS_REQ)) {
            Object[] args = { "OMMQosReq", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        if (msg.isSet(1)) {
            Object[] args = { "ATTRIB_INFO_IN_UPDATES indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        if (msg.isSet(2)) {
            Object[] args = { "CONFLATION_INFO_IN_UPDATES indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }

        if (msg.has(OMMMsg.HAS_QOS)) {
            Object[] args = { "OMMQos", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }

        // State is banned here but required by isRefreshRespMsgValid, so the same message content
        // passes one of these checkers and fails the other depending only on its type.
        if (msg.has(OMMMsg.HAS_STATE)) {
            Object[] args = { "OMMState", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        if (msg.has(OMMMsg.HAS_ITEM_GROUP)) {
            Object[] args = { "OMMItemGroup", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(4)) {
            Object[] args = { "REFRESH_COMPLETE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }

        if (msg.isSet(8)) {
            Object[] args = { "CLEAR_CACHE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
       
        return valid;        
    }

    /**
     * Rules for type 5, the strictest set. Priority, QoS request, QoS, item group, sequence
     * number, state, permission data, conflation info, response type and all seven flag values
     * from 1 to 64 are banned. Attribute info is neither required nor banned, unlike the request
     * types, which require it. Example: a message of this type with valid type and model type,
     * carrying priority and QoS, logs two violations here and raises _count by two.
     */
    static boolean isCloseReqMsgValid(OMMMsg msg) {
        boolean valid = true;
        String msgTypeName = OMMMsg.MsgType.toString((byte) 5);
        
        if (msg.has(OMMMsg.HAS_PRIORITY)) {
            Object[] args = { "OMMPriority", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        if (msg.has(OMMMsg.HAS_QOS_REQ)) {
            Object[] args = { "OMMQosReq", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        if (msg.has(OMMMsg.HAS_QOS)) {
            Object[] args = { "OMMQos", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        if (msg.has(OMMMsg.HAS_ITEM_GROUP)) {
            Object[] args = { "OMMItemGroup", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }

        // A sequence number is banned here whatever its value, unlike the status rule, which
        // accepts 0.
        if (msg.has(OMMMsg.HAS_SEQ_NUM)) {
            Object[] args = { "sequence number", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_STATE)) {
            Object[] args = { "OMMState", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_PERMISSION_DATA)) {
            Object[] args = { "permission data ", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_CONFLATION_INFO)) {
            Object[] args = { "conflation information", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.has(OMMMsg.HAS_RESP_TYPE_NUM)) {
            Object[] args = { "response type", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(1)) {
            Object[] args = { "ATTRIB_INFO_IN_UPDATES indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(2)) {
            Object[] args = { "CONFLATION_INFO_IN_UPDATES indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }

        if (msg.isSet(4)) {
            Object[] args = { "REFRESH_COMPLETE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(8)) {
            Object[] args = { "CLEAR_CACHE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(16)) {
            Object[] args = { "DO_NOT_CACHE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(32)) {
            Object[] args = { "DO_NOT_CONFLATE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        if (msg.isSet(64)) {
            Object[] args = { "DO_NOT_RIPPLE indication flag", msgTypeName };
            Logger.log(OMMPoolInt.loggerInstance(), OMMKeys.MUST_NOT_BE_SET, args);
            valid = false;
            ++_count;
        }
        
        return valid;        
    }
            
    /**
     * Replaces the shared total outright. Calling setCount(0) before a batch of isValid calls
     * makes getCount afterwards equal the number of violations those calls logged, unsupported
     * types included. No checker here resets it.
     */
    public static void setCount(int count) {
        _count = count;
    }
    
    /**
     * Returns the total as it stands, without resetting it, so it keeps growing across calls until
     * setCount is used. Incremented past Integer.MAX_VALUE, it wraps to a negative value, as Java
     * int arithmetic does.
     */
    public static int getCount() {
        return _count;
    }

}

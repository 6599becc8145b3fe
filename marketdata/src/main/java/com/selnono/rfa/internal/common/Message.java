/*
 * Defines what every internal message must offer and the integer codes that tag each kind of
 * message, grouped by numeric base into blocks of hundreds for each family of events, requests and
 * responses. Each listed value is distinct. RequestMessage and ResponseMessage implement this
 * interface. A RequestMessage's dispatch() hands the message to its queue client and returns true.
 * A ResponseMessage's dispatch() walks its call stack, re-enqueuing itself or calling the client,
 * and returns false once no stack frames remain. Cloneable is part of the contract, and both
 * implementations override clone().
 */
package com.selnono.rfa.internal.common;

/**
* This is the interface used for all RFA internal messages.
*/

public interface Message extends Cloneable
{
    /**
     * Zero is the default code, and no other constant uses it, so it cannot be mistaken for any
     * listed kind.
     */
    public static final int UNDEFINED_MSG = 0;

    // Market Data Messages(Base:1100)
    public static final int MARKET_DATA_DICT_EVENT_MSG = 1101;
    public static final int MARKET_DATA_ITEM_CONT_REPLY_EVENT_MSG = 1102;
    public static final int MARKET_DATA_ITEM_EVENT_MSG = 1103;
    public static final int MARKET_DATA_MANAGED_PUB_ITEM_REQ_EVENT_MSG = 1104;
    /**
     * The last market data code is 1105, and the next block starts at 1150.
     */
    public static final int PUB_ERROR_EVENT_MSG = 1105;

    // Serve Sub-Directory Messages(Base:1150)
    public static final int ENTITLEMENTS_AUTHENTICATION_EVENT_MSG = 1150;

    // Connection Messages(Base 1200)
    public static final int CONNECTION_EVENT_MSG = 1200;
    /**
     * The connection codes run consecutively from the 1200 base.
     */
    public static final int MARKET_DATA_SVC_EVENT_MSG = 1201;
    public static final int OMM_CONNECTION_EVENT_MSG = 1202;
    public static final int OMM_CONNECTION_STATS_EVENT_MSG = 1203;

    // Application Generated Messages(Base:1300)
    public static final int CONNECTION_STATUS_MSG = 1300;
    public static final int MARKET_DATA_SERVICE_STATUS_MSG = 1301;
    public static final int ENTITLEMENT_CHECK_MSG = 1302;
    public static final int OMM_SERVICE_STATUS_MSG = 1303;
    public static final int OMM_ITEM_GROUP_DISCOVERY_MSG = 1304;
    public static final int OMM_LOGIN_CLOSE_RESP_MSG = 1305;
    public static final int OMM_SESSION_UPDATE_MSG = 1306;
    public static final int OMM_SESSION_UPDATE_CONNECTION_MSG = 1307;
    /**
     * 1308 is still an application-generated code; it does not start a new block.
     */
    public static final int OMM_CONNECTION_STATS_MSG = 1308;    // Application Generated Messages(Base:1300)

    // Combined event and msg
    public static final int REPERMISSION_MSG = 1400;
    /**
     * Shutdown completion sits alone at 1500, apart from the 1400 combined code above it.
     */
    public static final int SHUTDOWN_COMPLETE_MSG = 1500;

    // Consumer-initiated Generic Requests
    public static final int SUB_CLOSE_ALL_REQ_MSG = 2100;
    public static final int SUB_CLOSE_REQ_MSG = 2101;
    public static final int SUB_OPEN_REQ_MSG = 2102;
    public static final int DICT_REQ_MSG = 2103;
    public static final int PUB_SUBMIT_MSG = 2104;
    public static final int MARKET_DATA_PUB_SUBMIT_MSG = 2105;
    /**
     * 2106 is not assigned, so the submit codes jump from 2105 to 2107; code that switches on
     * these values must not assume the 2100 block has no gaps.
     */
    public static final int MARKET_DATA_CONT_SUBMIT_MSG = 2107;
    /**
     * Listener requests resume at 2114 after the gap that follows 2107.
     */
    public static final int LISTENER_REQ_MSG = 2114;
    public static final int LISTENER_CLOSE_REQ_MSG = 2115; 
    /**
     * Interest spec codes open the 2200 range, and the batch subscription codes declared at the
     * end of this interface take 2202 to 2205 in that same range.
     */
    public static final int INTEREST_SPEC_OPEN_REQ_MSG = 2200; 
    public static final int INTEREST_SPEC_CLOSE_REQ_MSG = 2201; 
    /**
     * Open and close codes are paired consecutively, first for connection status and then for
     * connection stats.
     */
    public static final int CONNECTION_STATUS_OPEN_REQ_MSG = 2300;
    public static final int CONNECTION_STATUS_CLOSE_REQ_MSG = 2301;
    public static final int CONNECT_REQ_MSG = 2302;
    public static final int OMM_SUB_CLOSE_LOGIN_REQ_MSG = 2303;
    public static final int CONNECTION_STATS_OPEN_REQ_MSG = 2304; 
    public static final int CONNECTION_STATS_CLOSE_REQ_MSG = 2305;
    
    // Licensing Generated Requests
    public static final int LICENSING_SYSTEM_LICENSE_REQ_MSG = 3000;
    /**
     * Licensing requests take 3000 and 3001, and system requests follow at 3102.
     */
    public static final int LICENSING_SYSTEM_RELEASE_REQ_MSG = 3001;
    
    // System Generated Requests
    public static final int SHUTDOWN_REQ_MSG = 3102;
    public static final int DISCONNECT_REQ_MSG = 3103;

    // Licensing System-initiated Responses
    public static final int LICENSING_EVENT_MSG = 3201;
    public static final int COMPLETION_MSG = 3202; 
    public static final int TIMER_MSG = 3203; 

    // Publisher-initiated Generic Responses
    public static final int MARKET_DATA_MANAGED_ACTIVE_ITEMS_PUB_EVENT_MSG = 4101; 
    /**
     * The managed publisher events from 4101 to 4106 come as active/inactive pairs, first for
     * items and then for client sessions.
     */
    public static final int MARKET_DATA_MANAGED_INACTIVE_ITEMS_PUB_EVENT_MSG = 4102; 
    public static final int MARKET_DATA_MANAGED_PUB_MIRRORING_MODE_EVENT_MSG = 4103;
    public static final int MARKET_DATA_MANAGED_ITEM_CONT_REQ_PUB_EVENT_MSG = 4104;
    public static final int MARKET_DATA_MANAGED_ACTIVE_CLIENT_SESSION_PUB_EVENT_MSG = 4105;
    public static final int MARKET_DATA_MANAGED_INACTIVE_CLIENT_SESSION_PUB_EVENT_MSG = 4106;

    // Listener-initiated Generic Responses
    public static final int ACTIVE_CLIENT_SESSION_MSG = 4201;
    public static final int MARKET_DATA_MANAGED_CLIENT_SESSION_PUB_SUBMIT_MSG = 4202;
    public static final int MARKET_DATA_MANAGED_INACTIVE_CLIENT_SESSION_MSG = 4203;

    // RFA OMM Responses and Events
    public static final int OMM_ACTIVE_CLIENT_SESSION_PUB_EVENT_MSG = 5105;
    /**
     * These OMM client session events reuse the last two digits of the managed publisher session
     * codes 4105 and 4106, under the 5100 base.
     */
    public static final int OMM_INACTIVE_CLIENT_SESSION_PUB_EVENT_MSG = 5106;
    public static final int LISTENER_EVENT_MSG = 5107;

    // Listener-initiated Responses
    public static final int OMM_INACTIVE_CLIENT_SESSION_PUB_SUMBIT_MSG = 5202;
    public static final int OMM_ITEM_PUB_SUBMIT_MSG = 5203;

    // Provider-initiated Login Responses and Generic Requests
    public static final int OMM_LOGIN_RESP_MSG = 6101;
    /**
     * 6102 is not assigned: the login response is 6101 and the subscription response is 6103.
     */
    public static final int OMM_SUB_RESP_MSG = 6103; 
    public static final int OMM_MULTIPLE_CONNECTION_VERSION_RESP_MSG = 6104;

    // Consumer-initiated Login Responses and Generic Requests
    public static final int OMM_LOGIN_REGISTER_REQ_MSG = 6201;
    public static final int OMM_LOGIN_REISSUE_REQ_MSG = 6202;
    /**
     * This constant has no _MSG suffix, unlike its neighbours, but it takes the next code in the
     * 6200 run.
     */
    public static final int OMM_UPDATE_LOGIN_CREDENTIALS = 6203;
    public static final int OMM_SUB_REGISTER_REQ_MSG = 6204;
    public static final int OMM_SUB_REISSUE_REQ_MSG = 6205;
    public static final int OMM_DIR_REQ_MSG = 6206;    
    public static final int OMM_OPTIMIZED_PAUSEALL_REQ_MSG = 6207;
    public static final int OMM_OPTIMIZED_RESUMEALL_REQ_MSG = 6208;
    public static final int OMM_DICTIONARY_REGISTER_REQ_MSG = 6209;

    // Consumer-initiated RFA-Specific Requests
    public static final int OMM_MANAGED_PUB_CLOSE_ALL_CLIENT_SESSIONS_MSG = 6306;

    // Submit and Ack
    public static final int OMM_ITEM_GENERIC_SUBMIT_MSG = 6401;
    /**
     * 6403 is not assigned between post submit and ack.
     */
    public static final int OMM_ITEM_POST_SUBMIT_MSG = 6402;
    public static final int OMM_ITEM_ACK_MSG = 6404;
    public static final int OMM_DIRECTORY_STREAM_GENERIC_MSG = 6405;
    /**
     * These batch subscription codes are declared in the submit block, but their numbers lie in
     * the 2200 range, directly after INTEREST_SPEC_CLOSE_REQ_MSG (2201).
     */
    public static final int OMM_BATCH_SUB_REGISTER_REQ_MSG=2202;
    public static final int OMM_BATCH_SUB_REISSUE_REQ_MSG=2203;
    public static final int OMM_BATCH_SUB_CLOSE_REQ_MSG=2204;
    public static final int OMM_BATCH_SUB_CLOSE_ALL_REQ_MSG=2205;
  
    /**
     * Returns one of the codes above. Both shown implementations return the message type given to
     * their constructor. For a ResponseMessage, this is separate from its event type.
     */
    public int getMessageType();

    /** 
     * Dispatches Events and Messages as needed. 
     * 
     * @return true if a new message needs to be dispatched, false otherwise.
     */
    public boolean dispatch();

    // Sets the application dispatch bit on
    public void setAppDispatch();

    // Clears the application dispatch bit
    public void unsetAppDispatch();
}

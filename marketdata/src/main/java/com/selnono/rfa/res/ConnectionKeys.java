/*
 * Defines the connection message keys handed to the internal logger: each public constant pairs a
 * message name with a severity level, and all of them report one shared logger context, built from
 * PROPERTIES_FILE. The nested ConnectionKey forwards the name and level to MessageKey and adds
 * only the loggerContext() accessor. Callers pass these constants to the logging code, which is
 * defined elsewhere. All state is static and is set during class initialization in source order,
 * so the shared context exists before any key object is constructed. Every field is final, so the
 * keys do not change afterwards.
 */
package com.selnono.rfa.res;

import com.selnono.rfa.internal.logging.Logger.LoggerContext;
import com.selnono.rfa.internal.logging.Logger.MessageKey;
import com.selnono.rfa.internal.logging.Logger.SeverityLevel;

import static com.selnono.rfa.internal.logging.Logger.DEBUG;
import static com.selnono.rfa.internal.logging.Logger.ERROR;
import static com.selnono.rfa.internal.logging.Logger.INFO;
import static com.selnono.rfa.internal.logging.Logger.WARNING;

/**
 * Connection specific keys.
 */
public class ConnectionKeys
{
    /**
     * Name passed to the LoggerContext constructor below. Every key in this class returns that one
     * context, so changing this string affects all of the keys declared here at once, not a single
     * message.
     */
    public static final String PROPERTIES_FILE = "com.selnono.rfa.res.ConnectionMessages";
    /**
     * Key type behind every constant here; it holds no fields of its own and only ties each key to
     * the shared context. Because it is static, it needs no ConnectionKeys instance. Because it is
     * protected with a public constructor, code in this package or in a subclass of ConnectionKeys
     * can build further keys that report the same context.
     */
    protected static class ConnectionKey extends MessageKey {
        /**
         * Nothing is stored locally, because the message name and severity go straight to the
         * MessageKey constructor. Names need not be unique: the four SASS3JNI keys below all reuse
         * one name and differ only in level.
         */
        public ConnectionKey(String msgName, SeverityLevel level) {
            super(msgName,level);
        }
        /**
         * Reads the static field each time it is called instead of keeping a copy in the instance,
         * so every ConnectionKey returns the very same LoggerContext object. That field is
         * assigned before any key field during class initialization, so the value is already set
         * even when a key is still being constructed.
         */
        public LoggerContext loggerContext() {
            return _loggerContext;
        }
    }

    /**
     * Must stay above the key declarations. Static fields initialize in source order, so moving
     * this line below them would leave it null while the keys are created, and any loggerContext()
     * call made during that window would return null. It is created once, when the class is
     * initialized, and shared by every key.
     */
    protected static final LoggerContext _loggerContext = new LoggerContext(ConnectionKeys.PROPERTIES_FILE);

    /**
     * ERROR-level keys begin here. Apart from the four SASS3JNI keys, each name string equals its
     * field name, so a field can be matched to its message entry by name alone. A key's severity
     * comes only from the second constructor argument, never from its position in this class.
     */
    public static final MessageKey CAUGHT_EXCEPTION = new ConnectionKey("CAUGHT_EXCEPTION",ERROR);
    public static final MessageKey LISTEN_ALREADY_OPEN = new ConnectionKey("LISTEN_ALREADY_OPEN",ERROR);
    public static final MessageKey RVTRANSPORT_NOT_INITIALIZED = new ConnectionKey("RVTRANSPORT_NOT_INITIALIZED",ERROR);
    public static final MessageKey RVCONNECTION_INIT_FAILED = new ConnectionKey("RVCONNECTION_INIT_FAILED",ERROR);
    public static final MessageKey CONNECTION_FAILURE = new ConnectionKey("CONNECTION_FAILURE",ERROR);
    public static final MessageKey DISCONNECTED = new ConnectionKey("DISCONNECTED",ERROR);
    public static final MessageKey DACS_UNKNOWN_PRINCIPAL = new ConnectionKey("DACS_UNKNOWN_PRINCIPAL",ERROR);
    public static final MessageKey DACS_LOCK_CONVERSION_FAILED = new ConnectionKey("DACS_LOCK_CONVERSION_FAILED",ERROR);
    public static final MessageKey SUBSCRIPTION_FAILURE = new ConnectionKey("SUBSCRIPTION_FAILURE",ERROR);
    public static final MessageKey SOURCETABLE_PARSING_FAILURE = new ConnectionKey("SOURCETABLE_PARSING_FAILURE",ERROR);
    public static final MessageKey REQUEST_MESSAGE_CANNOT_BE_READ = new ConnectionKey("REQUEST_MESSAGE_CANNOT_BE_READ",ERROR);
    public static final MessageKey CONNECTION_INITIALIZATION_FAILED = new ConnectionKey("CONNECTION_INITIALIZATION_FAILED",ERROR);
    public static final MessageKey MAX_RETRY_CONNECT = new ConnectionKey("MAX_RETRY_CONNECT",ERROR);
    /**
     * Level switches to WARNING from this key. Any of these keys can change level by editing only
     * this argument; no other code in this class depends on the grouping.
     */
    public static final MessageKey NEG_THROTTLE_COUNT = new ConnectionKey("NEG_THROTTLE_COUNT",WARNING);
    public static final MessageKey MARKET_DATA_ITEM_SUB_FAILED = new ConnectionKey("MARKET_DATA_ITEM_SUB_FAILED",WARNING);
    public static final MessageKey EXCEEDS_MAX_ALLOWED_CLIENT_SESSIONS = new ConnectionKey("EXCEEDS_MAX_ALLOWED_CLIENT_SESSIONS",WARNING);
    public static final MessageKey INVALID_SERVICE_ID = new ConnectionKey("INVALID_SERVICE_ID",WARNING);
    public static final MessageKey INVALID_REQUEST_MESSAGE = new ConnectionKey("INVALID_REQUEST_MESSAGE",WARNING);
    public static final MessageKey INVALID_CAPABILITY_REQUEST = new ConnectionKey("INVALID_CAPABILITY_REQUEST",WARNING);
    public static final MessageKey CONFIG_SERVICE_LIST_INCOMPLETE = new ConnectionKey("CONFIG_SERVICE_LIST_INCOMPLETE",WARNING);
    public static final MessageKey SUBJECT_CUSTOMIZER_LOAD_FAILURE = new ConnectionKey("SUBJECT_CUSTOMIZER_LOAD_FAILURE",WARNING);
    public static final MessageKey SUBJECT_CUSTOMIZER_INVALID = new ConnectionKey("SUBJECT_CUSTOMIZER_INVALID",WARNING);
    public static final MessageKey TOO_MANY_SECTORS = new ConnectionKey("TOO_MANY_SECTORS",WARNING);
    /**
     * TIMEOUT_NAK and ACK_TIMEOUT are created with INFO while the keys around them use WARNING.
     * Only the level argument decides a key's severity, so reading the neighbours is not enough to
     * know it.
     */
    public static final MessageKey TIMEOUT_NAK = new ConnectionKey("TIMEOUT_NAK",INFO);
    public static final MessageKey ACK_TIMEOUT = new ConnectionKey("ACK_TIMEOUT",INFO);
    public static final MessageKey MULTIPLE_LOGIN_ATTEMPT = new ConnectionKey("MULTIPLE_LOGIN_ATTEMPT",WARNING);
    public static final MessageKey UNHANDLED_LOGIN_ATTEMPT = new ConnectionKey("UNHANDLED_LOGIN_ATTEMPT",WARNING);

    /**
     * Both request-timeout keys, for items and for dictionaries, are created at WARNING level.
     */
    public static final MessageKey ITEM_REQUEST_TIMEOUT = new ConnectionKey("ITEM_REQUEST_TIMEOUT",WARNING);
    public static final MessageKey DICTIONARY_REQUEST_TIMEOUT = new ConnectionKey("DICTIONARY_REQUEST_TIMEOUT",WARNING);

    /**
     * Three more WARNING keys, covering a retry-count setting, login connection status and
     * provider dictionary download.
     */
    public static final MessageKey INVALID_MAX_RETRY_COUNT = new ConnectionKey("INVALID_MAX_RETRY_COUNT",WARNING);
    public static final MessageKey LOGIN_CONNECTION_STATUS = new ConnectionKey("LOGIN_CONNECTION_STATUS",WARNING);
    public static final MessageKey NOT_SUPPORT_PROV_DICT_DOWNLOAD = new ConnectionKey("NOT_SUPPORT_PROV_DICT_DOWNLOAD",WARNING);

    /**
     * Stands alone at ERROR between the WARNING keys above and the INFO block below.
     */
    public static final MessageKey DICT_NO_CONNECTION = new ConnectionKey("DICT_NO_CONNECTION",ERROR);

    /**
     * INFO-level keys for subscription reissue, login, connection and logout status, DACS being
     * disabled, auto ack and login responses.
     */
    public static final MessageKey SUBSCRIPTION_REISSUE_FAILURE = new ConnectionKey("SUBSCRIPTION_REISSUE_FAILURE",INFO);
    public static final MessageKey LOGIN_PENDING = new ConnectionKey("LOGIN_PENDING",INFO);
    public static final MessageKey CONNECTION_SUCCESS = new ConnectionKey("CONNECTION_SUCCESS",INFO);
    public static final MessageKey CONNECTION_REJECTED = new ConnectionKey("CONNECTION_REJECTED",INFO);
    public static final MessageKey CONNECTION_MULTIPLE_LOGOUT = new ConnectionKey("CONNECTION_MULTIPLE_LOGOUT",INFO);
    public static final MessageKey CONNECTION_LOGOUT = new ConnectionKey("CONNECTION_LOGOUT",INFO);
    public static final MessageKey CONNECTION_LOGOUT_DISCONN = new ConnectionKey("CONNECTION_LOGOUT_DISCONN",INFO);
    public static final MessageKey CONNECTION_ALREADY_ACCEPTED = new ConnectionKey("CONNECTION_ALREADY_ACCEPTED",INFO);
    public static final MessageKey DACS_DISABLED = new ConnectionKey("DACS_DISABLED",INFO);
    public static final MessageKey AUTO_ACK = new ConnectionKey("AUTO_ACK",INFO);
    public static final MessageKey LOGIN_ACCEPTED = new ConnectionKey("LOGIN_ACCEPTED",INFO);
    public static final MessageKey LOGIN_REJECTED = new ConnectionKey("LOGIN_REJECTED",INFO);
    public static final MessageKey INVALID_LOGIN_RESP_MSG = new ConnectionKey("INVALID_LOGIN_RESP_MSG",INFO);

    /**
     * Kept on its own at INFO level, apart from the login keys above and the DEBUG block below.
     */
    public static final MessageKey ATTEMPT_FULL_DICT_FAILURE = new ConnectionKey("ATTEMPT_FULL_DICT_FAILURE",INFO);

    /**
     * DEBUG-level keys start here, covering connection setup, sent and received messages, and
     * thread and item cleanup.
     */
    public static final MessageKey CONNECTION_ESTABLISHMENT = new ConnectionKey("CONNECTION_ESTABLISHMENT",DEBUG);
    public static final MessageKey RECEIVED_MESSAGE = new ConnectionKey("RECEIVED_MESSAGE",DEBUG);
    public static final MessageKey SENDING_MESSAGE = new ConnectionKey("SENDING_MESSAGE",DEBUG);
    public static final MessageKey CLEANUP_CONNECTION_ESTABLISHMENT_THREAD = new ConnectionKey("CLEANUP_CONNECTION_ESTABLISHMENT_THREAD",DEBUG);
    public static final MessageKey CLEANUP_CONNECTION_REQUEST_QUEUE_DISPATCH_THREAD = new ConnectionKey("CLEANUP_CONNECTION_REQUEST_QUEUE_DISPATCH_THREAD",DEBUG);
    public static final MessageKey CLEANUP_CLOSING_ITEM = new ConnectionKey("CLEANUP_CLOSING_ITEM",DEBUG);

    /**
     * Single DEBUG key for closing items during a close-all. The pause-all and resume-all keys
     * below follow the same pattern.
     */
    public static final MessageKey SUBCLOSEALL_CLOSING_ITEM = new ConnectionKey("SUBCLOSEALL_CLOSING_ITEM",DEBUG);

    public static final MessageKey SUBPAUSEALL_PAUSING_ITEM = new ConnectionKey("SUBPAUSEALL_PAUSING_ITEM",DEBUG);
    public static final MessageKey SUBRESUMEALL_RESUMING_ITEM = new ConnectionKey("SUBRESUMEALL_RESUMING_ITEM",DEBUG);

    /**
     * The two item-specific DACS keys. Each has a counterpart without the ITEM suffix in the group
     * below, and all of them are at DEBUG level.
     */
    public static final MessageKey DACS_LOGOUT_FORCED_ITEM = new ConnectionKey("DACS_LOGOUT_FORCED_ITEM",DEBUG);
    public static final MessageKey DACS_LOGIN_DENIED_ITEM = new ConnectionKey("DACS_LOGIN_DENIED_ITEM",DEBUG);

    // DACS error and status messages, with and without "item"
    public static final MessageKey DACS_REPERMISSION = new ConnectionKey("DACS_REPERMISSION",DEBUG);
    public static final MessageKey DACS_LOGOUT_FORCED = new ConnectionKey("DACS_LOGOUT_FORCED",DEBUG);
    public static final MessageKey DACS_LOGIN_DENIED = new ConnectionKey("DACS_LOGIN_DENIED",DEBUG);
    public static final MessageKey DACS_LOGIN_SUCCESS = new ConnectionKey("DACS_LOGIN_SUCCESS",DEBUG);
    public static final MessageKey DACS_NOT_AVAILABLE = new ConnectionKey("DACS_NOT_AVAILABLE",DEBUG);

    /**
     * DEBUG key for errors in source directory service information.
     */
    public static final MessageKey SOURCE_DIRECTORY_SERVICE_INFO_ERROR = new ConnectionKey("SOURCE_DIRECTORY_SERVICE_INFO_ERROR",DEBUG);

    /**
     * Three DEBUG keys for unexpected directory messages, RSSL transport messages and responses
     * handled by subscriptions.
     */
    public static final MessageKey RECEIVED_UNEXPECTED_DIR_MSG = new ConnectionKey("RECEIVED_UNEXPECTED_DIR_MSG",DEBUG);
    public static final MessageKey RECEIVED_RSSL_CONNECTION_TRANSPORT_MSG = new ConnectionKey("RECEIVED_RSSL_CONNECTION_TRANSPORT_MSG",DEBUG);
    public static final MessageKey SUB_PROCESS_RSSL_MSG_RESP = new ConnectionKey("SUB_PROCESS_RSSL_MSG_RESP",DEBUG);

    /**
     * Four separate key objects built from the same name SASS3JNI_GENERIC and differing only in
     * severity. A caller picks the level by picking the constant, for example SASS3JNI_WARNING at
     * WARNING and SASS3JNI_DEBUG at DEBUG, while the message name stays the same for all four.
     */
    public static final MessageKey SASS3JNI_ERROR = new ConnectionKey("SASS3JNI_GENERIC",ERROR);
    public static final MessageKey SASS3JNI_WARNING = new ConnectionKey("SASS3JNI_GENERIC",WARNING);
    public static final MessageKey SASS3JNI_INFO = new ConnectionKey("SASS3JNI_GENERIC",INFO);
    public static final MessageKey SASS3JNI_DEBUG = new ConnectionKey("SASS3JNI_GENERIC",DEBUG);
    
    /**
     * ERROR-level keys for request, TIBMSG status, SASS3 acquisition, RSSL state, service lookup
     * and directory encoding failures, ending with DIRECTORY_CLOSED.
     */
    public static final MessageKey INVALID_REQUEST = new ConnectionKey("INVALID_REQUEST",ERROR);
    public static final MessageKey PARSING_REG_ID1_FAILED = new ConnectionKey("PARSING_REG_ID1_FAILED",ERROR);
    public static final MessageKey TIBMSG_STATUS_CODE = new ConnectionKey("TIBMSG_STATUS_CODE",ERROR);
    public static final MessageKey TIBFIELD_MSG_STATUS_CODE = new ConnectionKey("TIBFIELD_MSG_STATUS_CODE",ERROR);
    public static final MessageKey ERROR_LOAD_INIT = new ConnectionKey("ERROR_LOAD_INIT",ERROR);
    public static final MessageKey UNABLE_TO_ACQUIRE_SASS3 = new ConnectionKey("UNABLE_TO_ACQUIRE_SASS3",ERROR);
    public static final MessageKey SYNC_CON_NOT_SUPPORT = new ConnectionKey("SYNC_CON_NOT_SUPPORT",ERROR);
    public static final MessageKey RSSL_INVALID_STATE = new ConnectionKey("RSSL_INVALID_STATE",ERROR);
    public static final MessageKey SVC_NOT_EXIST = new ConnectionKey("SVC_NOT_EXIST",ERROR);
    public static final MessageKey SVC_REQUIRED = new ConnectionKey("SVC_REQUIRED",ERROR);
    public static final MessageKey RECEIVED_IMPROPERLY_ENCODED_DIR = new ConnectionKey("RECEIVED_IMPROPERLY_ENCODED_DIR",ERROR);
    /**
     * SOURCE_MAP_ENTRY_SKIPPED_CHANGE and SOURCE_MAP_ENTRY_SKIPPED_DNE are distinct keys, and both
     * are ERROR. SOURCE_MAP_ENTRY_SKIPPED further down is a third, separate key.
     */
    public static final MessageKey SOURCE_MAP_ENTRY_SKIPPED_CHANGE = new ConnectionKey("SOURCE_MAP_ENTRY_SKIPPED_CHANGE",ERROR);
    public static final MessageKey SOURCE_MAP_ENTRY_SKIPPED_DNE = new ConnectionKey("SOURCE_MAP_ENTRY_SKIPPED_DNE",ERROR);
    public static final MessageKey DIRECTORY_CLOSED = new ConnectionKey("DIRECTORY_CLOSED",ERROR);

   // Message key constant for Service related problem
    public static final MessageKey SERVICE_DELETED = new ConnectionKey("SERVICE_DELETED",INFO);
    /**
     * SERVICE_DELETED and this key are INFO, while the three keys that follow in the same group
     * are ERROR.
     */
    public static final MessageKey SERVICE_ROUTE_NO_LONGER_AVAILABLE = new ConnectionKey("SERVICE_ROUTE_NO_LONGER_AVAILABLE",INFO);
    public static final MessageKey REQ_NOT_SUPPORTED = new ConnectionKey("REQ_NOT_SUPPORTED",ERROR);
    public static final MessageKey STREAM_ALREADY_CLOSED = new ConnectionKey("STREAM_ALREADY_CLOSED",ERROR);
    public static final MessageKey SERVICE_NOT_ACCEPTING_CONSUMER_STATUS = new ConnectionKey("SERVICE_NOT_ACCEPTING_CONSUMER_STATUS",ERROR);

    // Message key constant for Admin Domain related problem
    public static final MessageKey HOST_NOT_PROVIDING_SERVICE = new ConnectionKey("HOST_NOT_PROVIDING_SERVICE",INFO);

    // Message key constant for SAS client cluster manager related status
    public static final MessageKey FAILOVER_TO_WARM_STANDBY = new ConnectionKey("FAILOVER_TO_WARM_STANDBY",INFO);
    /**
     * INFO, like the failover key above it.
     */
    public static final MessageKey SERVICE_MISCONFIGURATION = new ConnectionKey("SERVICE_MISCONFIGURATION",INFO);
	// Message key constants for standby server related status
    public static final MessageKey STANDBY_SERVER_SERVICE_MAPPING = new ConnectionKey("STANDBY_SERVER_SERVICE_MAPPING",INFO);
	/**
	 * Both standby keys are INFO.
	 */
	public static final MessageKey STANDBY_NOT_SUPPORTED_SKIP = new ConnectionKey("STANDBY_NOT_SUPPORTED_SKIP",INFO);


    // OMM Consumer & NIProvider related
    public static final MessageKey SOURCE_MAP_ENTRY_SKIPPED = new ConnectionKey("SOURCE_MAP_ENTRY_SKIPPED",ERROR);


    // OMM Provider related
    public static final MessageKey OMM_PUB_ERROR = new ConnectionKey("OMM_PUB_ERROR",ERROR);
    /**
     * Every OMM_PUB key in this block is ERROR, and so are the three keys after it, CR_WITH_SO,
     * SUSP_WITH_ASD and INVALID_ROLE_IN_LOGIN.
     */
    public static final MessageKey OMM_PUB_SRCDIR_ERROR = new ConnectionKey("OMM_PUB_SRCDIR_ERROR",ERROR);
    public static final MessageKey OMM_PUB_MSGTYPE_ERROR = new ConnectionKey("OMM_PUB_MSGTYPE_ERROR",ERROR);
    public static final MessageKey OMM_PUB_SRCDIR_FORMAT_ERROR = new ConnectionKey("OMM_PUB_SRCDIR_FORMAT_ERROR",ERROR);
    public static final MessageKey OMM_PUB_MISSING_ATTRIB_INFO = new ConnectionKey("OMM_PUB_MISSING_ATTRIB_INFO",ERROR);
    public static final MessageKey OMM_PUB_ERROR_INACTIVE_TOKEN = new ConnectionKey("OMM_PUB_ERROR_INACTIVE_TOKEN",ERROR);
    public static final MessageKey CR_WITH_SO = new ConnectionKey("CR_WITH_SO",ERROR);
    public static final MessageKey SUSP_WITH_ASD = new ConnectionKey("SUSP_WITH_ASD",ERROR);
    public static final MessageKey INVALID_ROLE_IN_LOGIN = new ConnectionKey("INVALID_ROLE_IN_LOGIN",ERROR);

    /**
     * Dictionary dump, dictionary parsing and dictionary type keys, all at ERROR.
     */
    public static final MessageKey UNABLE_TO_DUMP_DICTIONARY = new ConnectionKey("UNABLE_TO_DUMP_DICTIONARY",ERROR);
    public static final MessageKey DICTIONARY_PARSING_FAILURE = new ConnectionKey("DICTIONARY_PARSING_FAILURE",ERROR);
    public static final MessageKey SSL_INVALID_DICT_TYPE = new ConnectionKey("SSL_INVALID_DICT_TYPE",ERROR);


    // Status message key constant for OMM Consumer
    public static final MessageKey ASSOCIATED_META_INFO = new ConnectionKey("ASSOCIATED_META_INFO",INFO);
	/**
	 * The ASSOCIATED_META keys and MULTIPLE_CONNECTION_INFO are all created at INFO.
	 */
	public static final MessageKey ASSOCIATED_META_DIFF_INFO = new ConnectionKey("ASSOCIATED_META_DIFF_INFO",INFO);
	public static final MessageKey ASSOCIATED_META_CONNECT_DIFF_INFO = new ConnectionKey("ASSOCIATED_META_CONNECT_DIFF_INFO",INFO);
	public static final MessageKey MULTIPLE_CONNECTION_INFO = new ConnectionKey("MULTIPLE_CONNECTION_INFO",INFO);
	
    /**
     * Back to WARNING for item, login and view keys. INVALID_DIRECTORY_MESSAGE in this run is the
     * only one created at INFO.
     */
    public static final MessageKey ITEM_STREAM_ALREADY_CLOSED = new ConnectionKey("ITEM_STREAM_ALREADY_CLOSED",WARNING);
    public static final MessageKey NOT_LOGGED_IN = new ConnectionKey("NOT_LOGGED_IN",WARNING);
    public static final MessageKey ITEM_INACTIVE = new ConnectionKey("ITEM_INACTIVE",WARNING);
    public static final MessageKey INVALID_MESSAGE = new ConnectionKey("INVALID_MESSAGE",WARNING);
    public static final MessageKey INVALID_DIRECTORY_MESSAGE = new ConnectionKey("INVALID_DIRECTORY_MESSAGE",INFO);
    public static final MessageKey INVALID_VIEW_TYPE = new ConnectionKey("INVALID_VIEW_TYPE",WARNING);
    public static final MessageKey INVALID_VIEW_DATA = new ConnectionKey("INVALID_VIEW_DATA",WARNING);
    public static final MessageKey VIEW_TYPE_MISMATCH = new ConnectionKey("VIEW_TYPE_MISMATCH",WARNING);
    public static final MessageKey VIEW_REMOVED = new ConnectionKey("VIEW_REMOVED",WARNING);

    // Ack and Post related error message
    public static final MessageKey ACK_PENDING_FOR_ID_AND_SEQUENCE = new ConnectionKey("ACK_PENDING_FOR_ID_AND_SEQUENCE",ERROR);
    /**
     * Separate key from ACK_PENDING_FOR_ID_AND_SEQUENCE, and both are ERROR, as is
     * POST_SEND_FAILURE. The ack and nack missing-item keys below are WARNING.
     */
    public static final MessageKey ACK_PENDING_FOR_ID = new ConnectionKey("ACK_PENDING_FOR_ID",ERROR);
    public static final MessageKey POST_SEND_FAILURE = new ConnectionKey("POST_SEND_FAILURE",ERROR);
    public static final MessageKey ACK_ITEM_MISSING = new ConnectionKey("ACK_ITEM_MISSING",WARNING);
    public static final MessageKey NACK_ITEM_MISSING = new ConnectionKey("NACK_ITEM_MISSING",WARNING);

    // Multi-part post related error message
    public static final MessageKey FIRST_MULTI_PART_POST_REQUIRED = new ConnectionKey("FIRST_MULTI_PART_POST_REQUIRED",ERROR);
    /**
     * Both first-part keys and MAX_PART_NUMBER are ERROR.
     */
    public static final MessageKey FIRST_MULTI_PART_POST_DUPLICATE = new ConnectionKey("FIRST_MULTI_PART_POST_DUPLICATE",ERROR);
    public static final MessageKey MAX_PART_NUMBER = new ConnectionKey("MAX_PART_NUMBER",ERROR);
    
    // Batch request related error message
    public static final MessageKey INVALID_BATCH_REQ_PAYLOAD_TYPE = new ConnectionKey("INVALID_BATCH_REQ_PAYLOAD_TYPE",ERROR);
    /**
     * Paired with INVALID_BATCH_REQ_PAYLOAD_TYPE, and both are ERROR.
     */
    public static final MessageKey INVALID_BATCH_REQ_MSG = new ConnectionKey("INVALID_BATCH_REQ_MSG",ERROR);
    
    // Batch request related debug message
    public static final MessageKey BATCH_REQUEST_MSG_RECEIVED = new ConnectionKey("BATCH_REQUEST_MSG_RECEIVED",DEBUG);
    /**
     * The two batch keys in this group are DEBUG, in contrast to the two batch ERROR keys above.
     */
    public static final MessageKey BATCH_SUB_PROCESS_RSSL_MSG_RESP = new ConnectionKey("BATCH_SUB_PROCESS_RSSL_MSG_RESP",DEBUG);
    
    // RSSL Transport status
    public static final MessageKey TRANSPORT_STATUS = new ConnectionKey("TRANSPORT_STATUS",WARNING);
    
    // generic failure message
    public static final MessageKey ADDRESS_MUST_BE_DIFFERENT = new ConnectionKey("ADDRESS_MUST_BE_DIFFERENT",ERROR);
}

/*
 * Defines the session layer's log message keys: each public constant pairs a name string with one
 * of four severity levels (DEBUG, INFO, WARNING, ERROR). Every key is built as a SessionKey, whose
 * loggerContext() returns the one static LoggerContext created from PROPERTIES_FILE, so all keys
 * here report the same context. Callers only pass a constant to the logging code; they never build
 * keys or contexts themselves. The only ordering rule is Java's static initialisation order: the
 * shared context is assigned before any key is constructed because its declaration comes first.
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
 * Every member is static, so code refers to keys as SessionKeys.NAME without creating an instance,
 * and the whole set is built once, when the class is first initialised.
 */
public class SessionKeys { 
  
  // RFA loggers and key values for various localized messages
  
  public static final String PROPERTIES_FILE = "com.selnono.rfa.res.SessionMessages";  
  public static final String LOGGER_NAME = "com.selnono.rfa.session";

  /**
   * Declared above all the keys so that static initialisation assigns it first. If it were moved
   * below them, any code run while a key is being constructed that read this field would see null.
   * Protected, so only this package and subclasses of SessionKeys can reach it directly.
   */
  protected static final LoggerContext _loggerContext = new LoggerContext(PROPERTIES_FILE);
  
  /**
   * The only link between a key and this class's context: the base MessageKey carries the name and
   * level, and this subclass adds the context lookup. Protected, so only this package and
   * subclasses of SessionKeys can create further keys bound to the same context.
   */
  protected static class SessionKey extends MessageKey {
    /**
     * Passes the name and level to MessageKey unchanged. Every key in this class passes a name
     * string identical to its field name, and Java forbids two fields with the same name, so no
     * two keys here share a name. A new key should follow the same pattern.
     */
    public SessionKey(String name, SeverityLevel level) {
      super(name, level);
    }

    /**
     * Reads the static field on each call rather than keeping a per-key reference, so all keys
     * return the very same LoggerContext instance. For example,
     * APPLICATION_EXCEPTION.loggerContext() and DROP_CONN_STATS_REQUEST.loggerContext() return one
     * object.
     */
    public LoggerContext loggerContext() { return _loggerContext; }
  };
  
  /**
   * The fields are typed as MessageKey, not SessionKey, so callers see only the MessageKey API
   * while the SessionKey override still supplies the context. This key stands alone at ERROR.
   */
  public static final MessageKey APPLICATION_EXCEPTION = new SessionKey("APPLICATION_EXCEPTION", ERROR);

  /**
   * All three keys in this group are DEBUG, the lowest of the four levels used in this class.
   */
  public static final MessageKey RECEIVED_MESSAGE = new SessionKey("RECEIVED_MESSAGE", DEBUG);
  public static final MessageKey SENDING_MESSAGE = new SessionKey("SENDING_MESSAGE", DEBUG);
  public static final MessageKey FORWARDING_MESSAGE = new SessionKey("FORWARDING_MESSAGE", DEBUG);
  
  /**
   * The levels differ within this group: the first two keys are INFO, while CACHED_NAMES_TRACE is
   * DEBUG.
   */
  public static final MessageKey QOS_TRACE = new SessionKey("QOS_TRACE", INFO);
  public static final MessageKey SG_TRACE = new SessionKey("SG_TRACE", INFO);
  public static final MessageKey CACHED_NAMES_TRACE = new SessionKey("CACHED_NAMES_TRACE", DEBUG);
  
  /**
   * A single WARNING key. The INFO key after it stands alone as well.
   */
  public static final MessageKey INVALID_REQUEST_MESSAGE_TYPE = new SessionKey("INVALID_REQUEST_MESSAGE_TYPE", WARNING);
  
  public static final MessageKey RECEIVED_LICENSING_EVENT = new SessionKey("RECEIVED_LICENSING_EVENT", INFO);
  
  /**
   * Two ERROR keys followed by two DEBUG keys. The level is fixed per key at construction and is
   * not derived from the name prefix.
   */
  public static final MessageKey INIT_SESSION_INSTANTIATION_FAILED = new SessionKey("INIT_SESSION_INSTANTIATION_FAILED", ERROR);
  public static final MessageKey INIT_CONNECTION_INSTANTIATION_FAILED = new SessionKey("INIT_CONNECTION_INSTANTIATION_FAILED", ERROR);
  public static final MessageKey INIT_ACQUIRING_CONNECTION = new SessionKey("INIT_ACQUIRING_CONNECTION", DEBUG);
  public static final MessageKey INIT_DISPATCH_THREAD_STARTED = new SessionKey("INIT_DISPATCH_THREAD_STARTED", DEBUG);

  /**
   * Both keys in this pair are DEBUG.
   */
  public static final MessageKey CLEANUP_RELEASING_CONNECTION = new SessionKey("CLEANUP_RELEASING_CONNECTION", DEBUG);
  public static final MessageKey CLEANUP_DISPATCH_THREAD = new SessionKey("CLEANUP_DISPATCH_THREAD", DEBUG);

  /**
   * Both this key and ALL_CONNECTIONS_PENDING below are INFO.
   */
  public static final MessageKey QUEUE_RATE = new SessionKey("QUEUE_RATE", INFO);

  public static final MessageKey ALL_CONNECTIONS_PENDING = new SessionKey("ALL_CONNECTIONS_PENDING", INFO);

  /**
   * Three keys with a shared prefix but three different levels: DEBUG, then ERROR, then WARNING.
   */
  public static final MessageKey DACS_CLEANUP = new SessionKey("DACS_CLEANUP", DEBUG);
  public static final MessageKey DACS_INIT_FAILED = new SessionKey("DACS_INIT_FAILED", ERROR);
  public static final MessageKey DACS_UNKNOWN_PRINCIPAL = new SessionKey("DACS_UNKNOWN_PRINCIPAL", WARNING);
  
  /**
   * EVENT_INVALID is ERROR. Every key after it through INVALID_EVENT_TYPE is WARNING, thirteen in
   * a row.
   */
  public static final MessageKey EVENT_INVALID = new SessionKey("EVENT_INVALID", ERROR);
  public static final MessageKey NO_PUB_CONNECTION = new SessionKey("NO_PUB_CONNECTION", WARNING);
  public static final MessageKey NO_PUB_CONNECTION_WITH_LISTENER = new SessionKey("NO_PUB_CONNECTION_WITH_LISTENER", WARNING);
  public static final MessageKey NO_CONT_CONNECTION_OR_SERVICE_UNAVAILABLE = new SessionKey("NO_CONT_CONNECTION_OR_SERVICE_UNAVAILABLE", WARNING);
  public static final MessageKey NO_CONT_CONNECTION = new SessionKey("NO_CONT_CONNECTION", WARNING);
  public static final MessageKey NO_SERVICE_CONN_DOWN = new SessionKey("NO_SERVICE_CONN_DOWN", WARNING);
  public static final MessageKey NO_SUB_CONNECTION = new SessionKey("NO_SUB_CONNECTION", WARNING);
  public static final MessageKey LISTENER_NAME_NOT_OPEN = new SessionKey("LISTENER_NAME_NOT_OPEN", WARNING);
  public static final MessageKey LISTENER_NOT_OPEN = new SessionKey("LISTENER_NOT_OPEN", WARNING);
  public static final MessageKey CONNECTION_ALREADY_LISTENED = new SessionKey("CONNECTION_ALREADY_LISTENED", WARNING);
  public static final MessageKey INVALID_INTEREST_SPEC = new SessionKey("INVALID_INTEREST_SPEC", WARNING);
  public static final MessageKey INTEREST_SPEC_NOT_SET = new SessionKey("INTEREST_SPEC_NOT_SET", WARNING);
  public static final MessageKey HANDLE_NOT_SET = new SessionKey("HANDLE_NOT_SET", WARNING);
  public static final MessageKey INVALID_EVENT_TYPE = new SessionKey("INVALID_EVENT_TYPE", WARNING);

  /**
   * A mixed run. This key and the four from CONT_TO_GROUP through INVALID_SUBJECT are ERROR. The
   * two *_WAIT_EXPIRED keys, and every key from INACTIVE_PROVIDER_ITEM through
   * CONNECTION_NOT_SAME_ENTITLED, are WARNING.
   */
  public static final MessageKey CONNECTION_NOT_CONTRIB = new SessionKey("CONNECTION_NOT_CONTRIB", ERROR);
  public static final MessageKey PUB_WAIT_EXPIRED = new SessionKey("PUB_WAIT_EXPIRED", WARNING);
  public static final MessageKey CONT_WAIT_EXPIRED = new SessionKey("CONT_WAIT_EXPIRED", WARNING);
  public static final MessageKey CONT_TO_GROUP = new SessionKey("CONT_TO_GROUP", ERROR);
  public static final MessageKey CONNECTION_NOT_PUBLISH = new SessionKey("CONNECTION_NOT_PUBLISH", ERROR);
  public static final MessageKey PUBLISH_TO_GROUP = new SessionKey("PUBLISH_TO_GROUP", ERROR);
  public static final MessageKey INVALID_SUBJECT = new SessionKey("INVALID_SUBJECT", ERROR);
  public static final MessageKey INACTIVE_PROVIDER_ITEM = new SessionKey("INACTIVE_PROVIDER_ITEM", WARNING);
  public static final MessageKey ALREADY_UNREGISTERED = new SessionKey("ALREADY_UNREGISTERED", WARNING);
  public static final MessageKey UNEXPECTED_MSGTYPE = new SessionKey("UNEXPECTED_MSGTYPE", WARNING);
  public static final MessageKey UNEXPECTED_INTERESTSPEC = new SessionKey("UNEXPECTED_INTERESTSPEC", WARNING);
  public static final MessageKey RECEIVED_INVALID_INTERESTSPEC = new SessionKey("RECEIVED_INVALID_INTERESTSPEC", WARNING);
  public static final MessageKey RECEIVED_UNEXPECTED_EVENT = new SessionKey("RECEIVED_UNEXPECTED_EVENT", WARNING);
  public static final MessageKey INVALID_SUBJECT_ITEM = new SessionKey("INVALID_SUBJECT_ITEM", WARNING);
  public static final MessageKey NO_SVC_AVAILABLE = new SessionKey("NO_SVC_AVAILABLE", WARNING);
  public static final MessageKey CONNECTION_LIST_NOT_DEFINED = new SessionKey("CONNECTION_LIST_NOT_DEFINED", WARNING);
  public static final MessageKey CONNECTION_NOT_SAME_ENTITLED = new SessionKey("CONNECTION_NOT_SAME_ENTITLED", WARNING);

  /**
   * The first key in this group is INFO, and the four that follow it are DEBUG.
   */
  public static final MessageKey CONNECTION_LOGOUT_DISCONN = new SessionKey("CONNECTION_LOGOUT_DISCONN", INFO);
  public static final MessageKey IGNORING_SERVICE = new SessionKey("IGNORING_SERVICE", DEBUG);
  public static final MessageKey GROUP_MATCHED_SERVICE = new SessionKey("GROUP_MATCHED_SERVICE", DEBUG);
  public static final MessageKey ADDING_GROUPS_TO_REQ = new SessionKey("ADDING_GROUPS_TO_REQ", DEBUG);
  public static final MessageKey ADDING_GROUP = new SessionKey("ADDING_GROUP", DEBUG);

  /**
   * The DICT_ prefix does not fix a level. Most keys in this group are ERROR, DICT_ALREADY_LOADED
   * is DEBUG and DICT_DOWNLOAD_FAILED is INFO. The keys from DICT_RETRY_LIMIT_REACHED onward are
   * WARNING, apart from those two and the final ERROR key, ELSCJW_LOAD_FAILED.
   */
  public static final MessageKey DICT_NO_CONNECTION = new SessionKey("DICT_NO_CONNECTION", ERROR);
  public static final MessageKey DICT_TYPE_INVALID = new SessionKey("DICT_TYPE_INVALID", ERROR);
  public static final MessageKey DICT_INVALID = new SessionKey("DICT_INVALID", ERROR);
  public static final MessageKey DICT_ALREADY_LOADED = new SessionKey("DICT_ALREADY_LOADED", DEBUG);
  public static final MessageKey DICT_UNPACK_FAILED = new SessionKey("DICT_UNPACK_FAILED", ERROR);
  public static final MessageKey DICT_RETRY_LIMIT_REACHED = new SessionKey("DICT_RETRY_LIMIT_REACHED", WARNING);
  public static final MessageKey DICT_DOWNLOAD_FAILED = new SessionKey("DICT_DOWNLOAD_FAILED", INFO);
  public static final MessageKey DICT_DOWNLOAD_DISABLED = new SessionKey("DICT_DOWNLOAD_DISABLED", WARNING);
  public static final MessageKey DICT_RECEIVED_UNEXPECTED = new SessionKey("DICT_RECEIVED_UNEXPECTED", WARNING);
  public static final MessageKey DICT_REQUEST_TIMEOUT = new SessionKey("DICT_REQUEST_TIMEOUT", WARNING);
  public static final MessageKey NOT_SUPPORT_PROV_DICT_DOWNLOAD = new SessionKey("NOT_SUPPORT_PROV_DICT_DOWNLOAD", WARNING);
  public static final MessageKey ELSCJW_LOAD_FAILED = new SessionKey("ELSCJW_LOAD_FAILED", ERROR);

  /**
   * All six keys in this group, through NO_CONNECTION_OR_SERVICE, are INFO.
   */
  public static final MessageKey ITEM_RECOVERY_INPROGRESS = new SessionKey("ITEM_RECOVERY_INPROGRESS", INFO);
  public static final MessageKey WAITING_ON_DATADICT = new SessionKey("WAITING_ON_DATADICT", INFO);
  public static final MessageKey WAITING_FOR_SERVICE_UP = new SessionKey("WAITING_FOR_SERVICE_UP", INFO);
  public static final MessageKey WAITING_FOR_SERVICE_UP_ID = new SessionKey("WAITING_FOR_SERVICE_UP_ID", INFO);
  public static final MessageKey ITEM_RECOVERY_RETRY_LIMIT = new SessionKey("ITEM_RECOVERY_RETRY_LIMIT", INFO);
  public static final MessageKey NO_CONNECTION_OR_SERVICE = new SessionKey("NO_CONNECTION_OR_SERVICE", INFO);

  /**
   * The longest group. The ten keys from here through SERVICE_NOT_FOUND_FOR_GROUP are ERROR, and
   * the seven from LOGIN_NAME_MISMATCH through LOGIN_NO_OPTIMIZED_PAUSE_RESUME are WARNING.
   * LOGIN_NO_ADVANCED_SYMBOL_LIST is INFO, and everything from
   * REISSUE_MISMATCHED_PRIVATE_STREAM_FLAGS through LOGIN_INVALID is ERROR again.
   */
  public static final MessageKey DUPLICATE_LISTENER_NAME = new SessionKey("DUPLICATE_LISTENER_NAME", ERROR);
  public static final MessageKey INACTIVE_TOKEN = new SessionKey("INACTIVE_TOKEN", ERROR);
  public static final MessageKey LOGIN_CANNOT_BE_CHANGED = new SessionKey("LOGIN_CANNOT_BE_CHANGED", ERROR);
  public static final MessageKey ALREADY_LOGGED_IN = new SessionKey("ALREADY_LOGGED_IN", ERROR);
  public static final MessageKey REQUIRE_LOGIN_REQUEST = new SessionKey("REQUIRE_LOGIN_REQUEST", ERROR);
  public static final MessageKey NOT_LOGGED_IN = new SessionKey("NOT_LOGGED_IN", ERROR);
  public static final MessageKey CONS_REQ_WITH_PAYLOAD = new SessionKey("CONS_REQ_WITH_PAYLOAD", ERROR);
  public static final MessageKey LOGIN_PARAM_MISMATCH = new SessionKey("LOGIN_PARAM_MISMATCH", ERROR);
  public static final MessageKey INVALID_DIRECTORY_DATA = new SessionKey("INVALID_DIRECTORY_DATA", ERROR);
  public static final MessageKey SERVICE_NOT_FOUND_FOR_GROUP = new SessionKey("SERVICE_NOT_FOUND_FOR_GROUP", ERROR);
  /**
   * These LOGIN_ keys are WARNING, while other LOGIN_ keys above and below are ERROR or INFO, so a
   * key's level must be read from its constructor argument, not from its prefix.
   */
  public static final MessageKey LOGIN_NAME_MISMATCH = new SessionKey("LOGIN_NAME_MISMATCH", WARNING);
  public static final MessageKey LOGIN_ATTRIB_MISMATCH = new SessionKey("LOGIN_ATTRIB_MISMATCH", WARNING);
  public static final MessageKey LOGIN_NO_BATCH = new SessionKey("LOGIN_NO_BATCH", WARNING);
  public static final MessageKey LOGIN_NO_VIEW = new SessionKey("LOGIN_NO_VIEW", WARNING);
  public static final MessageKey LOGIN_NO_POST = new SessionKey("LOGIN_NO_POST", WARNING);
  public static final MessageKey LOGIN_NO_PAUSE_RESUME = new SessionKey("LOGIN_NO_PAUSE_RESUME", WARNING);
  public static final MessageKey LOGIN_NO_OPTIMIZED_PAUSE_RESUME = new SessionKey("LOGIN_NO_OPTIMIZED_PAUSE_RESUME", WARNING);
  public static final MessageKey LOGIN_NO_ADVANCED_SYMBOL_LIST = new SessionKey("LOGIN_NO_ADVANCED_SYMBOL_LIST", INFO);
  public static final MessageKey REISSUE_MISMATCHED_PRIVATE_STREAM_FLAGS = new SessionKey("REISSUE_MISMATCHED_PRIVATE_STREAM_FLAGS", ERROR);
  public static final MessageKey REFRESH_MISMATCHED_PRIVATE_STREAM_FLAGS = new SessionKey("REFRESH_MISMATCHED_PRIVATE_STREAM_FLAGS", ERROR);
  public static final MessageKey PRIVATE_STREAMS_WITH_SERVICE_GROUPS = new SessionKey("PRIVATE_STREAMS_WITH_SERVICE_GROUPS", ERROR);
  public static final MessageKey INVALID_REISSUE_ON_INACTIVE_HANDLE = new SessionKey("INVALID_REISSUE_ON_INACTIVE_HANDLE", ERROR);
  public static final MessageKey INVALID_REISSUE_MSGMODELTYPE = new SessionKey("INVALID_REISSUE_MSGMODELTYPE", ERROR);
  public static final MessageKey INVALID_REISSUE_MSGTYPE = new SessionKey("INVALID_REISSUE_MSGTYPE", ERROR);
  public static final MessageKey INVALID_REGISTER_MSGTYPE = new SessionKey("INVALID_REGISTER_MSGTYPE", ERROR);
  public static final MessageKey INVALID_REGISTER_MSGFLAG = new SessionKey("INVALID_REGISTER_MSGFLAG", ERROR);
  public static final MessageKey REISSUE_MSGTYPE_NOT_SUPPORTED_YET = new SessionKey("REISSUE_MSGTYPE_NOT_SUPPORTED_YET", ERROR);
  public static final MessageKey INVALID_PROVIDER_SUBMIT_MSGTYPE = new SessionKey("INVALID_PROVIDER_SUBMIT_MSGTYPE", ERROR);
  public static final MessageKey SUBMIT_HANDLE_NOT_ACTIVE = new SessionKey("SUBMIT_HANDLE_NOT_ACTIVE", ERROR);
  public static final MessageKey INVALID_CMD_TYPE = new SessionKey("INVALID_CMD_TYPE", ERROR);
  public static final MessageKey INVALID_CONSUMER_SUBMIT_MSGTYPE = new SessionKey("INVALID_CONSUMER_SUBMIT_MSGTYPE", ERROR);
  public static final MessageKey INVALID_CONSUMER_GENERIC_SUBMIT_STATE = new SessionKey("INVALID_CONSUMER_GENERIC_SUBMIT_STATE", ERROR);
  public static final MessageKey ERROR_INT_SPEC_TOO_EARLY = new SessionKey("ERROR_INT_SPEC_TOO_EARLY", ERROR);
  public static final MessageKey UNSUPPORTED_LOGIN_ROLE = new SessionKey("UNSUPPORTED_LOGIN_ROLE", ERROR);
  public static final MessageKey LOGIN_INVALID = new SessionKey("LOGIN_INVALID", ERROR);

  /**
   * A single ERROR key, separate from the groups around it.
   */
  public static final MessageKey NULL_REPEATING_TIMER = new SessionKey("NULL_REPEATING_TIMER", ERROR);

  /**
   * Three ERROR keys, then ITEM_NON_STALE_STATUS at INFO and UNSUPPORTED_MSG_TYPE_FOR_INTRESTSPEC
   * at WARNING.
   */
  public static final MessageKey INVALID_SUBJECT_LENGTH = new SessionKey("INVALID_SUBJECT_LENGTH", ERROR);
  public static final MessageKey INVALID_SERVICE_IDENTIFIER_COMBINATION = new SessionKey("INVALID_SERVICE_IDENTIFIER_COMBINATION", ERROR);
  public static final MessageKey SERVICE_INFO_UNAVILABLE = new SessionKey("SERVICE_INFO_UNAVILABLE", ERROR);
  public static final MessageKey ITEM_NON_STALE_STATUS = new SessionKey("ITEM_NON_STALE_STATUS", INFO);
  public static final MessageKey UNSUPPORTED_MSG_TYPE_FOR_INTRESTSPEC = new SessionKey("UNSUPPORTED_MSG_TYPE_FOR_INTRESTSPEC", WARNING);

  /**
   * Seventeen keys, fourteen of them ERROR. Only three are WARNING: SERVICE_DOWN and the two
   * POST_*_NAME_MISMATCH keys.
   */
  public static final MessageKey POST_HAS_INACTIVE_HANDLE = new SessionKey("POST_HAS_INACTIVE_HANDLE", ERROR);
  public static final MessageKey ITEM_DOES_NOT_EXIST = new SessionKey("ITEM_DOES_NOT_EXIST", ERROR);
  public static final MessageKey EMPTY_ITEM_DOES_NOT_EXIST = new SessionKey("EMPTY_ITEM_DOES_NOT_EXIST", ERROR);
  public static final MessageKey ITEM_STREAM_PENDING = new SessionKey("ITEM_STREAM_PENDING", ERROR);
  public static final MessageKey CANNOT_POST_TO_SERVICE_GROUP = new SessionKey("CANNOT_POST_TO_SERVICE_GROUP", ERROR);
  public static final MessageKey CONNECTION_DOWN = new SessionKey("CONNECTION_DOWN", ERROR);
  /**
   * One of the three WARNING keys in this otherwise ERROR group. The CONNECTION_DOWN key just
   * above it is ERROR.
   */
  public static final MessageKey SERVICE_DOWN = new SessionKey("SERVICE_DOWN", WARNING);
  public static final MessageKey POSTING_NOT_AVAILABLE = new SessionKey("POSTING_NOT_AVAILABLE", ERROR);
  public static final MessageKey POST_ITEM_NAME_MISMATCH = new SessionKey("POST_ITEM_NAME_MISMATCH", WARNING);
  public static final MessageKey POST_SERVICE_NAME_MISMATCH = new SessionKey("POST_SERVICE_NAME_MISMATCH", WARNING);
  public static final MessageKey POSTID_MISSING_IF_ACK_DESIRED = new SessionKey("POSTID_MISSING_IF_ACK_DESIRED", ERROR);
  public static final MessageKey SEQUENCE_MISSING_FOR_MULTIPART_POST = new SessionKey("SEQUENCE_MISSING_FOR_MULTIPART_POST", ERROR);
  public static final MessageKey POSTID_MISSING_FOR_MULTIPART_POST = new SessionKey("POSTID_MISSING_FOR_MULTIPART_POST", ERROR);
  public static final MessageKey ITEM_NAME_MISSING_FOR_OFFSTREAM_POST = new SessionKey("ITEM_NAME_MISSING_FOR_OFFSTREAM_POST", ERROR);
  public static final MessageKey SERVICE_INFO_MISSING_FOR_OFFSTREAM_POST = new SessionKey("SERVICE_INFO_MISSING_FOR_OFFSTREAM_POST", ERROR);
  public static final MessageKey ATTRIB_INFO_WITH_ITEM_AND_SERVICEINFO_MISSING_FOR_OFFSTREAM_POST = new SessionKey("ATTRIB_INFO_WITH_ITEM_AND_SERVICEINFO_MISSING_FOR_OFFSTREAM_POST", ERROR);
  public static final MessageKey SERVICE_NAME_DOES_NOT_EXIST_FOR_SERVICEID = new SessionKey("SERVICE_NAME_DOES_NOT_EXIST_FOR_SERVICEID", ERROR);
  
  /**
   * Batch keys. The two opening keys are DEBUG and BATCH_REQ_UNSUPPORTED is INFO. The three
   * *_NO_VALID_* keys (request, reissue and close) are ERROR, and every other key in the group is
   * WARNING.
   */
  public static final MessageKey SENDING_BATCH_REQ_MESSAGE = new SessionKey("SENDING_BATCH_REQ_MESSAGE", DEBUG);
  public static final MessageKey BATCH_REQ_MESSAGE_FOUND_AND_PARSING_ITEMLIST = new SessionKey("BATCH_REQ_MESSAGE_FOUND_AND_PARSING_ITEMLIST", DEBUG);
  public static final MessageKey BATCH_REQ_INVALID_ITEMSNAMES_DATATYPE = new SessionKey("BATCH_REQ_INVALID_ITEMSNAMES_DATATYPE", WARNING);
  public static final MessageKey BATCH_REQ_INVALID_PAYLOAD_DATATYPE = new SessionKey("BATCH_REQ_INVALID_PAYLOAD_DATATYPE", WARNING);
  public static final MessageKey BATCH_REQ_INVALID_ITEMSNAME_DATA_OR_DATATYPE = new SessionKey("BATCH_REQ_INVALID_ITEMSNAME_DATA_OR_DATATYPE", WARNING);
  public static final MessageKey BATCH_REQ_INVALID_ITEMNAME_DATA_IS_NOT_ASCII = new SessionKey("BATCH_REQ_INVALID_ITEMNAME_DATA_IS_NOT_ASCII", WARNING);
  public static final MessageKey BATCH_REQ_UNSUPPORTED = new SessionKey("BATCH_REQ_UNSUPPORTED", INFO);
  public static final MessageKey BATCH_REQ_INVALID_ENCODED_ITEMNAMES = new SessionKey("BATCH_REQ_INVALID_ENCODED_ITEMNAMES", WARNING);
  /**
   * ERROR, unlike the other BATCH_REQ_ keys around it, which are WARNING, DEBUG or INFO.
   */
  public static final MessageKey BATCH_REQ_NO_VALID_ITEMNAMES = new SessionKey("BATCH_REQ_NO_VALID_ITEMNAMES", ERROR);
  public static final MessageKey BATCH_REISSUE_INVALID_HANDLES = new SessionKey("BATCH_REISSUE_INVALID_HANDLES", WARNING);
  public static final MessageKey BATCH_REISSUE_INVALID_MSG_INFO = new SessionKey("BATCH_REISSUE_INVALID_MSG_INFO", WARNING);
  public static final MessageKey BATCH_REISSUE_NO_VALID_HANDLES = new SessionKey("BATCH_REISSUE_NO_VALID_HANDLES", ERROR);
  public static final MessageKey BATCH_CLOSE_INVALID_HANDLES = new SessionKey("BATCH_CLOSE_INVALID_HANDLES", WARNING);
  public static final MessageKey BATCH_CLOSE_NO_VALID_HANDLES = new SessionKey("BATCH_CLOSE_NO_VALID_HANDLES", ERROR);
  /**
   * Every key from here through INVALID_CONN_STATS_INTERVAL is ERROR. Only the last key in the
   * class, DROP_CONN_STATS_REQUEST, is WARNING.
   */
  public static final MessageKey NONGM_LOGIN_STREAM = new SessionKey("NONGM_LOGIN_STREAM", ERROR);
  public static final MessageKey GM_SUBMIT_NOT_ESTABLISHED = new SessionKey("GM_SUBMIT_NOT_ESTABLISHED", ERROR);
  public static final MessageKey NIPROV_REQ_WITH_PAYLOAD = new SessionKey("NIPROV_REQ_WITH_PAYLOAD", ERROR);
  public static final MessageKey SYMBOLLIST_INVALID_DATASTREAMS_FLAGS = new SessionKey("SYMBOLLIST_INVALID_DATASTREAMS_FLAGS", ERROR);
  public static final MessageKey SYMBOLLIST_REISSUE_PAYLOAD = new SessionKey("SYMBOLLIST_REISSUE_PAYLOAD", ERROR);
  public static final MessageKey INVALID_CONN_STATS_INTERVAL = new SessionKey("INVALID_CONN_STATS_INTERVAL", ERROR);
  /**
   * The last key. Like every other key here, it is created during class initialisation and reports
   * the shared context through SessionKey.
   */
  public static final MessageKey DROP_CONN_STATS_REQUEST = new SessionKey("DROP_CONN_STATS_REQUEST", WARNING);
  
}

/*
 * Defines the message keys that OMM encoding, decoding and validation code passes to the logger.
 * Every key is an OMMKey, and all of them share one ResourceBundle and one Logger.LoggerContext,
 * both built from the same base name when the class initializes. Each key holds a string and a
 * severity. The one-argument constructor sets the severity to Logger.ERROR; only NOT_USED_FLAG_SET
 * and RECOMMEND_TO_SET pass a different level. The class keeps no instance state, and every key is
 * created once during static initialization.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.internal.logging.Logger;

import java.util.ResourceBundle;

/**
 * Public and not final, so it can be subclassed. A subclass can reach the protected OMMKey class
 * and _loggerContext, and so can add keys that share the same bundle and context.
 */
public class OMMKeys
{
	/**
	 * This is a resource base name, not a path. With the default locale it resolves to
	 * com/selnono/rfa/internal/rwf/OMMMessages.properties on the classpath.
	 */
	public static final String PROPERTIES_FILE = "com.selnono.rfa.internal.rwf.OMMMessages";
  /**
   * Loaded during static initialization. ResourceBundle.getBundle throws MissingResourceException
   * when no bundle exists for the base name, and class initialization of OMMKeys then fails. This
   * field is declared above every key field, so it is already assigned when those keys are
   * constructed.
   */
  static ResourceBundle Bundle = ResourceBundle.getBundle(PROPERTIES_FILE);
  /**
   * Built from the same base name as the bundle. Because static fields initialize in textual
   * order, it is also ready before the first key below is created.
   */
  protected static final Logger.LoggerContext _loggerContext = new Logger.LoggerContext(PROPERTIES_FILE);

  /**
   * Binds a Logger.MessageKey to the class-wide bundle and context. It is protected, so subclasses
   * of OMMKeys can declare more keys of this type.
   */
  protected static class OMMKey extends Logger.MessageKey
  {
    /**
     * Used by almost every key below. The severity is fixed at Logger.ERROR.
     */
    public OMMKey(String val)
    {
      super(val, Logger.ERROR);
    }
    /**
     * Used only where a key needs a level other than ERROR, which happens twice further down: once
     * with Logger.WARNING and once with Logger.INFO.
     */
    public OMMKey(String val, Logger.SeverityLevel messageSeverityLevel)
    {
      super(val, messageSeverityLevel);
    }
    /**
     * Returns the static context, not a per-key one, so every OMMKey reports the same context
     * object.
     */
    public Logger.LoggerContext loggerContext()
    {
      return _loggerContext;
    }
    /**
     * Every OMMKey returns this same bundle instance.
     */
    public ResourceBundle getBundle()
    {
      return Bundle;
    }
  }

  /**
   * Each key's string is the same as its field name; for example, OUT_OF_RANGE_INPUT_HINT is built
   * from the string OUT_OF_RANGE_INPUT_HINT. Keep the two identical when adding a key, because the
   * string, not the field name, is what goes to the Logger.MessageKey constructor.
   */
  public static final Logger.MessageKey OUT_OF_RANGE_INPUT_HINT = new OMMKey("OUT_OF_RANGE_INPUT_HINT");
  public static final Logger.MessageKey OUT_OF_RANGE_INPUT = new OMMKey("OUT_OF_RANGE_INPUT");

  /**
   * Keys for numeric conversion problems. None of them passes a severity, so all of them log at
   * ERROR.
   */
  public static final Logger.MessageKey EXPONENTIAL_UNSUPPORTED = new OMMKey("EXPONENTIAL_UNSUPPORTED");
  public static final Logger.MessageKey INVALID_DENOMINATOR = new OMMKey("INVALID_DENOMINATOR");
  public static final Logger.MessageKey OUT_OF_RANGE_HINT = new OMMKey("OUT_OF_RANGE_HINT");
  public static final Logger.MessageKey DECIMAL_PLACES_OUT_OF_RANGE = new OMMKey("DECIMAL_PLACES_OUT_OF_RANGE");
  public static final Logger.MessageKey DECIMAL_PLACES_OUT_OF_RANGE_ACTION = new OMMKey("DECIMAL_PLACES_OUT_OF_RANGE_ACTION");

  /**
   * From here down to UNSUPPORTED_DATA_TYPE_FOR_THIS_OPERATION, every key uses the one-argument
   * constructor. A key that should log below ERROR needs the two-argument form instead.
   */
  public static final Logger.MessageKey ATTRIB_INFO_SET_ERROR = new OMMKey("ATTRIB_INFO_SET_ERROR");
  public static final Logger.MessageKey CONFLATION_INFO_SET_ERROR = new OMMKey("CONFLATION_INFO_SET_ERROR");
  public static final Logger.MessageKey BUFFER_OWNERSHIP_ERROR = new OMMKey("BUFFER_OWNERSHIP_ERROR");
  public static final Logger.MessageKey INVALID_AGGREGATE = new OMMKey("INVALID_AGGREGATE");
  public static final Logger.MessageKey INVALID_DATA_TYPE = new OMMKey("INVALID_DATA_TYPE");
  public static final Logger.MessageKey INVALID_KEY_DATA_TYPE = new OMMKey("INVALID_KEY_DATA_TYPE");
  public static final Logger.MessageKey ENCODER_EXCEPTION_WITH_INPUT = new OMMKey("ENCODER_EXCEPTION_WITH_INPUT");
  public static final Logger.MessageKey ENCODER_EXCEPTION = new OMMKey("ENCODER_EXCEPTION");
  public static final Logger.MessageKey ENCODER_EXCEPTION_INVALID_INPUT = new OMMKey("ENCODER_EXCEPTION_INVALID_INPUT");
  public static final Logger.MessageKey INVALID_ENCODER_STATE = new OMMKey("INVALID_ENCODER_STATE");
  public static final Logger.MessageKey ENCODER_NOT_INITIALIZED = new OMMKey("ENCODER_NOT_INITIALIZED");
  public static final Logger.MessageKey INVALID_ENCODER_STATE_WITH_REASON = new OMMKey("INVALID_ENCODER_STATE_WITH_REASON");
  public static final Logger.MessageKey DATA_TYPE_MISMATCH = new OMMKey("DATA_TYPE_MISMATCH");
  public static final Logger.MessageKey KEY_NOT_FOUND_CANNOT_MAP = new OMMKey("KEY_NOT_FOUND_CANNOT_MAP");
  public static final Logger.MessageKey KEY_TYPE_CANNOT_BE_CHANGED = new OMMKey("KEY_TYPE_CANNOT_BE_CHANGED");
  public static final Logger.MessageKey MISSING_SERVICE_NAME = new OMMKey("MISSING_SERVICE_NAME");
  public static final Logger.MessageKey SERVICE_NAME_SET_ERROR = new OMMKey("SERVICE_NAME_SET_ERROR");
  public static final Logger.MessageKey MISSING_NAME = new OMMKey("MISSING_NAME");
  public static final Logger.MessageKey ENCODER_EXCEPTION_WITH_DEFINED_DATA = new OMMKey("ENCODER_EXCEPTION_WITH_DEFINED_DATA");  
  public static final Logger.MessageKey INVALID_ARRAY_DATA = new OMMKey("INVALID_ARRAY_DATA");
  public static final Logger.MessageKey INVALID_ARRAY_DATA_TYPE = new OMMKey("INVALID_ARRAY_DATA_TYPE");
  public static final Logger.MessageKey INVALID_ARRAY_DATA_LENGTH = new OMMKey("INVALID_ARRAY_DATA_LENGTH");
  public static final Logger.MessageKey INVALID_INPUT_STR = new OMMKey("INVALID_INPUT_STR");
  public static final Logger.MessageKey OUT_OF_RANGE_UINT32 = new OMMKey("OUT_OF_RANGE_UINT32");  
  public static final Logger.MessageKey OUT_OF_RANGE_LESS_THAN_ZERO = new OMMKey("OUT_OF_RANGE_LESS_THAN_ZERO"); 
  public static final Logger.MessageKey OUT_OF_RANGE = new OMMKey("OUT_OF_RANGE");
  public static final Logger.MessageKey UNSUPPORTED_OPERATION = new OMMKey("UNSUPPORTED_OPERATION");
  public static final Logger.MessageKey INVALID_CONTAINED_DATA = new OMMKey("INVALID_CONTAINED_DATA");
  public static final Logger.MessageKey DATA_DEF_DB_ERROR = new OMMKey("DATA_DEF_DB_ERROR");
  public static final Logger.MessageKey DATA_DEF_DB_EMPTY = new OMMKey("DATA_DEF_DB_EMPTY");
  public static final Logger.MessageKey INVALID_DATA_DEF_ID = new OMMKey("INVALID_DATA_DEF_ID");
  public static final Logger.MessageKey DATA_DEF_ID_UNDEFINED = new OMMKey("DATA_DEF_ID_UNDEFINED");
  public static final Logger.MessageKey INVALID_NUMERIC_TYPE = new OMMKey("INVALID_NUMERIC_TYPE");
  public static final Logger.MessageKey WRONG_DECODER = new OMMKey("WRONG_DECODER");
  /**
   * Two separate decoding keys: one for input that needs more bytes and one for general failure.
   * Both log at ERROR.
   */
  public static final Logger.MessageKey DECODING_ERROR_REQUIRE_MORE = new OMMKey("DECODING_ERROR_REQUIRE_MORE");
  public static final Logger.MessageKey DECODING_ERROR = new OMMKey("DECODING_ERROR");
  public static final Logger.MessageKey INVALID_SIZE = new OMMKey("INVALID_SIZE");
  public static final Logger.MessageKey INVALID_LENGTH = new OMMKey("INVALID_LENGTH");
  public static final Logger.MessageKey UNSUPPORTED_DATA_TYPE = new OMMKey("UNSUPPORTED_DATA_TYPE");  
  public static final Logger.MessageKey ENCODING_EXCEPTION = new OMMKey("ENCODING_EXCEPTION");
  public static final Logger.MessageKey ACTUAL_LENGTH_LONGER = new OMMKey("ACTUAL_LENGTH_LONGER");
  public static final Logger.MessageKey AGGREGATE_COMPLETE_ERROR = new OMMKey("AGGREGATE_COMPLETE_ERROR");
  public static final Logger.MessageKey BLANK_ENCODING_ERROR = new OMMKey("BLANK_ENCODING_ERROR");
  public static final Logger.MessageKey BLANK_ENCODING_ERROR_FIXED_WIDTH= new OMMKey("BLANK_ENCODING_ERROR_FIXED_WIDTH");
  public static final Logger.MessageKey INVALID_ENUM= new OMMKey("INVALID_ENUM");
  public static final Logger.MessageKey INVALID_INPUT_GREATER_THAN_EXPECTED = new OMMKey("INVALID_INPUT_GREATER_THAN_EXPECTED");  
  public static final Logger.MessageKey INVALID_INPUT_LESS_THAN_OR_EQUAL_EXPECTED = new OMMKey("INVALID_INPUT_LESS_THAN_OR_EQUAL_EXPECTED");
  public static final Logger.MessageKey UNSUPPORTED_DATA_TYPE_IN_THIS_METHOD = new OMMKey("UNSUPPORTED_DATA_TYPE_IN_THIS_METHOD");
  public static final Logger.MessageKey UNSUPPORTED_MESSAGE = new OMMKey("UNSUPPORTED_MESSAGE");
	public static final Logger.MessageKey UNSUPPORTED_MESSAGE_NESTING = new OMMKey("UNSUPPORTED_MESSAGE_NESTING");
  public static final Logger.MessageKey UNSUPPORTED_WIRE_FORMAT = new OMMKey("UNSUPPORTED_WIRE_FORMAT");
  public static final Logger.MessageKey NEGATIVE_VALUE_NOT_SUPPORTED = new OMMKey("NEGATIVE_VALUE_NOT_SUPPORTED");
  public static final Logger.MessageKey DIFFERENT_DEF_EXPECTED = new OMMKey("DIFFERENT_DEF_EXPECTED");
  public static final Logger.MessageKey DIFFERENT_DATA_TYPE_EXPECTED = new OMMKey("DIFFERENT_DATA_TYPE_EXPECTED");
  public static final Logger.MessageKey INVALID_ARRAY_LENGTH = new OMMKey("INVALID_ARRAY_LENGTH");
  public static final Logger.MessageKey INPUT_OUT_OF_RANGE = new OMMKey("INPUT_OUT_OF_RANGE");
  public static final Logger.MessageKey BLANK_NOT_ALLOWED = new OMMKey("BLANK_NOT_ALLOWED");
  public static final Logger.MessageKey INVALID_VALUE_DATA_TYPE = new OMMKey("INVALID_VALUE_DATA_TYPE");
  public static final Logger.MessageKey UNSCALED_VALUE_OUT_OF_RANGE = new OMMKey("UNSCALED_VALUE_OUT_OF_RANGE");
  public static final Logger.MessageKey SCALE_OUT_OF_RANGE = new OMMKey("SCALE_OUT_OF_RANGE");
  public static final Logger.MessageKey UTF_DECODING_ERROR = new OMMKey("UTF_DECODING_ERROR");
  public static final Logger.MessageKey DECODING_FROM_BUFFER_ERROR = new OMMKey("DECODING_FROM_BUFFER_ERROR");
  public static final Logger.MessageKey UNSUPPORTED_OPERATION_WITH_DETAILS = new OMMKey("UNSUPPORTED_OPERATION_WITH_DETAILS");
  public static final Logger.MessageKey IMMUTABLE = new OMMKey("IMMUTABLE");
  public static final Logger.MessageKey SET_METHOD_ERROR = new OMMKey("SET_METHOD_ERROR");
  public static final Logger.MessageKey PRIORITY_ERROR = new OMMKey("PRIORITY_ERROR");
  public static final Logger.MessageKey INCOMPATIBLE_TYPE = new OMMKey("INCOMPATIBLE_TYPE");
  public static final Logger.MessageKey INCOMPATIBLE_TYPE_WITH_REASON = new OMMKey("INCOMPATIBLE_TYPE_WITH_REASON");
  public static final Logger.MessageKey UNSUPPORTED_DATA_TYPE_FOR_THIS_OPERATION = new OMMKey("UNSUPPORTED_DATA_TYPE_FOR_THIS_OPERATION");
  /**
   * The one WARNING-level key, chosen with the two-argument constructor. Changing it to one
   * argument would raise it to ERROR.
   */
  public static final Logger.MessageKey NOT_USED_FLAG_SET = new OMMKey("NOT_USED_FLAG_SET", Logger.WARNING);
	public static final Logger.MessageKey REQUIRED_BUT_MISSING = new OMMKey("REQUIRED_BUT_MISSING");
	public static final Logger.MessageKey MUST_NOT_BE_SET = new OMMKey("MUST_NOT_BE_SET");
	public static final Logger.MessageKey REQUIRED_TO_BE_SET = new OMMKey("REQUIRED_TO_BE_SET");  
  public static final Logger.MessageKey NOT_SUPPORT = new OMMKey("NOT_SUPPORT");
  public static final Logger.MessageKey MSGTYPE_NOT_SUPPORT = new OMMKey("MSGTYPE_NOT_SUPPORT");
  public static final Logger.MessageKey INDICATIONFLAG_NOT_SUPPORT = new OMMKey("INDICATIONFLAG_NOT_SUPPORT");
  public static final Logger.MessageKey CONTAIN_INVALID_DATA = new OMMKey("CONTAIN_INVALID_DATA");
  public static final Logger.MessageKey DATA_IS_INVAlID = new OMMKey("DATA_IS_INVAlID");
  public static final Logger.MessageKey CANNOT_FIND_VALIDATOR = new OMMKey("CANNOT_FIND_VALIDATOR");
	/**
	 * The one INFO-level key. It is the lowest severity any key here uses.
	 */
	public static final Logger.MessageKey RECOMMEND_TO_SET = new OMMKey("RECOMMEND_TO_SET", Logger.INFO);
  public static final Logger.MessageKey ENCODING_ERROR1 = new OMMKey("ENCODING_ERROR1");
  public static final Logger.MessageKey ENCODING_ERROR2 = new OMMKey("ENCODING_ERROR2");
  public static final Logger.MessageKey INVALID_RELEASE = new OMMKey("INVALID_RELEASE");
  public static final Logger.MessageKey UNSUPPORTED_RWF_VERSION = new OMMKey("UNSUPPORTED_RWF_VERSION");

  /**
   * Keys about state. Each takes the default ERROR severity.
   */
  public static final Logger.MessageKey NO_STATE = new OMMKey("NO_STATE");
  
  public static final Logger.MessageKey MISSING_REQUIRED_STATE= new OMMKey("MISSING_REQUIRED_STATE");
  public static final Logger.MessageKey ENCODER_NOT_COMPLETE = new OMMKey("ENCODER_NOT_COMPLETE");

  /**
   * Keys about acquiring and releasing pooled objects. Each logs at ERROR.
   */
  public static final Logger.MessageKey ALREADY_RELEASED = new OMMKey("ALREADY_RELEASED");
  public static final Logger.MessageKey ALREADY_ACQUIRED = new OMMKey("ALREADY_ACQUIRED");
 public static final Logger.MessageKey POOLING_NOT_SUPPORTED = new OMMKey("POOLING_NOT_SUPPORTED");
 
  //request validation
 public static final Logger.MessageKey INVALID_ATTRIBINFO = new OMMKey("INVALID_ATTRIBINFO");
  /**
   * Like the key above it, each of these validation keys uses the default ERROR severity.
   */
  public static final Logger.MessageKey INVALID_ATTRIBINFO_NO_INDICATION = new OMMKey("INVALID_ATTRIBINFO_NO_INDICATION");
  public static final Logger.MessageKey INVALID_ATTRIBINFO_ITEMNAME  = new OMMKey("INVALID_ATTRIBINFO_ITEMNAME"); 
  public static final  Logger.MessageKey INVALID_ITEM_WITHIN_RANGE = new OMMKey("INVALID_ITEM_WITHIN_RANGE");	
  public static final Logger.MessageKey MISSING_ID = new OMMKey("MISSING_ID");
}

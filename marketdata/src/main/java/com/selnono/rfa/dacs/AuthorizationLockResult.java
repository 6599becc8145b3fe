package com.selnono.rfa.dacs;

/**
 * The outcome of an AuthorizationLockUtility call: whether the data could be worked on at all
 * (VALID, INVALID), the status code and text, and on success the data, of the kind its type names.
 */
public class AuthorizationLockResult
{
    public static final int VALID = 0;
    public static final int INVALID = 1;

    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;
    public static final int DIFFERENT = 2;

    public static final int AS_null = 0;
    public static final int AS_String = 1;
    public static final int AS_Integer = 2;
    public static final int AS_AuthorizationLock = 3;
    public static final int AS_AuthorizationStructuredServiceIDLock = 4;
    public static final int AS_AuthorizationStructuredServiceNameLock = 5;

    private int _validity;
    private int _statusCode;
    private String _statusText;
    private int _type;
    private Object _data;

    public AuthorizationLockResult(int validity, int statusCode, String statusText, int type, Object data)
    {
        _validity = validity;
        _statusCode = statusCode;
        _statusText = statusText;
        _type = type;
        _data = data;
    }

    public int getStatusCode()
    {
        return _statusCode;
    }

    public String getStatusText()
    {
        return _statusText;
    }

    public Object getData()
    {
        return _data;
    }

    public void setType(int type)
    {
        _type = type;
    }
}

package com.selnono.rfa.dacs;

/**
 * The AuthorizationRequestType enumeration defines the request type for
 * a DACS posting. There are two AuthorizationRequestTypes:
 * <ul>
 *   <li><b>NORMAL_REQUEST_LOGGING</b></li>
 *   <li><b>SNAPSHOT_REQUEST_LOGGING</b></li>
 * </ul>
 *
 */
public class AuthorizationRequestType {
    /**
     * The constructor is private, so only the two constants exist and they can be compared by
     * identity.
     */
    private AuthorizationRequestType() { ; }

    /**
     * Request type for normal request logging.
     *
     */
    public static final AuthorizationRequestType NORMAL_REQUEST_LOGGING =
        new AuthorizationRequestType();

    /**
     * Request type for snapshot request logging.
     *
     */
    public static final AuthorizationRequestType SNAPSHOT_REQUEST_LOGGING =
        new AuthorizationRequestType();

}

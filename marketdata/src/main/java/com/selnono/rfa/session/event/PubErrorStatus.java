package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Status;

/**
 * Status describing the error of a publication.
 * <p>
 * The State and StatusCode constants below, together with Status.NONE, are compared by
 * identity.
 */
public class PubErrorStatus extends Status
{
    /**
     * The publication failed.
     */
    public static final State FAILURE = new State("FAILURE") {};

    /**
     * No connection can take the publication.
     */
    public static final StatusCode NO_RESOURCES = new StatusCode("NO_RESOURCES") {};

    /**
     * The subject of the publication is not valid.
     */
    public static final StatusCode INVALID_SUBJECT = new StatusCode("INVALID_SUBJECT") {};

    /**
     * The user is not permitted to publish on the subject.
     */
    public static final StatusCode NO_PERMISSION = new StatusCode("NO_PERMISSION") {};

    /**
     * The publication names a service group, which cannot be published to.
     */
    public static final StatusCode PUBLISH_TO_GROUP = new StatusCode("PUBLISH_TO_GROUP") {};

    /**
     * Creates a PubErrorStatus.
     * @param state The State Object
     * @param statusCode The StatusCode Object
     * @param statusText The StatusText String
     */
    public PubErrorStatus(State state, StatusCode statusCode, String statusText)
    {
        super(state, statusCode, statusText);
    }
}

package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Status;

/**
 * Status describing the state of the application licence.
 */
public class LicensingStatus extends Status
{
    /**
     * Creates a LicensingStatus.
     * @param state The State Object
     * @param statusCode The StatusCode Object
     * @param statusText The StatusText String
     */
    public LicensingStatus(State state, StatusCode statusCode, String statusText)
    {
        super(state, statusCode, statusText);
    }
}

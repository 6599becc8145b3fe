package com.selnono.rfa.dacs;

/**
 * Thrown when the authorization system cannot do what was asked; the message says why.
 */
public class AuthorizationException extends Exception
{
    public AuthorizationException(String message)
    {
        super(message);
    }
}

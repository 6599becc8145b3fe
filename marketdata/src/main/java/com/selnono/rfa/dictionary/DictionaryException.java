package com.selnono.rfa.dictionary;

/**
 * Unchecked exception thrown when a dictionary cannot be loaded, decoded, encoded or changed.
 */
public class DictionaryException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public DictionaryException(String message)
    {
        super(message);
    }

    public DictionaryException(Throwable cause)
    {
        super(cause);
    }

    public DictionaryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

package com.selnono.rfa.common;

/**
 * Status class describing the current state of an item.
 * This class contains two Object subclasses that represent 
 * the Status State and Status Code. 
 * <br><br> 
 * The Status State is an Object that identifies the status being reported.
 * <br>
 * The Status Code is an Object holding an abstract representation of a 
 * machine-readable status verbiage string. 
 * <br>
 */
public abstract class Status
{
    /**
     * Shared placeholder state; State's constructor is protected, so instances like this come only
     * from this package or subclasses.
     */
    public static final State UNKNOWN = new State("UNKNOWN");

    /**
     * Shared placeholder code, built the same way as UNKNOWN.
     */
    public static final StatusCode NONE = new StatusCode("NONE");

     /** 
     * The State Object. null signifies no object is present. 
     */
    protected State _state;
     /** 
     * The StatusCode Object. null signifies no object is present. 
     */
    protected StatusCode _statusCode; 
     /** 
     * The StatusText String. Null signifies no object is present. 
     */
    protected String _statusText;


    /**
     * Returns the State Object.
     * @return The State Object.
     */
    public State getState()
    {
        return _state;
    }

    /**
     * Returns the StatusCode Object.  
     * @return The StatusCodeObject.
     */
    public StatusCode getStatusCode()
    {
        return _statusCode;
    }

   /**
     * Returns the StatusText String. Null if no String is used
     * @return The StatusText String.
     */
    public String getStatusText()
    {
        return _statusText;
    }

    /**
     * Sets the State Object.
     * @param state The State Object 
     */
    public void setState(State state)
    {
        _state = state;
    }

    /**
     * Sets the StatusCode Object 
     * @param statusCode The StatusCode Object.
     */
    public void setStatusCode(StatusCode statusCode)
    {
        _statusCode = statusCode;
    }

    /**
     * Sets the StatusText String.
     * @param statusText The StatusText String.
     */
    public void setStatusText(String statusText)
    {
        _statusText = statusText;    
    }

    /**
     * Returns a condensed String representation of the Status object in the 
     * following format: (statusName) (statusCode) (statusText)
     * 
     * <p>
     * 
     * <pre>
     * Examples: 
     * { state: OPEN, code: SUBMITTED, text: "&lt;String&gt;"}
     * { state: OPEN, code: SUBMITTED, text: "NONE"}
     * { state: SUSPECT, code: NOT_ENTITLED, text: "&lt;String&gt;"}
     * </pre>
     * @return The Status string.
     */
    public String toString()
    {
        // A null state or code is shown as the text null.
        String result = null;
        try
        {
             // A missing text, or one equal to "java.io.EOFException" in any letter case, is shown
             // as NONE.
             if(_statusText == null || _statusText.equalsIgnoreCase("java.io.EOFException"))        	
             {
            	 result = "{ state: " + String.valueOf(_state) + 
                 ", code: " + String.valueOf(_statusCode) + 
                 ", text: \"" + "NONE" + "\"}";  	 
             }
             else 
             {
            	 result = "{ state: " + String.valueOf(_state) + 
                 ", code: " + String.valueOf(_statusCode) + 
                 ", text: \"" + _statusText + "\"}"; 
             }
		} 
        catch(Exception e){}
        return result;
    }
    
    /**
     * Value object whose toString returns exactly the text it was created with.
     */
    public static class State
    {
    	protected String _text;
    	protected State(String text) { _text = text; }
        
        /**
         * Overridden version of Object's toString method 
         * @return String containing the state
         */
        public String toString()
        {
        	return _text;
        }
    }
    
    /**
     * Value object whose toString returns exactly the description it was created with.
     */
    public static class StatusCode
    {
    	protected String _desc;
    	protected StatusCode(String desc) { _desc = desc; }
        
        /**
         * Overridden version of Object's toString method 
         * @return String containing the status code
         */
        public String toString()
        {
        	return _desc;
        }
    }
 
     
    /**
     * Creates a Status using a located StatusCode, statusText and State.
     * 
     * @param state The State Object
     * @param statusCode The StatusCode Object
     * @param statusText The StatusText String
     * 
     */
    protected Status(State state, StatusCode statusCode, String statusText)
    {
        // The state and code are stored as given; null is allowed and means that part is absent.
        _state = state;
        _statusCode = statusCode;
        _statusText = (statusText != null) ? statusText: null;
                       
    }
}

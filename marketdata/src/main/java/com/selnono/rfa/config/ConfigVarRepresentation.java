package com.selnono.rfa.config;

import java.util.Iterator;
import java.util.Vector;

/**
 * Helper class for keeping a list of the value and its associated namespace.
 */
class ConfigVarRepresentation
{
    /**
     * The config variable name
     */
    protected String _varName;

    /**
     * List of scope instances 
     */
    protected Vector<ScopeInstance> _scopeInstances;

    /**
     * Separator that may skip any number of levels of the object id
     */
    protected final static char LOOSE_BIND = '*';
    
    /**
     * Separator that requires the next level to follow immediately
     */
    protected final static char TIGHT_BIND = '.';

    /**
     * constructor
     * 
     * @param varName
     *            the name of the config variable
     */
    public ConfigVarRepresentation(String varName)
    {
        _varName = varName;
        // Entries keep their insertion order, which decides ties in getVariable.
        _scopeInstances = new Vector<ScopeInstance>();
    }

    /**
     * Overridden version of Object's toString method
     * 
     * @return String containing the <this> instance of the
     *         ConfigVarRepresentation object */
    public String toString()
    {
        String result = new String();
        ScopeInstance instance;

        for (int i = 0; i < _scopeInstances.size(); i++)
        {
            instance = _scopeInstances.elementAt(i);
            result = result.concat(instance._scope + _varName + " : "
                    + instance._varValue + '\n');
        }
        return result;
    }

    /**
     * Method addScopeInstance : Adds a scope and its value to the
     * _scopeInstances vector.
     * 
     * @param scopeName
     *            The Name of the scope
     * @param varValue
     *            The variable value
     */
    public void addScopeInstance(String scopeName, String varValue)
    {
        ScopeInstance scopeInstance;
        ScopeInstance entry = null;

        // check to see if we have an existing scope to just change value
        for (int i = 0; i < _scopeInstances.size(); i++)
        {
            scopeInstance = _scopeInstances.elementAt(i);
            if (scopeInstance._scope.equals(scopeName))
            {
                entry = scopeInstance;
                break;
            }
        }

        // update the existing scope, otherwise create and add one
        if (entry != null)
        {
            // Only the value changes, so the entry keeps its place in the order.
            entry._varValue = varValue;
        } 
        else
        {
            scopeInstance = new ScopeInstance();
            scopeInstance._scope = scopeName;
            scopeInstance._varValue = varValue;
            _scopeInstances.addElement(scopeInstance);
        }
    }

    /**
     * Class ScopeInstance : Containing a pair of scope and its value.
     * 
     */
    class ScopeInstance
    {
        public String _scope;

        public String _varValue;

    }

    /**
     * Method getVariable Returns the value of the variable whose scope
     * best matches the given ObjectId.
     * 
     * @param oid
     *            ObjectId
     * @return String
     */
    public String getVariable(ObjectId oid)
    {
        // Starts below every real score, so a scope that conforms at level 0 still wins. With no
        // match the result is null.
        int bestConformity = -1;
        int newConformity;
        String bestValue = null;
        ScopeInstance scopeInstance;

        int len = _scopeInstances.size();

        for (int i = 0; i < len; i++)
        {
            scopeInstance = _scopeInstances.elementAt(i);
            try
            {
                newConformity = getConformity(oid, scopeInstance._scope);
            } 
            catch (ConfigDbParseException e)
            {
                // A malformed scope is skipped and does not stop the lookup.
                continue;
            }

            // Strictly greater, so on a tie the scope added first wins.
            if (newConformity > bestConformity)
            {
                bestConformity = newConformity;
                bestValue = scopeInstance._varValue;
            }
        }

        return bestValue;
    }

    /**
     * Method getConformity Returns the level of conformity that the scopePattern
     * has to the ObjectId, or -1 if it does not match.
     * 
     * @param oid
     *            ObjectId
     * @param scopePattern
     *            String
     * @exception ConfigDbParseException
     */
    public static int getConformity(ObjectId oid, String scopePattern)
            throws ConfigDbParseException
    {
        // initialize the integer as 0
        int conformity = 0;

        // check what the object ID iterator has and places in a vector
        Iterator objectIdIterator = oid.iterator();
        // Empty segments are already removed by ObjectId, so "a..b" gives [a, b].
        Vector<String> objectIdVector = new Vector<String>();

        // copy all the contents of the iterator into the vector
        while (objectIdIterator.hasNext())
            objectIdVector.addElement((String) objectIdIterator.next());

        // current position in objectIdVector
        int i = 0;

        /**
         * This part of the function deals with choosing between loose and tight
         * binding
         */
        int patternLength;

        char currentBind;
        char previousBind;

        // True if hit LOOSE_BIND
        if (scopePattern != null && scopePattern.length() > 0
                && scopePattern.charAt(0) == LOOSE_BIND)
        {
            currentBind = LOOSE_BIND;
            patternLength = 1;
        } 
        else
        {
            currentBind = TIGHT_BIND;
            patternLength = 0;
        }

        // length of the pattern
        int length = (scopePattern != null) ? scopePattern.length() : 0;

        /**
         * the pattern is empty or consists only of the leading loose bind
         */
        if (patternLength == length)
        {
            // return if one of the previous conditions occurred
            if (currentBind == LOOSE_BIND)
            {
                return 0;
            } 
            else
            {

                // An empty pattern without a loose bind matches only an id with no bytes.
                if (oid.count() == 0)
                {
                    return 0;
                } 
                else
                {
                    return -1;
                }
            }
        }

        // an empty object id only matches an empty or lone '*' pattern
        if (oid.count() == 0 || objectIdVector.size() == 0)
        {
            // An id made only of dots has bytes but no segments, so it is treated as empty here.
            if (scopePattern == null || scopePattern.length() == 0
                    || (scopePattern.length() == 1 && scopePattern.charAt(0) == '*'))
                return 0;
            else
                return -1;
        }
        int lastTextSequenceIndex;
        String currentText;

        // match the pattern segment by segment against the object id,
        // remembering the bind that preceded the current segment
        do
        {
            // The bind before a segment decides whether id levels may be skipped to find it.
            previousBind = currentBind;

            currentText = null;
            lastTextSequenceIndex = patternLength;

            // check if its within range
            while (patternLength < length)
            {
                // get the current character
                char currentCharAt = scopePattern.charAt(patternLength);

                // if its a loose bind or a tight bind
                if (currentCharAt == LOOSE_BIND || currentCharAt == TIGHT_BIND)
                {
                    // an empty segment between two binds is invalid
                    if (patternLength == lastTextSequenceIndex)
                    {
                        // Two binds in a row, such as "**" or "*.", form an empty segment and are
                        // rejected.
                        throw new ConfigDbParseException();
                    }

                    // get the substring of this outside of the tight and loose
                    // bind
                    currentText = scopePattern.substring(
                            lastTextSequenceIndex, patternLength);

                    // coerce to the current bind
                    currentBind = currentCharAt;

                    // skip the bind character
                    patternLength++;

                    // break out of loop
                    break;
                }

                // iterate within the string
                patternLength++;
            }

            /**
             * At this point you go through the string and find what is the
             * value represented by the object
             */
            // if the text is null
            if (currentText == null)
            {
                // check if the counter is at the size of the vector
                if (i >= objectIdVector.size())
                {
                    // The pattern is used up and so is the id. Example: "*RV.SessionEnv." against
                    // RV.SessionEnv scores 2.
                    return conformity;
                }

                // if the bind was loose
                if (previousBind == LOOSE_BIND)
                {
                    // A trailing '*' lets extra id levels remain, so "*RV*" scores 1 against
                    // RV.SessionEnv.B1.
                    return conformity;
                }

                // return
                return -1;
            }

            // the pattern has more segments than the object id
            if (i >= objectIdVector.size())
            {
                // The pattern still has segments but the id has no levels left.
                return -1;
            }

            // if the text at the current pointer is different
            if (!currentText.equals(objectIdVector.elementAt(i)))
            {
                // compare the bindings
                if (previousBind == LOOSE_BIND)
                {
                    // iterate through
                    do
                    {
                        // A loose bind skips id levels up to the first later equal segment and
                        // never tries a later one.
                        i++;
                        // if within the range of the vector
                        if (i >= objectIdVector.size())
                        {
                            return -1;
                        }

                    } while (!currentText.equals(objectIdVector
                            .elementAt(i)));

                    // increase the conformity and compare the next section
                    conformity++;
                    // Conformity counts matched segments, so more specific scopes score higher
                    // than "*", which scores 0.
                    i++;

                    continue;
                }

                // else return -1
                return -1;
            }

            // compare the next section
            conformity++;
            i++;
        } while (true);

    }
}

/*
 * Holds one PE value with its sub-service operator, mapping type and sub-service names; the
 * constructor sets every field and the getters only read them back.
 */
package com.selnono.rfa.dacs;

/**
 * One PE with the sub services it maps to, as DACS_PeToSubService returns them.
 */
public class DACS_PE_SUBSERVICE_ELEMENT
{
    private long m_peValue;
    private char m_subServiceOperator;
    private char m_mappingType;
    /**
     * The constructor stores the caller's array itself, not a copy, so later changes to it show
     * through getSubServiceNames.
     */
    private String[] m_subServiceNames;

    public DACS_PE_SUBSERVICE_ELEMENT(long peValue, char subServiceOperator, char mappingType, String[] subServiceNames)
    {
        m_peValue = peValue;
        m_subServiceOperator = subServiceOperator;
        m_mappingType = mappingType;
        m_subServiceNames = subServiceNames;
    }

    public long getPeValue()
    {
        return m_peValue;
    }

    public char getSubServiceOperator()
    {
        return m_subServiceOperator;
    }

    public char getMappingType()
    {
        return m_mappingType;
    }

    public String[] getSubServiceNames()
    {
        return m_subServiceNames;
    }
}

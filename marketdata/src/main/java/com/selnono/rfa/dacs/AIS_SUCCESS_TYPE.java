/*
 * Holds integer values for exchange, product and specialist, each in a plain and an OD form, and
 * pairs every value with a boolean flag. A new instance starts with every value zero and every
 * flag false.
 */
package com.selnono.rfa.dacs;

/**
 * <p>
 * DACS AIS_SUCCESS_DATA information
 * </p>
 */

class AIS_SUCCESS_TYPE
{
    /**
     * Constructor.
     */

    protected AIS_SUCCESS_TYPE()
    {
        m_exchange_ais = 0;
        m_exchange_aisOD = 0;
        m_product_ais = 0;
        m_product_aisOD = 0;
        m_product_ais_flag = false;
        m_specialist_ais = 0;
        m_specialist_aisOD = 0;
        m_product_aisOD_flag = false;
        m_specialist_ais_flag = false;
        m_specialist_aisOD_flag = false;
    }
    
    /**
     * The two exchange flags are cleared here at their declarations and the other four flags in
     * the constructor, so all six still start false.
     */
    protected boolean m_exchange_ais_flag = false;
    protected boolean m_product_ais_flag;
    protected boolean m_specialist_ais_flag;
    protected boolean m_exchange_aisOD_flag = false;
    protected boolean m_product_aisOD_flag;
    protected boolean m_specialist_aisOD_flag;
    protected int m_exchange_ais;
    protected int m_product_ais;
    protected int m_specialist_ais;
    protected int m_exchange_aisOD;
    protected int m_product_aisOD;
    protected int m_specialist_aisOD;
}

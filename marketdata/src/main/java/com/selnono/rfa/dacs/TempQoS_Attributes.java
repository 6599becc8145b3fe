/*
 * Plain holder pairing a service offset with a service identifier.
 */
package com.selnono.rfa.dacs;

class TempQoS_Attributes {
    public int	m_service_offset;
    public int	m_iServiceId;

    /**
     * Both fields stay zero until a caller assigns them.
     */
    TempQoS_Attributes()
	{
    }
}

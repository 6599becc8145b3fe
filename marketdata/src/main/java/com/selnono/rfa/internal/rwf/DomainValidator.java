package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMMsg;

/**
 * Checks the messages of one message model type (domain) against that domain's rules.
 * RwfMsgDomainValidator picks the validator by the message model type.
 */
public interface DomainValidator
{
    /** @return the message model type this validator checks. */
    public short getMessageModelType();

    /** @return true if the message follows the domain's rules; each violation is logged. */
    public boolean isValid(OMMMsg msg);
}

/*
 * Declares the read-only management attributes an OMM consumer exposes beyond
 * EventSourceImplMBean: connection and service listings, login identity fields, and flags and name
 * about updated login credentials.
 */
package com.selnono.rfa.internal.session.ommc;

import com.selnono.rfa.internal.session.EventSourceImplMBean;

public interface OMMConsumerImplMBean extends EventSourceImplMBean {

    public String[] getConnections();
    public String[] getOMMServices();
    public String[] getOMMServiceInfos();
    public String getUserName();
    public String getAppId();
    public String getPosition();
    public String getNameType();

    public boolean getIsLoginCredentialsUpdated();
    public boolean getIsMainLoginCredentialsValid();
    public String getUpdatedUserName();
}

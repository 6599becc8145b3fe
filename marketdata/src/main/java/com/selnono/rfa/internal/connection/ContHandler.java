package com.selnono.rfa.internal.connection;

import com.selnono.rfa.internal.common.ComponentName;

/**
 * Base for the contribution handlers of a connection. The connection cleans the handler up when
 * it is cleaned up itself.
 */
public abstract class ContHandler extends PublishHandler
{
    public ContHandler(ComponentName componentName, ConnectionImpl connection)
    {
        super(componentName, connection);
    }

    public abstract void cleanup();
}

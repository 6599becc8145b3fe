/*
 * A hook for tracing RSSL transport data, which RsslPubConnection calls for received and sent
 * messages with a tag, logger and options.
 */
package com.selnono.rfa.internal.rssl;

import com.selnono.ipc.Options;
import com.selnono.ipc.TraceLogger;
import com.selnono.ipc.TransportData;

public interface Tracer {
   public void traceIn(TransportData data, String tag, TraceLogger logger, Options options);
   public void traceOut(TransportData data, int sendBufferStartSize, String tag, TraceLogger logger, Options options, boolean flush, boolean close);
   public void cleanup();
}

/*
 * Turns inbound and outbound transport buffers into text traces and passes them to a TraceLogger.
 * traceIn and traceOut copy the message bytes out of the reader or writer and filter them by
 * message domain and type using the option strings. They then write the XML, data and hex sections
 * in that order into one shared ByteArrayOutputStream, hand the text to the logger and reset the
 * buffer. Because the pool, decoders and buffer are shared fields, both trace methods are
 * synchronized. validateOptions_traceMsgTypes is a static helper that rebuilds the type list later
 * read by shouldTraceType.
 */
package com.selnono.rfa.internal.connection.rssltrace;

import com.selnono.ipc.Options;
import com.selnono.ipc.TraceLogger;
import com.selnono.ipc.TransportData;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rssl.Tracer;
import com.selnono.rfa.internal.rwf.OMMKeys;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.util.HexDump;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.StringTokenizer;

public class RSSLTrace implements Tracer 
{
	// data members
	GenericOMMTracer _dataTracer;
	OMMTracer _xmlTracer;
	OMMPool _pool;
	/**
	 * The initial capacity is 0x3FFF bytes and the buffer grows as needed; _ps, _pw and the
	 * printer inside _xmlClient all write into it, so every section of one message lands in this
	 * single buffer.
	 */
	ByteArrayOutputStream _baos = new ByteArrayOutputStream(0x3FFF);
	PrintStream _ps = new PrintStream(_baos);
	PrintWriter _pw = new PrintWriter(_ps);
	XMLEmitter _xmlClient;
	
	public RSSLTrace()
	{
		// The pool created here is handed to both decoders and is released only by cleanup.
		_pool = OMMPool.create();
		_xmlClient = new XMLEmitter(new StreamTracePrinter(_baos));
		_dataTracer = new GenericOMMTracer(_pool, _ps);
		// The XML decoder gets no client here; traceIn and traceOut pass _xmlClient on each decode
		// call instead.
		_xmlTracer = new OMMTracer(null, _pool);
	}
		
	public void cleanup() 
	{
    	// The null check lets cleanup run more than once: a second call finds _pool null and does
    	// nothing.
    	if (_pool != null) _pool.destroy();
    	_pool = null;
	}
	
	/** pulls all data between position arg & limit of supplied TD into a byte buffer */
    private byte[] getBytesFromReader(TransportData td, int position)
    {
		com.selnono.io.DataReader dr = td.getReader();
		int currPos = dr.position();
		try
		{
			// Copies from the given position up to the limit, then puts the reader back at its old
			// position so the caller's reading is unaffected; traceData passes 3.
			dr.position(position);
			int avail  = dr.available();
			byte[] msgBuf = dr.readByteArray(avail);
			dr.position(currPos);
			return msgBuf;
		}
		catch (com.selnono.io.OutOfBoundsException  oobe)
		{
			// An out-of-bounds read yields an empty array rather than an exception.
			return new byte[0];
		}
    }

	/** pulls all data between position & limit of the supplied TD into a byte buffer */
    private byte[] getBytesFromReader(TransportData td)
    {
		com.selnono.io.DataReader dr = td.getReader();
		int currPos = dr.position();

		try
		{
		    // Starts at the reader's current position, so only the unread bytes are copied;
		    // restoring the position leaves them for normal decoding.
		    int avail  = dr.available();
		    byte[] msgBuf = dr.readByteArray(avail);
		    dr.position(currPos);
		    return msgBuf;
		}
		catch (com.selnono.io.OutOfBoundsException  oobe)
		{
		    return new byte[0];
		}
    }
	
	private byte[] getBytesFromWriter(int startPosition, TransportData td,
				                          boolean rsslHeaderPresent)
	{
		com.selnono.io.DataWriter dw = td.getWriter();
		int currPos = dw.position();
		int savePos = dw.position();
		int savedLimit= dw.limit();

		// The writer's position and limit are narrowed to the region written since startPosition
		// before getBytes is called.
		if (!rsslHeaderPresent)
		{
			dw.position(startPosition); 
			dw.limit(currPos);
		}
		else
		{
			// With the header present, 6 bytes are cut at the front and 2 at the back: for
			// startPosition 10 and a writer at 50, the window is 16 to 48 instead of 10 to 50.
			dw.position(startPosition + 6); 
			dw.limit(currPos - 2);
		}

		byte[] msgBuf = dw.getBytes();
		// Limit and position are restored so the writer carries on from where it was.
		dw.limit(savedLimit);
		dw.position(savePos);
		//return bytes
		return msgBuf;
	}
	
   private boolean shouldTraceDomain(short msgDomain, Options options)
   {
      // NORMAL accepts every domain but DICTIONARY and ALL accepts every domain; anything else is
      // treated as a list.
      if(options.traceMsgDomains.equals("NORMAL") && (msgDomain != RDMMsgTypes.DICTIONARY))
      {
         return true;
      }
      else if(options.traceMsgDomains.equals("ALL"))
      {
         return true;
      }
      else
      {
         String msgDomainString = RDMMsgTypes.toString(msgDomain);
         String msgDomainInt = Short.toString(msgDomain);
         
         // Each comma-separated token is trimmed and matches if it equals the domain's name from
         // RDMMsgTypes.toString or its decimal number, so " 6 , X" accepts domain 6; no match
         // returns false.
         StringTokenizer st = new StringTokenizer(options.traceMsgDomains, ",");
         String token;
         
         while(st.hasMoreTokens())
         {
            token = st.nextToken().trim();
            
            if(token.equals(msgDomainString))
            {
               return true;
            }
            else if(token.equals(msgDomainInt))
            {
               return true;
            }            
         }          
      }
      return false;
   }

   private static boolean shouldTraceType(byte msgType, Options options)
   {
      // Only ALL bypasses the list; types have no NORMAL setting.
      if(options.traceMsgTypes.equals("ALL"))
      {
         return true;
      }
      else
      {         
         // The first eight characters of MsgType.toString are dropped, so tokens are compared with
         // the rest of that string, or with the decimal type number.
         String msgTypeString = OMMMsg.MsgType.toString(msgType).substring(8);
         String msgTypeInt = Byte.toString(msgType);
         
         StringTokenizer st = new StringTokenizer(options.traceMsgTypes, ",");
         String token;
         
         while(st.hasMoreTokens())
         {
            token = st.nextToken().trim();
            
            if(token.equals(msgTypeString))
            {
               return true;
            }
            else if(token.equals(msgTypeInt))
            {
               return true;
            }            
         } 
      } 
      return false;
   }
   
	public synchronized void traceIn(TransportData td, String originator_svc,
			                             TraceLogger traceLogger, Options options)
	{
      // 28: any of data (4), hex (8) or XML (16) tracing
      if(traceLogger.shouldTrace(options.trace, 28))
      {
         // The copy lets the filters and decoders scan the bytes without moving the reader.
         byte[] msgBuf = getBytesFromReader(td);
         int readerLen = msgBuf.length;
         
         // An empty copy, including one from an out-of-bounds read, ends the call with nothing
         // logged, not even the size.
         if(readerLen == 0) return;
         
         // Both filters read the domain and type from the raw bytes before any section is written,
         // so a filtered message leaves _baos untouched.
         if(!shouldTraceDomain(_dataTracer.getOMMMsgModelType(msgBuf), options)) return;
         
         if(!shouldTraceType(_dataTracer.getOMMMsgType(msgBuf), options)) return;
         
         String trace_data_in;
         try{
            if(traceLogger.shouldTrace(options.trace, 16))
            {               
               // Each section is preceded by its marker line, and any mix of the bits 16, 4 and 8
               // may be set, giving one to three sections.
               _ps.println("---XML TRACE---");
               _xmlTracer.decodeIn(msgBuf, _xmlClient,
                  td.getReader().getMajorVersion(), td.getReader().getMinorVersion());
            }
            
            if(traceLogger.shouldTrace(options.trace, 4))
            {
               _ps.println("---DATA TRACE---");
               _dataTracer.traceMsg(msgBuf);
            }
            
            if(traceLogger.shouldTrace(options.trace, 8))
            {
               _ps.println("---HEX TRACE---");
               HexDump.hexDump(msgBuf, readerLen, _pw);
            }
            
            // All sections become one string, logged with the byte count, and the reset makes the
            // next message start from an empty buffer.
            trace_data_in = _baos.toString();
            
            traceLogger.traceData(originator_svc, false, trace_data_in, readerLen);
            _baos.reset();
         }catch(Exception e){
            // The buffer is reset on failure too, so a half-written trace does not end up in the
            // next message's text.
            _baos.reset();
            String EOL = System.getProperty("line.separator");
            traceLogger.traceError("---CANNOT TRACE UNKNOWN MSG TYPE---" + EOL);
         }
      }
      else
      {
         // log message size only
         traceLogger.traceDataSize(originator_svc, false, td.getReader().available());
      }
	}

	/** trimHeader flag tells whether to trim-off the RSSL header from the byte buffer */
	public synchronized void traceOut(TransportData td, int startPosition, String dest_svc,
						 TraceLogger traceLogger, Options options,
						 boolean trimHeader, boolean notPacked)
	{
      // 28: any of data (4), hex (8) or XML (16) tracing
      if(traceLogger.shouldTrace(options.trace, 28))
      {
         // trimHeader decides whether the 6 front bytes and 2 back bytes of the written region are
         // left out; when tracing is off, only the size from the transport offset to the writer's
         // position is logged.
         byte[] msgBuf = getBytesFromWriter(startPosition, td, trimHeader);
         int writerLen = msgBuf.length;
         
         if(writerLen == 0) return;
         
         if(!shouldTraceDomain(_dataTracer.getOMMMsgModelType(msgBuf), options)) return;
         
         if(!shouldTraceType(_dataTracer.getOMMMsgType(msgBuf), options)) return;
         
         String trace_data_out;
         try{
            if(traceLogger.shouldTrace(options.trace, 16))
            {
               _ps.println("---XML TRACE---");
               // Unlike the inbound path, the XML decode also gets notPacked, and the version
               // comes from the writer.
               _xmlTracer.decode(msgBuf, _xmlClient,
                  td.getWriter().getMajorVersion(), td.getWriter().getMinorVersion(), notPacked);
            }
            
            if(traceLogger.shouldTrace(options.trace, 4))
            {
               _ps.println("---DATA TRACE---");
               _dataTracer.traceMsg(msgBuf);
            }
            
            if(traceLogger.shouldTrace(options.trace, 8))
            {
               _ps.println("---HEX TRACE---");
               HexDump.hexDump(msgBuf, writerLen, _pw);
            }
            
            trace_data_out = _baos.toString();
            
            // true marks the trace as outbound, where traceIn passes false.
            traceLogger.traceData(dest_svc, true, trace_data_out, writerLen);
            _baos.reset();
         }catch(Exception e){
            _baos.reset();
            String EOL = System.getProperty("line.separator");
            traceLogger.traceError("---CANNOT TRACE UNKNOWN MSG TYPE---" + EOL);
         }
      }
      else
      {
         // log message size only
         traceLogger.traceDataSize(dest_svc, true, td.getWriter().position() - td.offset());
      }
	}

	/** Prints the data trace of the reader's bytes from position 3 to standard output */
	public void traceData(TransportData td)
	{
		// No domain or type filter and no logger are used here, and only the data section is
		// produced.
		byte[] msgBuf = getBytesFromReader(td, 3);
		try
		{
			_dataTracer.traceMsg(msgBuf);
			System.out.println(_baos.toString());
		}
		finally
		{
			// The reset runs even if traceMsg throws, so the shared buffer never keeps leftovers.
			_baos.reset();
		}
	}
	
	public static String validateOptions_traceMsgTypes(Logger.LoggerInstance loggerInstance, String options_traceMsgTypes)
   {  
      String trimmedTraceTypes;
      String truncTraceTypes = options_traceMsgTypes;
      
      // ALL is returned unchanged; any other string, including one with ALL among other tokens, is
      // rebuilt below.
      if (!"ALL".equals(options_traceMsgTypes)) {
         // trim all whitespace from the traceMsgTypes (ignoring 'ALL' case)
         
         // get all the constants defined for OMMMsg.MsgType
         Field fields[] = OMMMsg.MsgType.class.getDeclaredFields();
      
         // tokenize the specified traceMsgTypes with comma's as delimiters
         StringBuilder sb = new StringBuilder();
         boolean traceTypeFound;
         boolean allFound = false;
         boolean first = true;
         StringTokenizer st = new StringTokenizer(options_traceMsgTypes, ",");
         while (st.hasMoreTokens()) {
            
            // trim off white space from each token and check for 'ALL'
            String token = st.nextToken().trim();
            // ALL anywhere in the list wins: the loop stops, later tokens are neither checked nor
            // logged, and the result is just ALL.
            if (token.equals("ALL")) {
               allFound = true;
               break;
            }
            
            //check each constant from OMMMsgType 
            traceTypeFound = false;
            // A token is valid if it equals a declared field's name or its int value; getInt
            // ignores its argument for static fields, and fields that cannot be read as int throw
            // and are skipped.
            for (int i = 0; i < fields.length; i++) {
               Field field = fields[i];
               try {
                  if (token.equals(field.getName())
                     || token.equals(Integer.toString(field.getInt(field)))) {
                     traceTypeFound = true;
                     break;
                  }
               }  catch (IllegalArgumentException e) {
                  // constants should be public ints           
               }  catch (IllegalAccessException e) {
                  // constants should be public ints
               }
            }
            
            // only put valid traceMsgTypes into sb
            if (traceTypeFound) {
               // Valid tokens are rejoined with commas and no spaces, so " A , junk , B" becomes
               // "A,B" when A and B name constants, with junk logged and dropped.
               if (first) {
                  sb.append(token);
                  first = false;
               }else {
                  sb.append("," + token);
               }
            } else {
               //invalid traceMsgTypes
               Logger.log(loggerInstance, 
                  OMMKeys.DATA_IS_INVAlID, "Ignoring traceMsgTypes \"" + token + "\", traceMsgTypes");
            }
         }
         
         if (allFound) {
            //append just ALL
            trimmedTraceTypes = "ALL";
         } else if (sb.length() == 0) {
            //entire traceMsgTypes contained invalid entries, default to ALL
            trimmedTraceTypes = "ALL";
            // When no token was valid, the list falls back to ALL rather than tracing no types.
            Logger.log(loggerInstance, OMMKeys.DATA_IS_INVAlID, 
               "Defaulting traceMsgTypes to \"ALL\", specified traceMsgTypes");
         } else {
            trimmedTraceTypes = sb.toString();
         }
         
         truncTraceTypes = trimmedTraceTypes;
      }
      
      return truncTraceTypes;
   }
}

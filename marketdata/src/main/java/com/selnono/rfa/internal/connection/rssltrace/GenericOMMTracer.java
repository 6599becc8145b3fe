/*
 * Prints a human-readable, tab-indented trace of encoded OMM messages to a PrintStream, expanding
 * flags, model-specific codes and enum field values into names. Raw bytes are wrapped in a pooled
 * message, and parseMsg prints its header fields before handing the payload to parseData.
 * parseData dispatches on the data type and recurses: aggregates go through parseAggregate, which
 * prints a header and then each entry via parseEntry, and nested messages re-enter parseMsg. When
 * parseAggregateHeader reaches a field list it stores that list's dictionary in _dictionary.
 * parseEntry then reads that shared field to name field ids and expand enum values, so headers
 * must be parsed before their entries.
 */
package com.selnono.rfa.internal.connection.rssltrace;

import com.selnono.rfa.common.PublisherPrincipalIdentity;
import com.selnono.rfa.dictionary.FidDef;
import com.selnono.rfa.dictionary.FieldDictionary;
import com.selnono.rfa.internal.rwf.OMMAttribInfoInt;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMDataBuffer;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMEntry;
import com.selnono.rfa.omm.OMMEnum;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMFieldEntry;
import com.selnono.rfa.omm.OMMFieldList;
import com.selnono.rfa.omm.OMMFilterEntry;
import com.selnono.rfa.omm.OMMIterable;
import com.selnono.rfa.omm.OMMMap;
import com.selnono.rfa.omm.OMMMapEntry;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMPriority;
import com.selnono.rfa.omm.OMMSeries;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.omm.OMMVector;
import com.selnono.rfa.omm.OMMVectorEntry;
import com.selnono.rfa.rdm.RDMDictionary;
import com.selnono.rfa.rdm.RDMInstrument;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.rdm.RDMService;
import com.selnono.rfa.rdm.RDMUser;
import com.selnono.rfa.utility.HexDump;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Iterate through RWF objects and print them out with enum expansions
 * 
 */
final class GenericOMMTracer 
{
	/**
	 * Output used by traceMsg; the parse methods take the stream as a parameter and write only to
	 * the one they are given.
	 */
	private PrintStream _ps;
	/**
	 * Field dictionaries keyed by dictionary id, read only through getDictionary.
	 */
	private HashMap<Integer,FieldDictionary> _dictionaries = new HashMap<Integer,FieldDictionary>();
	// Tracks currently referenced dictionary
	private FieldDictionary	_dictionary;
	/**
	 * Supplies and takes back the message objects used to read raw bytes.
	 */
	private OMMPool	_pool;
	
	protected GenericOMMTracer(OMMPool pool, PrintStream ps)
	{
		_pool = pool;
		_ps = ps;
	}
	
	/*
	 * OMM Msg tracing.
	 */
	protected final void traceMsg(byte[] bytes)
	{	
		// The pooled message is handed back in the finally block, so it returns to the pool even
		// when tracing throws.
		OMMMsg msg = _pool.acquireMsgFor(bytes);
		try
		{
			parseMsg(msg, _ps, 0);
		}
		finally
		{
			_pool.releaseMsg(msg);
		}
	}
	
	protected final short getOMMMsgModelType(byte[] bytes)
	{	
		// The model type is read into a local before the message is released, so the value stays
		// valid after release.
		OMMMsg msg = _pool.acquireMsgFor(bytes);
		short msgModelType = msg.getMsgModelType();
		_pool.releaseMsg(msg);
		return msgModelType;
	}
	
	protected final byte getOMMMsgType(byte[] bytes)
	{	
		OMMMsg msg = _pool.acquireMsgFor(bytes);
		byte msgType = msg.getMsgType();
		_pool.releaseMsg(msg);
		return msgType;
	}
	
	/**
	 * Always returns false, so assigning the result to the caller's flag makes every later call
	 * add a " | " separator first.
	 */
	private static boolean append(StringBuilder buf, String string, boolean first)
	{
		if (!first)
		{
			buf.append(" | ");
		}
		buf.append(string);
		return false;
	}
	
	/**
	 * Lists the message's present hint flags in a fixed order. For example, a message with only
	 * HAS_ATTRIB_INFO and HAS_SEQ_NUM gives "HAS_ATTRIB_INFO | HAS_SEQ_NUM", and a message with
	 * none gives an empty string.
	 */
	private static final String hintString(OMMMsg msg)
	{
		StringBuilder buf = new StringBuilder(60);
		boolean first = true;

		if (msg.has(OMMMsg.HAS_ATTRIB_INFO)) first = append(buf, "HAS_ATTRIB_INFO", first);
		if (msg.has(OMMMsg.HAS_CONFLATION_INFO)) first = append(buf, "HAS_CONFLATION_INFO", first);
		if (msg.has(OMMMsg.HAS_HEADER)) first = append(buf, "HAS_HEADER", first);
		if (msg.has(OMMMsg.HAS_ITEM_GROUP)) first = append(buf, "HAS_ITEM_GROUP", first);
		if (msg.has(OMMMsg.HAS_PERMISSION_DATA)) first = append(buf, "HAS_PERMISSION_DATA", first);
		if (msg.has(OMMMsg.HAS_PRIORITY)) first = append(buf, "HAS_PRIORITY", first);
		if (msg.has(OMMMsg.HAS_QOS)) first = append(buf, "HAS_QOS", first);
		if (msg.has(OMMMsg.HAS_QOS_REQ)) first = append(buf, "HAS_QOS_REQ", first);
		if (msg.has(OMMMsg.HAS_RESP_TYPE_NUM)) first = append(buf, "HAS_RESP_TYPE_NUM", first);
		if (msg.has(OMMMsg.HAS_SEQ_NUM)) first = append(buf, "HAS_SEQ_NUM", first);
		if (msg.has(OMMMsg.HAS_ID)) first = append(buf, "HAS_ID", first);
		if (msg.has(OMMMsg.HAS_PUBLISHER_INFO)) first = append(buf, "HAS_PUBLISHER_INFO", first);
		if (msg.has(OMMMsg.HAS_STATE)) first = append(buf, "HAS_STATE", first);
		if (msg.has(OMMMsg.HAS_USER_RIGHTS)) first = append(buf, "HAS_USER_RIGHTS", first);

		return buf.toString();
	}
	
	/**
	 * Prints the message title at indent and each property one tab deeper. Optional properties are
	 * printed only when their hint flag is set.
	 */
	private final void parseMsg(OMMMsg msg, PrintStream ps, int indent)
	{
		msg.getMsgType();
		
		dumpIndent(ps, indent);
		ps.println("MESSAGE");
		    
		dumpIndent(ps, indent+1);
		ps.println("Msg Type: " + OMMMsg.MsgType.toString(msg.getMsgType()));

		dumpIndent(ps, indent+1);
		ps.println("Msg Model Type: " + RDMMsgTypes.toString(msg.getMsgModelType()));

		dumpIndent(ps, indent+1);
		ps.println("Indication Flags: " + OMMMsg.Indication.indicationString(msg));

		dumpIndent(ps, indent+1);
		ps.println("Hint Flags: " + hintString(msg));

		dumpIndent(ps, indent+1);
		ps.println("Stream Id: " + msg.getStreamId());
		    
		if (msg.has(OMMMsg.HAS_STATE)) 
		{
			dumpIndent(ps, indent+1);
			ps.println("State: " + msg.getState());
		}
		    
		if (msg.has(OMMMsg.HAS_PRIORITY)) 
		{
			dumpIndent(ps, indent+1);
			OMMPriority priority = msg.getPriority();
			ps.println("Priority: " 
					+ priority.getPriorityClass() 
					+ "," + priority.getCount());
		}
		    
		if (msg.has(OMMMsg.HAS_QOS)) 
		{
			dumpIndent(ps, indent+1);
			ps.println("Qos: " + msg.getQos());
		}

		if (msg.has(OMMMsg.HAS_QOS_REQ)) 
		{
			dumpIndent(ps, indent+1);
			ps.println("QosReq: " + msg.getQosReq());
		}
		
		if (msg.has(OMMMsg.HAS_ITEM_GROUP))
		{
			dumpIndent(ps, indent+1);
			ps.println("Group: " + msg.getItemGroup());
		}
		
		if (msg.has(OMMMsg.HAS_PERMISSION_DATA))
		{
			byte[] permissionData = msg.getPermissionData();
			dumpIndent(ps, indent+1);
			// Prints the permission bytes twice on one line: first as a plain hex string, then in
			// HexDump's formatted form inside parentheses.
			ps.print("PermissionData: " + HexDump.toHexString(permissionData, false));
			ps.println(" ( " + HexDump.formatHexString(permissionData) + " ) ");
		}
		
		if (msg.has(OMMMsg.HAS_SEQ_NUM)) 
		{
			dumpIndent(ps, indent+1);
			ps.println("SeqNum: " + msg.getSeqNum());
		}
		
		if (msg.has(OMMMsg.HAS_SECONDARY_SEQ_NUM))
		{
			dumpIndent(ps, indent+1);
			ps.println("SecondarySeqNum: " + msg.getSecondarySeqNum());
		}
		
		if (msg.has(OMMMsg.HAS_CONFLATION_INFO))
		{
			dumpIndent(ps, indent+1);
			ps.println("Conflation Count: " + msg.getConflationCount());
			dumpIndent(ps, indent+1);
			ps.println("Conflation Time: " + msg.getConflationTime());
		}
		
		if (msg.has(OMMMsg.HAS_RESP_TYPE_NUM)) 
		{
			dumpIndent(ps, indent+1);
			// Uses print rather than println because dumpRespTypeNum finishes the line.
			ps.print("RespTypeNum: " + msg.getRespTypeNum());
			dumpRespTypeNum(msg, ps);
		}
		
		if (msg.has(OMMMsg.HAS_ID)) 
		{
			dumpIndent(ps, indent+1);
			ps.println("Id: " + msg.getId());
		}
		    
		// Message type 11 always carries publisher info
		if (msg.has(OMMMsg.HAS_PUBLISHER_INFO) || msg.getMsgType() == OMMMsg.MsgType.POST)
		{
			PublisherPrincipalIdentity ppi = (PublisherPrincipalIdentity) msg.getPrincipalIdentity();
			dumpIndent(ps, indent+1);
			ps.println("Publisher Address: 0x" + Long.toHexString(ppi.getPublisherAddress()));
			dumpIndent(ps, indent+1);
			ps.println("Publisher Id: " + ppi.getPublisherId());
		}
		
		if (msg.has(OMMMsg.HAS_USER_RIGHTS))
		{
			dumpIndent(ps, indent+1);
			ps.println("User Rights Mask: " + OMMMsg.UserRights.userRightsString(msg.getUserRightsMask()));
		}
		    
		if (msg.has(OMMMsg.HAS_ATTRIB_INFO))
		{
			dumpIndent(ps, indent+1);
			ps.println("AttribInfo");
			
			OMMAttribInfo attribInfo = msg.getAttribInfo();
			if (attribInfo.has(OMMAttribInfo.HAS_SERVICE_NAME))
			{
				dumpIndent(ps, indent+2);	
				// Prefer the service name; fall back to the service id
				if (attribInfo.getServiceName() != null)
					ps.println("ServiceName: " + attribInfo.getServiceName());
				else
					ps.println("ServiceId: " + ((OMMAttribInfoInt)attribInfo).getServiceId());
			}
			if (attribInfo.has(OMMAttribInfo.HAS_NAME)) 
			{
				dumpIndent(ps, indent+2);
				ps.println("Name: " + attribInfo.getName());
			}
			    
			if (attribInfo.has(OMMAttribInfo.HAS_NAME_TYPE)) 
			{
				dumpIndent(ps, indent+2);
				// The name type is printed as a number, and for login and instrument model types
				// it is also decoded into a name in parentheses. Any other model type just ends
				// the line.
				ps.print("NameType: " + attribInfo.getNameType());
				if (msg.getMsgModelType() == RDMMsgTypes.LOGIN) 
					ps.println(" (" + RDMUser.NameType.toString(attribInfo.getNameType()) + ")");
				else if (RDMInstrument.isInstrumentMsgModelType(msg.getMsgModelType()))
					ps.println(" (" + RDMInstrument.NameType.toString(attribInfo.getNameType()) +  ")"); 
				else
					ps.println();
			}
			    
			if (attribInfo.has(OMMAttribInfo.HAS_FILTER)) 
			{
				dumpIndent(ps, indent+2);
				ps.print("Filter: " + attribInfo.getFilter());
				// The filter is decoded into names only for directory and dictionary model types.
				if (msg.getMsgModelType() == RDMMsgTypes.DIRECTORY) 
					ps.println(" (" + RDMService.Filter.toString(attribInfo.getFilter()) + ")");
				else if (msg.getMsgModelType() == RDMMsgTypes.DICTIONARY) 
					ps.println(" (" + RDMDictionary.Filter.toString(attribInfo.getFilter()) + ")");
				else
					ps.println();
			}
			if (attribInfo.has(OMMAttribInfo.HAS_ID)) 
			{
				dumpIndent(ps, indent+2);
				ps.println("Id: " + attribInfo.getId());
			}
			if (attribInfo.has(OMMAttribInfo.HAS_ATTRIB))
			{
				dumpIndent(ps, indent+2);
				ps.println("Attrib");
				// The attrib is passed at the same indent as its label, and parseData adds one
				// more level if the attrib is an aggregate.
				parseData(attribInfo.getAttrib(), ps, indent+2);
			}
		}
		
		dumpIndent(ps,  indent+1);
		ps.print("Payload: ");
		
		// 128 means the message has no payload
		if (msg.getDataType() != OMMTypes.NO_DATA) 
		{
			// The encoded byte length is printed on the "Payload:" line before the payload is
			// walked.
			ps.println(msg.getPayload().getEncodedLength() + " bytes");
			parseData(msg.getPayload(), ps, indent+1);
		}
		else
			ps.println("None");
	}
	
	/**
	 * Finishes the line that the caller began with the response type number. For a refresh, 0
	 * prints REFRESH_SOLICITED and any other value prints REFRESH_UNSOLICITED. For other messages
	 * the number is decoded as an instrument update type only when the model type is between 6 and
	 * 12 inclusive; otherwise the line simply ends.
	 */
	private void dumpRespTypeNum(OMMMsg msg, PrintStream ps)
	{
		if (msg.getMsgType() == OMMMsg.MsgType.REFRESH_RESP)
    	{
    		if (msg.getRespTypeNum() == 0)
    			ps.println("(REFRESH_SOLICITED)");
    		else
    			ps.println("(REFRESH_UNSOLICITED)");
    	}
    	else
    	{
    		if (msg.getMsgModelType() >= 6 
    				&& msg.getMsgModelType() <= 12)
    		{
    			ps.println(" (" + RDMInstrument.Update.toString(msg.getRespTypeNum()) + ")");
    		}
    		else
    			ps.println();
    	}
	}
	
	/**
	 * Prints the aggregate's header at indent, then each entry one level deeper in iteration
	 * order. An OMMException in one entry is caught inside parseEntry, so the remaining entries
	 * are still printed.
	 */
	private final void parseAggregate(OMMData aggregate, PrintStream ps, int indent)
	{
		parseAggregateHeader(aggregate, ps, indent);

		Iterator iter = ((OMMIterable)aggregate).iterator();
		while (iter.hasNext())
		{
			OMMEntry entry = (OMMEntry)iter.next();
			parseEntry(entry, ps, indent+1);
		}
	}
	
	/**
	 * Prints one value, choosing the form by its type. Blank values print an empty line.
	 * Aggregates are indented one extra level. Partial-update strings, byte buffers and nested
	 * messages get dedicated formats. Everything else uses its toString.
	 */
	private final void parseData(OMMData data, PrintStream ps, int indent)
	{
		if (data.isBlank())
			dumpBlank(ps);
		else if (OMMTypes.isAggregate(data.getType()))
		{
			parseAggregate(data, ps, indent+1);
		}
		else if (data.getType() == OMMTypes.RMTES_STRING && ((OMMDataBuffer)data).hasPartialUpdates())
		{
			// The loop calls next before hasNext, so it relies on hasPartialUpdates meaning at
			// least one update exists. Each update prints as "hpos: position, text", and updates
			// are separated by "  |  ".
			Iterator iter = ((OMMDataBuffer)data).partialUpdateIterator();
			
			while(true)
			{
				OMMDataBuffer buffer = (OMMDataBuffer)iter.next();
				ps.print("hpos: ");
				ps.print(buffer.horizontalPosition());
				ps.print(", ");
				ps.print(buffer.toString());
				if (iter.hasNext())
					ps.print("  |  ");
				else
					break;
			}
			ps.println();
		}
		// Buffer-like types; those longer than 20 bytes get a multi-line hex dump
		else if (data.getType() == OMMTypes.ANSI_PAGE ||
				data.getType() == OMMTypes.BUFFER ||
				data.getType() == OMMTypes.OPAQUE_BUFFER)
		{
			// Short buffers fit on one line: their hex, a bar, and then their toString.
			if (data.getEncodedLength() <= 20)
			{
				ps.print(HexDump.toHexString(((OMMDataBuffer)data).getBytes(), false));
				ps.print(" | ");
				ps.println(data);
			}
			else
			{
				ps.println("Hex Format and Data Bytes: ");
				ps.println(HexDump.hexDump(((OMMDataBuffer)data).getBytes(), 50));
				ps.println("Hex Format: ");
				
				String intString;
				int max = 32;
				intString = HexDump.toHexString(((OMMDataBuffer)data).getBytes(), false);
				
				// Splits the hex string into chunks of 32 characters, one tab-indented chunk per
				// line. For example, a 70-character string prints characters 0 to 31, then 32 to
				// 63, then 64 to 69. The last chunk is cut off at the string's length.
				for (int index = 0; index < intString.length(); index += max)
				{
					if ( index != 0 )
						ps.println();
					dumpIndent(ps, 1);
					int max_index = index + max;
					if (max_index >= intString.length())
						max_index = intString.length();
			
					for (int x = index; x < max_index; x++)
					{
						ps.print(intString.charAt(x));
					}
				}
				ps.println("\nData Bytes: ");
				dumpIndent(ps, 1);
				ps.println(data);
			}
		}
		else if (data.getType() == OMMTypes.MSG)
		{
			// A nested message starts a full MESSAGE block one level deeper.
			parseMsg((OMMMsg)data, ps, indent+1);
		}
		else
		{
			try
			{
				ps.println(data);
			}
			catch(Exception ex)
			{
				// If toString throws, the value is shown as a hex dump of its raw bytes instead.
				ps.println(HexDump.hexDump(data.getBytes()));
			}
		}
	}
	
	/**
	 * Prints the aggregate's type name. In the branches that cast to a series, vector or map,
	 * summary data is printed when present. The branch that casts to a field list prints nothing
	 * more and only selects the dictionary that later field entries will use.
	 */
	private final void parseAggregateHeader(OMMData aggregate, PrintStream ps, int indent)
	{
		dumpIndent(ps, indent);
		
		short type = aggregate.getType();
		ps.println(OMMTypes.toString(type));
		
		switch (type)
		{
			case 138 : 
			{
				OMMSeries series = (OMMSeries) aggregate;
				if (series.has(OMMSeries.HAS_SUMMARY_DATA))
				{
					dumpIndent(ps, indent+1);
					ps.println("SUMMARY");
					parseData(series.getSummaryData(), ps, indent+1);
				}
				break;
			}
			case 132 :
			{	
				OMMFieldList fieldList = (OMMFieldList)aggregate;
				// This replaces the shared dictionary and keeps it until the next field list
				// header. A nested field list therefore also changes the dictionary used for the
				// rest of the outer list.
				_dictionary = getDictionary(fieldList.getDictId());		
				break;
			}
			case 136 :
			{
				OMMVector vector = (OMMVector) aggregate;
				if (vector.has(OMMVector.HAS_SUMMARY_DATA))
				{
					dumpIndent(ps, indent+1);
					ps.println("SUMMARY");
					parseData(vector.getSummaryData(), ps, indent+1);
				}
				break;
			}
			case 137 :
			{
				OMMMap map = (OMMMap) aggregate;
				if (map.has(OMMMap.HAS_SUMMARY_DATA))
				{
					dumpIndent(ps, indent+1);
					ps.println("SUMMARY");
					parseData(map.getSummaryData(), ps, indent+1);
				}
				break;
			}
		}

	}
	
	private final void dumpBlank(PrintStream ps)
	{
		ps.println();
	}

	/**
	 * Prints one tab per level. A zero or negative level prints nothing.
	 */
	private final void dumpIndent(PrintStream ps, int indentLevel)
	{
		for (int i = 0; i < indentLevel; i++)
		{
			ps.print('\t');
		}
	}
	
	/* Attempt to parse an OMMData data container based on the OMMType
	 * and print it out (and it's children (if applicable)). 
	 */
	private final void parseEntry(OMMEntry entry, PrintStream ps, int indent)
	{	
		try
		{
			// Each branch first prints a header suited to the entry's kind and then, unless its
			// action code or data type says there is nothing to show, prints the entry's data.
			switch (entry.getType())
			{
				case 257 : 
				{
					OMMFieldEntry fieldEntry = (OMMFieldEntry)entry;
					if (_dictionary != null)
					{
						// A field id missing from the dictionary prints a single unindented
						// notice, and the value is not printed.
						FidDef fDef = _dictionary.getFidDef(fieldEntry.getFieldId());
						if (fDef != null)
						{
							dumpFieldEntryHeader(fieldEntry, fDef, ps, indent);
							OMMData data = null;
							
							// See if we can use server type or default to dictionary's
							if  ( fieldEntry.getDataType() == OMMTypes.UNKNOWN )
								data = fieldEntry.getData(fDef.getOMMType());
							else
								data = fieldEntry.getData();
							
							// Enum type: print the expanded value as well
							if (data.getType() == OMMTypes.ENUM)
							{
								// The dictionary's display text for the enum comes first, followed
								// by the raw enum in parentheses.
								ps.print(_dictionary.expandedValueFor(fDef.getFieldId(), ((OMMEnum)data).getValue()));
								ps.print(" (");
								ps.print(data);
								ps.println(")");
							}
							else
								parseData(data, ps, indent);
							
						}
						else
							ps.println("Received field id: " + fieldEntry.getFieldId() + " - Not defined in dictionary");
					}
					else
					{
						// Dump bytes as Hex representation.
						dumpFieldEntryHeader(fieldEntry, null, ps, indent);
						// Without a dictionary, data of unknown type cannot be decoded, so its raw
						// bytes are printed as hex.
						if ( fieldEntry.getDataType() == OMMTypes.UNKNOWN )
							ps.println(HexDump.toHexString(((OMMDataBuffer)fieldEntry.getData()).getBytes(), false));
						else
							parseData(fieldEntry.getData(), ps, indent);
					}
					// The stream is flushed after each field entry, so partial output appears even
					// if a later entry fails.
					ps.flush();
					break;
				}
				case 258 :
				{
					OMMElementEntry  elementEntry = (OMMElementEntry)entry;
					dumpElementEntryHeader(elementEntry, ps, indent);
					parseData(elementEntry.getData(), ps, indent);
					break;
				}
				case 259 : 
				{
					OMMFilterEntry filterEntry = (OMMFilterEntry)entry;
					dumpFilterEntryHeader(filterEntry, ps, indent);				
					// When the filter entry's action code is 3, only the header is printed.
					if (((OMMFilterEntry)entry).getAction() != 3) 
					{
						parseData(entry.getData(), ps, indent);
					}
					break;
				}
				case 260 :
				{
					OMMVectorEntry vectorEntry = (OMMVectorEntry)entry;
					dumpVectorEntryHeader(vectorEntry, ps, indent);		
					// When the vector entry's action code is 5 or 3, only the header is printed.
					if ((((OMMVectorEntry)entry).getAction() != 5)
							&& (((OMMVectorEntry)entry).getAction() != 3))
					{
						parseData(entry.getData(), ps, indent);
					}
					break;
				}
				case 262 :
				{
					OMMMapEntry mapEntry = (OMMMapEntry)entry;
					dumpMapEntryHeader(mapEntry, ps, indent);	
					// Map entry data is skipped when the action code is 3 or when the entry
					// carries no data.
					if ((((OMMMapEntry)entry).getAction() != 3) && 
							(entry.getDataType() != OMMTypes.NO_DATA)) 
					{
						parseData(entry.getData(), ps, indent);
					}
					break;
				}
				default:
				{
					dumpEntryHeader(entry, ps, indent);
					parseData(entry.getData(), ps, indent);
					break;
				}
			}
		}
		catch (OMMException e)
		{
			// The error is printed in place of the entry's value, and tracing continues with the
			// caller's next entry.
			ps.println("ERROR Invalid data: " + e.getMessage());
		}
	}
	
	private final void dumpEntryHeader(OMMEntry entry, PrintStream ps, int indent)
	{
		dumpIndent(ps, indent);
		ps.print(OMMTypes.toString(entry.getType()));
		ps.print(": ");
		// A series entry ends the header line here, so its data starts on the next line.
		if (entry.getType() == OMMTypes.SERIES_ENTRY) 
			ps.println();
		
	}
	
	/**
	 * Prints "type id/name: " when a dictionary definition is given, and "type id: " when it is
	 * not. A dictionary type of 128 or above, or equal to 15, ends the line so its value starts on
	 * the next one.
	 */
	private final void dumpFieldEntryHeader(OMMFieldEntry fE, FidDef fDef, PrintStream ps, int indent)
	{
		dumpIndent(ps, indent);
		ps.print(OMMTypes.toString(fE.getType()));
		ps.print(" ");
		ps.print(fE.getFieldId());
		if (fDef == null)
			ps.print(": ");
		else
		{
			ps.print("/");
			ps.print(fDef.getName());
			ps.print(": ");
			// Don't print data for Aggregates on line
			if (fDef.getOMMType() >= 128 
				|| fDef.getOMMType() == 15)
				ps.println();
		}
	}

	/**
	 * Prints "type name: ". For aggregate or array data the line ends so nested content starts
	 * below; otherwise the value follows on the same line.
	 */
	private final void dumpElementEntryHeader(OMMElementEntry eE, PrintStream ps, int indent)
	{
		dumpIndent(ps, indent);
		ps.print(OMMTypes.toString(eE.getType()));
		ps.print(" ");
		ps.print(eE.getName());
		ps.print(": ");
		// Don't print data for Aggregates on line
		if (eE.getDataType() >= 128 
				|| eE.getDataType() == OMMTypes.ARRAY)
			ps.println();
	}
	
    /**
     * Prints the filter id, the action name and any optional-part markers in parentheses, and ends
     * the line. The caller prints the data below.
     */
    private final void dumpFilterEntryHeader(OMMFilterEntry fE, PrintStream ps, int indent)
    {
    	dumpIndent(ps,indent);
    	ps.print(OMMTypes.toString(fE.getType()));
    	ps.print(" ");
    	ps.print(fE.getFilterId());
    	ps.print(" (");
    	ps.print(OMMFilterEntry.Action.toString(fE.getAction()));
    	if (fE.has(OMMFilterEntry.HAS_PERMISSION_DATA))
    	{
    		ps.print(", HasPermissionData");
    	}
    	if (fE.has(OMMFilterEntry.HAS_DATA_FORMAT))
    	{
    		ps.print(", HasDataFormat");
    	}
    	ps.println(") : ");
    }

    /**
     * The key is printed right after "Key: " at one level deeper. The "Value:" label is then left
     * for the caller, which prints the entry's data beneath it.
     */
    private final void dumpMapEntryHeader(OMMMapEntry mE, PrintStream ps, int indent)
    {
    	dumpIndent(ps,indent);
    	ps.print(OMMTypes.toString(mE.getType()));
    	ps.print(" (");
    	ps.print(OMMMapEntry.Action.toString(mE.getAction()));
    	if (mE.has(OMMMapEntry.HAS_PERMISSION_DATA))
    	{
    		ps.print(", HasPermissionData");
    	}
    	ps.println(") : ");
    	dumpIndent(ps,indent);
    	ps.print("Key: ");
    	parseData(mE.getKey(), ps, indent+1);
    	dumpIndent(ps,indent);
    	ps.println("Value: ");
    }
    
    
    /**
     * Prints the entry's position in the vector with its action name and permission marker, and
     * ends the line.
     */
    private final void dumpVectorEntryHeader(OMMVectorEntry embE, PrintStream ps, int indent)
    {
       	dumpIndent(ps,indent);
    	ps.print(OMMTypes.toString(embE.getType()));
    	ps.print(" ");
    	ps.print(embE.getPosition());
    	ps.print(" (");
    	ps.print(OMMVectorEntry.Action.vectorActionString(embE.getAction()));
    	
    	if (embE.has(OMMVectorEntry.HAS_PERMISSION_DATA))
    	{
    		ps.print(", HasPermissionData");
    	}
    	ps.println(") : ");
    }
    
    /**
     * Looks up a dictionary by id and returns null when none is registered. For example, a field
     * list with dictionary id 0 looks up key 1. A null result makes parseEntry print field entries
     * without names or enum expansion.
     */
    private FieldDictionary getDictionary(int dict_id)
    {
		// Dictionary id 0 is treated as id 1
		if (dict_id == 0) dict_id = 1;
		return _dictionaries.get(new Integer(dict_id));
    }

}

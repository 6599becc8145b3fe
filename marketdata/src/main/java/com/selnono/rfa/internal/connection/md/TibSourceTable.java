/*
 * Keeps a table of market data services by name, filled by parsing a TibMsg source-table message,
 * and answers per-service queries on infrastructure, staleness and data format. parse unpacks the
 * bytes, descends into an opaque D field or, failing that, a QD field. It then walks the top-level
 * nested-message fields, reading each one's STATE, INFRASTRUCTURE, TYPE and optional DATA_FORMAT
 * and adding a service. Each parse reuses the single _tibMsg field.
 */
package com.selnono.rfa.internal.connection.md;

import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.tibmsg.TibException;
import com.selnono.tibmsg.TibField;
import com.selnono.tibmsg.TibMsg;
import com.selnono.tibmsg.TibOpaque;
import com.selnono.util.HexDump;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public final class TibSourceTable
{
    private ConnectionImpl _connection;
	Hashtable<String, TibService> _srcTable = new Hashtable<String, TibService>();
	/**
	 * Holds the outer message, then is overwritten in place by the unpacked opaque contents.
	 */
	TibMsg _tibMsg = new TibMsg();

	public  TibSourceTable(ConnectionImpl connection)
	{
	  _connection = connection;
	}

	void addService(String name, int infra)
	{
		// A service added here starts in STATE_DOWN, so isStale is true for it.
		if (!_srcTable.containsKey(name))
			_srcTable.put(name,
				new TibService(name, STATE_DOWN, infra, TYPE_BROADCAST));
	}

	void addService(String name, int infra, int type, int state)
	{
		// Adds with format 0, which getDataFormat reports as RMDS_DATA_UNDEFINED.
		addService(name, infra, type, state, 0);
	}

	void addService(String name, int infra, int type, int state, int format)
	{
		if (!_srcTable.contains(name))
			_srcTable.put(name,
				new TibService(name, state, infra, type, format));
	}

	void dropService(String name)
	{
		_srcTable.remove(name);
	}

	public Enumeration<String> getServiceList()
	{
		return _srcTable.keys();
	}

	public int getSrcType(String name)
	{
		TibService temp = _srcTable.get(name);
		return (temp != null) ? temp._infra : INFRA_UNKNOWN;
	}

	public boolean isStale(String name)
	{
		TibService temp = _srcTable.get(name);

		if (temp == null)
			return true;

		return temp.isStale();
	}

    public int getDataFormat(String key)
	{
			TibService temp = _srcTable.get(key);
			// A stored 3 has no case in convertToMarketDataEnums and comes back as
			// RMDS_DATA_UNDEFINED, the same as for an absent service.
			return (temp != null) ? convertToMarketDataEnums(temp._format) : RMDS_DATA_UNDEFINED;
	}
    
	public void parse(byte[] xBytes)
	{
		_tibMsg.ReUse();
        try
		{
			_tibMsg.UnPack(xBytes);
		}
		catch (TibException e)
		{
            // On an unpack failure, the status and a hex dump of the whole input are logged and
            // the table is left unchanged.
            Object [] args = 
            {
                ConnectionKeys.TIBMSG_STATUS_CODE.format(_tibMsg.status),
                HexDump.hexDump(xBytes, xBytes.length)
            };        
            Logger.log(_connection.loggerInstance(),ConnectionKeys.SOURCETABLE_PARSING_FAILURE, args);             
			return;
		}

		TibField tField = new TibField();

		try
		{
			// When D is opaque, _tibMsg is replaced by its unpacked payload, so the walk below
			// reads the inner message.
			tField = _tibMsg.Get("D");
			if (tField.Type() == 3) // opaque field
			{
				TibOpaque opq = (TibOpaque) tField.Data();
				_tibMsg.UnPack(opq.contents);
			}
		}
		catch (TibException e)
		{
		    // Status 9 means D is absent, which is not an error: QD is tried next, and if it is
		    // absent too, the walk runs over the outer message.
		    if(_tibMsg.status!=9) // 9: field not present
		    {
	            Object[] args = 
	            {
                    ConnectionKeys.TIBFIELD_MSG_STATUS_CODE.format(tField.status, _tibMsg.status),
                    HexDump.hexDump(xBytes, xBytes.length)
                };			    
                Logger.log(_connection.loggerInstance(),ConnectionKeys.SOURCETABLE_PARSING_FAILURE, args);              
                return;
		    }
		    
            try
            {
                tField.ReUse();
                tField = _tibMsg.Get("QD");
                if (tField.Type() == 3) // opaque field
                {
                    TibOpaque opq = (TibOpaque) tField.Data();
                    _tibMsg.UnPack(opq.contents);
                }
            }
			catch (TibException e1)
			{
                if(_tibMsg.status != 9)
                {
                  Object[] args = 
                  {
                    ConnectionKeys.TIBFIELD_MSG_STATUS_CODE.format(tField.status, _tibMsg.status),
                    HexDump.hexDump(xBytes, xBytes.length)
                  };                  
                  Logger.log(_connection.loggerInstance(),ConnectionKeys.SOURCETABLE_PARSING_FAILURE, args); 
                  return;
                }
			}
		}
 
        StringWriter stringWriter = new StringWriter();
        PrintWriter out = new PrintWriter(stringWriter);
        _tibMsg.Print(out);
		
		tField.ReUse();

		// The field is reset and positioned on the first field of whichever message _tibMsg now
		// holds.
		tField.First(_tibMsg);
		String name, state, infra, mtype;
		TibMsg sMsg;

		// 11: no more fields
		while (tField.status != 11)
		{
			if (tField.Type() == 1) // nested message field
			{
				name = tField.Name();
				sMsg = (TibMsg) tField.Data();

				try
				{
					// If reading STATE, INFRASTRUCTURE or TYPE fails, the catch below skips only
					// this service and the walk continues.
					state = sMsg.Get("STATE").StringData();
					infra = sMsg.Get("INFRASTRUCTURE").StringData();
					mtype = sMsg.Get("TYPE").StringData();
					int format ;

					try
					{
					  format = sMsg.Get("DATA_FORMAT").IntData();
					}
					catch(TibException tibe)
					{
					  // data format is optional
					  format = TYPE_UNKNOWN;
					}

					// Matching is case-insensitive, and any state other than UP or DOWN stays
					// STATE_UNKNOWN; types are handled the same way.
					int mstate = STATE_UNKNOWN;

					if (state.equalsIgnoreCase("DOWN"))
						mstate = STATE_DOWN;

					else
						if (state.equalsIgnoreCase("UP"))
							mstate = STATE_UP;

					int xtype = TYPE_UNKNOWN;

					if (mtype.equalsIgnoreCase("BROADCAST"))
						xtype = TYPE_BROADCAST;
					else
						if (mtype.equalsIgnoreCase("INTERACTIVE"))
							xtype = TYPE_INTERACTIVE;

					// Only Triarch gives INFRA_RTIC; any other string is taken as INFRA_TIC.
					int xinfra = INFRA_TIC;

					if (infra.equalsIgnoreCase("Triarch"))
						xinfra = INFRA_RTIC;

					addService(name, xinfra, xtype, mstate, format);
				}
				catch (Exception e)
				{
				   e.printStackTrace();
				}
			}

			tField.Next();
		} 
	}

	public int convertToMarketDataEnums(int dataformat)
	{
		int format ;

		switch(dataformat) 
		{
			case TYPE_BROADCAST : // TYPE_BROADCAST and RMDS_DATA_ANSIPAGE's value are both = 1.
			  format = RMDS_DATA_ANSIPAGE;
			  break ;
			case TYPE_INTERACTIVE : // TYPE_INTERACTIVE and RMDS_DATA_MFEED's value are both = 2.
		      format = RMDS_DATA_MFEED;
			  break ;
			case RMDS_DATA_QFORM :
			  format = RMDS_DATA_QFORM;
			  break ;
			case RMDS_DATA_TIBMSG:
			  format = RMDS_DATA_TIBMSG;
			  break ;
			case RMDS_DATA_UNDEFINED:
			default:
				format = RMDS_DATA_UNDEFINED;
				break;
		}	
		return format ;
   }


	/**
	 * Equality and hash use the name only, so entries with one name and different states compare
	 * equal.
	 */
	class TibService
	{
		int _state, _infra, _type, _format ;
		String _name;

		TibService(String name, int state, int infra, int type)
		{
			this(name, state, infra, type, 0) ;
		}
    
		TibService(String name, int state, int infra, int type, int format)
		{
			_name = name;
			_state = state;
			_infra = infra;
			_type = type;
			_format = format ;
		}

		public boolean equals(Object obj)
		{
			if (obj instanceof TibService)
			{
				return ((TibService) obj)._name.equals(_name);
			}
			else
			{
				return false;
			}
		}

		public int hashCode()
		{
			return _name.hashCode();
		}

		/**
		 * Return true if INACTIVE
		 */
		public boolean isStale()
		{
			// An unknown-state interactive service on INFRA_RTIC is stale, but an unknown-state
			// broadcast one is not.
			return (
					(_state == STATE_DOWN)
						|| (
							(_infra == INFRA_RTIC)
								&& (_state == STATE_UNKNOWN)
								&& (_type == TYPE_INTERACTIVE)));
		}
	}

	public static final int STATE_UNKNOWN = 0;
	public static final int STATE_UP = 1;
	public static final int STATE_DOWN = 2;

	public static final int INFRA_UNKNOWN = 0;
	public static final int INFRA_TIC = 1;
	public static final int INFRA_RTIC = 2;

	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_BROADCAST = 1;
	public static final int TYPE_INTERACTIVE = 2;

	public static final int RMDS_DATA_UNDEFINED = 0;
	public static final int RMDS_DATA_ANSIPAGE = 1;
	public static final int RMDS_DATA_MFEED = 2;
	public static final int RMDS_DATA_QFORM = 4;
	public static final int RMDS_DATA_TIBMSG = 5;
}

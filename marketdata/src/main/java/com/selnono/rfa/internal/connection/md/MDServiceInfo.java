package com.selnono.rfa.internal.connection.md;

import com.selnono.io.ByteRoutines;
import com.selnono.rfa.common.QualityOfService;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.ServiceConfigKeys;
import com.selnono.rfa.internal.connection.ServiceInfo;
import com.selnono.rfa.session.DataDictInfo;
import com.selnono.rfa.session.event.MarketDataSvcStatus;

import java.util.StringTokenizer;

/**
 * Defines the ServiceInfo object associated with MarketFeed/MarketData.
 */
public class MDServiceInfo extends ServiceInfo
{
	/**
	 * Unique name for the service e.g. "IDN_RDF".
	 */
	protected String _name;
	/**
	 * Format of data for this service.
	 */
	protected int _dataFormat = 0;
	/**
	 * Service id for this service.
	 */
	protected int _serviceId = 0;
	/**
	 * Feed name for this service. Also known as Service Aliases
	 * e.g. "RDF" for service "IDN_RDF".
	 */
	protected String _feedName;
	/**
	 * News RIC for this service e.g. "110".
	 */
	protected String _newsRic;
	/**
	 * Quality of service for this service.
	 */
	protected QualityOfService _qos;
	protected InfrastructureType _infrastructureType;
	protected DataDictInfo[] _dataDictInfo;
	protected MarketDataSvcStatus _status;

	/**
	 * Comparison is case-insensitive and also accepts a String, so RTIC.equals("rtic") is true.
	 * The reverse, "rtic".equals(RTIC), is false.
	 */
	public static class InfrastructureType
	{
		String _name;
		protected InfrastructureType(String name)
		{
			_name = name;
		}
		public boolean equals( Object obj )
		{
			if( this == obj )
				return true;

			if( obj instanceof String )
			{
				return ((String)obj).equalsIgnoreCase( _name );
			}           
			else if( obj instanceof InfrastructureType )
			{
				return ((InfrastructureType)obj)._name.equalsIgnoreCase( _name );
			}           
			return false;
        }		
		public String toString()
		{
			return _name;
        }		
	}

	public static final InfrastructureType UNKNOWN = new InfrastructureType( "UNKNOWN" );
	public static final InfrastructureType TRIARCH = new InfrastructureType( "TRIARCH" );
	public static final InfrastructureType TIC = new InfrastructureType( "TIC" );
	public static final InfrastructureType RTIC = new InfrastructureType( "RTIC" );

	public static final DataDictInfo MARKETFEED_DICTINFO = new DataDictInfo(DataDictInfo.MARKETFEED); 
	public static final DataDictInfo SASS_DICTINFO = new DataDictInfo(DataDictInfo.SASS); 
	public static final DataDictInfo UNKNOWN_DICTINFO = new DataDictInfo();

	public static final DataDictInfo[] MFEED_DICT_ARRAY = new DataDictInfo[]{ MARKETFEED_DICTINFO };
	public static final DataDictInfo[] SASS_DICT_ARRAY = new DataDictInfo[]{ SASS_DICTINFO };
	public static final DataDictInfo[] UNKNOWN_DICT_ARRAY = new DataDictInfo[]{ UNKNOWN_DICTINFO };

	/**
	 * Demo: alternates UP at even indexes and DOWN at odd ones, using RTIC for names containing
	 * "RDF" and TIC otherwise.
	 */
	public static void main(String[] args)
    {
		String[] svcs = new String[]{ "RDF","RDF-1","RSF","RSF-10", "SH", "dRSF", "dRDF-5" };
		for( int i = 0; i < svcs.length; ++i )
		{
			MarketDataSvcStatus status = null;
			if( i % 2 == 0 )
			{
				status = new MarketDataSvcStatus(MarketDataSvcStatus.UP, MarketDataSvcStatus.NONE,"");
			}
			else
			{
				status = new MarketDataSvcStatus(MarketDataSvcStatus.DOWN, MarketDataSvcStatus.NONE,"Temporarily out of service");
			}

			if( svcs[i].indexOf("RDF") != -1 )
				System.out.println( new MDServiceInfo(svcs[i], RTIC, status) );
			else 
				System.out.println( new MDServiceInfo(svcs[i], TIC, status) );
		}
    }

    /**
     * @param name - service name
     * @param infrastructureType
     * @param status - if you know it.
     */
    public MDServiceInfo(String name, InfrastructureType infrastructureType, MarketDataSvcStatus status)
	{
		// Passing 0 keeps the configured data format.
		this( name, infrastructureType, status, 0 );
	}

    /**
     * @param name
     * @param infrastructureType
     * @param status
     * @param dataFormat
     */
    public MDServiceInfo(String name, InfrastructureType infrastructureType, MarketDataSvcStatus status, int dataFormat)
    {
        _name = name;
        _infrastructureType = infrastructureType;
        _status = status;
		_feedName = name;

		// This runs after _feedName = name, so a configured feed name replaces the default. It
		// also runs before the dataFormat check, so a nonzero dataFormat overrides a
		// configured data format.
		readConfiguration();

		if( dataFormat != 0 )
		{
			_dataFormat = dataFormat;
		}

		// Maps feed name to service name; a later service with the same feed name replaces the
		// earlier mapping.
		synchronized( _feedNameMap )
        {
            _feedNameMap.remove( _feedName );
            _feedNameMap.put( _feedName, _name );
        }

		// User may have defined the ServiceInfo in the componentPath. Use the dict info
		// defined there if possible.
		if( _dataDictInfo == null )
		{
			// Defaults apply only when the config gave no dictionary list, or none of its labels
			// resolved. The identity compare works because setInfrastructureType only assigns the
			// shared constants. For example, RTIC with data format 2 gets the MarketFeed dictionary,
			// and TIC with data format 5 gets UNKNOWN.
			if( ( dataFormat == TibSourceTable.RMDS_DATA_MFEED || dataFormat == TibSourceTable.RMDS_DATA_UNDEFINED )
					&& ( _infrastructureType == RTIC || _infrastructureType == TRIARCH ) )
			{
				_dataDictInfo = MFEED_DICT_ARRAY;
			}
			else if( _infrastructureType == TIC && dataFormat != TibSourceTable.RMDS_DATA_TIBMSG)
			{
				_dataDictInfo = SASS_DICT_ARRAY;
			}
			else
			{
				_dataDictInfo = UNKNOWN_DICT_ARRAY;
			}
		}
    }

	/**
	 * Creates a ServiceInfo from the given members.
	 */
	public MDServiceInfo(String name, String feedName, int dataFormat, QualityOfService qos, InfrastructureType infrastructureType, DataDictInfo[] dictInfo, MarketDataSvcStatus status)
	{
		// This constructor reads no configuration. It leaves _serviceId at 0 and _newsRic null,
		// and does not update the feed name map.
		_name = name;
		_feedName = feedName;
		_dataFormat = dataFormat;
		_dataDictInfo = dictInfo;
		_qos = qos;
		_infrastructureType = infrastructureType;
		_status = status;
	}

	/**
	 * Returns the field indicating the name of the service. 
	 * @return service name.
	 */
	public String name()
	{
		return _name;
	}

	/**
	 * @return data format.
	 */
	public int dataFormat()
	{
		return _dataFormat;
	}

	public int serviceId()
	{
		return _serviceId;
	}

	/**
	 * @return the feed name.
	 */
	public String feedName()
	{
		return _feedName;
	}

	/**
	 * @return the news ric.
	 */
	public String newsRic()
	{
		return _newsRic;
	}

	/**
	 * @return the qos.
	 */
	public QualityOfService qos()
	{
		return _qos;
	}

	/**
	 * @return the InfrastructureType.
	 */
	public InfrastructureType infrastructureType()
	{
		return _infrastructureType;
	}

	/**
	 * @return the DataDictInfo.
	 */
	public DataDictInfo[] getDataDictInfo()
	{
		return _dataDictInfo;
	}

	public MarketDataSvcStatus status()
	{
		return _status;
	}

	/**
	 * Examines _status for operational state (MarketDataSvcStatus.UP or DOWN).
	 * @return true, if service status = UP, otherwise, false.
	 */
	public boolean isServiceUp()
	{
        // Throws NullPointerException if the service was built with a null status.
        return _status.getState() == MarketDataSvcStatus.UP;
	}

	public String toString()
	{
		StringBuilder svcinfo = new StringBuilder( 256 );
		svcinfo.append("Service name = ");
		svcinfo.append(_name);
		svcinfo.append(", Feed name = ");
		svcinfo.append(_feedName);

		svcinfo.append(", Data format = { ");
		// These are the codes that setDataFormat stores; any other code prints as the number.
		switch (_dataFormat)
		{
			case TibSourceTable.RMDS_DATA_UNDEFINED: svcinfo.append("Unknown"); break;
			case TibSourceTable.RMDS_DATA_MFEED: svcinfo.append("MarketFeed"); break;
			case TibSourceTable.RMDS_DATA_QFORM: svcinfo.append("QForm"); break;
			case TibSourceTable.RMDS_DATA_ANSIPAGE: svcinfo.append("AnsiPage"); break;
			case TibSourceTable.RMDS_DATA_TIBMSG: svcinfo.append("TIBMsg"); break;
			case 8: svcinfo.append("IForm"); break;
			default: svcinfo.append(_dataFormat);
		}
		svcinfo.append(" }");
		
		svcinfo.append(", InfrastructureType = ");
		svcinfo.append(_infrastructureType);

		svcinfo.append(", DataDictInfo[] = { ");
		if (_dataDictInfo != null)
		{
			for (int i=0; i<_dataDictInfo.length; i++)
			{
				svcinfo.append(_dataDictInfo[i]);
				if (i+1!=_dataDictInfo.length) svcinfo.append(", ");
			}
		}
		svcinfo.append(" }");

		svcinfo.append(", Qos = ");
		// A null qos prints nothing after the label, while a null status prints "null".
		if (_qos != null) svcinfo.append(_qos);

		svcinfo.append(", MarketDataSvcStatus = ");
		svcinfo.append(_status);

		return svcinfo.toString();
	}

	protected void readConfiguration()
	{
		// Service settings are read from SERVICES/<name>, and QoS settings from
		// SERVICES/<name>/QoS.
		ComponentPath path = new ComponentPath( ComponentPath.SERVICES + "/" + _name );

		// DataDictionaries may be defined on a service by service basis.
		String ddl = ContextImpl.configDb().variable( 
			ComponentName.CN_SYSTEM, path, ServiceConfigKeys.dataDictList );
		// An unresolvable list leaves _dataDictInfo null, so the constructor's defaults still
		// apply.
		if( ddl != null )
		{
			setDataDictInfoArray( ddl );
		}
		// InfrastructureType may be defined on a service by service basis.
		String infrastructureType = ContextImpl.configDb().variable( 
			ComponentName.CN_SYSTEM, path, ServiceConfigKeys.infrastructureType );
		if( infrastructureType != null )
		{
			setInfrastructureType( infrastructureType.trim() );
		}
		// FeedName may be defined on a service by service basis
		String feedName = ContextImpl.configDb().variable( 
			ComponentName.CN_SYSTEM, path, ServiceConfigKeys.feedName );
		if( feedName != null )
		{
			_feedName = feedName;
		}
		// DataFormat may be defined on a service by service basis
		String dataFormat = ContextImpl.configDb().variable( 
			ComponentName.CN_SYSTEM, path, ServiceConfigKeys.dataFormat );
		if( dataFormat != null )
		{
			setDataFormat( dataFormat.trim() );
		}
		// ServiceId may be defined on a service by service basis.
		_serviceId = ContextImpl.configDb().variable( 
			ComponentName.CN_SYSTEM, path, ServiceConfigKeys.serviceId );
		// NewsRic may be defined on a service by service basis.
		_newsRic = ContextImpl.configDb().variable( 
			ComponentName.CN_SYSTEM, path, ServiceConfigKeys.newsRic );
		// QualityOfService may be defined on a service by service basis.
		// timeliness
		path = new ComponentPath( path.toString() + "/QoS" );
		String timeliness = ContextImpl.configDb().variable( 
			ComponentName.CN_SYSTEM, path, ServiceConfigKeys.timeliness );
		// Always replaced, so a configured service never has a null qos. Unset timeliness or rate
		// keeps the QualityOfService defaults.
		_qos = new QualityOfService();
		if( timeliness != null )
		{
			if( timeliness.equalsIgnoreCase( "Realtime" ) )
			{
				_qos.setTimeliness( 0L );
			}
			else if( timeliness.equalsIgnoreCase( "unspecifiedDelayedTimeliness" ) )
			{
				_qos.setTimeliness( 2147483645L );
			}
			else if( timeliness.equalsIgnoreCase( "unspecifiedTimeliness" ) )
			{
				_qos.setTimeliness( 2147483646L );
			}
			else
			{
				// Numeric text is used as given; for example, "300" sets timeliness 300.
				try
				{
					int value = ByteRoutines.toInteger( timeliness );
					_qos.setTimeliness( value );
				}
				catch (NumberFormatException nfex)
				{
					// Ignore and leave qos unchanged
				}
			}
		}
		// rate
		String rate = ContextImpl.configDb().variable( 
			ComponentName.CN_SYSTEM, path, ServiceConfigKeys.rate );
		if( rate != null )
		{
			if( rate.equalsIgnoreCase( "TickByTick" ) )
			{
				_qos.setRate( 0L );
			}
			else if( rate.equalsIgnoreCase( "JustInTimeFilteredRate" ) )
			{
				_qos.setRate( 2147483645L );
			}
			else if( rate.equalsIgnoreCase( "UnspecifiedRate" ) )
			{
				_qos.setRate( 2147483646L );
			}
			else
			{
				try
				{
					int value = ByteRoutines.toInteger( rate );
					_qos.setRate( value );
				}
				catch (NumberFormatException nfex)
				{
					// Ignore and leave qos unchanged
				}
			}
		}
	}

	/**
	 * Parse a comma separated string of data dictionary labels in order
	 * to set DataDictInfo array.
	 */
	protected void setDataDictInfoArray( String dictStr )
	{
		// Labels with no configured dictionary type are skipped, and later labels move into their
		// slot. The array keeps the token count as its length, so skipped labels leave nulls at
		// the end: "A,B" where only B resolves gives {B, null]. StringTokenizer drops empty
		// tokens, so "A,,B" counts as two.
		if( dictStr.indexOf(',') != -1 )
		{
			StringTokenizer st = new StringTokenizer( dictStr, "," );
			_dataDictInfo = new DataDictInfo[st.countTokens()];
			int count = 0;
			String token = null;
			while( st.hasMoreTokens() )
			{
				token = st.nextToken().trim();
				_dataDictInfo[count] = getDataDictInfo(token);
				if( _dataDictInfo[count] != null) 
					count++;
			}
			// if no DataDictInfo found, set to null
			if( count == 0 )
				_dataDictInfo = null;
		}
		else
		{
			String dictionaryName = dictStr.trim();
			_dataDictInfo = new DataDictInfo[1];
			_dataDictInfo[0] = getDataDictInfo(dictionaryName);
			// if no DataDictInfo found, set to null
			if( _dataDictInfo[0] == null )
				_dataDictInfo = null;
		}
	}

	/**
	 * Lookup the dictionary type in order to construct a DataDictInfo object.
     * The dictionary type may be: someUnknownType, MarketFeed, or Sass.
	 */
	protected DataDictInfo getDataDictInfo(String dictionaryName)
	{
		DataDictInfo dataDictInfo = null;
		String type = null;
		// Shared constants are returned for MarketFeed and Sass, matched case-insensitively, so
		// they can be compared by identity. Any other type gets a new instance; no configured type
		// gives null.
		ComponentPath path = new ComponentPath(ComponentPath.DATADICTIONARIES.toString() + '/' +dictionaryName);
		// No type is configured for this dictionary entry
		type = ContextImpl.configDb().variable( 
			ComponentName.CN_SYSTEM, path, ServiceConfigKeys.datadictType  );
		if( type == null )
			return null;

		type = type.trim();
		if( type.equalsIgnoreCase("MarketFeed") )
		{
			dataDictInfo = MARKETFEED_DICTINFO;
		}
		else if( type.equalsIgnoreCase("Sass") )
		{
			dataDictInfo = SASS_DICTINFO;
		}
		else
		{
			dataDictInfo = new DataDictInfo(type);
		}
		return dataDictInfo;
	}

	protected void setInfrastructureType( String type )
	{
		// Matching is case-insensitive through InfrastructureType.equals; unmatched names become
		// UNKNOWN.
		if( RTIC.equals( type ) )
		{
			_infrastructureType = RTIC;
		}
		else if( TIC.equals( type ) )
		{
			_infrastructureType = TIC;
		}
		else if( TRIARCH.equals( type ) )
		{
			_infrastructureType = TRIARCH;
		}
		else
		{
			_infrastructureType = UNKNOWN;
		}
	}

	protected void setDataFormat(String dataFormat)
	{
		if( dataFormat.equalsIgnoreCase("MarketFeed") )
		{
			_dataFormat = TibSourceTable.RMDS_DATA_MFEED;
		}
		else if( dataFormat.equalsIgnoreCase("Qform") )
		{
			_dataFormat = TibSourceTable.RMDS_DATA_QFORM;
		}
		else if( dataFormat.equalsIgnoreCase("Iform") )
		{
			_dataFormat = 8;
		}
		else if( dataFormat.equalsIgnoreCase("ANSI_Page") )
		{
			_dataFormat = TibSourceTable.RMDS_DATA_ANSIPAGE;
		}
		else if( dataFormat.equalsIgnoreCase("TIBMsg") )
		{
			_dataFormat = TibSourceTable.RMDS_DATA_TIBMSG;
		}
		else
		{
			_dataFormat = TibSourceTable.RMDS_DATA_UNDEFINED;
			// Numeric text uses its own numbering and is remapped to the internal codes. For
			// example, "1" gives 2 (MarketFeed) and "2" gives 1 (AnsiPage). Other numbers are kept
			// as given, and unparsable text stays 0.
			try
			{
				int value = ByteRoutines.toInteger( dataFormat );
				switch(value)
				{
					case 0: _dataFormat = TibSourceTable.RMDS_DATA_UNDEFINED; break;
					case 1: _dataFormat = TibSourceTable.RMDS_DATA_MFEED; break;
					case 2: _dataFormat = TibSourceTable.RMDS_DATA_ANSIPAGE; break;
					case 3: _dataFormat = TibSourceTable.RMDS_DATA_QFORM; break;
					case 4: _dataFormat = 8; break;
					case 5: _dataFormat = TibSourceTable.RMDS_DATA_TIBMSG; break;
					default: _dataFormat = value;
				}
			}
			catch (NumberFormatException nfex)
			{
				// Ignore and leave dataFormat as unknown
			}
		}
	}
}

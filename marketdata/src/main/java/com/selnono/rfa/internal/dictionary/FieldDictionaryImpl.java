/*
 * Stores field definitions by id and by name and builds single-value enum tables for enum fields.
 * addFidDef fills a FidDefImpl, widens the id range with updateMaxMin, creates both maps on first
 * use sized from that range, and keeps running counts and name-length totals. addEnumFidDef adds
 * enum bookkeeping on top through addEnumFidRef. Enum tables are numbered from 1 and reached from
 * a field through its enum index, which expandedValueFor follows.
 */
package com.selnono.rfa.internal.dictionary;

import com.selnono.rfa.dictionary.DictionaryException;
import com.selnono.rfa.dictionary.EnumTable;
import com.selnono.rfa.dictionary.FidDef;
import com.selnono.rfa.dictionary.FieldDictionary;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.util.ShortHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FieldDictionaryImpl extends FieldDictionary
{
    ShortHashMap	_pendingRippleMap;

    // This hashmap holds item key, value pairs to associate with this dictionary.
    HashMap<String, String>	_fieldProperties;
    HashMap<String, String>	_enumProperties;
    
    private boolean         _isComplete;

	ShortHashMap	_defs;
	/**
	 * Name index; a repeated name replaces the earlier entry, as HashMap.put does.
	 */
	HashMap<String, FidDef>	_defsByName;
	int				_numFids=0;
	/**
	 * Both bounds start at 0 and change only through updateMaxMin; they size the maps and feed
	 * position.
	 */
	short           _maxFid =0;	
	short           _minNegFid =0;
	/**
	 * Sum of name lengths plus one per name, so names ABC and XY give 7.
	 */
	int             _nameLen =0;
	int             _longNameLen =0;
	
	/**
	 * Indexed by table number, so slot 0 is always empty; null until the first loading call.
	 */
	EnumTableImpl[] _enumTables = null;
	/**
	 * Tables created since the last loading call, waiting to be placed into _enumTables.
	 */
	ArrayList<EnumTableImpl> _enumFidRefTables = null;

	/**
	 * Total tables ever created, which also gives the next table number.
	 */
	int	 _numEnumTables = 0;
	int  _numEnumFids   = 0;
	int  _numEnumValues = 0;
	int  _expTextLen    = 0;
	
	short           _dictionaryId;
	boolean         _isOMM;

  	public FieldDictionaryImpl()
	{
        _fieldProperties = new HashMap<String, String>();
        _enumProperties  = new HashMap<String, String>();
	}
	
	public FidDef getFidDef(short id)
	{
		// Null until the first definition is added.
		if (_defs == null)
			return null;
        return (FidDef) _defs.get(id);
	}

	public FidDef getFidDef(String name)
	{
		if (_defsByName != null)
		    return _defsByName.get(name);
		return null;
	}

	public String expandedValueFor(short fid, int enumValue)
	{
       	FidDef fdef = getFidDef(fid);
    	if (fdef == null) return null;
		if (fdef.getMfeedType() == FidDef.MfeedType.ENUMERATED)
		{
			// The index is the table number, which must already be loaded into _enumTables. A
			// field added with offset 7 has a table holding value 7 with text EMPTY, so looking up
			// 7 yields EMPTY and 8 yields the empty string.
			EnumTable tbl = _enumTables[fdef.getEnumIndex()];
			if (tbl == null) return null;
			return tbl.expandedValueFor(enumValue);
		}
		return null;
	}
	
	/**
	 * Places negative ids past the positive range: with _maxFid 100, id -5 gives 105 and id 30
	 * stays 30.
	 */
	protected int position(short id)
	{
		return (id < 0) ? _maxFid - id : id;
	}
	
	protected void addFids(Collection<? extends FidDef> fvals)
	{
		createFidStorage();
		// Capacity is 1.5 times the id range, so _maxFid 100 and _minNegFid -10 give 166. This
		// path never calls updateMaxMin, so sizing uses only the range already recorded.
		if (_defsByName == null)
			_defsByName = new HashMap<String, FidDef>( (int) ((_maxFid - _minNegFid + 1) * 1.5));
		
		for (FidDef fdef : fvals)
		{
			store(fdef.getFieldId(), fdef);
			_nameLen += fdef.getName().length()+1;
            if (fdef.getLongName() != null)
                _longNameLen += fdef.getLongName().length()+1;
			_defsByName.put(fdef.getName(), fdef);
            ++_numFids;
		}
	}

	/**
	 * aidx is ignored; the key is always the definition's own field id.
	 */
	void store(short aidx, FidDef adef)
	{
		_defs.put(adef.getFieldId(), adef);
	}
	
	/**
	 * Replaces _enumTables with a fresh array holding the given tables from slot 1, dropping any
	 * earlier array, while _numEnumValues and _numEnumFids keep accumulating. Three tables give an
	 * array of length 4.
	 */
	protected void addEnumTables(Collection<EnumTableImpl> etables)
	{
		_enumTables = new EnumTableImpl[etables.size()+1]; //index 0 not used
		int k = 1;
		for (EnumTableImpl etable : etables)
		{
			_enumTables[k++] = etable;
			// Each table adds its value span; a single-value table adds 1.
			_numEnumValues += etable._maxEnum - etable._minEnum + 1;
			_numEnumFids   += etable._fids.length;
		}
	}

    /**
     * Zero changes neither bound; positive ids can raise _maxFid and negative ids can lower
     * _minNegFid.
     */
    protected void updateMaxMin(short fid)
	{
		if (fid < 0) {
            if (fid < _minNegFid) _minNegFid= fid;
        }
		else if (fid > _maxFid)
			_maxFid=fid;
	}

	/**
	 * Rebuilt from _defs on each call, so at least one definition must be stored; the result is a
	 * separate map from _defsByName.
	 */
	public Map<String, FidDef> toNameMap()
	{
		int SZ = _defs.size();
		Map<String, FidDef> defs = new HashMap<String, FidDef> ((int) (SZ * 1.5));
		for (Iterator<?> i = _defs.iterator(); i.hasNext();)
		{
			FidDef def = (FidDef) i.next();
			defs.put(def.getName(), def);
		}
		return defs;
	}
	
	public EnumTable[] getEnumTables()
	{
		return _enumTables;
	}
	
	public short getMaxFieldId()
	{
		return _maxFid;
	}

	public short getMinNegFieldId()
	{
		return _minNegFid;
	}

	public int size()
	{
		return _numFids;
	}

	public short getDictId()
	{
		return _dictionaryId;
	}

	public void setDictId(short id)
	{
		// Zero means unset: a call then stores the id, an equal id is accepted later, and a
		// different one throws with DICT_ID_INCOMPATIBLE.
		if (_dictionaryId == 0)
		    _dictionaryId = id;
		else if (_dictionaryId != id)
		   throw new DictionaryException (DictionaryKeys.DICT_ID_INCOMPATIBLE.format(id,_dictionaryId));
	}

	public boolean isComplete()
	{
		return _isComplete;
	}

	public void setIsComplete(boolean flag)
	{
		_isComplete = flag;
	}

	public boolean isOMM()
	{
		return _isOMM;
	}

	public String getFieldProperty(String key)
	{
		return _fieldProperties.get(key);
	}

	public String getEnumProperty(String key)
	{
		return _enumProperties.get(key);
	}

	public FidDef addEnumFidDef(short fidNum, String name, String longName,
								 short maxOMMLen, short maxMfeedLen,
							     short rippleFidNum, String rippleName, short enumFidOffset, short seqNum, boolean load)
	{
		// Enum fields get Mfeed type ENUMERATED, which getEnumIndex relies on. The offset is stored as the
		// expanded length because addEnumFidRef uses it as the table's single enum value.
		// addEnumFidRef then overwrites _enumIndex with the table number.
		FidDefImpl fdef = (FidDefImpl) addFidDef(fidNum, name, longName, OMMTypes.ENUM, maxOMMLen, FidDef.MfeedType.ENUMERATED, maxMfeedLen, rippleFidNum, rippleName);
		fdef._enumIndex = enumFidOffset;
		fdef._expandedLength = enumFidOffset;
		addEnumFidRef(fdef, load);
		return fdef;
	}
	
	/**
	 * Forwards to the int overload, widening both lengths.
	 */
	public FidDef addFidDef(short fidNum, String name, String longName,
								 short ommType, short maxOMMLen, short mfeedType, short maxMfeedLen, short rippleFidNum, String rippleName)
	{
		return addFidDef(fidNum, name, longName,
				 ommType, (int) maxOMMLen, mfeedType, (int) maxMfeedLen, rippleFidNum, rippleName);
	}
	
	 public FidDef addFidDef(short fidNum, String name, String longName,
		 short ommType, int maxOMMLen, short mfeedType, int maxMfeedLen, short rippleFidNum, String rippleName)
	 {
	    FidDefImpl f = new FidDefImpl();
	    f._fieldId     = fidNum;
	    f._name        = name;
	    f._longName    = longName;
	    // Every field starts with index and expanded length 0; addEnumFidDef overwrites both
	    // afterwards.
	    f._enumIndex      = 0;
	    f._expandedLength = 0;
	    f._maxMfeedLength =	maxMfeedLen;
	    f._ommType        = ommType;
	    f._mfeedType      = mfeedType;
	    f._maxOMMLength   = maxOMMLen;
	    f._rippleFieldId  = rippleFidNum;
	    f._rippleName     = rippleName;
	    addFidDef(f);
	    // name must be non-null here; _numFids rises on each call, even for an id already stored.
	    _nameLen += name.length()+1;
	    if (longName != null)
	        _longNameLen += longName.length()+1;
	    ++_numFids;
	    return f;
    }

    void addFidDef(FidDef fidDef)
	{
		// The id is recorded first because the maps are created below only when absent and are
		// sized from a range that includes it; a first id of 25 gives capacity 39.
		updateMaxMin(fidDef.getFieldId());
		
		createFidStorage();
		if (_defsByName == null)
			_defsByName = new HashMap<String, FidDef>( (int) ((_maxFid - _minNegFid + 1) * 1.5));

		store(fidDef.getFieldId(), fidDef);
		_defsByName.put(fidDef.getName(), fidDef);
	}

    /**
     * Each enum fid gets its own table with one entry, numbered 1, 2 and so on in order of
     * addition. Tables accumulate until a call passes loadEnums true. That call places the
     * tables collected so far into _enumTables at their numbers and starts a new list.
     */
    private void addEnumFidRef(FidDef fdef, boolean loadEnums)
	{
        if (_enumFidRefTables == null)
        	_enumFidRefTables= new ArrayList<EnumTableImpl>();
	    EnumTableImpl etable= new EnumTableImpl();
	    // The counter rises before use, so tables are numbered from 1 and slot 0 stays unused.
	    ++_numEnumTables;
	    ((FidDefImpl) fdef)._enumIndex = (short) _numEnumTables;
	    // Fill in enum fids.
	    _enumFidRefTables.add(etable);
	    EnumTableImpl.addTmpFid(etable, fdef.getFieldId());
	    // Fill in enum value.
	    etable.updateMaxMin(fdef.getExpandedLengthAsInt());
	    EnumTableImpl.addTmpEnumValues(etable, fdef.getExpandedLengthAsInt());
	    // We will not fill in the multiple record expanded values.
	    // This can still be derived from individual fids.
	    EnumTableImpl.addTmpExpandedValues(etable, "EMPTY");
		// The count rises only after the value and its text are staged at the same index.
		etable._numEnumsInGroup++;
	    // Copying out at once frees the shared scratch arrays for the next table.
	    etable.loadFromTmp();
	    
	    if(loadEnums)
	    {
	    	// addEnumTables below replaces _enumTables, so the earlier tables are kept here for
	    	// merging.
	    	EnumTableImpl[] prev = _enumTables;
	    	addEnumTables(_enumFidRefTables);
	    	if (prev != null)
	    	{
	    		// After 3 earlier tables and 2 new ones, _numEnumTables is 5, prev has length 4
	    		// and the new array length 3; all gets length 6, slots 0 to 3 from prev and slots
	    		// 4 and 5 from new slots 1 and 2.
	    		EnumTableImpl[] all = new EnumTableImpl[_numEnumTables + 1];
	    		System.arraycopy(prev, 0, all, 0, Math.min(prev.length, all.length));
	    		int batch = _enumTables.length - 1;
	    		System.arraycopy(_enumTables, 1, all, _numEnumTables - batch + 1, batch);
	    		_enumTables = all;
	    	}
		    // Reset storage.
		    _enumFidRefTables= null;
	    }	
    }
	
	void createFidStorage()
	{
		// Sized once from the range known at creation; later range growth does not resize it here.
		if (_defs == null)
			_defs = new ShortHashMap( (int) ((_maxFid - _minNegFid + 1) * 1.5));
	}
}

/*
 * Loads two text dictionary files into a FieldDictionaryImpl: field definitions through
 * readFieldDictionaryFile and enumeration tables through readEnumTypeDefFile. The field reader
 * tokenizes each row with a StreamTokenizer into a FidDefImpl, collects the rows, hands them to
 * fldDict.addFids, and then resolves ripple names to field ids. The enum reader works line by
 * line, grouping field reference lines with the value lines that follow into EnumTableImpl tables.
 * Each referenced field id must already be defined in fldDict, so the field file is read first.
 * Both readers pass DictionaryException through unchanged and wrap any other exception as a
 * parsing failure.
 */
package com.selnono.rfa.internal.dictionary;

import com.selnono.io.ByteRoutines;
import com.selnono.rfa.dictionary.DictionaryException;
import com.selnono.rfa.dictionary.FidDef;
import com.selnono.rfa.dictionary.FieldDictionary;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMDictionary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.StringTokenizer;

/*  Helps load dictionaries from file.                       				
 */
public class FileDictionaryFunctions {

	/**
	 * Enum values below 0 or above this bound make readEnumTypeDefFile fail.
	 */
	static final long MAX_ENUM_VALUE = 65535L;
	
	/**
	 * Only static methods are offered, so no instances are made.
	 */
	private FileDictionaryFunctions(){}

	/**
	 * A row holds name, long name, field id, ripple name, feed type and feed length, plus an
	 * optional "(n)" after an enumerated type; when isOMM is true it also holds an RWF type and an
	 * RWF length. Parsing choices use the isOMM argument, so a Type tag changes only the stored
	 * fldDict._isOMM flag.
	 */
	public static void readFieldDictionaryFile(FieldDictionaryImpl fldDict, String fname, boolean isOMM) throws DictionaryException
	{
		try
		{
			
            // Set before parsing so that a Type tag found later in the file can still raise it to
            // true.
            fldDict._isOMM = isOMM;
            File file = new File(fname);
            // Checked up front so a missing file reports FILE_NOT_FOUND instead of the generic
            // parsing failure.
            if (!file.exists())
                throw new DictionaryException(DictionaryKeys.FILE_NOT_FOUND.format(fname));
            FileInputStream fstream = new FileInputStream(file);
            // ISO8859_1 decodes each byte as exactly one char.
            InputStreamReader in = new InputStreamReader(fstream,"ISO8859_1");
            BufferedReader fin = new BufferedReader(in);            
            try
            {            
            	StreamTokenizer tok = new StreamTokenizer(fin);
            	ArrayList<FidDefImpl> tmpFidList = new ArrayList<FidDefImpl>(4000);            
            	
     			// Quoted long names come back as one token without the quotes. Digits are made
     			// word characters instead of numeric, so ids and lengths arrive as text in sval
     			// for the parseShort and parseInt calls below.
     			tok.quoteChar('\"');
    			tok.wordChars('!', '!');
                tok.wordChars('/', '/');
                tok.wordChars('@', '@');
                tok.wordChars('_', '_');                
                tok.ordinaryChars('0', '9');
                tok.wordChars('0', '9');
                tok.ordinaryChars('-', '-');
                tok.ordinaryChars('.', '.');
    			tok.ordinaryChar('\'');            
                tok.wordChars('#', '*');
                tok.wordChars('+', '/');
                tok.wordChars(':', ':');
                tok.wordChars('<', '>');
                // Rows end in TT_EOL tokens, which are used to skip comment rows and to check that
                // a non-OMM row has no extra columns.
                tok.eolIsSignificant(true);
                
                // Set when a row names a ripple field, so the very next row can be linked at once
                // if it is that field.
                boolean  hasEntryRipple = false;
                FidDefImpl prevFid = null;
                
                int tt, fid = 0;

                while ((tt = tok.nextToken()) != StreamTokenizer.TT_EOF)
                {                	
                    // Blank rows give only an EOL token and are skipped.
                    if (tt == StreamTokenizer.TT_EOL)
                        continue;

                    // A row that starts with an ordinary character leaves sval null; the resulting
                    // exception is reported as a parsing failure by the outer catch.
                    String laststr = tok.sval;
                    if (laststr.charAt(0) == '!')
                    {
                        // The rest of a tag line is read straight from fin, so the tokenizer never
                        // sees it. For example "!tag Id 5" gives vals "Id" and "5".
                        if (laststr.length() > 1 && laststr.equals("!tag"))
                        {
				           	String tag = fin.readLine().trim();					    
						   	String vals[] = new String[2];
                        	// A tag with no space after its key makes indexOf return -1, and
                        	// substring then throws, which ends as a parsing failure.
                        	int index = tag.indexOf(" ");
                        	vals[0] = tag.substring(0, index);
                        	vals[1] = tag.substring(index, tag.length()).trim();                        	                    	
                        	
                        	if (vals[0].equals("Id")) {
                        		fldDict.setDictId(Short.parseShort(vals[1]));
	                    	} else if (vals[0].equals("Type")) {
                        		int dictType = Integer.parseInt(vals[1]);
                        		// Only a field definitions type is accepted; any other type value
                        		// aborts the whole load.
                        		if (dictType != RDMDictionary.Type.FIELD_DEFINITIONS)
                        		{
                        			throw new DictionaryException(DictionaryKeys.FILE_INCORRECT_DICT_TYPE.format(RDMDictionary.Type.toString(RDMDictionary.Type.FIELD_DEFINITIONS), RDMDictionary.Type.toString(dictType)));
                    		    }
                        		else
                        			fldDict._isOMM = true;
                        	}
                			// Every tag, including Id and Type, is also kept as a property.
                			fldDict._fieldProperties.put(vals[0], vals[1]);                        	                			
                        }
                        else
                        {
                            while ((tt = tok.nextToken()) != StreamTokenizer.TT_EOF && tt != StreamTokenizer.TT_EOL);
                            continue;
                        }                    	
                    }
                    else
                    {	                    				
	                    FidDefImpl fidObj  = new FidDefImpl(); 
	                    
	                    fidObj._name = tok.sval;
	                    tok.nextToken();
	                    fidObj._longName = tok.sval;            
		                tok.nextToken();
		                // An id outside short range throws NumberFormatException, which is
		                // reported as a parsing failure.
		                fidObj._fieldId = Short.parseShort(tok.sval);   
		                
		                fldDict.updateMaxMin(fidObj.getFieldId());
		
		                // Links the previous row only when its ripple name matches this row's
		                // name; any other ripple is left at 0 for the second pass after addFids.
		                if (hasEntryRipple) {
		                	if (prevFid.getRippleName().equals(fidObj.getName()))
		                		prevFid._rippleFieldId = fidObj.getFieldId();
		                	hasEntryRipple = false;
		                	prevFid = null;
		                }
		                
		                tok.nextToken();                        
		                // The literal NULL in the ripple column means the field has no ripple.
		                if (tok.sval.equals("NULL")) {
		            	   fidObj._rippleName = null;
		            	   fidObj._rippleFieldId = 0;
		                } else {
		                    fidObj._rippleName = tok.sval;
		                    hasEntryRipple = true;
		                    prevFid = fidObj;
		                }
		
		                // reset the tokenizer to normal mode
		                tok.ordinaryChars('#','*');
		   	            tok.ordinaryChars('+','/');
		   	            tok.ordinaryChars(':',':');
		   	            tok.ordinaryChars('<','>');
		
		                // With '(' and ')' now ordinary, a type column such as "ENUMERATED 3 (2)"
		                // yields the word ENUMERATED, the word 3, then the tokens '(', 2 and ')'.
		                tok.nextToken();
		                fidObj._mfeedType = parseType(tok.sval);
		                          
		                tok.nextToken();
		                fidObj._maxMfeedLength = Integer.parseInt(tok.sval);
		                		                
			   	        boolean nextColumnRead = false;
		   			    // ENUMERATED comes from an 'E' feed type. It may be followed by "(n)", which
		   			    // gives the expanded length.
		   			    if(fidObj._mfeedType == FidDef.MfeedType.ENUMERATED)
		   	            {
			   	               boolean error = false;
			   	               tt = tok.nextToken();
			   	               			   	               			   	              
			   	               // Example: "(2)" gives expLength 2; a missing ')' or a negative
			   	               // length is a format error.
			   	               if(tt == '(')
			   	               {
			   	            	  tok.nextToken();
			   	                  int expLength = Integer.parseInt(tok.sval);
			   	                  
			   	                  tt = tok.nextToken();
			   	                  if(tt != ')' || (expLength < 0))
			   	                  {
			   	                      error = true;
			   	                  }
			   	                  else
			   	                  {
			   	                	  fidObj._expandedLength = expLength;
			   	                  }
			   	               }
			   	               else
			   	               {
			   	                  // With no "(n)", the token just read is the next column. In OMM
			   	                  // format it must be a word (the RWF type). nextColumnRead marks that it
			   	                  // has already been consumed.
			   	                  if (tt != StreamTokenizer.TT_WORD && isOMM)
			   	                  {
			   	                     error = true;
			   	                  }
			   	                  nextColumnRead = true;               		   	                  
			   	               }
			   	               
			   	               if(error)
			   	               { 		   	            	  
			   	            	  if (isOMM)
						               throw new DictionaryException(DictionaryKeys.FILE_INCORRECT_FORMAT.format("RDMFieldDictionary"));
			   	            	  else
						               throw new DictionaryException(DictionaryKeys.FILE_INCORRECT_FORMAT.format("appendix_a"));			   	            	  
			   	               }
		   	            }
		   			    // When no "(n)" was present for an ENUMERATED type, the RWF type token has
		   			    // already been read and is not read again.
		   			    if(!nextColumnRead)
		   			    {
		                    tt = tok.nextToken();
		   			    }
		
		   			    if(isOMM)
		   			    {
		   	               // OMM rows must go on with an RWF type and length; a row that ends here
		   	               // is rejected.
		   	               if (tt == StreamTokenizer.TT_EOL || tt == StreamTokenizer.TT_EOF)
		                   {
		   	            	   throw new DictionaryException(DictionaryKeys.FILE_INCORRECT_FORMAT.format("RDMFieldDictionary"));
		   	               }
		   			       fidObj._ommType = parseRwfType(tok.sval, fidObj.getMaxMfeedLengthAsInt());
		   			       tok.nextToken();
		   			       fidObj._maxOMMLength = Integer.parseInt(tok.sval);
		   			    }
		   			    else
		   			    {
		   	               // Non-OMM rows must end right after the feed columns (or the optional
		   	               // "(n)"); any extra token is a format error.
		   	               if(tt != StreamTokenizer.TT_EOL && tt != StreamTokenizer.TT_EOF)
		   	               {
		   	            	   throw new DictionaryException(DictionaryKeys.FILE_INCORRECT_FORMAT.format("appendix_a"));
		   	               }
		   			    }
		   	            
		   	            // A row is added only after all of its columns have passed the checks
		   	            // above.
		   	            tmpFidList.add(fidObj);            
		
		   			    // Restores the word characters before the next row, so names and ripple
		   			    // names that contain these characters stay single tokens.
		   			    tok.wordChars('#','*');
			   	        tok.wordChars('+','/');
			   	        tok.wordChars(':',':');
			   	        tok.wordChars('<','>');        	
                    }
                }               
                
               // The fields must be in fldDict before the loop below, because ripple names are
               // resolved through fldDict.getFidDef.
               fldDict.addFids(tmpFidList);
               
 		       for (int i = 0; i < tmpFidList.size(); i++) {
		    	   FidDefImpl fd = tmpFidList.get(i);
		    	   // A non-null ripple name with id 0 was not linked by the adjacent-row check, so
		    	   // it is looked up by name; an unknown name aborts the load with RIPPLE_NO_FID.
		    	   if ((fd._rippleName != null) && (fd._rippleFieldId == 0))
		    	   {
		    		   FidDef fdRip = fldDict.getFidDef(fd._rippleName);
		    		   if (fdRip == null)
		    			   throw new DictionaryException(DictionaryKeys.RIPPLE_NO_FID.format(fd._rippleName));
		    		   fd._rippleFieldId = fdRip.getFieldId();
		    	   }
		       }
            }
            finally 
            {            	
            	// Closing happens in finally, so the file is released when parsing throws as well.
            	fin.close();
            	fstream.close();
            }                                                
		}
		catch(DictionaryException xc)
		{
			// Rethrown as is so that the specific message is not replaced by the generic catch
			// below.
			throw xc;
		}			
		catch (Exception e)
		{
			// Number format, index, null and I/O errors all end up here, wrapped with the original
			// cause.
			throw new DictionaryException(DictionaryKeys.FILE_PARSING_FAILURE.format(), e);				
		}	

		return;
	}
	
	/**
	 * Header lines start with '!'. Reference lines start with an uppercase letter or a digit and
	 * give a field name and a field id. Value lines start with whitespace and give a value and its
	 * display text. Consecutive reference lines share one table, and the first value line after
	 * them closes that group.
	 */
	public static void readEnumTypeDefFile(FieldDictionaryImpl fldDict, String fname) throws DictionaryException
	{
		try
		{
            File file = new File(fname);
            if (!file.exists())
                throw new DictionaryException(DictionaryKeys.FILE_NOT_FOUND.format(fname));

            FileInputStream fstream = new FileInputStream(file);
            InputStreamReader in = new InputStreamReader(fstream,"ISO8859_1");
            BufferedReader fin = new BufferedReader(in);
            // True while reference lines for the current table are being collected; a value line
            // resets it.
            boolean newTbl = false;
            EnumTableImpl tbl = null;
            short fid = 0;
            ArrayList<EnumTableImpl> tmpEnumTabList = new ArrayList<EnumTableImpl>(150);
            
            StringTokenizer st;
            		            
            try
            {            	            	
	            // The loop runs while ready() reports more input; a null from readLine is skipped.
	            while (fin.ready()) 
	            {
	            	
	            	String line = fin.readLine();
	            	if ((line == null) || (line.length() == 0))
	            		continue;
	            	
                    char c = line.charAt(0);
                    if (c == '!')
                    {
                        int index = line.indexOf('=');
                        // Handles the "!@Key=Value" form. For example "!@Id=3" gives key "Id" and
                        // value "3"; index > 2 requires a non-empty key.
                        if ((line.length() > 1) && (line.charAt(1) == '@') && (index > 2) && (index < line.length()))
                        {
                        	String key = line.substring(2, index);
    						String value = line.substring(index+1).trim();
    						if (key.equals("Id"))
                        		fldDict.setDictId(Short.parseShort(value));
                        	else if (key.equals("Type")) {
                        		int dictType = Integer.parseInt(value);
                        		// Only an enum tables type is accepted in this form; a different
                        		// type aborts the load.
                        		if (dictType != RDMDictionary.Type.ENUM_TABLES)
                        			throw new DictionaryException(DictionaryKeys.FILE_INCORRECT_DICT_TYPE.format(RDMDictionary.Type.toString(RDMDictionary.Type.ENUM_TABLES), RDMDictionary.Type.toString(dictType)));
                        		else
                        			fldDict._isOMM = true;
                        	}
    						else
                        		fldDict._enumProperties.put(key, value);
                        }
                        else if ((line.length() > 4) && (line.substring(0, 4).equals("!tag")))
                        {
                        	// Handles the "!tag Key Value" form, split at the first space just as
                        	// in the field file.
                        	String rest = line.substring(4).trim();
                            
                        	String vals[] = new String[2];
                        	index = rest.indexOf(" ");
                        	vals[0] = rest.substring(0, index);
                        	vals[1] = rest.substring(index, rest.length()).trim();
                        	// RT and DT keys span two words, so the split moves to the second
                        	// space. For example "RT 1.0 text" gives key "RT 1.0" and value
                        	// "text".
                        	if ((vals[0].equals("RT")) || (vals[0].equals("DT")))
                        	{
            					index = rest.indexOf(" ", index + 1);
                        		vals[0] = rest.substring(0, index);
                        		vals[1] = rest.substring(index, rest.length()).trim();
                        	}
                        	else if (vals[0].equals("Id"))
                        		fldDict.setDictId(Short.parseShort(vals[1]));
                        	else if (vals[0].equals("Type") && Integer.parseInt(vals[1]) == RDMDictionary.Type.ENUM_TABLES)
                        		fldDict._isOMM = true;
                            // In this form every key, Id and Type included, is kept in
                            // _enumProperties.
                            fldDict._enumProperties.put(vals[0], vals[1]);	
                        }                                                                                
                    }
                    else if ( ((c >= 'A') && (c <= 'Z')) || Character.isDigit(c) )
                    {
                        st = new StringTokenizer(line);
                        // The first reference line after a run of values starts a new table, and
                        // the previous table is finalized with loadFromTmp.
                        if (!newTbl) // this is new enum fid
                        {
                        	// add prior table (if prior is not null)
                        	if (tbl != null)
                        	{
                        		tbl.loadFromTmp();
                        	}
                        	
                        	// create new table
                            tbl = new EnumTableImpl();
                            // Counted before use, so tables are numbered from 1: fields in the
                            // first table get _enumIndex 1.
                            fldDict._numEnumTables++;
                            tmpEnumTabList.add(tbl);
                            newTbl = true;
                        }
    
                        // The first column (the field name) is skipped; the second is the field
                        // id.
                        st.nextToken();
                        
                        fid = Short.parseShort(st.nextToken());                        
                        // The field must already be defined, which requires the field dictionary
                        // file to have been loaded first.
                        FidDefImpl fd = (FidDefImpl)fldDict.getFidDef(fid);                        
                        if (fd == null)
                        	throw new DictionaryException(DictionaryKeys.ENUM_NO_FID.format(fid));
                        fd._enumIndex = (short)fldDict._numEnumTables;
                        
                        EnumTableImpl.addTmpFid(tbl, fid);             
                     }
                     else
                     {
                         // Leading spaces and tabs are skipped to find the value.
                         byte[] b = line.getBytes();
                         int i = 0;
 
                         for (; i < b.length; i++) 
                         {
                             if ((b[i] != ' ') && (b[i] != '\t'))	
                                 break;
                         }
 
                         // A whitespace-only line is skipped and leaves newTbl unchanged.
                         if (i == b.length) 		// an empty line
                             continue;
                         
                         // A value line closes the group of reference lines, so the next reference
                         // line opens a new table.
                         newTbl = false;
                                
                         int st1 = i;              
                                
                         // The value must be followed by whitespace; a line that ends right after
                         // it runs past the array and is reported as a parsing failure.
                         for (; (b[i] != ' ') && (b[i] != '\t'); i++) ;
                                
                         // Example: the line "  3   \"ABC\"" gives value 3.
                         int value = (int) ByteRoutines.atol(b, st1, i - st1);
					     if (value < 0 || value > MAX_ENUM_VALUE )
					     	throw new DictionaryException(DictionaryKeys.FILE_PARSING_FAILURE.format(value));
					     
                         
                         tbl.updateMaxMin(value);
                         
                         for ( ; (b[i] == ' ') || (b[i] == '\t'); i++) ;
                         
                         // The character after the whitespace opens the display text and must also
                         // close it. A double quote means literal text; any other delimiter means
                         // hex text decoded by fromHexString.
                         byte quoteType = b[i++];								// find start of display
                         int st2 = i;

                         for (; b[i] != quoteType; i++) ;						// find end of display
                         
                         String display = null;
                         // This byte constructor puts each byte into the low 8 bits of a char.
                         if (quoteType == '\"')
                        	 display = new String(b,0,st2,i-st2);
                         else {
                        	 							 
        					byte buffer[] = ByteRoutines.fromHexString(b,st2,i-st2);                        					
        					
        					// The RBCS_ENUMS flag chooses between RwfUtil.createRBCS and a plain
        					// byte-per-char string.
        					if (FieldDictionary.RBCS_ENUMS)
	                        	display = RwfUtil.createRBCS(buffer, 0, buffer.length);
    						else        							
    	                        display = new String(buffer,0,0,buffer.length);                        					                          							  	                       
                         } 
                         
                         // Adds the display length plus one per value, so "ABC" adds 4.
                         fldDict._expTextLen += display.length() + 1;
                         EnumTableImpl.addTmpEnumValues(tbl, value);                        
                         EnumTableImpl.addTmpExpandedValues(tbl, display);
                         tbl._numEnumsInGroup++;
                    }                    
	            }
	             
            }
            finally 
            {            	
            	fin.close();
            	fstream.close();
            }
            
            // The last table is never followed by another reference line, so it is finalized here;
            // tables reach fldDict only if at least one was created.
            if (tbl != null)
            {
            	tbl.loadFromTmp();
            	fldDict.addEnumTables(tmpEnumTabList);
            }
            
            return;
		}
		catch(DictionaryException xc)
		{
			// Rethrown as is so that the specific message is not replaced by the generic catch
			// below.
			throw xc;
		}	
		catch (Exception e)
		{
			// Other errors, such as bad numbers or lines that run out, are wrapped with their
			// cause.
			throw new DictionaryException(DictionaryKeys.FILE_PARSING_FAILURE.format(), e);				
		}	
		
	}
	
	/**
	 * Only the first letter decides the type, except for two length checks: an N word of 7
	 * characters is NUMERIC and any other N word is NONE; a T word of 4 characters is TIME and any
	 * other T word is TIME_SECONDS. An unknown letter returns 0, and an empty string throws.
	 */
	private static short parseType(String type)
	{
        switch (type.charAt(0))
        {
            case 'I':
                return FidDef.MfeedType.INTEGER;
            case 'N':
            {
                if (type.length() == 7)
                    return FidDef.MfeedType.NUMERIC;
                return FidDef.MfeedType.NONE;
            }
            case 'D':
                return FidDef.MfeedType.DATE;
            case 'P':
                return FidDef.MfeedType.PRICE;
            case 'E':
                return FidDef.MfeedType.ENUMERATED;
            case 'A':
                return FidDef.MfeedType.ALPHANUMERIC;
            case 'T':
            {
                if (type.length() == 4)
                    return FidDef.MfeedType.TIME;
                return FidDef.MfeedType.TIME_SECONDS;
            }
            case 'B':
                return FidDef.MfeedType.BINARY;
            case 'L':
                return FidDef.MfeedType.LONG_ALPHANUMERIC;
            case 'O':
                return FidDef.MfeedType.OPAQUE;
        }
        return 0;
	}
	
	/**
	 * Matches the name ignoring case. "STATUS" maps to STATE, "OPAQUE" maps to OPAQUE_BUFFER, and
	 * any unmatched name gives UNKNOWN.
	 */
	private static short parseRwfType(String type, int max_length)
	{
		if (type.equalsIgnoreCase("INT"))
			return OMMTypes.INT;
		else if (type.equalsIgnoreCase("UINT"))
			return OMMTypes.UINT;
		else if (type.equalsIgnoreCase("INT32"))
			return OMMTypes.INT32;
		else if (type.equalsIgnoreCase("INT64"))
			return OMMTypes.INT64;
		else if (type.equalsIgnoreCase("UINT32"))
			return OMMTypes.UINT32;
		else if (type.equalsIgnoreCase("UINT64"))
			return OMMTypes.UINT64;
		else if (type.equalsIgnoreCase("REAL"))
			return OMMTypes.REAL;
		else if (type.equalsIgnoreCase("REAL32"))
			return OMMTypes.REAL32;
		else if (type.equalsIgnoreCase("REAL64"))
			return OMMTypes.REAL64;
		else if (type.equalsIgnoreCase("DATE"))
			return OMMTypes.DATE;
		else if (type.equalsIgnoreCase("TIME"))
			return OMMTypes.TIME;
		else if (type.equalsIgnoreCase("ENUM"))
			return OMMTypes.ENUM;
		else if (type.equalsIgnoreCase("BUFFER"))
			return OMMTypes.BUFFER;
		else if (type.equalsIgnoreCase("ASCII_STRING"))
			return OMMTypes.ASCII_STRING;
		else if (type.equalsIgnoreCase("RMTES_STRING"))
			return OMMTypes.RMTES_STRING;
		else if (type.equalsIgnoreCase("UTF8_STRING"))
			return OMMTypes.UTF8_STRING;
		else if (type.equalsIgnoreCase("DOUBLE"))
			return OMMTypes.DOUBLE;
		else if (type.equalsIgnoreCase("FLOAT"))
			return OMMTypes.FLOAT;
		else if (type.equalsIgnoreCase("DATETIME"))
			return OMMTypes.DATETIME;
		else if (type.equalsIgnoreCase("QOS"))
			return OMMTypes.QOS;
		else if (type.equalsIgnoreCase("STATUS"))
			return OMMTypes.STATE;
		else if (type.equalsIgnoreCase("ARRAY"))
			return OMMTypes.ARRAY;
		else if (type.equalsIgnoreCase("VECTOR"))
			return OMMTypes.VECTOR;
		else if (type.equalsIgnoreCase("FIELD_LIST"))
			return OMMTypes.FIELD_LIST;
		else if (type.equalsIgnoreCase("ELEMENT_LIST"))
			return OMMTypes.ELEMENT_LIST;					
		else if (type.equalsIgnoreCase("FILTER_LIST"))  
			return OMMTypes.FILTER_LIST;                                                                                       
        else if (type.equalsIgnoreCase("MAP"))               
			return OMMTypes.MAP;                                                                                                
		else if (type.equalsIgnoreCase("SERIES"))			 
			return OMMTypes.SERIES; 		      
		else if (type.equalsIgnoreCase("XML"))			    
			return OMMTypes.XML;				           		
		else if (type.equalsIgnoreCase("ANSI_PAGE"))	    
			return OMMTypes.ANSI_PAGE;            					
		else if (type.equalsIgnoreCase("OPAQUE"))		  	
			return OMMTypes.OPAQUE_BUFFER;

		else
		    return OMMTypes.UNKNOWN;					
	}		
}

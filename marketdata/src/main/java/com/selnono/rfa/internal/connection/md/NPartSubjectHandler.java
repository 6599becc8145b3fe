package com.selnono.rfa.internal.connection.md;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles subjects of the form service.sector.ric[.exchange]. Inside the ric part, '.' is written
 * as '^', '^' as "\^" and '\' as "\\", so the real dots stay as separators.
 */
public class NPartSubjectHandler
{
  public static final String SECTOR_REC = 	    "REC";
  public static final String SECTOR_LINK = 	    "LINK";
  public static final String SECTOR_PAGE = 	    "PAGE";
  public static final String SECTOR_BRCAST = 	"BRCAST";
  public static final String SECTOR_ANY = 	    "ANY";
  public static final String NEWS_PREFIX =      "NEWS2K_";
  public static final String EXCHANGE_NAE = 	"NaE";
  public static final String RIC_DOT = 	        ".";
  public static final String RIC_POUND = 	    "#";
  public static final String RIC_BSLASH =       "\\";
  public static final String RIC_PDOT =         "#.";
  public static final String RIC_XEQ =          "X=";

  /**
   * A sector's position in this list is the bit number used for it in the tried-sector flags passed to
   * getSectorIndex.
   */
  public static final Vector<String> DEFAULT_SECTOR_LIST = new Vector<String>();
  static
  {
    DEFAULT_SECTOR_LIST.addElement(SECTOR_REC);
    DEFAULT_SECTOR_LIST.addElement(SECTOR_LINK);
    DEFAULT_SECTOR_LIST.addElement(SECTOR_PAGE);
  }

  static Hashtable<String, String> _exceptions = new Hashtable<String, String>();
  /**
   * Null arguments are ignored. A registered sector is used for that ric whatever the tried-sector flags
   * say.
   */
  static  public synchronized void addRicExceptions(String ric, String sector)
  {
    if(ric == null || sector == null)
        return; 
    
    // the first sector registered for a ric wins
    if(_exceptions.get(ric) == null) 
      _exceptions.put(ric, sector);
  }

  /**
   * Returns the index of the sector to try next for this subject, or -1 when the subject is null
   * or every sector's bit is already set in triedSectors.
   */
  public static int getSectorIndex(String subject, byte triedSectors)
  {
    if(subject == null) 
      return -1;
	return getSectorIndexInternal(subject, triedSectors, DEFAULT_SECTOR_LIST);
  }

  public static int getSectorIndex(String subject, byte triedSectors, Vector<String> sectorList)
  {
    if(subject == null) 
      return -1;
    // A null list falls back to the default sector list.
    if(sectorList == null)
      return getSectorIndex(subject,triedSectors);
    else	
      return getSectorIndexInternal(subject, triedSectors, sectorList);
  }

  /**
   * Returns the ric with its escapes undone, or null when the parts are missing. For
   * "SVC.REC.A^B.NaE" with keepSector false, the result is "A.B".
   */
  public static String getRicName(String subject, boolean keepSector)
  {
    if(subject == null) 
      return subject;

    int pIndex = subject.indexOf(RIC_DOT);
    int codeLen = subject.length();

    // Make sure we have at least one dot and the
    // subject does not just end with a dot
    if( pIndex < 0 ||
        pIndex+1 >=codeLen)
    {
      // if ric name has only one part, return null
      return null;
    }
    
     //skip the service dot
    int st = pIndex+1;  
    int end;  
    // Need to find the second dot
    pIndex = subject.indexOf(RIC_DOT, pIndex+1); 
    
    // With keepSector true, the second dot is located but not used, so the text kept starts right
    // after the service dot.
    if(!keepSector)
    {
      // need to find (and skip) the 2nd dot
      if( pIndex<0 || 
          pIndex+1 >=codeLen)
        return null;
      st=pIndex+1; 
    }

    if(st >=codeLen) //if ric name itself is emtpy
      return null;

    end = codeLen;
    // Only a trailing "NaE" exchange is cut off. It is kept when its dot is the service or sector
    // dot.
    if( subject.endsWith(EXCHANGE_NAE) )
    {
      end =subject.lastIndexOf(RIC_DOT);
      if(end < st || // if there's only one dot
          end+1 == codeLen)
        end = codeLen;
    }

    // The builder is shared per thread, so it must be turned into a String before this thread asks
    // for another.
    StringBuilder strbuff = getStringBuilder();

    char xchar;
    for(int i=st; i < end; i++)
    {
      xchar = subject.charAt(i);
      switch (xchar){
      // "\^" becomes '^', "\\" becomes a single '\', and a lone '\' is kept as it is.
      case '\\':
        if(i+1 < end && subject.charAt(i+1) == '^')
        {
          strbuff.append("^");   // \^ --> ^
          i++;
        }
        else
        {
          strbuff.append(RIC_BSLASH);
          if(i+1 < end)
          {
            if(subject.charAt(i+1) == '\\')
              i++;          
          }
        }
        break;
      case '^':
        strbuff.append(RIC_DOT); // ^ --> .
        break;
      default:
        strbuff.append(xchar);
      }
    }
    
    return strbuff.toString() ;
  }  

  public static String getServiceFromSubject(String subject)
  {
    if(subject == null) 
       return subject;
    
    int index = subject.indexOf(RIC_DOT);
    // A leading dot means the service is empty, which is reported as null.
    if(index < 1)
      return null;

    return subject.substring(0,index);
  }

  public static String getSectorFromSubject(String subject)
  {
    if(subject == null) 
      return subject;

    int pIndex = subject.indexOf(RIC_DOT);

    // Make sure we have at least one dot and the
    // subject does not just end with a dot
    if( pIndex < 0 || 
        pIndex+1 > subject.length())
      return null;

    // The sector is the text between the first and second dots.
    int pIndex2 = subject.indexOf(RIC_DOT, pIndex+1);

    // Not two sets of dots
    if(pIndex2<0)
      return null;

    return subject.substring(pIndex+1, pIndex2);	
  }

  /**
   * The ric is appended without escaping.
   */
  public static String makeSubject( String service, String ric)
  {
    if(service == null || ric == null)
      return null;
    StringBuilder strbuff = getStringBuilder();
    
    strbuff.append(service);
    strbuff.append(RIC_DOT);
    strbuff.append(ric);
    
    return strbuff.toString() ;
  }
  
  public static String makeSubject( String service, String ric, String sector, String exchange)  
  {  
    return NPartSubjectHandler.makeSubject(service, ric, sector, exchange, false);  
  }  
    
  /**
   * Joins service, sector and escaped ric. Example: "SVC","IBM","REC","NaE" gives
   * "SVC.REC.IBM.NaE", while "IBM.N" keeps its own exchange and gives "SVC.REC.IBM.N".
   */
  public static String makeSubject( String service, String ric, String sector, String exchange, boolean fidSet)
  {  
    int index, j, ricLen;
    boolean useAllRicChars = false;
    if(service == null || ric == null || sector == null || exchange == null)
      return null;

    StringBuilder strbuff = getStringBuilder();
    strbuff.setLength(0) ;
    strbuff.append(service);
    strbuff.append(RIC_DOT);
    strbuff.append(sector);
    strbuff.append(RIC_DOT);

    ricLen = ric.length();
    
    // when the ric's last dot does not separate an exchange part,
    // the whole ric is translated and the given exchange is appended
    index = ric.lastIndexOf(RIC_DOT);
    if( index == 0 ||
        index == -1 ||
        index +1 == ricLen ||
        (index == 1 && (ric.charAt(0)=='/' || ric.charAt(0)=='d')) ||
        (index > 1 && ric.charAt(index-1)=='#') ||
        (index > 1 && ric.charAt(index-2)=='#' && ric.charAt(index-1)=='/') ||
        (index == 1 && ric.length() > index+1 && ric.indexOf('=',index+1) != -1) ||
        (fidSet && (index-1==ric.lastIndexOf('/') || index-1==ric.lastIndexOf('d') || index-1==ric.lastIndexOf('#')))
        )
    {
      // Moving index past the end means the separator branch below is never taken, so every dot in
      // the ric gets escaped.
      index = ricLen;
      useAllRicChars = true;
    }
    
    char xchar;
    for(j=0; j<ric.length(); j++)
    {
      // Only the dot chosen as the exchange separator is written as a plain dot.
      if(j == index) 
      {
        strbuff.append(RIC_DOT);
      }
      else
      {
        xchar = ric.charAt(j);
        switch (xchar){
        case '\\':
          strbuff.append("\\\\");  // \ -> \\
          break;					
        case '.':
          strbuff.append('^');    // . -> ^
          break;
        case '^': 
          strbuff.append("\\^");	// ^ -> \^
          break;
        default:
          strbuff.append(xchar);
        }
      }
    }
    if(useAllRicChars)
    {
      strbuff.append(RIC_DOT);
      strbuff.append(exchange);
    }    

    return strbuff.toString() ;
  }

  /**
   * This returns the shared static list itself, so any change to it affects every default lookup.
   */
  public static Vector<String> getDefaultSectorList()
  {
    return DEFAULT_SECTOR_LIST;
  }

  public static String getDefaultExchange()
  {
    return EXCHANGE_NAE;
  }


  // TIB Subject or Sector
  public static boolean isTIBSubjectOrSectorRic(String subject)
  {
    // Three or more dots count as a TIB subject, and fewer than two never do. A null subject
    // throws.
    int num_of_dots =0;
    int sectLen = 0;
    String sector;
    int length = subject.length();

    for(int i=0;i<length;i++)
    {
      if(subject.charAt(i) == '.') num_of_dots++;
      else if (num_of_dots == 0) sectLen++;
    }

    if (num_of_dots >= 3) return true;

    if (num_of_dots <2)return false;

    // With exactly two dots, the leading part decides the result.
    sector = subject.substring(0,sectLen);

    if (SECTOR_REC.equals(sector) ||
        SECTOR_PAGE.equals(sector) ||     	
        SECTOR_LINK.equals(sector) ||
        SECTOR_ANY.equals(sector))
      return true;
    else
      return false;
  }

  // TIB Subject Only 
  public static boolean isTIBSubject(String subject)
  {
    int length = subject.length();
    int num_of_dots =0;

    for(int i=0;i<length;i++)
    {
      if(subject.charAt(i) == '.') num_of_dots++;
    }

    if(num_of_dots == 3) return true;

    else return false;
  }

  /**
   * i is expected to be 0 to 7 for a byte of flags.
   */
  public static boolean isBitSet(byte flags, int i)
  {
    return((flags & (1 << i)) != 0);
  }

  public static byte setBit(byte flags, int i)
  {
    return (byte)(flags | (1<<i));
  }

  /**
   * Each round clears the lowest set bit. Example: 0b1011 takes 3 rounds, and -1 counts 8 because
   * the sign bit is counted too.
   */
  public static int bitcount(byte n)
  {
    int count = 0;
    while (n != 0)
    {
      count++;
      n &= (n - 1);
    }
    return count;
  }

  protected static int getSectorIndexInternal(String subject, byte triedSectors, Vector<String> positions)
  {
    String temp;
    int sectorSize;

    // With a single sector, the only choice is index 0, and only while bit 0 is clear.
    if ((sectorSize = positions.size()) == 1)
    {
      return (NPartSubjectHandler.isBitSet(triedSectors,0)) ? -1 : 0;
    }
    // A registered exception overrides the tried-sector flags. It gives -1 when its sector is not in this
    // list.
    if ((temp = _exceptions.get(subject)) != null)
    return positions.indexOf(temp);
    
    // The guessed sector is preferred only on the first attempt, when no bits are set yet.
    if (triedSectors == 0 && positions.contains(temp = NPartSubjectHandler.guessSector(subject)))
    {
        int seqNo = positions.indexOf(temp);
    	if(!(NPartSubjectHandler.isBitSet(triedSectors,seqNo)))
          return seqNo;
    }

    int index;
    temp = null;
    for (int i = 0; i < sectorSize; i++)
    {
      // With duplicate entries this gives the first position, so that position's bit is the one
      // tested.
      index = positions.indexOf(positions.elementAt(i));
      if (!NPartSubjectHandler.isBitSet(triedSectors,index))
      {
        return index;
      }
    }
    return -1;
  }

  // <servicename>.REC/LINK/PAGE/ANY.<RIC>.<Exchange>
  protected static String guessSector(String subject)
  {
    //check for leading ., d, n and t
    switch (subject.charAt(0))
    {
    case '.':
      if (subject.indexOf(".",1) != -1) 
      {
        return SECTOR_LINK;
      }
      break;
    case 'd':
      return SECTOR_PAGE;
    case 'n':
    case 't':
      return SECTOR_REC;
    default:
      break;
    }

    //check for "." connecting # or X=
    if ( (subject.indexOf("#") != -1) ||
        (subject.endsWith(RIC_XEQ)) ||
        ((subject.indexOf(".",2) != -1) && (subject.regionMatches(1,".",0,1)))
    )
    {
      return SECTOR_LINK;
    }

    //what remains is duplex, 4 character recs, and ansipage
    if(subject.indexOf(RIC_BSLASH,1) != -1 )
    {
      return SECTOR_PAGE;
    }

    //news items are broadcast
    if(subject.indexOf(NEWS_PREFIX) != -1)
    {
      return SECTOR_BRCAST;
    }

    //check for 4 character recs and 1 character class rics
    if(((subject.length() >= 4) && NPartSubjectHandler.isalnum(subject)) ||
        (NPartSubjectHandler.isnum(subject)))
    {
      return SECTOR_PAGE;
    }

    //otherwise its a market data item
    return SECTOR_REC;
  }


  protected static boolean isalnum(String s)
  {
    boolean val = true;
    char xchar;
    for(int i=0; i< s.length(); i++)
    {
      xchar = s.charAt(i);
      if( (xchar < '0' || xchar > '9') &&
          (xchar < 'A' || xchar > 'Z') &&
          (xchar < 'a' || xchar > 'z') )
      {
        val = false;
        break;
      }
    }
    return val;
  }

  /**
   * Every character but the last must be a digit, and the last may be a digit, 'n' or 'p'.
   * Example: "123n" is true. An empty string throws.
   */
  protected static boolean isnum(String s)
  {
    boolean val = true;
    char xchar;
    for(int i=0; i< s.length()-1; i++)
    {
      xchar = s.charAt(i);
      if(( xchar < '0' || xchar > '9'))
      {
        val = false;
        break;
      }
    }
    xchar = s.charAt(s.length()-1);
    if( (xchar < '0' || xchar > '9') &&
        (xchar != 'n') && (xchar != 'p') )
    {
      val = false;
    }
    return val;
  }



  /**
   * Like isnum, but the last character may be '+' or '-'.
   */
  protected static boolean isansinum(String s)
  {
    boolean val = true;
    char xchar;
    for(int i=0; i< s.length()-1; i++)
    {
      xchar = s.charAt(i);
      if((xchar < '0' || xchar > '9'))
      {
        val = false;
        break;
      }
    }
    xchar = s.charAt(s.length()-1);
    if((xchar < '0' || xchar > '9') &&
        (xchar != '+') && (xchar != '-'))
    {
      val = false;
    }
    return val;
  }

  /**
   * An empty string throws.
   */
  public static boolean isRenameItem(String s)
  {
    char xchar = s.charAt(s.length()-1);
    if(		(xchar != '+') && 
        (xchar != '-') &&
        (xchar != 'n') &&
        (xchar != 'p') )
    {
      return false;
    }
    return true;
  }

  /**
   * Keyed by thread id cut to an int. Nothing here removes entries, so there is one builder per
   * thread that has called this.
   */
  static ConcurrentHashMap<Integer, StringBuilder> _stringBuilderCache = new ConcurrentHashMap<Integer, StringBuilder>();
  static public StringBuilder getStringBuilder()
  {
    int id = (int) Thread.currentThread().getId();
    StringBuilder sb = _stringBuilderCache.get(id);
    if(sb == null)
    {
      sb = new StringBuilder(128);
      _stringBuilderCache.put(id, sb);
    }
    // The length is cleared on every call, which empties the earlier contents on this thread.
    sb.setLength(0);
    return sb;
  }
  
  /**
   * Writes the cache keys and entries to standard output.
   */
  public static void dumpSB()
  {
    System.out.println("Size = " + _stringBuilderCache.size());
    System.out.println("Retriving all keys from the HashMap");
    // get HashMap keySet
    Set<Integer> keys = _stringBuilderCache.keySet();
    Iterator<Integer> itr = keys.iterator();
    Integer key;
      while(itr.hasNext()){
          key = itr.next();
          System.out.println(key);       
      }
     
     //Retriving the values of HashMap
     //using entrySet() method of the HashMap
     System.out.println("Retriving all values from the HashMap");
     for (Map.Entry<Integer, StringBuilder> y : _stringBuilderCache.entrySet()) {
         System.out.println(y);
     }	
  }
}

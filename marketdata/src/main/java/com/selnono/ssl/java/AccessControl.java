/*
 * Converts a nibble-packed access lock into a list of AccessControl entries, and writes such a
 * list back out as one flat byte record per entry. Parsing reads half-bytes through getNibble and
 * checks the version and terminator. It then walks segments, each opening with a four-nibble
 * service number followed by decimal PE digits joined by AND or OR operator nibbles. A change of
 * operator starts a new entry for the same service. Each entry holds one service, one operator and
 * a sorted set of PEs, which the serializer and toString read directly.
 */
package com.selnono.ssl.java;

import com.selnono.io.DataArrayWriter;
import com.selnono.ssl.SSLMessageKey;

import java.io.InvalidObjectException;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

public class AccessControl 
{
    // Lock operators
    public static final int LOCK_AND_OPERATOR=10;
    public static final int LOCK_OR_OPERATOR=11;
    public static final int LOCK_EOF_OPERATOR=12;
    public static final int LOCK_EOS_OPERATOR=13;
    public static final int LOCK_EXTEND_OPERATOR=15;
    
    /**
     * Service number built from four nibbles, so it lies between 0 and 65535.
     */
    int _service;
    int _lockOperator=LOCK_AND_OPERATOR;
    /**
     * A sorted set, so PEs come out in ascending order and a PE repeated in the lock is kept once.
     */
    SortedSet<Long> _PEList = new TreeSet<Long>();
    
    void addPE(long pe)
    {
        _PEList.add ( new Long(pe));
    }
    
    /**
     * Joins four consecutive nibbles high first: nibbles 0, 0, 1, 5 give 0x0015, which is 21.
     */
    static int get4nibbles(int pos, byte[] p)
    {
        int service=getNibble(pos++,p);
        service=(service << 4)|getNibble(pos++,p);
        service=(service << 4)|getNibble(pos++,p);
        service=(service << 4)|getNibble(pos++,p);
        return service;
    }
    
    /**
     * Even positions read the high half of byte pos/2 and odd positions the low half; a position
     * past the array throws ArrayIndexOutOfBoundsException.
     */
    static int getNibble(int pos, byte[] p)
    {
        if ( (pos&1)==1)
            return(p[pos/2]&0xf);
        else
            return((p[pos/2]>>4)&0xf);
    }
    
    private static DataArrayWriter writer=new DataArrayWriter(true);
    /**
     * A position is valid while it is below the nibble count, which is twice the byte length.
     */
    static boolean goodLockLength(int pos, int length)
    {
        if ( pos >= (length*2) )
            return false;
        else
            return true;
    }

    
    /**
     * Each entry becomes the username, a zero byte, the operator byte, a two-byte PE count and
     * four bytes per PE. A first pass sums these sizes, counting one byte per username character,
     * so the array is exact: for username "ab" and one entry holding PEs 5 and 7 this is 2+4+8 =
     * 14 bytes. An empty vector gives an empty array, and an element that is not an AccessControl
     * throws ClassCastException.
     */
    public static byte[] convertPermDataAccessControlsToBytes(String username,Vector<?> v)
    {
        byte[] retData;
        
        int size=0;
        int numDacs=v.size();
        
        for (int i=0;i<numDacs; i++)
        {
            AccessControl ac = (AccessControl) v.elementAt(i);
            size += username.length();
            size += 4;          //terminating zero byte, operator byte and 2 byte PE count
            size += (ac._PEList.size() * 4); //Each PE is written as a 4 byte integer.
        }
        
        retData = new byte[size];
        DataArrayWriter writer = new DataArrayWriter(true);
        writer.setData(retData,0);

        for (int i=0;i<numDacs; i++)
        {
            AccessControl ac = (AccessControl) v.elementAt(i);
            writer.writeBytes(username);
            writer.writeByte('\0');
            writer.writeByte(ac._lockOperator);
            int count = ac._PEList.size();
            writer.writeShort(count);
            for (Iterator<Long> iter=ac._PEList.iterator() ; iter.hasNext() ; )
            {
                Long pe = iter.next();
                // intValue keeps the low 32 bits, so a PE above Integer.MAX_VALUE becomes a
                // negative int here.
                int peval=pe.intValue();
                writer.writeInt(peval);
            }
        }
        
        return retData;
    }

    /**
     * length is the number of bytes to parse. Example: bytes 03 00 15 5A 7C with length 5 pass the
     * version and terminator checks. Nibbles 2 to 5 give service 21, then digit 5 is read. AND
     * nibble A adds PE 5, digit 7 is read, and EOF nibble C ends the walk and adds PE 7. The
     * result is one AND entry holding 5 and 7.
     */
    public static Vector<AccessControl> convertAccessLockToPermDataAccessControls(byte[] accessLock, int length) 
    	throws InvalidObjectException
    {
       Vector<AccessControl> v = new Vector<AccessControl>();
       
       // Locks shorter than four bytes are rejected before any nibble is read.
       if ( length < 4)
       {
           throw new InvalidObjectException(SSLMessageKey.INVALID_DACS_LOCK_BAD_LENGTH.format());
       }
       
       // Nibble 1, the low half of the first byte, carries the version and must be 3.
       if ( getNibble(1,accessLock) != 3)
       {
           throw new InvalidObjectException(SSLMessageKey.INVALID_DACS_LOCK_WRONG_VERSION.format());
       }
       
       // Throws only when neither of the last two nibbles is EOF, so a terminator in either half
       // of the last byte is accepted.
       if ( ( getNibble(length*2-2,accessLock) != LOCK_EOF_OPERATOR )  && 
            ( getNibble(length*2-1,accessLock) != LOCK_EOF_OPERATOR) )    	 
       {
           throw new InvalidObjectException(SSLMessageKey.INVALID_DACS_LOCK_NO_TERM.format());      
       }
       

       
       int pos;
       // Each pass of the outer loop handles one segment, starting after the two header nibbles.
       for ( pos=2 ; ; )
       {
           if ( !goodLockLength(pos,length))
           {
               throw new InvalidObjectException(SSLMessageKey.INVALID_DACS_LOCK_WRONG_FORMAT.format());
           }
           AccessControl ac=new AccessControl();
           ac._service=get4nibbles(pos,accessLock);
           pos += 4;
           long peval=0;
           boolean gotPeNumber=false;
           // Reads the nibbles after the service number until an EOF or EOS nibble, leaving pos on
           // that nibble.
           loop: for ( ; ; ++pos)
           {
               if ( !goodLockLength(pos,length))
               {
                   throw new InvalidObjectException(SSLMessageKey.INVALID_DACS_LOCK_WRONG_FORMAT.format());
               }
               int nibble=getNibble(pos,accessLock);
               if ( nibble == LOCK_EOF_OPERATOR)
               {
                   break loop;
               }
               else if ( nibble == LOCK_EOS_OPERATOR)
               {
                   break loop;
               }
               else if ( nibble == LOCK_AND_OPERATOR || nibble == LOCK_OR_OPERATOR)
               {
                   // Same operator as the entry: the pending digits close one PE, which is added
                   // and reset.
                   if ( ac._lockOperator == nibble)
                    {
                       if ( gotPeNumber == true)
                       {
                           ac.addPE(peval);
                           peval=0;
                           gotPeNumber=false;
                       }
                        continue loop;
                    }
                    else
                    {
                        int service=ac._service;       // Save service for next time.
                        if ( nibble == LOCK_AND_OPERATOR)
                        {
                            // Switching to AND: the pending PE belongs to the old entry, which is
                            // closed before a new AND entry for the same service starts.
                            if ( gotPeNumber==true)
                            {
                                ac.addPE(peval);
                                peval=0;
                                gotPeNumber=false;
                            }
                            v.addElement(ac);           // Finished with old structure; Create new one.
                            ac = new AccessControl();
                            ac._service=service;
                            ac._lockOperator=nibble;
                        }
                        else
                        {
                            // We switch to OR from AND.   Keep the structure if there
                            // are no PE's in the structure.
                            if ( ac._PEList.size() != 0)
                            {
                                v.addElement(ac);
                                ac = new AccessControl();
                                ac._service=service;
                            }
                            // The pending PE is added only after the size check. In a lock reading
                            // 5 OR 7, the 5 is not yet in the set when OR arrives, so the AND
                            // entry is reused as an OR entry and ends up holding 5 and 7.
                            ac._lockOperator=nibble;
                            if ( gotPeNumber==true)
                            {
                                ac.addPE(peval);
                                peval=0;
                                gotPeNumber=false;
                            }
                        }
                        continue loop;
                    }
               }
               else if ( nibble == LOCK_EXTEND_OPERATOR)
               {
                   v.removeAllElements();
                   throw new InvalidObjectException(SSLMessageKey.INVALID_DACS_LOCK_NOT_SUPPORTED.format());
               }
               
               // Any other nibble is a decimal digit appended to the current PE; values above
               // 0xffffffff, the largest four-byte unsigned number, are rejected.
               peval= peval*10 + getNibble(pos,accessLock);
               if (peval > 0xffffffffL)
               {
                   v.removeAllElements();
                   throw new InvalidObjectException(SSLMessageKey.INVALID_DACS_LOCK_LARGE_PE.format());
               }
               gotPeNumber=true;
           }
           // A PE still being read when EOF or EOS arrives belongs to the current entry.
           if ( gotPeNumber==true)
           {
               ac.addPE(peval);
               gotPeNumber=false;
           }
           
           v.addElement(ac);

           // If the current position is at the end of the current segment, move to the start of the next one.
           if ( !goodLockLength(pos,length))
           {
               v.removeAllElements();
               throw new InvalidObjectException(SSLMessageKey.INVALID_DACS_LOCK_WRONG_FORMAT.format());
           }
           // EOS ends the segment and the next service number starts on a byte boundary: EOS at
           // nibble 10 moves pos to 12, and EOS at nibble 11 also moves it to 12.
           if ( getNibble(pos,accessLock) == LOCK_EOS_OPERATOR)
           {
               if ( ( pos & 1) == 0)       // In the high nibble; skip the padding nibble
               {
                   pos += 2;
               }
               else
               {
                   pos += 1;     // In the low nibble; next segment starts at the next byte.
               }
               continue;
           }

           // Check for End Of Data operator.  End conversion at this point.
           else if ( getNibble(pos,accessLock)==LOCK_EOF_OPERATOR)
           {
               break;
           }
       }
       return v;
    }
    
    
    /**
     * Returns a lone newline for an empty vector, otherwise one line per entry: the service, then
     * AND or OR and the PEs in ascending order, or "No PE information" when the set is empty, for
     * example "Service = 21 AND 5 7 ".
     */
    public static String toString(Vector<?> v)
    {
        if (v.size() == 0)
        {
            return "\n";
        }
        StringBuilder sb=new StringBuilder();
        for (int i=0; i < v.size(); ++i)
        {
            AccessControl ac=(AccessControl) v.elementAt(i);
            sb.append("Service = " + ac._service + " ");
            if ( ac._PEList.size() == 0)
            {
                sb.append("No PE information");
            }
            else
            {
                if (ac._lockOperator==LOCK_AND_OPERATOR)
                {
                    sb.append("AND ");
                }
                else
                {
                    sb.append("OR ");
                }
                for (Iterator<Long> iter=ac._PEList.iterator(); iter.hasNext() ;)
                {
                    long pe=iter.next();
                    sb.append((pe + " "));
                }
            }
            sb.append("\n");
        }
        return sb.toString();
    }

}

/*
 * Static helpers for reading and writing a binary IPC message format: big-endian integer get and
 * put at byte offsets, one-byte length-prefixed names padded to an even size, and nibble-addressed
 * readers and writers. It also provides a bitmap bit test, a run-length decoder, and linear
 * lookups over a client's sink user list. The class holds no mutable state. Nibble positions are
 * twice the byte index, with even positions naming the high nibble. Methods that advance a
 * position take it as a one-element int array and update element 0 in place. Most put methods
 * return without writing when the buffer is too short, while the get and nibble methods let an
 * out-of-range offset throw.
 */
package com.selnono.rfa.dacs;

import java.util.Enumeration;
import java.util.Vector;

public class jIpcUtil
{

  /**
   * Bit flag value (bit 0) for testing against a flags byte.
   */
  public static final int DOD_USAGE_NEEDS_COLLLECTION                        =          0x01;

  /**
   * Byte offsets into the fixed IPC header. The message length takes two bytes (0 and 1), since
   * the header length starts at 2. The request id likewise spans 10 and 11, because variable data
   * starts at 12.
   */
  public static final int    IPC_OFF_HP_MSG_LENGTH                           =    0;
  public static final int    IPC_OFF_HP_HEADER_LENGTH                        =    2;
  public static final int    IPC_OFF_HP_REQ_CHAN_ID                          =    3;
  public static final int    IPC_OFF_HP_FLAGS                                =    4;
  public static final int    IPC_OFF_HP_PROT_TYPE                            =    5;
  public static final int    IPC_OFF_HP_PROT_VER                             =    6;
  public static final int    IPC_OFF_HP_MSG_TYPE                             =    7;
  public static final int    IPC_OFF_HP_CHLD_CH_ID                           =    8;
  public static final int    IPC_OFF_HP_FR_BKGROUND                          =    9;
  public static final int    IPC_OFF_HP_REQUEST_ID                           =    10;
  public static final int    IPC_OFF_HP_VAR_START                            =    12;

  // dacs defines

  public static final int    IPC_OFF_VIE_ELMNT_TYPE                          =    0;
  public static final int    IPC_OFF_VIE_ELMNT_LENGTH                        =    1;
  public static final int    IPC_OFF_VIE_ELMNT_DATA                          =    3;

  public static final int    IPC_LENGTH_VIE_ELMNT_TYPE                       =    1;
  public static final int    IPC_LENGTH_VIE_ELMNT_LENGTH                     =    2;

  /**
   * Element type codes stored in the type byte of a variable element.
   */
  public static final int    IPC_VIE_DACS_STATUS                             =    4;
  public static final int    IPC_VIE_USR_NAME                                =    5;
  public static final int    IPC_VIE_POS_NAME                                =    6;
  public static final int    IPC_VIE_APP_NAME                                =    7;
  public static final int    IPC_VIE_USR_ID                                  =    8;
  public static final int    IPC_VIE_USR_HANDLE                              =    9;
  public static final int    IPC_VIE_USR_INFO_BUF                            =    10;
  public static final int    IPC_VIE_LOGIN_FAIL_MSG                          =    11;
  public static final int    IPC_VIE_USAGE_PATH                              =    12;
  public static final int    IPC_VIE_DICT_DATA                               =    14;
  public static final int    IPC_VIE_FILTER_DATA                             =    16;
  public static final int    IPC_VIE_USAGE_FILE                              =    24;
  public static final int    IPC_VIE_USAGE_FIL_SIZE                          =    25;
  public static final int    IPC_VIE_USAGE_MAX_SIZE                          =    26;
  public static final int    IPC_VIE_USAGE_REC_TIME                          =    27;
  public static final int    IPC_VIE_STATUS_EVENT                            =    33;
  public static final int    IPC_VIE_USR_DISPLAY                             =    36;
  public static final int    IPC_VIE_CHANNEL_TYPE                            =    37;
  public static final int    IPC_VIE_NEW_CLIENT_NAME                         =    38;
  public static final int    IPC_VIE_USAGE_DATA                              =    39;
  public static final int    IPC_VIE_LOGIN_FEATURE                           =    40;
  public static final int    IPC_VIE_API_VERSION                             =    41;
  public static final int    IPC_VIE_USAGE_DATA_HAS_OD                         =  42;
  public static final int    IPC_VIE_ALT_USAGE_PATH                          =    43;
  public static final int    IPC_VIE_USAGE_LOST_STRING                       =    44;
  public static final int    IPC_VIE_INFRA_EVENT_TYPE                        =    45;
  public static final int    IPC_VIE_INFRA_EVENT_TIME                        =    46;
  public static final int    IPC_VIE_VENDSERV_NAME                           =    47;
  public static final int    IPC_VIE_OD_COUNT                                =    48;
  public static final int    IPC_VIE_OD_DATA                                 =    49;

  /**
   * Message type codes, written with MakeIPCHeader's msgType, mixed decimal and hex literals.
   */
  public static final int    IPC_PT200_FILTER_DATA                           =    0x05;
  public static final int    IPC_PT200_DUMP_USAGE_DATA                       =    0x06;
  public static final int    IPC_PT200_USAGE_FULL                            =      15;
  public static final int    IPC_PT200_USAGE_SIZE                            =      0x14;
  public static final int    IPC_PT200_USAGE_SIZE_RSP                        =      0x15;
  public static final int    IPC_PT200_MAX_LOGINS_INFO                       =      46;
  public static final int    IPC_PT200_USAGE_LOST                            =      47;
  public static final int    IPC_PT200_ALT_USAGE_PATH                        =      48;
  public static final int    IPC_PT200_INFRA_EVENT                           =      49;
  public static final int    IPC_PT200_ODUSAGE_TO_SVR                        =      0x4A;
  public static final int    IPC_PT200_CLI_START                             =      0x33;
  public static final int    IPC_PT200_USR_LOGIN                             =      0x36;
  public static final int    IPC_PT200_USR_LOGIN_PASS                        =      0x37;
  public static final int    IPC_PT200_USR_LOGIN_FAIL                        =      0x38;
  public static final int    IPC_PT200_USR_LOGOUT                            =      0x39;
  public static final int    IPC_PT200_USR_RELOGIN                           =      0x3B;
  public static final int    IPC_PT200_USR_RELOGIN_PASS                      =      0x3C;
  public static final int    IPC_PT200_USR_REVERIFY                          =      0x3E;
  public static final int    IPC_PT200_DICT_INFO_UPD                         =      0x3F;
  public static final int    IPC_PT200_USR_RELOGIN_FAIL                      =      0x45;
  public static final int    IPC_PT200_PING                                  =      0x48;
  public static final int    IPC_PT200_USAGE_FORWARD_RSP                     =      0x49;
  public static final int    IPC_PT200_GENERIC_MESSAGE                       =      0x4B;

  public static final int   IPC_PT_SSL_TO_SNKDIST                            =       1;
  public static final int   IPC_PT_SSL_TO_DBMS                               =       2;
  public static final int   IPC_PT_SCP_TO_SSC                                =       3;
  public static final int   IPC_PT_LIB_TO_MUX                                =       4;

  public static final int   IPC_PV_SSL_3_0                                   =      1;
  public static final int   IPC_PV_SSL_3_0_1                                 =      2;
  public static final int   IPC_PV_SSL_32                                    =      3;
  public static final int   IPC_PV_DACS_1                                    =      4;


  /**
   * Offsets used when walking profile and service tables. Several share a value because they are
   * relative to different starting points.
   */
  public static final int   PROFILE_COUNT_OFFSET                             =      0;
  public static final int   USER_PROFILE_TO_PROFILE_HDR                      =      2;
  public static final int   PROFILE_TYPE_OFFSET                              =      0;
  public static final int    PROFILE_LENGTH_OFFSET                           =      4;
  public static final int   PROFILE_HDR_TO_PROFILE_INFO                      =      8;
  public static final int   OFFSET_TO_SERVICE_TBL_LENGTH                     =      4;
  public static final int   OFFSET_TO_SERVICE_COUNT                          =      8;
  public static final int   OFFSET_TO_DICTIONARY_COUNT                       =      8;
  public static final int   OFFSET_TO_VENDOR_INFO                            =      10;
  public static final int   OFFSET_TO_MAPPING_INFO                           =      10;
  public static final int   OFFSET_TO_DICTIONARY_INFO                        =      12;
  public static final int   OFFSET_TO_PC_COUNT                               =      4;
  public static final int   OFFSET_TO_PC_TYPE                                =      9;
  public static final int   OFFSET_TO_PC_LIST                                =      12;

  public static final int   OFFSET_TO_AIS_OFFSET                             =      4;


  /**
   * Profile type codes, numbered 1 to 3.
   */
  public static final int   USER_PROFILE                                      =     1;
  public static final int   POSITION_PROFILE                                  =     2;
  public static final int   APPLICATION_PROFILE                               =     3;


  public static final int   EXCHANCE_TO_PE                                    =     1;
  public static final int   PRODUCT_TO_PE                                     =     2;
  public static final int   SPECIALIST_TO_PE                                  =     3;
  public static final int   COMPOSITE_TO_PE                                   =     4;


  public static final int   AND                                               =     1;
  public static final int   OR                                                =     2;

  public static final int   POSITIVE                                          =     1;
  public static final int   NEGATIVE                                          =     2;

  /**
   * Read one byte at nibble position start[0] and advance the position by 2 nibbles
   * @param data
   * @param start
   * @return  int
   */

  public static final int GET2NIBBLES(byte[] data, int[] start  )
  throws ArrayIndexOutOfBoundsException
  {
    int newnibble;
    if (start.length < 1 )
    {
      throw new ArrayIndexOutOfBoundsException();
    }

    // The byte index is the nibble position halved, and the whole byte is taken. For example,
    // position 6 reads data[3] and leaves start[0] at 8.
    newnibble =   data[start[0]>>1]&0xff;
    start[0] = start[0] + 2;

    return newnibble;
  }


  public static final int GET4NIBBLES(byte[] data, int[] start  )
  throws ArrayIndexOutOfBoundsException
  {
    int newnibble;
    if (start.length < 1 )
    {
      throw new ArrayIndexOutOfBoundsException();
    }
    // Two consecutive bytes combine high byte first. At position 6 with data[3]=0x12 and
    // data[4]=0x34 this yields 0x1234, and start[0] moves to 10.
    newnibble =   ((data[start[0]>>1]&0xff)<<8) | (data[ (start[0]>>1) + 1 ]&0xff);

    start[0] = start[0] + 4;

    return newnibble;
  }


  public static final int SKIP_NAME_LENGTH(byte[] data, int curr_off  )
  {

    // The returned count covers the length byte plus the name, rounded up to an even total. A
    // 5-byte name gives 1+5=6 via the odd branch. A 4-byte name gives 4+2=6, since 1+4 is padded
    // to 6.
    int counter = jIpcUtil.get1Byte(data,curr_off);

    if ((counter & 1) != 0)         /* Odd Length */
    {
      counter ++;
    }
    else counter += 2;

    return counter;
  }





  public static final String CONVERT_NAME_TO_STRING(  byte[] data, int curr_off  )
  {

  int     namelength;
  String  StringVar;


     // A null or empty buffer yields an empty string before any byte is read.
     if ((data == null) || (data.length == 0)) return "";

     namelength = jIpcUtil.get1Byte(data,curr_off);

     // Bytes map one to one onto chars 0 to 255, as getString does, so no charset decoding takes
     // place.
     StringVar = jIpcUtil.getString(data,curr_off +1, namelength);
     return StringVar;

  }

   /**
   * Add length prefix and string value as byte[]
   * @param value  incoming string to translate
   */

  public static final byte[] CONVERT_STRING_TO_NAME(  String value)
  {
   // The result is the prefix byte followed by one byte per char. Only the low 8 bits of the
   // length and of each char are kept, so only lengths up to 255 and chars up to 0xFF read back
   // unchanged through CONVERT_NAME_TO_STRING.
   byte[] dIpcUtil = new byte[value.length() +1];
   int pos = 0;

     jIpcUtil.put1Byte(dIpcUtil, pos ,value.length());

     if (value.length() > 0 )
     {
        for (int i = 0; i < value.length(); i++)
           dIpcUtil[i+1] = (byte)(value.charAt(i) & 0xff);
     }

     return dIpcUtil;

  }

/**
   * Compare string value against name element
   * @param dIpcUtil
   * @param off   offset to translated element
   * @param value  incoming string to compare
   */

  public static final boolean COMPARE_NAME_TO_STRING(  byte[] dIpcUtil, int off, String value )
  {
     String t_value;
     int namelength;

     namelength =    jIpcUtil.get1Byte(dIpcUtil, off);
     // A length mismatch returns early, so the name bytes are decoded only when both lengths
     // agree.
     if(namelength != value.length())
     {
        return false;
     }

     t_value = jIpcUtil.getString(dIpcUtil, off +1, namelength);

     if (value.compareTo(t_value) == 0)
        return true;
     else return false;


  }


  public static final int  NAME_LENGTH_STRING( String name, int offset  )
  {

    // Returns offset advanced past a name element sized like SKIP_NAME_LENGTH. For "ABCD" at
    // offset 10, 5 is odd, giving 5+10+1=16. For "ABC", 4 is even, giving 4+10=14.
    int length = name.length() + 1;
    if ((length & 1 )== 1)
    length += offset + 1;
    else length += offset;
    return length ;
  }

  public static final void MakeIPCHeader(byte[] data, int length,
                                  int hdrLength,
                                  int reqChanId,
                                  int flags,
                                  int PT_type,
                                  int PT_version, int msgType)
  {



    // Only bytes 0 to 7 are written. The child channel, background and request id fields at 8 to
    // 11 are left as the caller set them. The length is two bytes, high byte first.
    jIpcUtil.put2Bytes(data,IPC_OFF_HP_MSG_LENGTH ,length);
    jIpcUtil.put1Byte(data, IPC_OFF_HP_HEADER_LENGTH , hdrLength);
    jIpcUtil.put1Byte(data, IPC_OFF_HP_REQ_CHAN_ID , reqChanId);
    jIpcUtil.put1Byte(data, IPC_OFF_HP_FLAGS , flags);
    jIpcUtil.put1Byte(data, IPC_OFF_HP_PROT_TYPE , PT_type);
    jIpcUtil.put1Byte(data,IPC_OFF_HP_PROT_VER , PT_version);
    jIpcUtil.put1Byte(data,IPC_OFF_HP_MSG_TYPE,msgType);


  }



 /**
 * Convert byte[] to unsigned 1 byte int
 * @param buf
 * @param off byte offset to read value
 */

  public static final int get1Byte(byte[] buf, int off)
  {
  int val;

     // The mask undoes Java's signed byte, so 0xFF reads as 255 rather than -1.
     val = (buf[off] & 0xff);  //Least Significant Byte
     return val;
  }

  /**
 * Convert byte[] to unsigned 2 byte short
 * @param buf
 * @param off byte offset to read value
 */

  public static final int get2Bytes(byte[] buf, int off)
  {
  int val;

     // Big-endian: bytes 0x01 0x02 give 1*256+2=258.
     val = ((buf[off++] & 0xFF) * 256 + (buf[off] & 0xFF)) & 0xFFFF;
     return val;
  }

  /**
 * Convert byte[] to unsigned 4 byte int
 * @param buf
 * @param off byte offset to read value
 */
 public static final  long  get4Bytes(byte[] buf, int off)
  {
  long val;


     // Big-endian into a long, so a leading 0x80 byte stays positive. Bytes 80 00 00 01 give
     // 2147483649.
     val = ((long)(buf[off++] & 0xFF) * (long)16777216 +
            (long)(buf[off++] & 0xFF) * (long)65536 +
            (long)(buf[off++] & 0xFF) * (long)256 +
            (long)(buf[off] & 0xFF)) & 0xFFFFFFFF;

     return val;
  }


  /** Return len string values from buf starting at offset
 *
* @param buf
 * @param offset = buf offset
 * */

  public static final String getString(byte[] buf, int offset, int len)
  {

  StringBuffer retValue;
  int i;

     // A zero or negative length returns an empty string without touching buf.
     if (len <= 0) return "";

     retValue = new StringBuffer(len);

     for (i = 0; i < len; i++)
     {  byte b = buf[offset + i];
        // Masking to 0xFF maps each signed byte to a char from 0 to 255.
        retValue.append((char)(((char)b) & 0xFF));
     }
     return retValue.toString();
   }



 /**
 * Convert 1 byte int to byte buf[]
 * @param buf
 * @param off  starting offset of byte array of minInt
 * int buf
 * */

 public static final void put1Byte(byte[] buf,int off, long minInt)
{
int loop = off;

    // Only an offset past the end returns quietly; an offset equal to buf.length still reaches the
    // write below.
    if (buf.length < off) return;

    // Only the low 8 bits are stored, so 0x1FF writes 0xFF.
    buf[loop] = (byte) (minInt & 0x0ff);

  }



 /**
 * Convert 2 byte short to byte buf[]
 * @param buf
 * @param off  starting offset of byte array of minShort
 * int buf
 * */
 public static final void put2Bytes(byte[] buf,int off, long minShort)
{
    int loop = off;

    // If fewer than two bytes remain, nothing is written and no error is reported.
    if (buf.length < off + 2) return;

    // High byte first: 0x1234 stores 0x12 then 0x34.
    buf[loop++] = (byte) ((minShort >> 8) & 0x0ff);
    buf[loop] = (byte) (minShort & 0x0ff);
  }




 /**
 * Convert 4 byte int to byte buf[]
 * @param buf
 * @param off  starting offset of byte array of minInt
 * int buf
 * */

 public static final void put4Bytes(byte[] buf,int off, long minInt)
{


    int loop = off;

    // If fewer than four bytes remain, nothing is written.
    if (buf.length < off + 4) return;

    // Stored most significant byte first, matching get4Bytes.
    buf[loop++] = (byte) ((minInt >> 24) & 0x0ff);
    buf[loop ++] = (byte) ((minInt >> 16) & 0x0ff);
    buf[loop ++] = (byte) ((minInt >> 8) & 0x0ff);
    buf[loop] = (byte) (minInt & 0x0ff);
  }


/**
 * Add string value to buf
 * @param buf
 * @param off offset to next write position
 * @param s string value to add to buf
 */


 public static final void putString(byte[] buf, int off, String s )
 {
      // No length prefix is written, and the whole string is skipped if it does not fit. The cast
      // keeps the low 8 bits of each char.
      if (buf.length < off + s.length()) return;

      for (int i = 0; i < s.length(); i++)
          buf[off + i] = (byte)s.charAt(i);


  }

  /**
 * Add byte arrays to the buf[]
 * @param buf
 * @param off offset to next write position
 * @param dIpcUtil byte array of values to add to buf
 */


  public static final void putBytes(byte[] buf, int off, byte[] dIpcUtil )
 {
      // All of dIpcUtil is copied, or nothing if it would overrun buf.
      if (buf.length < off + dIpcUtil.length) return;

      System.arraycopy(dIpcUtil, 0, buf, off, dIpcUtil.length);

  }

  /**
 * Add byte arrays to the buf[]
 * @param dIpcUtil
 * @param off offset to next write position in dIpcUtil
 * @param source source to byte array to add to dIpcUtil
 * @param len number of byte to add to dIpcUtil
 */

  public static final void putBytes(byte[] dIpcUtil, int off, byte[] source, int len)
 {
      // Both the destination room and the source size must cover len, or the call writes nothing.
      if (dIpcUtil.length < off + len) return;
      if (source.length < len) return;

      System.arraycopy(source, 0, dIpcUtil, off, len);
  }


  // dacs def


   public static final boolean DACS_FD_ISSET(long fd, byte[] set)
  {

  long  byteOffSet;
  long bitOffset;
  byte mask;

   // Any fd beyond the bitmap's bit count reports not set rather than indexing past the array.
   if (fd >= (long)set.length*(long)8)
  {
    return false;
  }

  // Bit fd%8 of byte fd/8, counting from the least significant bit. fd 10 tests data byte 1 with
  // mask 0x04.
  byteOffSet= (int) fd / 8;
  bitOffset = (int) fd % 8;
  mask = (byte) (1 << bitOffset);

  if ((set[(int)byteOffSet] & mask) !=0)
  {
    return true;
  }
  else
  {
    return false;
  }

  }


  /**
   * destBuf must be sized by the caller for the full expanded output, as writes are not
   * bounds-checked. The input must end on a token boundary, since the loop runs until every source
   * byte is consumed.
   */
  public static final void RLE_Uncompress(byte[] srcBuf, byte[] destBuf)
  {

      int curr_pos = 0;
      int dest_pos = 0;
      int rep_cnt;
      int srcbuf_length;

      byte prev;
      byte curr;
      byte fill;

    if (   srcBuf == null
           || srcBuf.length < 1)
          return;

    srcbuf_length = srcBuf.length;
    /* First byte is the escape byte that marks a run */
    prev = srcBuf[curr_pos++];

    do
    {
       curr = srcBuf[curr_pos++];

       // A byte equal to the escape starts a run token; any other byte is copied as a literal. For
       // example, FF 41 FF 03 42 decodes to 41 42 42 42 42: the escape is FF, 41 is literal, and
       // the count 3 writes 42 four times.
       if (curr == prev)
       {
          /* Next byte is run count */
          rep_cnt = (int)srcBuf[curr_pos++]&0xff;

          // Counts 0 to 2 carry no fill byte and emit the escape itself count+1 times, so FF 00
          // encodes a single literal FF.
          if (rep_cnt <= 2)
          {
	       /*  For Special Cases 0,1 and 2 the escape byte itself
	       **  is repeated
      */
              /* Move rep_cnt number of chars to output */
	for( int j=0; j<=rep_cnt; j++ )
              	       destBuf[dest_pos++] = prev;


	}
        else
  	{
          /* For a more standard repeat pattern...
       **              */

	/* dest_pos is the index of the next character to insert into destBuf[] */
	  if((rep_cnt & 0x0080) > 0)
          {
              // With the high bit set, the count extends to 15 bits using the next byte. 0x81 0x00
              // gives (1<<8)+0=256, producing 257 copies.
              rep_cnt = ((rep_cnt & 0x7F) << 8) + (srcBuf[curr_pos++]&0xff);
          }


	  fill = srcBuf[curr_pos++];

	  /* Move rep_cnt number of chars to output */
	  for( int j=0; j<=rep_cnt; j++ )
            destBuf[dest_pos++] = fill;
        }

      }
      else
      {
        /* curr != prev just move curr to destBuf and loop again */
        destBuf[dest_pos++] = curr;
      }

    } while (curr_pos < srcbuf_length);

  }


/**
 * The first user whose PendingMessNum matches is returned after a linear scan, or null if none
 * matches.
 */
public static final SinkUserInfo FindUsrOfMessage(DacsClientInfo clientInfo, long pending_msg_num )
{

  SinkUserInfo pSinkUser;
  Enumeration ulist;

  ulist = clientInfo.sinkUserList.elements();

  while(ulist.hasMoreElements())
  {

     pSinkUser = (SinkUserInfo) ulist.nextElement();

     if (pSinkUser.PendingMessNum == pending_msg_num)
       return pSinkUser;
  }

  return null;

}



public static final void RemoveUserHandle(DacsClientInfo clientInfo, SinkUserInfo usrToRemove)
{

  Enumeration ulist;
  SinkUserInfo sinkUser;

  // A null user returns at once, so the list is left unchanged.
  if (usrToRemove == null) return;


  ulist = clientInfo.sinkUserList.elements();

   while(ulist.hasMoreElements())
     {
            sinkUser = (SinkUserInfo) ulist.nextElement();


            // Matching is by UserHandle, but the fields cleared and the element removed are those
            // of the usrToRemove argument.
            if (usrToRemove.UserHandle == sinkUser.UserHandle)
               {
                  usrToRemove.pApplicationProfile = null;
                  usrToRemove.pApplicationVariables = 0;
                  usrToRemove.pPositionProfile = null;
                  usrToRemove.pPositionVariables = 0;
                  usrToRemove.pUserProfile = null;
                  usrToRemove.pUserVariables = 0;
                  usrToRemove.pRDSBitmap = null;
                  usrToRemove.RDSBitMapLen = 0;
                  usrToRemove.RDSServiceList = null;
                  usrToRemove.RDSBitMapStart = 0;
                  usrToRemove.serviceAllowList = null;
                  usrToRemove.serviceNameToServiceAIS = null;

                   // The return right after removal keeps the enumeration from advancing over the
                   // changed list, and at most one entry is removed.
                   clientInfo.sinkUserList.removeElement(usrToRemove);


                  return;
               }
      }

}




public static final SinkUserInfo FindUsrOfHandle(Vector userList, long UserHandle)
{
  SinkUserInfo sinkUser;
  Enumeration ulist;

  // A null or empty list returns null without scanning.
  if ((userList == null) || (userList.size() == 0))
    return null;

  ulist = userList.elements();

   while(ulist.hasMoreElements())
     {
            sinkUser = (SinkUserInfo) ulist.nextElement();
            // The first entry with the same UserHandle wins.
            if (UserHandle == sinkUser.UserHandle)
               // Found full version of DACS user struct
               return sinkUser;
      }


   return null;
}


   /**
    * These offsets are relative to curr_off: the padded name size from SKIP_NAME_LENGTH plus a
    * fixed field offset. A 5-byte name gives 6+4=10 here.
    */
   public static final int OFFSET_TO_MAPPING_COUNT(byte[] data, int curr_off  )
  {

     return ( SKIP_NAME_LENGTH(data, curr_off) + 4);

  }


   public static final int OFFSET_TO_PERMISSION_TYPE(byte[] data, int curr_off  )
  {

    return (SKIP_NAME_LENGTH(data,curr_off ) + 6);

  }



   public static final int OFFSET_TO_DENY_ALL_INSERTS(byte[] data, int curr_off  )
  {

    return (SKIP_NAME_LENGTH(data,curr_off) + 7);

  }


   public static final int OFFSET_TO_MAPPING_TABLE(byte[] data, int curr_off  )
  {
    return (SKIP_NAME_LENGTH(data,curr_off) + 8);

  }



   public static final int OFFSET_TO_AIS_LIST(int num_aises, int offset)
  {
     // Skips a 12-byte header and 8 bytes per AIS entry from offset. Three AISes at offset 20 give
     // 12+24+20=56.
     return (12 + (8 * num_aises) + offset);
  }


   public static final void PUT_NIBBLE(byte []data, int[] npos, int val )
  {
  int bpos;

  // An odd position fills the low nibble and keeps the high one. An even position writes val<<4,
  // which also clears the low nibble. Writing an even then an odd position in order therefore
  // builds one full byte. val should fit in 0 to 15, because the odd path ORs it in unmasked.
  if ((npos[0] & 1) != 0)
  {
    bpos = data[npos[0]>>1];
    bpos = bpos & 0xF0;
    bpos = bpos | val;
    data[npos[0]>>1] = (byte) (bpos);
  }
  else
  {
     bpos =  (val<<4);
     data[npos[0]>>1] =  (byte) bpos;
  }
    npos[0] = npos[0]+ 1;
  }



   public static final int GET_NIBBLE(byte[] data, int npos )
  {
  int bpos,val;


  // Odd positions read the low nibble and even ones the high nibble. The final mask drops the sign
  // bits that come from shifting a negative byte.
  if ((npos  & 1) != 0)
  {
    bpos = data[npos >>1];
    val  = (bpos & 0x0F);
  }
  else
  {
    bpos = data[npos>>1];
    bpos = bpos >> 4;
    val  = (bpos & 0x0F);
  }
  return val;
}



   public static final void SKIP2BYTE( byte[] data, int[] npos )
  {
  // From an odd position this moves to the next byte boundary; from an even one it moves a whole
  // byte. Position 7 becomes 8 and 8 becomes 10.
  if ((npos[0] & 1) != 0 )
    npos[0] = npos[0]+ 1;
  else
    npos[0] = npos[0]+ 2;
}

   public static final void PUT2NIBBLES( byte[] data,int[] npos, int val)
  {

  // Writes a whole byte at npos>>1 and advances two nibbles, so the position is expected to be
  // even.
  data[npos[0]>>1] = (byte) (val & 0xFF);
  npos[0] = npos[0]+2;

  }




   public static final void REPLACE_NIBBLE( byte[] data,int pos, int val )
  {

  int bpos;

  // Same nibble placement as PUT_NIBBLE, but pos is passed by value and no cursor is advanced.
  if ((pos & 1) != 0)
  {
    bpos = data[pos >> 1];
    bpos = bpos & 0xF0;
    bpos = bpos | val;
    data[pos>>1] = (byte) (bpos);
  }
  else
   {
     bpos =  (val<<4);
     data[pos>>1] = (byte) bpos;
   }

}


   public static final void PAD2BYTE_FILL(byte[] data, int[] npos )
  {

  int bpos;

  // Only an odd position is padded: the low nibble is zeroed and the cursor moves to the next
  // byte. An even position is left as is.
  if ((npos[0] & 1) != 0)
  {
    bpos = data[npos[0] >> 1];
    bpos = (bpos & 0xF0);
    data[npos[0]>>1] = (byte) (bpos);
    npos[0] = npos[0]+ 1;
  }


}

public final static void PAD2BYTE_NOFILL(byte[] data, int[] npos )
{

  // Aligns an odd position to the next byte without changing any data.
  if ((npos[0]&1) != 0 )
  {
    npos[0] = npos[0]+ 1;
  }
}


public final static void PUT4NIBBLES(byte[] data, int[] npos, int val )
{

  // Stores a 16-bit value high byte first at npos>>1 and the following byte, the counterpart of
  // GET4NIBBLES.
  data[npos[0]>>1] = (byte) ((val>>8) & 0xFF);
  data[(npos[0]>>1)+1] = (byte) (val & 0xFF);
  npos[0] = npos[0] + 4;

}

}

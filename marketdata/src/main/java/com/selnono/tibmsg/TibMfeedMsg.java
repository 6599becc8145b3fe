/*
 * Holds one process-wide Market Feed field dictionary in static arrays and uses it to decode
 * Market Feed messages into TibField values. ReadMfeedDictionary fills the dictionary by running
 * three passes over a field definition file and then, optionally, three over an enumeration file.
 * UnPackMfeedDictionary and UnPackMfeedDictionary2 rebuild it instead from a TibMsg written by
 * PackMfeedDictionary or PackMfeedDictionary2. Both ways refuse to load while mfeedNumFids is
 * nonzero, so RemoveMfeedDictionary must run before a reload. Positive FIDs sit at their own slot
 * and negative FIDs at mfeedPosFids minus the FID. DecodeMfeedMsg finds where field data starts,
 * FirstMfeedField and NextMfeedField walk the fields, and MfeedFieldDecode turns each RS fid US
 * data field into a value, saving pending partial-update state in msg.prevDict, prevLoc and
 * prevMfid for the next call.
 */
package com.selnono.tibmsg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/* marketfeed */

class TibMfeedMsg
{
   /**
    * Per-slot field definitions, length mfeedNumFids+1. A positive FID uses its own slot and a
    * negative FID uses slot mfeedPosFids-fid: with mfeedPosFids 10, FID -3 lands in slot 13. After
    * a file load, unused slots and slot 0 are null.
    */
   static TibMfeedDict[]   mfeedDict;
   /**
    * Parallel to mfeedDict with the same slot layout, holding the long name, string size, expanded
    * size and isInteger value of each field.
    */
   static TibMfeedExtra[]  mfeedExtra;
   /**
    * Enumeration tables indexed by TibMfeedDict.enumsInd; slot 0 is reserved, so an enumsInd of 0
    * means the field has no expansion.
    */
   static TibEnums[]       mfeedEnums;
   /**
    * Flat store of enumeration texts; value v of a table is at valsOffset + v - zeroOffset, and
    * values missing inside a table's range stay null.
    */
   static String[]         mfeedEnumVals;
   /**
    * Number of FID slots, computed as maxFid-minFid+1 when read from a file; the arrays are one
    * longer so that slot mfeedNumFids is also a valid index.
    */
   static int              mfeedNumFids;
   /**
    * Highest positive FID; slots above it hold negative FIDs.
    */
   static int              mfeedPosFids;
   /**
    * Sum of short-name lengths, each plus one terminator byte, plus one.
    */
   static int              mfeedNumFnamesText;
   static int              mfeedNumLongsText;
   /**
    * After a load this is the number of tables plus one for the reserved slot 0.
    */
   static int              mfeedNumEnums;
   static int              mfeedNumEnumVals;
   /**
    * Global default for enum expansion; a message with useInstExp set uses its own instExp
    * instead.
    */
   static boolean          mfeedEnumExpansion;

   /**
    * FS ends a message and the last field; RS starts each field, US separates the FID from its
    * data, and GS is only used to find the data start in some headers.
    */
   final static byte       MFEED_FS = (byte)28;
   final static byte       MFEED_GS = (byte)29;
   final static byte       MFEED_RS = (byte)30;
   final static byte       MFEED_US = (byte)31;
   /**
    * ESC followed by '[' introduces a control sequence inside string data, as tested by
    * MfeedControl.
    */
   final static byte       MFEED_CONTROL1 = (byte)27;
   final static byte       MFEED_CONTROL2 = (byte)'[';
   /**
    * Ends the digits of a partial-update offset after ESC '['.
    */
   final static byte       MFEED_PARTIAL  = (byte)'`';
   /**
    * Ends the digits of a repeat count after ESC '['.
    */
   final static byte       MFEED_REPEAT   = (byte)98;

   /**
    * FIDs outside -32767..32767 are rejected by TibMsg_ReadAppendixA.
    */
   final static int        TIBMSG_MAX_FID = 32767;
   /**
    * Masks a short to read it as unsigned, 0..65535, when unpacking.
    */
   final static int        U16_MASK   = 0x0000ffff;

   /**
    * One enumeration table: valsOffset is where its texts start in mfeedEnumVals, zeroOffset is
    * its lowest value and numValues is its span maxval-minval+1.
    */
   static class TibEnums
   {
      int valsOffset;
      int zeroOffset;
      int numValues;
   }

   /**
    * Reports whether the two bytes at pos are ESC '[', which marks a partial update or a repeat
    * sequence in string data.
    */
   static boolean MfeedControl (TibPtr p, int pos)
   {
      if (p.PeekByte(pos) == MFEED_CONTROL1 &&
          p.PeekByte(pos+1) == MFEED_CONTROL2)
         return true;
      return false;
   }

   /**
    * Reports whether string data starts with ESC '%' '0'; MfeedFieldDecode then sets
    * msg.cur_encode to 2.
    */
   static boolean MfeedUTF8 (TibPtr p, int pos)
   {
      if (p.PeekByte(pos) == MFEED_CONTROL1 &&
          p.PeekByte(pos+1) == '%' &&
          p.PeekByte(pos+2) == '0')
         return true;
      return false;
   }

   /**
    * Sets the global default read by MfeedFieldDecode when a message does not use its own setting.
    */
   static void SetEnumExpansion (boolean f)
   {
      mfeedEnumExpansion = f;   
   }

   /**
    * Clears every table and resets all counts to zero. Resetting mfeedNumFids is what lets
    * ReadMfeedDictionary and UnPackMfeedDictionary load again, since both return 13 while it is
    * nonzero.
    */
   static synchronized void RemoveMfeedDictionary ()
   {
      if (mfeedDict != null)
      {
         // Inclusive bound because the arrays hold mfeedNumFids+1 slots.
         for (int i = 0; i <= mfeedNumFids; ++i)
         {
            TibMfeedDict dict = mfeedDict [i];
            if (dict != null)
            {
               dict.fname = null;
               mfeedDict[i] = null;
            }
         }
      }
      if (mfeedExtra != null)
      {
         for (int i = 0; i <= mfeedNumFids; ++i)
         {
            TibMfeedExtra extra = mfeedExtra [i];
            if (extra != null)
            {
               extra.longFname = null;
               mfeedExtra[i] = null;
            }
         }
      }
      if (mfeedEnums != null)
      {
         for (int i = 0; i < mfeedNumEnums; ++i)
            mfeedEnums[i] = null;
      }
      if (mfeedEnumVals != null)
      {
         for (int i = 0; i < mfeedNumEnumVals; ++i)
            mfeedEnumVals[i] = null;
      }

      mfeedDict = null;
      mfeedExtra = null;
      mfeedEnums = null;
      mfeedEnumVals = null;
      mfeedNumFids = 0;
      mfeedPosFids = 0;
      mfeedNumFnamesText = 0;
      mfeedNumLongsText = 0;
      mfeedNumEnums = 0;
      mfeedNumEnumVals = 0;
   }

   /**
    * Writes the loaded dictionary into msg: counts, a FIDS sub-message with one seven-short array
    * per non-null slot named by its short name, and, when enums exist, the enum tables and texts.
    * Returns 1 if msg or the dictionary is null, else 0.
    */
   static int PackMfeedDictionary (TibMsg msg) throws TibException
   {
      if (msg == null || mfeedDict == null)
         return 1;

      // Empties msg first, so any earlier content is lost.
      msg.ReUse();

      msg.Append ("FNAME_BYTES", 4, mfeedNumFnamesText, true);
      msg.Append ("NUM_FIDS", 2, mfeedNumFids, true);
      msg.Append ("POS_FIDS", 2, mfeedPosFids, true);

      short[] shorts = new short[7];
      msg.Append ("FIDS", new TibMsg());
      // Appends made between Activate("FIDS") and Activate(null) go into the FIDS sub-message.
      msg.Activate ("FIDS");
      // Starts at slot 1; the first short holds the slot number, not the signed FID, and
      // UnPackMfeedDictionary uses it directly as the index.
      for (int ptn = 1; ptn < mfeedNumFids; ptn++)
      {
         TibMfeedDict dict = mfeedDict [ptn];
         if (dict != null)
         {
            shorts[0] = (short) ptn;
            shorts[1] = (short) dict.rippleInd;
            shorts[2] = (short) dict.enumsInd;
            shorts[3] = (short) dict.fsize;
            shorts[4] = (short) dict.fhint;
            shorts[5] = (short) dict.ftype;
            shorts[6] = (short) dict.fnameSize;
            TibArray   array = new TibArray (shorts);
            TibField   field = new TibField (dict.fname, array);
            // Values are cast to short, so anything above 32767 is only recovered by the unsigned
            // masking on unpack.
            field.SetUnsignedHint ();
            msg.Append (field);
         }
      }
      msg.Activate (null);   // deactivate

      if (mfeedNumEnums > 0)
      {
         msg.Append ("NUM_ENUMS", 4, mfeedNumEnums, true);
         msg.Append ("NUM_ENUM_VALS", 4, mfeedNumEnumVals, true);
         int ptn = 0;
         StringBuffer sb = new StringBuffer ();
         int[] offsets = new int [mfeedNumEnumVals];
         // Joins all texts with NUL terminators and records each start offset, or -1 for a null
         // text: "A", null, "BC" give text "A\0BC\0", offsets [0,-1,2] and ptn 5.
         for (int i = 0; i < mfeedNumEnumVals; ++i)
         {
            if (mfeedEnumVals[i] == null)
            {
               offsets[i] = -1;
               continue;
            }

            sb.append (mfeedEnumVals[i]);
            sb.append ('\0');
            offsets[i] = ptn;
            ptn += (1 + mfeedEnumVals[i].length());
         }
         String s = sb.toString ();
         int    nb = s.length ();
         byte[] b = new byte[nb];
         // Keeps only the low eight bits of each char, matching the ISO-8859-1 reading of the
         // source files.
         for (int i = 0; i < nb; ++i)
            b[i] = (byte) s.charAt (i);
         msg.Append ("NUM_ENUM_TEXT", 4, ptn, true);
         msg.Append ("ENUMS_TEXT", b);
         msg.Append ("ENUMS", new TibMsg());
         msg.Activate ("ENUMS");
         int[] ints = new int[3];
         // Skips reserved slot 0; UnPackMfeedDictionary refills tables from slot 1 in the same
         // order.
         for (int ptn2 = 1; ptn2 < mfeedNumEnums; ptn2++)
         {
            TibEnums enums = mfeedEnums [ptn2];
            ints[0] = enums.valsOffset;
            ints[1] = enums.zeroOffset;
            ints[2] = enums.numValues;
            TibArray   array = new TibArray (ints);
            TibField   field = new TibField (null, array);
            field.SetUnsignedHint ();
            msg.Append (field);
         }
         msg.Activate (null);  // deactivate
         msg.Append ("ENUMS_VALS", new TibArray (offsets));
      }

      return 0;
   }

   /**
    * Packs the base dictionary, then appends LONG_BYTES and an EFIDS sub-message with one
    * four-short array per non-null extra slot named by its long name. Returns the base status if
    * nonzero, or 1 when no extra table exists.
    */
   static int PackMfeedDictionary2 (TibMsg msg) throws TibException
   {
      int status = PackMfeedDictionary(msg);
      if (status != 0)
          return status;
      if (mfeedExtra == null)
          return 1;

      msg.Append ("LONG_BYTES", 4, mfeedNumLongsText, true);
      short[] shorts = new short[4];
      msg.Append ("EFIDS", new TibMsg());
      msg.Activate ("EFIDS");
      int ptn = 1;
      TibMfeedExtra extra = mfeedExtra [ptn];
      // The next slot is read after the increment; when ptn reaches mfeedNumFids that slot still
      // exists because the array has mfeedNumFids+1 entries.
      while (ptn < mfeedNumFids)
      {
         if (extra != null)
         {
            shorts[0] = (short) ptn;
            shorts[1] = (short) extra.stringSize;
            shorts[2] = (short) extra.expandedSize;
            shorts[3] = (short) extra.isInteger;
            TibArray   array = new TibArray (shorts);
            TibField   field = new TibField (extra.longFname, array);
            field.SetUnsignedHint ();
            msg.Append (field);
         }
         ptn++;
         extra = mfeedExtra [ptn];
      }
      msg.Activate (null);

      return 0;
   }

   /**
    * Rebuilds the dictionary from a message made by PackMfeedDictionary. Returns 1 for a null msg,
    * 13 when a dictionary is already loaded, the TibException error code when a required field is
    * missing, else 0.
    */
   static synchronized int UnPackMfeedDictionary (TibMsg msg)
   {
      if (msg == null)
         return 1;

      if (mfeedNumFids > 0)
         return 13;

      //  Get number of FIDs and count offset
      try
      {
         int numFids, numEnums, numEnumVals, posFids;
         numFids = (int) msg.Get("NUM_FIDS").UnsignedData ();
         posFids = (int) msg.Get("POS_FIDS").UnsignedData ();
         mfeedNumFnamesText = msg.Get("FNAME_BYTES").IntData ();
         TibField enumsText = null;
         TibField enumsVals = null;
         TibField field = new TibField();
         // The four enum fields are optional as a group: if any is missing, the dictionary loads
         // without enums.
         try
         {
            numEnums = msg.Get("NUM_ENUMS").IntData ();
            numEnumVals = msg.Get("NUM_ENUM_VALS").IntData ();
            enumsText = msg.Get("ENUMS_TEXT");
            enumsVals = msg.Get("ENUMS_VALS");
         }
         catch (TibException e)
         {
            numEnums = 0;
            numEnumVals = 0;
         }

         //  Set up the dictionary
         mfeedNumFids = numFids;
         mfeedPosFids = posFids;
         mfeedDict = new TibMfeedDict [mfeedNumFids+1];
         msg.Activate("FIDS");
         field.First(msg);
         while (field.status == 0)
         {
            TibMfeedDict dict = new TibMfeedDict ();
            TibArray array = (TibArray) field.Data();
            short[] sarray = (short[]) array.contents;
            // The first short is the slot number written by the packer, masked to unsigned, and it
            // indexes mfeedDict directly.
            int fid = (sarray[0]&U16_MASK);
            mfeedDict[fid] = dict;
            dict.fname = new String (field.Name());
            // rippleInd alone is kept signed, because a ripple to a negative FID is stored as a
            // negative number.
            dict.rippleInd = sarray[1];
            dict.enumsInd = (sarray[2]&U16_MASK);
            dict.fsize = (sarray[3]&U16_MASK);
            dict.fhint = (sarray[4]&U16_MASK);
            dict.ftype = (sarray[5]&U16_MASK);
            dict.fnameSize = (sarray[6]&U16_MASK);
            field.Next ();
         }
         msg.Activate (null);  // deactivate
         if (numEnums > 0)
         {
            //  Set up the enums
            mfeedNumEnums = numEnums;
            mfeedEnums = new TibEnums [mfeedNumEnums+1];
            mfeedNumEnumVals = numEnumVals;
            mfeedEnumVals = new String [mfeedNumEnumVals+1];
            msg.Activate ("ENUMS");
            // Tables are refilled from slot 1 to match the packer, which skips slot 0.
            int ne = 1;
            field.First(msg);
            while (field.status == 0)
            {
               TibEnums enums = new TibEnums ();
               int[] ints = (int[]) ((TibArray)field.Data()).contents;
               mfeedEnums[ne++] = enums;
               enums.valsOffset = ints[0];
               enums.zeroOffset = ints[1];
               enums.numValues = ints[2];
               field.Next ();
            }
            msg.Activate (null);  // deactivate

            byte[] bytes = ((TibOpaque) enumsText.Data()).contents;
            int    ptn = 0;
            int[]  offsets = ((int[]) ((TibArray) enumsVals.Data()).contents); 
            // Each non-negative offset points at a NUL-terminated text inside ENUMS_TEXT; the scan
            // to the NUL gives its length.
            for (int i = 0; i < mfeedNumEnumVals; ++i)
            {
               ptn = offsets [i];
               if (ptn == -1)
               {
                  mfeedEnumVals[i] = null;
                  continue;
               }
               int len = 0;
               for (int j = ptn; bytes[j] != 0; ++j)
                  len += 1;
               mfeedEnumVals[i] = TibPtr.GetString (bytes, ptn, len);
            }
         }
      }
      catch (TibException ex)
      {
         return ex.error;
      }

      return 0;
   }

   /**
    * Loads the base dictionary, then the extra table from LONG_BYTES and EFIDS. Returns 1 for a
    * null msg, the base status if nonzero, or the TibException error code.
    */
   static synchronized int UnPackMfeedDictionary2 (TibMsg msg)
   {
      if (msg == null)
         return 1;

      int status = UnPackMfeedDictionary(msg);
      if (status != 0)
         return status;

      try
      {
         TibField   field = new TibField ();
         mfeedExtra = new TibMfeedExtra [mfeedNumFids+1];
         mfeedNumLongsText = msg.Get("LONG_BYTES").IntData ();
         msg.Activate("EFIDS");
         field.First(msg);
         while (field.status == 0)
         {
            TibMfeedExtra extra = new TibMfeedExtra ();
            TibArray array = (TibArray) field.Data();
            short[] rarray = (short[]) array.contents;
            int fid = (rarray[0]&U16_MASK);
            mfeedExtra[fid] = extra;
            extra.longFname = new String (field.Name());
            extra.stringSize = (rarray[1]&U16_MASK);
            extra.expandedSize = (rarray[2]&U16_MASK);
            // Arrays with only three entries carry no isInteger value, which then defaults to 0.
            if (rarray.length >= 4)
               extra.isInteger = (rarray[3]&U16_MASK);
            else
               extra.isInteger = 0;
            field.Next ();
         }
         msg.Activate (null);
      }
      catch (TibException ex)
      {
         return ex.error;
      }

      return 0;
   }

   /**
    * Puts the next token of in into buf and returns the text after it, or null when the token ran
    * to the end of in. Leading spaces and tabs are skipped; a token starting with a double quote
    * runs to the next quote, and any other ends at the first space, tab, CR or LF. Example: "BID
    * 22" gives buf "BID" and returns "22"; the next call gives buf "22" and returns null.
    */
   static String TibMsg_ParseTok (String in, StringBuffer buf)
   {
      if (buf.length() != 0)
         buf.delete (0, buf.length());

      if (in == null)
         return null;

      for (; in.startsWith (" ") || in.startsWith ("\t"); in = in.substring(1));

      String fulls = null;
      if (in.startsWith ("\""))
      {
         fulls = in.substring (1);
         // With no closing quote, close is -1 and substring throws; the file readers catch this
         // and count an error.
         int close = fulls.indexOf ("\"");
         buf.append (fulls.substring (0, close));
         in = fulls.substring (close+1);
      }
      else
      {
         int end, pos;

         /* find a space, tab, end of line, or end of input */
         end = Integer.MAX_VALUE;
         pos = in.indexOf (" ");
         if (end > pos && pos >= 0)
            end = pos;
         pos = in.indexOf ("\t");
         if (end > pos && pos >= 0)
            end = pos;
         pos = in.indexOf ("\r");
         if (end > pos && pos >= 0)
            end = pos;
         pos = in.indexOf ("\n");
         if (end > pos && pos >= 0)
            end = pos;
         if (end == Integer.MAX_VALUE)
         {
            buf.append (in);
            in = null;
         }
         else
         {
            buf.append (in.substring(0, end));
            in = in.substring(end+1);
         }
      }

      return in;
   }

   /**
    * Returns the integer written inside the first "(" and a following ")" of line, trimmed: " ( 20
    * )" gives 20. With no parentheses, null line or a non-integer between them, size comes back
    * unchanged.
    */
   static int TibMsg_GetExpandedSize (int size, String line)
   {
      int start = 0, end = 0;

      if (line == null)
         return size;

      if ((start=line.indexOf ("(")) != -1)
      {
         if ((end=line.indexOf(")", start+1)) != -1)
         {
            /* expanded size specification given */
            String s = line.substring (start+1, end);
            s = s.trim ();
            try
            {
               size = Integer.parseInt (s);
            }
            catch (Exception e)
            {
               return size;
            }
         }
      }

      return size;
   }

   /**
    * Turns each pair of hex digits into one char, high digit first: "4142" with slen 4 gives chars
    * 0x41 and 0x42. An odd last digit is dropped, and a non-hex digit throws NumberFormatException
    * to the caller.
    */
   static String TibMsg_ConvertEnumHex (String s, int slen)
   {
      int    nchar = slen >> 1;
      char[] c = new char[nchar];

      int j = 0;
      int k = 0;
      byte b1, b2;
      for (int i = 0; i < nchar; ++i, ++k)
      {
         j = k << 1;
         b1 = (byte) Integer.parseInt (s.substring (j, j+1), 16);
         j += 1;
         b2 = (byte) Integer.parseInt (s.substring (j, j+1), 16);
         c[k] = (char) ((b1<<4) | b2);
      }
      return new String (c);
   }

   /**
    * Reads the enumeration file in one of three passes and returns the number of bad lines. An
    * unindented line names a FID as "NAME fid"; following indented lines give "value text" for the
    * table shared by all FIDs listed just before. Pass 0 counts tables and value slots and
    * allocates the arrays, pass 1 links FIDs to tables and sets valsOffset and zeroOffset, and
    * pass 2 stores the texts and numValues. The field dictionary must already be loaded, since
    * each FID is checked against it.
    */
   static int TibMsg_ReadEnumTypes (String ename, int pass) throws IOException
   {
      int n, firstSlot, numFids, numVals;
      int minval, maxval, enumval;
      int errors, linecount;
      // Holds the FIDs of the current group; more than 2000 in one group throws and is counted as
      // an error.
      TibMfeedDict[] fids = new TibMfeedDict [2000]; /* array of fids     */
      TibMfeedDict fdict;
      TibEnums enums = null;
      String line, s, fulls, tok1, tok2;
      StringBuffer buf = new StringBuffer ();

      minval = Integer.MAX_VALUE; maxval = 0; enumval = 0;
      linecount = 0; errors = 0; firstSlot = 0;   /* buffer offset */
      numFids = 0; numVals = 0;

      // Each pass restarts the counts, so passes 1 and 2 recompute the same values that pass 0
      // used for allocation.
      mfeedNumEnums = 1;        /* reserve 0 as no expansion */
      mfeedNumEnumVals = 0;

      BufferedReader rin = new BufferedReader(new InputStreamReader(new FileInputStream(ename), "ISO-8859-1"));
      try
      {
      while ((line=rin.readLine()) != null)
      {
         linecount++;
         if (line.startsWith ("!") || line.length() <= 0)
            continue;

         try
         {
            if (line.startsWith (" ") || line.startsWith ("\t"))
            { // line starts with whitespace
               // A value line before any FID line has no table to belong to.
               if (numFids == 0)
               {
                  errors++;
                  continue;
               }
               // The first value line of a group picks the next free table, mfeedNumEnums before
               // it is incremented, and in pass 1 points every FID of the group at it.
               if (pass > 0 && numVals == 0)
               {
                  enums = mfeedEnums [mfeedNumEnums];
                  if (pass == 1)
                  {
                     for (n = 0; n < numFids; n++)
                        fids [n].enumsInd = mfeedNumEnums;
                  }
               }

               String enumName = null;
               buf = new StringBuffer ();

               fulls = line;
               line = TibMsg_ParseTok (fulls, buf);
               if (line != null)
                  enumName = buf.toString ();
               line = TibMsg_ParseTok (line, buf);
               tok1 = buf.toString ();

               // enumName is only set when text follows it, so a value line with a single token
               // counts as an error.
               if (enumName == null || tok1.length() <= 0)
               {
                  errors++;
                  continue;
               }

               enumval = Integer.parseInt (enumName);
               if (enumval < 0)
               {
                  errors++;
                  continue;
               }
               if (enumval < minval)
                  minval = enumval;
               if (enumval > maxval)
                  maxval = enumval;
               // mfeedNumEnums is bumped once per table, on its first value line, which leaves it
               // at tables plus one.
               if (numVals == 0)
               {
                  mfeedNumEnums++;
                  if (pass == 1)
                     enums.valsOffset = mfeedNumEnumVals;
               }
               // The span covers gaps: values 5, 2 and 3 give min 2, max 5 and numValues 4, with
               // the slot for 4 left null.
               numVals = maxval-minval+1;
               // Pass 1 keeps updating this, so it ends at the table's final minimum; pass 2 then
               // places value 5 of a table with minimum 2 at valsOffset+3 even if 5 was read
               // first.
               if (pass == 1)
                  enums.zeroOffset = minval;
               n = tok1.length();
               // A text wrapped in '#' with even length above 2 is hex; "#4142#" has n 6 and
               // converts from the four inner digits.
               if (tok1.startsWith ("#") && tok1.endsWith ("#") && n > 2 && (n % 2) == 0)
               {
                  s = tok1.substring (1, n-1);
                  tok1 = TibMsg_ConvertEnumHex (s, n - 2);
               }
               if (pass == 2)
               {
                  mfeedEnumVals [enums.valsOffset + enumval - enums.zeroOffset] = tok1;
                  enums.numValues = numVals;
               }
               // firstSlot is where the current table starts, so the total covers all earlier
               // tables plus this one's range.
               mfeedNumEnumVals = firstSlot + numVals;
               continue;
            }

            /* a new list of fids starts after the values of the previous enum */
            if (numVals > 0)
            {
               // The finished table's span moves the start of the next table: a first table of
               // span 4 puts the next table's texts from slot 4.
               firstSlot += numVals;
               numVals = 0;
               minval = Integer.MAX_VALUE;
               maxval = 0;
               numFids = 0;
            }
            tok1 = null;
            buf = new StringBuffer ();

            fulls = line;
            line = TibMsg_ParseTok (fulls, buf);
            if (line != null)
               tok1 = buf.toString ();
            line = TibMsg_ParseTok (line, buf);
            tok2 = buf.toString ();

            // An unindented line with fewer than two tokens is counted as an error.
            if (tok1 == null || tok2.length() <= 0)
            {
               errors++;
               continue;
            }

            // The FID must be in the field dictionary and its short name must match tok1 exactly.
            fdict = TibMfeedDict.Fid2Mfeed (Integer.parseInt (tok2));
            if (fdict == null)
            {
               errors++;
               continue;
            }
            if (tok1.compareTo(fdict.fname) != 0)
            {
               errors++;
               continue;
            }

            fids [numFids++] = fdict;
         }
         catch (Exception e)
         {
            errors++;
         }
      }

      /* allocate the storage, if not returning an error */
      if (errors == 0 && pass == 0 && mfeedNumEnums > 1)
      {
         mfeedEnums = new TibEnums [mfeedNumEnums+1];
         mfeedEnumVals = new String [mfeedNumEnumVals+1];
         for (n = 0; n < mfeedEnums.length; ++n)
            mfeedEnums[n] = new TibEnums ();
      }

      }
      finally
      {
         rin.close ();
      }
      return errors;
   }

   /**
    * Reads the field definition file in one of three passes and returns the number of bad lines.
    * Each line holds short name, long name, FID, ripple name, format and size, optionally followed
    * by an expanded size in parentheses. Pass 0 checks lines, finds the FID range and name byte
    * totals and allocates the tables; pass 1 fills each slot; pass 2 resolves ripple names and
    * nulls unused slots.
    */
   static int TibMsg_ReadAppendixA (String dname, int pass) throws IOException
   {
      int n, nameBytes, longBytes, maxFid, minFid, nameSize, longNameSize, fid;
      int expandedSize, size, stringSize, type, hint, errors, linecount;
      StringBuffer buf;
      String  line, s, fulls;
      String  name, longName, fidStr, rippleName, format;

      nameSize = 0; fid = 0; longNameSize = 0; fidStr = null; rippleName = null;
      linecount = 0; errors = 0;
      maxFid = 0; minFid = 0; nameBytes = 0; longBytes = 0; expandedSize = 0;
      name = null; longName = null; buf = null;

      BufferedReader rin = new BufferedReader(new InputStreamReader(new FileInputStream(dname), "ISO-8859-1"));
      try
      {
      while ((line=rin.readLine()) != null)
      {
         linecount++;
         // Comment lines, empty lines and lines starting with a space are skipped; a line starting
         // with a tab is still parsed.
         if (line.startsWith ("!") || line.startsWith (" ") || line.length() <= 0)
            continue;
         try
         {
            name = null;
            longName = null;
            fidStr = null;
            rippleName = null;
            format = null;

            buf = new StringBuffer ();

            // Each of the first five tokens is kept only when more text follows it; the sixth, the
            // size, is taken from buf regardless, so it may end the line.
            fulls = line;
            line = TibMsg_ParseTok (fulls, buf);
            if (line != null)
               name = buf.toString ();
            fulls = line;
            line = TibMsg_ParseTok (fulls, buf);
            if (line != null)
               longName = buf.toString ();
            fulls = line;
            line = TibMsg_ParseTok (fulls, buf);
            if (line != null)
               fidStr = buf.toString ();
            fulls = line;
            line = TibMsg_ParseTok (fulls, buf);
            if (line != null)
               rippleName = buf.toString ();
            fulls = line;
            line = TibMsg_ParseTok (fulls, buf);
            if (line != null)
               format = buf.toString ();
            fulls = line;
            line = TibMsg_ParseTok (fulls, buf);
            s = buf.toString ();

            if (name == null || longName == null || fidStr == null ||
                rippleName == null || format == null || s.length() <= 0)
            {
               errors++;
               continue;
            }

            type = 0;
            size = Integer.parseInt (s);
            stringSize = size;
            // line now holds only the text after the size, where any "(n)" expanded size is
            // written.
            expandedSize = TibMsg_GetExpandedSize (size, line);
            hint = 0;
            // n starts at 1 and becomes 2 only for INTEGER; it is stored as isInteger in pass 1.
            n = 1;         /* isInteger */

            // Formats are checked only in passes 0 and 1, so an unknown format is already an error
            // in pass 0.
            if (pass == 0 || pass == 1)
            {
               if (format.compareTo("INTEGER") == 0)
               {
                  // INTEGER with more than nine digits becomes type 7 with size 8, the same as
                  // PRICE; up to nine digits becomes type 5 with size 4.
                  if (stringSize > 9)
                  {
                     type = 7;
                     size = 8;
                     n = 2;
                  }
                  else
                  {
                     type = 5;
                     size = 4;
                     n = 2;
                  }
               }
               else if (format.compareTo("PRICE") == 0)
               {
                  type = 7;
                  size = 8;
               }
               else if (format.compareTo("ALPHANUMERIC") == 0)
               {
                  type = 2;
               }
               else if (format.compareTo("ENUMERATED") == 0)
               {
                  type = 2;
                  hint = 261;
               }
               else if (format.compareTo("DATE") == 0)
               {
                  type = 2;
                  hint = 258;
               }
               else if (format.compareTo("TIME") == 0)
               {
                  type = 2;
                  hint = 259;
               }
               else if (format.compareTo("TIME_SECONDS") == 0)
               {
                  type = 2;
                  hint = 260;
               }
               else if (format.compareTo("BINARY") == 0)
               {
                  type = 3;
               }
               else
               {
                  errors++;
                  continue;
               }
            }

            fid = Integer.parseInt (fidStr);
            nameSize = name.length() + 1;
            longNameSize = longName.length() + 1;
            // Out-of-range FIDs and FID 0 are reported and skipped without counting an error, so
            // they do not stop the load.
            if (fid < -TIBMSG_MAX_FID || fid > TIBMSG_MAX_FID)
            {
               Tib.errWriter.println ("Invalid FID, " + fidStr + " not in the range of" +
                                      " [" + (-TIBMSG_MAX_FID) + "," + TIBMSG_MAX_FID + "]");
               continue;
            }

            if (fid == 0)
            {
               Tib.errWriter.println ("Invalid FID, FID 0 is never used");
               continue;
            }

            // Pass 0 only gathers totals; negative and positive FIDs are tracked apart so both
            // ranges fit.
            if (pass == 0)
            {
               if (fid < 0)
               {
                  if (fid < minFid)
                     minFid = fid;
               }
               else
               {
                  if (fid > maxFid)
                     maxFid = fid;
               }
               nameBytes += nameSize;
               longBytes += longNameSize;
               continue;
            }
            else if (pass == 1 || pass == 2)
            {
               TibMfeedDict  fdict;
               TibMfeedExtra fextra;

               if (fid < 0)
               {
                  // Negative FIDs map past the positive range: mfeedPosFids 10 and FID -3 give
                  // slot 13.
                  fdict = mfeedDict [mfeedPosFids-fid];
                  fextra = mfeedExtra [mfeedPosFids-fid];
               }
               else
               {
                  fdict = mfeedDict [fid];
                  fextra = mfeedExtra [fid];
               }

               if (pass == 1)
               {
                  fdict.fname = new String (name);
                  fdict.rippleInd = 0;
                  fdict.enumsInd = 0;
                  fdict.fsize = size;
                  fdict.fhint = hint;
                  fdict.ftype = type;
                  fdict.fnameSize = nameSize;

                  fextra.longFname = new String (longName);
                  fextra.stringSize = stringSize;
                  fextra.expandedSize = expandedSize;
                  fextra.isInteger = n;
                  continue;
               }

               if (pass == 2)
                  if (rippleName.compareTo("NULL") != 0)
                  {
                     // Searches all slots for the ripple's short name and stores it as a FID: slot
                     // 7 with mfeedPosFids 10 gives 7, slot 13 gives 10-13 = -3. Slots are not yet
                     // nulled in this pass, so mfeedDict[n] is never null here.
                     for (n = 1; n <= mfeedNumFids; ++n)
                     {
                        s = mfeedDict[n].fname;
                        if (s != null && s.compareTo(rippleName) == 0)
                        {
                           if (n <= mfeedPosFids)
                              fdict.rippleInd = n;
                           else
                              fdict.rippleInd = mfeedPosFids-n;
                           break;
                        }
                     }
                  }
            }
         }
         catch (Exception e)
         {
            errors++;
         }
      }

      // Sizes the tables from the FID range: maxFid 10 and minFid -5 give 16 slots and arrays of
      // 17.
      if (errors == 0 && pass == 0 && (maxFid > 0 || minFid < 0))
      {
         /* initialize the storage, if the pass returned no errors */
         /* allocate the storage */
         mfeedNumFids = maxFid-minFid+1;
         mfeedPosFids = maxFid;
         mfeedDict = new TibMfeedDict [mfeedNumFids+1];
         mfeedExtra = new TibMfeedExtra [mfeedNumFids+1];
         mfeedNumFnamesText = nameBytes + 1;
         mfeedNumLongsText = longBytes + 1;

         /* initialize the dictionary structures */
         for (n = 0; n <= mfeedNumFids; ++n)
         {
            mfeedDict [n] = new TibMfeedDict ();
            mfeedExtra [n] = new TibMfeedExtra ();
         }
      }

      /* remove NULL entries, if adding ripples */
      if (errors == 0 && pass == 2 && mfeedDict != null)
      {
         for (n = 0; n <= mfeedNumFids; ++n)
         {
            if (mfeedDict[n].fname == null)
            {
               mfeedDict[n] = null;
               mfeedExtra[n] = null;
            }
         }
      }

      }
      finally
      {
         rin.close ();
      }
      return(errors);
   }

   /**
    * Loads the field file in three passes and then, if ename is given, the enumeration file in
    * three passes, each pass running only if the previous one had no errors. Returns 13 if a
    * dictionary is loaded, 1 for a null dname, 7 for a file of Integer.MAX_VALUE bytes or more, an
    * IOException, OutOfMemoryError or any bad line, else 0.
    */
   static synchronized int ReadMfeedDictionary (String dname, String ename)
   {
      int errors;

      if (mfeedNumFids > 0)
         return 13;

      if (dname == null)
         return 1;

      try
      {
         if (new File(dname).length() >= Integer.MAX_VALUE)
            return 7;

         // Errors after pass 0 leave the allocated tables and nonzero mfeedNumFids in place, so a
         // further load returns 13 until RemoveMfeedDictionary runs.
         errors = TibMsg_ReadAppendixA (dname, 0);
         if (errors == 0)
         {
            errors = TibMsg_ReadAppendixA (dname, 1);
            if (errors == 0)
               errors = TibMsg_ReadAppendixA (dname, 2);
         }

         if (errors == 0 && ename != null)
         {
            if (new File(ename).length() >= Integer.MAX_VALUE)
               return 7;

            errors = TibMsg_ReadEnumTypes (ename, 0);
            if (errors == 0)
            {
               errors = TibMsg_ReadEnumTypes (ename, 1);
               if (errors == 0)
                  errors = TibMsg_ReadEnumTypes (ename, 2);
            }
         }
      }
      catch (IOException e)
      {
         return 7;
      }
      catch (OutOfMemoryError e)
      {
         return 7;
      }

      return (errors == 0 ? 0 : 7);
   }

   /**
    * Turns a slot back into its FID: with mfeedPosFids 10, slot 7 gives 7 and slot 13 gives -3.
    */
   static int PrFid (int fid)
   {
      return fid <= mfeedPosFids ? fid : mfeedPosFids - fid;
   }

   /**
    * Prints each slot with its definition and extra data, then each enumeration table with its
    * FIDs and values. Returns 9 when no dictionary is loaded, else 0.
    */
   static int PrintMfeedDictionary (PrintWriter out)
   {
      TibMfeedDict dict;
      TibMfeedExtra extra;

      if (mfeedDict == null)
         return 9;

      int prev = 0;
      int fid;
      
      for (fid = 1; fid <= mfeedNumFids; fid++)
      {
         dict = mfeedDict [fid];
         if (dict != null)
         {
            // Runs of empty slots since the last entry are summarized: a gap of one slot prints
            // that slot, two print both, and more print the first, "..." and the last, so prev 4
            // and fid 9 show slots 5 through 8.
            switch (fid-prev)
            {
               case  1: break;
               case  2:
                  out.println ("  [" + TibStr.FormatInt(6, PrFid(fid-1)) + "] = <empty>");
                  break;
               case  3:
                  out.println ("  [" + TibStr.FormatInt(6, PrFid(prev+1)) + "] = <empty>");
                  out.println ("  [" + TibStr.FormatInt(6, PrFid(fid-1)) + "] = <empty>");
                  break;
               default:
                  out.println ("  [" + TibStr.FormatInt(6, PrFid(prev+1)) + "] = <empty>");
                  out.println ("    ...");
                  out.println ("  [" + TibStr.FormatInt(6, PrFid(fid-1)) + "] = <empty>");
                  break;
            } 
            out.println (
              "  [" + TibStr.FormatInt(6, PrFid(fid)) + "] =" +
              " s=" + TibStr.FormatInt(4, dict.fsize) + "," +
              " t=" + TibStr.FormatInt(2, dict.ftype) + "," +
              " h=" + TibStr.FormatInt(3, dict.fhint) + "," +
              " r=" + TibStr.FormatInt(4, dict.rippleInd) + "," +
              " e=" + TibStr.FormatInt(4, dict.enumsInd) + "," +
              " n=" +  dict.fname);
              
            // An extra entry is read for every slot whose definition exists.
            if (mfeedExtra != null)
            {
               extra = mfeedExtra [fid];
               out.println ("             str=" + TibStr.FormatInt(4, extra.stringSize) + "," +
                                           " exp=" + TibStr.FormatInt(4, extra.expandedSize) + "," +
                                           " isInt=" + TibStr.FormatInt(4, extra.isInteger) + "," +
                                           " long=" + extra.longFname);
            }
            prev = fid;
         }
      }
      
      if (mfeedNumEnums > 1)
      {
         out.println ("\n\nEnumeration mappings = " + (mfeedNumEnums-1));
         for (fid = 1; fid < mfeedNumEnums; fid++)
         {
            TibEnums enums = mfeedEnums [fid];
            out.println ("  [" + TibStr.FormatInt(6, fid) + 
                              "] [vals=" +enums.valsOffset + ",zero=" + enums.zeroOffset +
                              ",num=" + enums.numValues + "]");
            for (int i = 1; i <= mfeedNumFids; ++i)
            {
               dict = mfeedDict[i];
               if (dict != null && dict.enumsInd == fid)
                  out.println ("  " + TibStr.FormatInt(5, i) + " " + dict.fname);
            }
            // Value indexes are printed as enum values by adding zeroOffset back, and null gaps
            // are left out.
            for (int i = 0; i < enums.numValues; ++i)
            {
               String s = mfeedEnumVals[enums.valsOffset+i];
               if (s != null)
                  out.println ("      " + TibStr.FormatInt(5, i+enums.zeroOffset) + " \"" + s + "\"");
            }
         }
      }

      out.flush ();
      return 0;
   }

   /**
    * Fills both the data part and the hint part of a field through the InitOne calls.
    */
   static void SetField (TibField field, int type, int size, Object contents,
                  int hinttype, int hintsize, Object hintdata)
   {
      field.InitOneType (field.data, type);
      field.InitOneSize (field.data, size);
      field.InitOneData (field.data, contents);
      field.InitOneType (field.hintData, hinttype);
      field.InitOneSize (field.hintData, hintsize);
      field.InitOneData (field.hintData, hintdata);
   }

   /**
    * Parses the FID of a field starting at ptn, which must be RS followed by digits and a US.
    * Returns Integer.MAX_VALUE when there is no RS, or when NUL or FS comes before the US. Example
    * RS '2' '2' US gives 22, read from the two bytes after the RS; callers then take GetLoc()+1 as
    * the first data byte.
    */
   static int ParseFid (TibPtr p, int ptn)
   {
      byte b;
      int  optn = ptn;

      /* no fid, if not start with RS */
      if (p.PeekByte (ptn) != MFEED_RS)
         return Integer.MAX_VALUE;

      ptn += 1;
      b = p.PeekByte(ptn);
      while (b != 0 && b != MFEED_US && b != MFEED_FS)
      {
         ptn += 1;
         b = p.PeekByte(ptn);
      }

      if (b != MFEED_US)
         return Integer.MAX_VALUE;

      p.SetLoc (optn+1);
      return (int) p.AtoL (ptn-optn-1, true);
   }

   /**
    * Parses price text into a double with a hint. "12 3/8" gives 12 + 3/8 = 12.375 with the 1/8
    * hint, "3/8" gives 0.375, and "1.25" gives 1.25 with the two-decimal hint. A leading '-' is
    * stripped and the result negated, so "-12 3/8" gives -12.375. Denominators other than 2 to 256
    * in powers of two keep the no-denominator hint.
    */
   static void ParseMfeedPrice (TibField field, int type, int size, String contents)
   {
      double contents2 = 0.0;
      double whole, frac, denom;
      int negative = 0;
      int slash = -1;
      int blank = -1;
      int decimal = -1;
      int len = 0;
      String s, t;
      Object  hintdata = Tib.HINT_DENOM_NONE_OBJ;

      if (contents.length() > 0 && contents.charAt(0) == '-')  /* if first char is '-', then strip it and set flag */
      {
         contents = contents.substring(1);
         negative = 1;
      }

      slash = contents.indexOf ('/');
      decimal = contents.indexOf ('.');
      if (slash != -1)
      {
         /* look for space delimiter */
         blank = contents.indexOf (' ');

         if (blank == -1)
         {
            s = "0";
            t = contents.substring (0, slash);
            contents = contents.substring (slash+1);
         }
         else
         {
            s = contents.substring (0, blank);
            t = contents.substring (blank+1, slash);
            contents = contents.substring (slash+1);
         }

         whole = TibStr.atof (s);
         frac = TibStr.atof (t);
         denom = TibStr.atof (contents);

         contents2 = whole + frac/denom;

         /* determine the denominator hint */
         switch ((int) denom)
         {
            case   2: hintdata = Tib.HINT_DENOM_2_OBJ;    break;
            case   4: hintdata = Tib.HINT_DENOM_4_OBJ;    break;
            case   8: hintdata = Tib.HINT_DENOM_8_OBJ;    break;
            case  16: hintdata = Tib.HINT_DENOM_16_OBJ;   break;
            case  32: hintdata = Tib.HINT_DENOM_32_OBJ;   break;
            case  64: hintdata = Tib.HINT_DENOM_64_OBJ;   break;
            case 128: hintdata = Tib.HINT_DENOM_128_OBJ;  break;
            case 256: hintdata = Tib.HINT_DENOM_256_OBJ;  break;
         }
      }
      else if (decimal != -1)
      {
         contents2 = TibStr.atof (contents);

         /* determine the decimal hint */
         len = contents.length() - decimal - 1;
         switch (len)
         {
            case 1: hintdata = Tib.HINT_DECIMAL_1_OBJ;  break;
            case 2: hintdata = Tib.HINT_DECIMAL_2_OBJ;  break;
            case 3: hintdata = Tib.HINT_DECIMAL_3_OBJ;  break;
            case 4: hintdata = Tib.HINT_DECIMAL_4_OBJ;  break;
            case 5: hintdata = Tib.HINT_DECIMAL_5_OBJ;  break;
            case 6: hintdata = Tib.HINT_DECIMAL_6_OBJ;  break;
            case 7: hintdata = Tib.HINT_DECIMAL_7_OBJ;  break;
            case 8: hintdata = Tib.HINT_DECIMAL_8_OBJ;  break;
            case 9: hintdata = Tib.HINT_DECIMAL_9_OBJ;  break;
         }
      }
      else
      {
         contents2 = TibStr.atof (contents);
      }

      /* set the value or the hints */
      if (negative != 0)
         contents2 = -contents2;
      else if (contents2 == 0.0)
         hintdata = Tib.HINT_BLANK_VALUE_OBJ;

      SetField (field, type, size, new Double (contents2),
                6, 1, hintdata);
   }

   /**
    * dataSize is the byte count of the price text (MfeedFieldDecode passes its dataSize). slash,
    * blank and decimal are used as offsets from the start of that text. Worked example "12 3/8":
    * blank 2 and slash 4 give val2 12, val1 3 and val3 8, so the result is 12.375 with the 1/8
    * hint.
    */
   static void ParseMfeedPrice (TibField field, int type, int size, TibPtr p, int dataSize)
   {
      double contents = 0.0;
      double val1 = 0.0;
      double val2 = 0.0;
      double val3 = 0.0;
      int negative = 0;
      int slash = -1;
      int blank = -1;
      int decimal = -1;
      int len = 0;
      Object  hintdata = Tib.HINT_DENOM_NONE_OBJ;

      // Only the first byte is checked for a minus sign; the sign is left in the text for AtoF to
      // read.
      int t = p.IndexOf('-', 1);
      if (t != -1)
         negative = 1;

      slash = p.IndexOf('/', dataSize);
      decimal = p.IndexOf('.', dataSize);
      if (slash != -1)
      {
         /* look for space delimiter */
         blank = p.IndexOf(' ', dataSize);

         if (blank == -1)
         {
            // Without a blank the text is just numerator/denominator: "3/8" has slash 1, so one
            // byte gives val1 3, SkipBytes passes the '/', and dataSize-slash-1 = 1 byte gives
            // val3 8.
            len = slash;
            val1 =  p.AtoF (len);
            p.SkipBytes (1);
            len = (dataSize-slash)-1;
            val3 = p.AtoF (len);
         }
         else
         {
            len = blank;
            val2 = p.AtoF (len);
            p.SkipBytes (1);
            len = (slash-blank)-1;
            val1 = p.AtoF (len);
            p.SkipBytes (1);
            len = (dataSize-slash)-1;
            val3 = p.AtoF (len);
         }

         // With a blank the sign sits on the whole part val2, so the fraction is subtracted to
         // keep both parts negative: "-12 3/8" gives -12 - 0.375.
         if (negative != 0 && blank != -1)
            contents = val2 - (val1/val3);
         else
            contents = val2 + (val1/val3);

         /* determine the denominator hint */
         switch ((int)val3)
         {
            case   2: hintdata = Tib.HINT_DENOM_2_OBJ;    break;
            case   4: hintdata = Tib.HINT_DENOM_4_OBJ;    break;
            case   8: hintdata = Tib.HINT_DENOM_8_OBJ;    break;
            case  16: hintdata = Tib.HINT_DENOM_16_OBJ;   break;
            case  32: hintdata = Tib.HINT_DENOM_32_OBJ;   break;
            case  64: hintdata = Tib.HINT_DENOM_64_OBJ;   break;
            case 128: hintdata = Tib.HINT_DENOM_128_OBJ;  break;
            case 256: hintdata = Tib.HINT_DENOM_256_OBJ;  break;
         }
      }
      else if (decimal != -1)
      {
         // The whole text is parsed, and the digits after the point set the hint: "1.25" has
         // dataSize 4 and decimal 1, giving 2.
         contents = p.AtoF (dataSize);

         /* determine the decimal hint */
         len = dataSize - decimal - 1;
         switch (len)
         {
            case 1: hintdata = Tib.HINT_DECIMAL_1_OBJ;  break;
            case 2: hintdata = Tib.HINT_DECIMAL_2_OBJ;  break;
            case 3: hintdata = Tib.HINT_DECIMAL_3_OBJ;  break;
            case 4: hintdata = Tib.HINT_DECIMAL_4_OBJ;  break;
            case 5: hintdata = Tib.HINT_DECIMAL_5_OBJ;  break;
            case 6: hintdata = Tib.HINT_DECIMAL_6_OBJ;  break;
            case 7: hintdata = Tib.HINT_DECIMAL_7_OBJ;  break;
            case 8: hintdata = Tib.HINT_DECIMAL_8_OBJ;  break;
            case 9: hintdata = Tib.HINT_DECIMAL_9_OBJ;  break;
         }
      }
      else
      {
         contents = p.AtoF(dataSize);
      }

      /* set the value or the hints */
      if (negative == 0 && contents == 0.0)
         hintdata = Tib.HINT_BLANK_VALUE_OBJ;

      SetField (field, type, size, new Double (contents),
                6, 1, hintdata);
   }

   /**
    * Replaces an enumerated value with its text when the field has a table: with zeroOffset 2 and
    * valsOffset 4, "5" gives index 3 and text mfeedEnumVals[7]. A leading '+' is dropped first.
    * Non-numbers, out-of-range values and null gaps keep the raw text; field.enumIndex gets the
    * index found, or 0 for a non-number. The field size becomes the length of the text used.
    */
   static void ExpandMfeedEnum (TibField field, TibMfeedDict dict, int type, int size,
                                String contents, int hinttype, int hintsize, Object hintdata)
   {
      int  index;
      String  econtents = null;

      if (dict.enumsInd > 0)
      {
         TibEnums enums = mfeedEnums [dict.enumsInd];
         index = 0;
         try
         {
            if (contents.length() > 0 && contents.charAt(0) == '+')
               contents = contents.substring(1);
            index = Integer.parseInt(contents) - enums.zeroOffset;
            if (index >= 0 && index < enums.numValues)
               econtents = mfeedEnumVals[index+enums.valsOffset];
         }
         catch (NumberFormatException e)
         {
            index = 0;
         }
         field.enumIndex = index;
      }

      /* use the enum if it exists or use the original contents */
      if (econtents == null)
         econtents = contents;

      SetField (field, type, econtents.length(), econtents,
                hinttype, hintsize, hintdata);
   }

   /**
    * Decodes string data that starts with ESC '[' as a partial update: ESC '[' digits '`' gives
    * the offset, then data follows. Inside the data, ESC '[' digits 'b' repeats the byte before
    * the ESC that many times, and ESC '[' digits '`' starts another partial update. The result is
    * a type 9 field holding a TibPartial of the bytes and the offset. It always leaves the
    * location at e, or at the next partial's ESC when one follows. With a null field it still
    * parses and saves state, but builds no data.
    */
   static void ParseStringData (TibMsg msg, TibField field, int loc, int len, TibMfeedDict dict)
   {
      TibPtr p = msg.ptr;
      int e, eptn, ppos, p2, cpos, dstart, j, offset;
      byte b, b2;
      boolean  ripple = false;
      int  olen;
      int  dlen;
      int  dmax = 0xff;
      byte[] data = null;
      TibPartial  partial;
      String s;

      /* find the length */
      e = loc + len;
      j = 0;
      offset = 0;

      // The field gets an empty partial first, so it holds a value even when parsing stops early.
      if (field != null)
      {
          field.rawsize = 0;
          SetField (field, 9, 0, new TibPartial (new byte[0], 0),
                    6, 0, null);
      }

      // Skips ESC '[' to reach the offset digits.
      ppos = loc + 2;

      b = p.PeekByte (ppos);
      while (b != MFEED_PARTIAL && b != MFEED_REPEAT && b != 0 &&
             b != MFEED_FS && b != MFEED_RS && ppos < e)
      {
         ppos += 1;
         b = p.PeekByte (ppos);
      }


      // The offset digits run from loc+2 up to the '`': ESC [ 1 2 ` A B C gives offset 12 and data
      // "ABC".
      if (b == MFEED_PARTIAL)
      {
         p.SetLoc (loc+2);  // reset location to start of string data.
         s = p.GetString (ppos-loc-2);
         try
         {
            offset = Integer.parseInt (s);
            ppos += 1;
         }
         catch (Exception e1)
         {
            Tib.errWriter.println ("MarketFeed: partial offset is not digit");
            p.SetLoc (e);
            return;
         }
         olen = 0;
         ripple = false;
         p2 = ppos;       /* start of data or end of the last repeat */
         dstart = ppos;   /* start of data */
         dlen = e - dstart;
         if (field != null)
         {
            // The buffer starts at 255 bytes, or the data length if larger, and grows only when a
            // repeat needs more.
            if (dlen <= dmax)
               data = new byte [dmax];
            else
               data = new byte [dlen];
         }

         /* pack data */
         b = p.PeekByte (ppos);
         while (b != 0 && b != MFEED_FS && b != MFEED_RS && ppos < e)
         {
            if (MfeedControl(p, ppos))
            {
               cpos = ppos;
               ppos += 2;
               eptn = ppos;
               b = p.PeekByte (ppos);
               while (b != 0 && b != MFEED_FS && b != MFEED_RS && ppos < e)
               {
                  if (b == MFEED_PARTIAL)
                  {
                     // A new partial right at the start of the data leaves the current one empty,
                     // so parsing restarts from that ESC by a recursive call.
                     if (cpos == dstart && cpos < e && MfeedControl(p, cpos))
                     {
                        /* another partial right at the start of the data, parse it from there */
                        ParseStringData (msg, field, cpos, e-cpos, dict);
                        return;
                     }
                     // Any other new partial ends this one; ppos goes back to its ESC so the next
                     // MfeedFieldDecode call resumes there.
                     ripple = true;
                     ppos = cpos;  /* next decode resumes at this control sequence */
                     break;
                  }
                  if (b == MFEED_REPEAT)
                  {
                     // p2 is the start of the data or the end of the last repeat; a repeat right
                     // there has no literal byte before it to copy.
                     if (cpos == p2 && cpos < e)
                     {
                        Tib.errWriter.println ("MarketFeed: no character for repetition <RREP>");
                        p.SetLoc (e);
                        return;
                     }

                     p.SetLoc (eptn);  // reset location
                     // The count is the digits between ESC '[' and the 'b' and must be 0 to the
                     // field's dictionary size.
                     s = p.GetString (ppos - eptn);
                     try
                     {
                        j = Integer.parseInt (s);
                     }
                     catch (Exception e1)
                     {
                        Tib.errWriter.println ("MarketFeed: repeat length is not digit");
                        p.SetLoc (e);
                        return;
                     }
                     if (j < 0 || j > dict.fsize)
                     {
                        Tib.errWriter.println ("MarketFeed: repeat length exceeds field size");
                        p.SetLoc (e);
                        return;
                     }
                     // The byte before the ESC is the last literal byte: "A" followed by ESC [ 3 b
                     // yields "AAAA".
                     b2 = p.PeekByte (cpos - 1);
                     if (field != null)
                     {
                        dlen += j;
                        if (data.length < dlen)
                        {
                           byte[] temp = new byte [dlen];
                           System.arraycopy (data, 0, temp, 0, olen);
                           data = temp;
                        }
                        while (j > 0)
                        {
                           data[olen++] = b2;
                           j--;
                        }
                     }
                     // Past the 'b', p2 marks this repeat's end so a repeat directly after it is
                     // rejected.
                     ppos += 1;   // skip the repeat marker
                     p2 = ppos;
                     b = p.PeekByte (ppos);
                     break;
                  }
                  ppos += 1;
                  b = p.PeekByte (ppos);
               }
            }
            else
            {
               if (field != null)
                  data[olen++] = b;
               ppos += 1;
               b = p.PeekByte (ppos);
            }

            // stop at the next partial update
            if (ripple == true)
               break;
         }

         /* add the data */
         if (field != null)
         {
            // Copies only the olen bytes actually filled; the offset is also passed as the hint
            // size.
            byte[] temp = new byte [olen];
            System.arraycopy (data, 0, temp, 0, olen);

            partial = new TibPartial (temp, offset);

            SetField (field, 9, olen, partial,
                      6, offset, null);
         }

         // On an early stop at another partial, the entry, location and FID are saved in msg so
         // the next decode continues this field.
         if (ppos != e)
         {
            if (ripple)
            {
               msg.prevDict = dict;
               msg.prevLoc = ppos;
               if (field != null)
                  msg.prevMfid = field.mfid;
               p.SetLoc (ppos);
            }
            else
               p.SetLoc (e);
            return;
         }

         /* we've reached the end of data */
         p.SetLoc (e);
         return;
      }

      // Reached when the first scan stopped on a repeat marker, NUL, FS, RS or the end before any
      // '`'.
      Tib.errWriter.println ("MarketFeed: partial offset is not delimited with <HPA>");
      p.SetLoc (e);
   }

   /* Attempt to decode a data field using the Market Feed dictionary.  Returns
    * 0 on success, and 11 on failure.
    */
   static int MfeedFieldDecode (TibMsg msg, TibField field)
   {
      // Returns 0 after decoding the field at the current location into field, or 11 when the
      // field is malformed or is an unknown last field. With a null field it only advances the
      // location, as NextMfeedField needs. It leaves the location at the next field's RS, at
      // msg.tail at the end of the message, or at the ESC of a pending partial.
      int  loc, tail;
      int  dataLoc;
      int  dataSize;
      int  mfid;
      TibPtr p = msg.ptr;
      TibMfeedDict dict = null;

      int type, size;
      Object hintData;
      int hintType;
      int hintSize;
      byte b;

      loc = p.GetLoc ();
      b = p.PeekByte (loc);

      /* continue a pending partial update */
      if (msg.prevDict != null && MfeedControl(p, loc))
      {
         // Continuing a partial: prevLoc is where ParseStringData left the location, so the ESC
         // there is parsed as this field's string data again.
         dict = (TibMfeedDict) msg.prevDict;
         dataLoc = msg.prevLoc;
         mfid = msg.prevMfid;
      }
      else
      {
         /* reset previous parameters */
         msg.prevDict = null;
         // Any pending partial state is dropped when the next field is a fresh one.
         msg.prevLoc = 0;
         // The encoding is reset to 1 for each new field and set to 2 only by an ESC '%' '0'
         // prefix.
         msg.cur_encode = 1;   // reset ASCII

         if (b != MFEED_RS)
         {
            Tib.errWriter.println ("MarketFeed field does not start with <RS>");
            return 11;
         }

         /* get the field ID */
         mfid = ParseFid (p, loc);
         if (mfid == Integer.MAX_VALUE)
         {
            Tib.errWriter.println ("MarketFeed \"<RS>fid\" not delimited with <US>");
            return 11;
         }
         dict = TibMfeedDict.Fid2Mfeed (mfid);
         // Data starts one byte after the US on which ParseFid leaves the location.
         dataLoc = p.GetLoc()+1;
      }

      /* get the data */
      tail = dataLoc;

      // The data runs to the next RS or FS before msg.tail.
      b = p.PeekByte (tail);

      while (tail < msg.tail && b != MFEED_RS && b != MFEED_FS)
      {
         tail += 1;
          b = p.PeekByte (tail);
      }
      if (tail >= msg.tail)
      {
         Tib.errWriter.println ("MarketFeed \"<US>data\" not delimited with <RS> or <FS>");
         return 11;   /* no trailing FS or RS */
      }

      /* If no dictionary entry don't return a field unless it's the last one */
      if (dict == null)
      {
         // An unknown FID is skipped by decoding the next field recursively, but an unknown last
         // field fails the whole decode.
         if (p.PeekByte (tail) == MFEED_FS)   /* A single field without a dictionary entry is an invalid single field MF message */
            return 11;

         p.SetLoc (tail);
         return MfeedFieldDecode (msg, field);     /* Check for another field */
      }

      /* otherwise determine the size of the data */
      p.SetLoc (dataLoc);
      // The data size is the byte count between US and terminator: RS 2 2 US 1 . 5 RS gives 3.
      dataSize = tail - dataLoc;
      if (field != null)
      {
         /* dictionary entry exists */
         field.currField = dataLoc;
         field.mfid = mfid;
         field.name = dict.fname;
         // nameSize counts a terminator byte after the name.
         field.nameSize = dict.fname.length() + 1;

         type = dict.ftype;
         size = dict.fsize;
         hintType = 0;
         hintSize = 0;
         hintData = null;

         // The file loader maps ALPHANUMERIC, ENUMERATED, DATE and TIME formats to type 2, BINARY
         // to 3, INTEGER to 5 or 7, and PRICE to 7.
         switch (dict.ftype)
         {
            case 2:
               if (MfeedUTF8(p, dataLoc) )
                  msg.cur_encode = 2;
               // The dictionary hint travels as a two-byte hint value.
               if (dict.fhint != 0)
               {
                  hintType = 6;
                  hintSize = 2;
                  hintData = new Short ((short) dict.fhint);
               }
               // b still holds the RS or FS found above, so the size shrinks to the bytes present
               // when there are fewer than the dictionary size.
               if (dataSize < dict.fsize && (b == MFEED_RS||b == MFEED_FS))
                  size = dataSize;
               break;

            case 3:
               if (dataSize < dict.fsize && (b == MFEED_RS||b == MFEED_FS))
                  size = dataSize;
               break;

            case 5:
            case 7:
               hintType = 6;
               hintSize = 1;
               hintData = Tib.HINT_DENOM_NONE_OBJ;
               break;

            default:
               break;
         }

         // rawsize keeps the byte count even when size came from the dictionary.
         field.rawsize = dataSize;

         /* set up data and hints */
         switch (type)
         {
            case 5:
               int j = 0;
               // A '-' in the first byte marks a negative value, so a zero that is not negative
               // gets the blank-value hint.
               boolean isNeg = p.IndexOf ('-', 1) != -1 ? true : false;
               j = (int) p.AtoL (dataSize, true);
               Integer jobj = new Integer (j);
               if (j == 0 && isNeg == false) hintData = Tib.HINT_BLANK_VALUE_OBJ;
               SetField (field, type, size, jobj, hintType, hintSize, hintData);
               break;

            case 2:
               // String data that starts with ESC '[' is left for ParseStringData below.
               if (MfeedControl(p, dataLoc) == false)
               {
                  String strRep = p.GetString (dataSize);
                  // Enum expansion applies only to fields with hint 261, using the message's own
                  // setting when useInstExp is set.
                  if ((msg.useInstExp ? msg.instExp : mfeedEnumExpansion) && dict.fhint == 261)
                     ExpandMfeedEnum (field, dict, type, size, strRep, hintType, hintSize, hintData);
                  else
                     SetField (field, type, size, strRep, hintType, hintSize, hintData);
               }
               break;

            case 7:
               ParseMfeedPrice (field, type, size, p, dataSize);
               break;

            default:
               // Type 3 and any other type are taken as raw bytes.
               byte[] data = p.GetOpaque (dataSize);
               SetField (field, type, size, new TibOpaque (data), hintType, hintSize, hintData);
               break;
         }
      }
      else
         p.SetLoc (tail);

      /* Do ripple checks */
      if (dict.ftype == 2 && MfeedControl(p, dataLoc) == true)
      {
         // Partial string data is parsed even with a null field, so NextMfeedField skips it the
         // same way; tail becomes the location ParseStringData left, which is the next ESC when
         // another partial follows.
         ParseStringData (msg, field, dataLoc, dataSize, dict);
         tail = p.GetLoc ();
      }

      // At the FS or past the data, the location moves to msg.tail so field iteration ends there.
      if (tail >= msg.tail || p.PeekByte (tail) == MFEED_FS)  /* message end found */
      {
         tail = msg.tail;
         p.SetLoc(tail);
      }

      if (field != null)
         field.nextField = tail;

      return 0;
   }

   /**
    * head is the first RS of field data found by DecodeMfeedMsg, or 0 for a message with no
    * recognised header.
    */
   static int FirstMfeedField (TibMsg msg)
   {
      return msg.head;
   }

   /**
    * Decodes with a null field only to move past the field at loc; returns the following location,
    * or -1 when that field is malformed.
    */
   static int NextMfeedField (TibMsg msg, int loc)
   {
      /* call FieldDecode with loc to find next loc */
      msg.ptr.SetLoc (loc);
      if (MfeedFieldDecode (msg, null) != 0)
         return -1;
      return msg.ptr.GetLoc ();
   }

   /**
    * Reports whether the field at loc has the given short name. Unknown FIDs are stepped over to
    * the next RS and checked recursively; reaching FS or NUL first gives false, as does a field
    * without RS fid US.
    */
   static boolean MfeedNameCmp (TibMsg msg, int loc, String name)
   {
      byte  b;
      int   fid = ParseFid (msg.ptr, loc);
      if (fid == Integer.MAX_VALUE)
         return false;

      TibMfeedDict dict = TibMfeedDict.Fid2Mfeed (fid);
      if (dict == null)
      {
         /* ripple fid or unknown fid */
         int ptn = msg.ptr.GetLoc ();
         // Scanning starts from where ParseFid left the location and stops at the next field's RS.
         b = msg.ptr.PeekByte (ptn);
         while (b != 0 && b != MFEED_RS && b != MFEED_FS)
         {
            ptn += 1;
            b = msg.ptr.PeekByte (ptn);
         }
         msg.ptr.SetLoc (ptn);
         if (b != MFEED_RS)
            return false;
         return MfeedNameCmp (msg, msg.ptr.GetLoc(), name);
      }
      return name.compareTo (dict.fname) == 0;
   }

   /**
    * Falls back to the field's own name when it has FID 0, no extra table is loaded or no extra
    * entry exists for its FID.
    */
   static String LongName (TibField field)
   {
      int    fid = field.MfeedFid ();
      TibMfeedExtra extra;

      if (fid == 0 || mfeedExtra == null || (extra = TibMfeedExtra.Fid2Mextra (fid)) == null)
         return field.Name ();
      return extra.longFname;
   }

   /**
    * Falls back to the field's own size under the same three conditions as LongName.
    */
   static int StringSize (TibField field)
   {
      int    fid = field.MfeedFid ();
      TibMfeedExtra extra;

      if (fid == 0 || mfeedExtra == null || (extra = TibMfeedExtra.Fid2Mextra (fid)) == null)
         return field.Size ();
      return extra.stringSize;
   }

   /**
    * Falls back to the field's own size under the same three conditions as LongName.
    */
   static int ExpandedSize (TibField field)
   {
      int    fid = field.MfeedFid ();
      TibMfeedExtra extra;

      if (fid == 0 || mfeedExtra == null || (extra = TibMfeedExtra.Fid2Mextra (fid)) == null)
         return field.Size ();
      return extra.expandedSize;
   }

   /**
    * Returns 0 when no extra entry applies; a file load stores 2 for INTEGER fields and 1 for the
    * rest.
    */
   static int IsInteger (TibField field)
   {
      int    fid = field.MfeedFid ();
      TibMfeedExtra extra;

      if (fid == 0 || mfeedExtra == null || (extra = TibMfeedExtra.Fid2Mextra (fid)) == null)
         return 0;
      return extra.isInteger;
   }

   /**
    * Checks that the message ends with FS and finds where field data starts from the three header
    * bytes at the current location. Returns 2 when userSize is 0 or the last byte is not FS;
    * otherwise fills the header and returns 0, even when no data start is found.
    */
   static int DecodeMfeedMsg (TibMsg msg, TibPtr p)
   {
      int  loc, dst;

      /* set the end of the message */
      if (msg.userSize == 0)
         return 2;
      // tail is the end offset of the user data, so the last byte checked is at userSize-1.
      msg.tail = msg.userSize;

      /* make certain that the last character is a field separator */
      if (p.PeekByte(msg.tail-1) != MFEED_FS)
         return 2;

      loc = p.GetLoc ();
      byte b0 = p.PeekByte (loc);
      byte b1 = p.PeekByte (loc+1);
      byte b2 = p.PeekByte (loc+2);

      dst = -1;
      int ptn = -1;
      // "316", or any first byte followed by "12" or "17", puts the data at the first RS after the
      // three header bytes.
      if ((b0 == '3' && b1 == '1' && b2 == '6') || // 316
          (b1 == '1' && b2 == '2') ||              // 12
          (b1 == '1' && b2 == '7'))
      {                                          // 17
         /* the data starts at the first <RS> after the header */
         if ((ptn = p.FindByte(loc+3, MFEED_RS)) != -1)
            dst = ptn;
      }
      else if ((b0 == '3' && b1 == '4' && b2 == '0') ||
               (b1 == '1' && b2 == '8'))
      {
         // the data starts at the <RS> that follows <GS>..<US>..<US>
         int ptn1 = -1;
         // "340", or any first byte followed by "18", puts the data at the RS after a GS and two
         // further US bytes.
         if ((ptn = p.FindByte(loc+3, MFEED_GS)) != -1)
            if ((ptn1 = p.FindByte(ptn+1, MFEED_US)) != -1)
               if ((ptn = p.FindByte(ptn1+1, MFEED_US)) != -1
                   && (ptn1 = p.FindByte(ptn+1, MFEED_RS)) != -1)
                  dst = ptn1;
      }
      else if (b0 == '4')
      {
         /* <4>..<US>..<RS>..<RS>, the data starts at the second <RS> */
         if ((ptn = p.FindByte(loc+1, MFEED_US)) != -1
             && (ptn = p.FindByte(ptn+1, MFEED_RS)) != -1
             && (ptn = p.FindByte(ptn+1, MFEED_RS)) != -1)
            dst = ptn;
      }

      // Without a recognised header or its separators, head, size and tail become 0, so the
      // message has no fields.
      if (dst == -1)
      {
         msg.head = 0;
         msg.size = 0;
         msg.tail = 0;
      }
      else
      {
         msg.head = dst;
         // size counts from the first RS through the final FS.
         msg.size = msg.tail-dst;
      }

      /* fill in header */
      msg.memory = 0;
      msg.magic = TibMsg.MFEED_MAGIC;
      msg.transport = 1;
      msg.protocol = 1;
      // userSize is cleared once it has been moved into tail.
      msg.userSize = 0;
      return 0;
   }
}

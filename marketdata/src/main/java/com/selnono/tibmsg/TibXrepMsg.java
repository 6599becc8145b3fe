/*
 * Decodes fields of a cross-reference (xrep) message into TibField records and matches field ids
 * against hashed names. FirstXrepField gives the first field location and clears the cached hash,
 * NextXrepField walks field by field through the shared msg.ptr, and XrepNameCmp compares a
 * field's leading id with a name hash that is computed once and then reused. The hash function
 * chosen through SetXrepHashFunc and the cached hash are static, so they are shared by every
 * message.
 */
package com.selnono.tibmsg;

class TibXrepMsg
{
    static final int TIBMSG_XREP_INT         =   1;
    static final int TIBMSG_XREP_DOUBLE      =   3;
    static final int TIBMSG_XREP_STRING      =   4;
    static final int TIBMSG_XREP_BUFFER      =   5;
    static final int TIBMSG_XREP_SARRAY      =   10;

    /**
     * Zero means no hash is cached yet; once set, it stays until FirstXrepField clears it, so any
     * name passed later is ignored.
     */
    static int XrepHashed = 0;
    static int XrepHashFunc = 3;

    /**
     * Only 3 and 4 select a hash; any other value leaves XrepHashed at 0, so only fields with id 0
     * match.
     */
    static void SetXrepHashFunc(int hash)
    {
        XrepHashFunc = hash;
    }

    static int XrepFieldDecode(TibMsg msg, TibField field)
    {
        TibPtr ptr =msg.ptr;

        int type = 0;
        int size = 0;
        Object data = null;

        int vlen = 0;                           /* remain value length */

        // Peeks the value length at offset 8, then steps back 12 (the 8 plus the 4 the read
        // consumed) to the field start.
        ptr.Increment(8);
        vlen = ptr.GetInt();
        ptr.Decrement(12);

        if (field != null) {
            int fieldid = ptr.GetInt();
            int fieldtyp = ptr.GetInt();
            // Skips the three ints after id and type, so the name or value starts 20 bytes into
            // the field.
            ptr.Increment(12);

            if (msg.protocol == 1) {
                field.nameSize = ptr.GetInt();
                field.name = ptr.GetAscii(field.nameSize);
            } else {
                // Without inline names the decimal id is used, for example id 42 gives "42" with
                // nameSize 3, counting a terminator as the string case does.
                field.name = new Integer(fieldid).toString();
                field.nameSize = field.name.length() + 1;
            }

            switch (fieldtyp) {
                case TIBMSG_XREP_INT:{
                    int i;
                    i = ptr.GetInt();
                    type = 5;
                    data = new Integer(i);
                    size = 4;
                	break;
				}
                case TIBMSG_XREP_DOUBLE:{
                    double d;
                    d = ptr.GetDouble();
                    type = 7;
                    data = new Double(d);
                    size = 8;
                	break;
				}
                case TIBMSG_XREP_STRING:{
                    type = 2;
                    data = ptr.GetAscii(vlen);
                    size = ((String)data).length() + 1;
                	break;
				}
                case TIBMSG_XREP_BUFFER:{
                    type = 3;
                    size = ptr.GetInt();
                    data = ptr.GetOpaque(size);
                	break;
				}
                case TIBMSG_XREP_SARRAY:{
                    /* string array, decoded into a nested message */
                    TibMsg v = new TibMsg();
                    int count;

                    type = 1;
                    data = v;
                    count = ptr.GetInt();
                    for (int i = 0; i < count; i++) {
                        String skey;
                        String sval;
                        skey = new Integer(i).toString();
                        sval = ptr.GetAscii(512);
                        // A failed Append is swallowed, so that element is missing from the nested
                        // message.
                        try {
                            v.Append(skey, sval);
                        } catch (TibException e) {
                            /* ignore any Tibmsg error */
                        }
                    }
                    size = v.PackSize(field);
                    break;
                }
            }
            field.InitOneType(field.data, type);
            field.InitOneSize(field.data, size);
            field.InitOneData(field.data, data);

            field.InitOneType(field.hintData, 0);
            field.InitOneSize(field.hintData, 0);
            field.InitOneData(field.hintData, null);
        }

        if (field != null) {
            // The position after the value becomes the next field's location, which NextXrepField
            // returns.
            field.nextField = ptr.GetLoc();
        }

        return 0;
    }

	private static int V3Hash(String s)
	{
		int len = s.length();
		int h = 0;
		int shift = 0;
		char c;
	
		for (int i = 0; i < len; i++) {
			c = s.charAt(i);
			if (Character.isSpaceChar(c)) {
				// whitespace - ignore but increment
				shift = (shift + 7) % 24;
				continue;
			}
			if (Character.isUpperCase(c)) {
				c = Character.toLowerCase(c);
			}
			h ^= (c) << shift;
			shift = (shift + 7) % 24;
		}

		return h;
	}
	
	private static int V4Hash(String Name)
	{
		int    len       = Name.length();
		char   c;
		int    i;
		int    shiftdown = 0;
		int    outhash   = 0;

		final int PRIME   = 999961;

		for (i = 0; i < len; i++) {
			c = Name.charAt(i);
			// The byte cast sign-extends chars above 127; shifts cycle 0, 5, 10, 15, 20, 2, and
			// the result lies strictly between -999961 and 999961.
			outhash ^= (byte)c << shiftdown;
			shiftdown += 5;
			if (shiftdown > 23) shiftdown -= 23;
		}
		return outhash % PRIME;
	}

	static int FirstXrepField(TibMsg xmsg)
	{
		XrepHashed = 0;

		/* skip the six-int header */
		return xmsg.head + 24;
	}

	static int NextXrepField(TibMsg xmsg, int loc)
	{
		TibPtr p;
		TibField f = new TibField();

		p = xmsg.ptr;
		p.SetLoc(loc);

		if (XrepFieldDecode(xmsg, f) != 0) {
			return -1;
		}

		return f.nextField;
	}

	static boolean XrepNameCmp(TibMsg xmsg, int loc, String name)
	{
		TibPtr p;

		p = xmsg.ptr;
		p.SetLoc(loc);

		int fieldid = p.GetInt();
		
		if (XrepHashed == 0) {		/* not decided yet */
			switch (XrepHashFunc) {
				case 3:
					XrepHashed = V3Hash(name);
					break;
				case 4:
					XrepHashed = V4Hash(name);
					break;
				default:
					break;
			}
		}
		if (fieldid == XrepHashed) {
			return true;
		} else {
			return false;
		}
	}
}

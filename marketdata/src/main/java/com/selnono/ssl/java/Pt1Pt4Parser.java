/*
 * Decodes one length-prefixed PT1/PT4 binary frame from a DataReader into a reusable SSLMsg, then
 * classifies it by setting eventType and eventClass. parsePT1Message marks the reader and reads
 * the total length and a header-length byte. It then hands off to either the compact UpdateBE path
 * or the standard path, which walks a tagged fixed header and then tagged variable fields. Each
 * sub-parser repositions itself by resetting to that mark and skipping a counted number of bytes.
 * Fields such as moreData, data and dataLength persist on SSLMsg between calls, so continuation
 * frames can append payload to earlier ones.
 */
package com.selnono.ssl.java;

import com.selnono.io.DataReader;
import com.selnono.io.OutOfBoundsException;
import com.selnono.ssl.SSLMessageKey;
import com.selnono.ssl.SSLMsg;

import java.io.IOException;

/**
 * Has only static methods and no fields; all state lives in the SSLMsg passed in and in the
 * DataReader's position and mark.
 */
final class Pt1Pt4Parser {
    /**
     * Sets the Event type associated with a Status State.
     */
    static void setStatusEventType (SSLMsg msg) {
        // statusState must already be parsed, normally from fixed header field 20, so this runs
        // only after parsing. States 0 to 3 each get their own event, and any other value,
        // negatives included, falls to 10; for example statusState 2 gives eventType 9. Callers
        // set eventClass themselves.
        switch (msg.statusState) {
            case 0 :
                msg.eventType = 11;
                break;
            case 1 :
                msg.eventType = 12;
                break;
            case 2 :
                msg.eventType = 9;
                break;
            case 3 :
                msg.eventType = 8;
                break;
            default :
                msg.eventType = 10;
                break;
        }
    }

    /**
     * Sets the Event type associated with a Group Status State.
     */
    static void setGroupStatusEventType (SSLMsg msg) {
        // Group variant of setStatusEventType: 0 gives 6, 1 gives 7, 2 gives 4, 3 gives 3, and
        // anything else 5. It is reached from PT1 type 33 and PT4 type 22, whose callers set
        // eventClass 6.
        switch (msg.statusState) {
            case 0 :
                msg.eventType = 6;
                break;
            case 1 :
                msg.eventType = 7;
                break;
            case 2 :
                msg.eventType = 4;
                break;
            case 3 :
                msg.eventType = 3;
                break;
            default :
                msg.eventType = 5;
                break;
        }
    }

    /**
     * Determines the event type and class from a PT1 message type.
     */
    private static void setEventFromPT1MessageType (SSLMsg msg) {

        // Every branch writes both fields, and eventType -1 marks a type that parsePT1Message will
        // flag as not to be dispatched. Types with no case, namely 0 to 5, 7 to 9 and anything
        // above 44, take the default, also -1. For example an UpdateBE frame of type 36 reaches
        // this table through version 4 and becomes eventType 1, class 0.
        switch (msg.msg_type) {

            case 6 : {
                msg.eventType = 42;
                msg.eventClass = 0;
                break;
            }
            case 10 : {
                msg.eventType = 36;
                msg.eventClass = 0;
                break;
            }
            case 11 : {
                msg.eventType = 13;
                msg.eventClass = 2;
                break;
            }
            case 12 : {
                msg.eventType = 24;
                msg.eventClass = 0;
                break;
            }
            case 13 : {
                msg.eventType = 22;
                msg.eventClass = 5;
                break;
            }
            case 14 : {
                msg.eventType = 21;
                msg.eventClass = 5;
                break;
            }
            case 15 : {
                msg.eventType = 17;
                msg.eventClass = 5;
                break;
            }
            case 16 : {
                msg.eventType = 26;
                msg.eventClass = 0;
                break;
            }
            case 17 : {
                msg.eventType = -1;
                msg.eventClass = 0;
                break;
            }
            case 18 : {
                msg.eventType = 35;
                msg.eventClass = 0;
                break;
            }
            case 19 : {
                // eventType here comes from the parsed statusState rather than a fixed value, so
                // the header must have carried field 20 for a meaningful result.
                setStatusEventType(msg);
                msg.eventClass = 0;
                break;
            }
            case 20 : {
                msg.eventType = -1;
                msg.eventClass = 0;
                break;
            }
            case 21 : {
                msg.eventType = -1;
                msg.eventClass = 0;
                break;
            }
            case 22 : {
                msg.eventType = -1;
                msg.eventClass = 0;
                break;
            }
            case 23 : {
                msg.eventType = -1;
                msg.eventClass = 0;
                break;
            }
            case 24 : {
                msg.eventType = -1;
                msg.eventClass = 0;
                break;
            }
            case 25 : {
                msg.eventType = 45;
                msg.eventClass = 0;
                break;
            }
            case 26 : {
                msg.eventType = 40;
                msg.eventClass = 0;
                break;
            }
            case 27 : {
                msg.eventType = -1;
                msg.eventClass = 0;
                break;
            }
            case 28 : {
                msg.eventType = 14;
                msg.eventClass = 2;
                break;
            }
            case 29 : {
                msg.eventType = -1;
                msg.eventClass = 0;
                break;
            }
            case 30 : {
                msg.eventType = -1;
                msg.eventClass = 0;
                break;
            }
            // Types 31 and 32 share eventType 45 with type 25 and differ only by forcing
            // statusState, 1 for 31 and 0 for 32, overwriting any state the header carried.
            case 31 : {
                msg.eventType = 45;
                msg.eventClass = 0;
                msg.statusState = 1;
                break;
            }
            case 32 : {
                msg.eventType = 45;
                msg.eventClass = 0;
                msg.statusState = 0;
                break;
            }
            case 33 : {
                // The group event comes from statusState in the same way as type 19, but in class
                // 6.
                setGroupStatusEventType(msg);
                msg.eventClass = 6;
                break;
            }
            case 34 : {
                msg.eventType = 33;
                msg.eventClass = 0;
                break;
            }
            case 35 : {
                msg.eventType = 0;
                msg.eventClass = 1;
                break;
            }
            case 36 : {
                msg.eventType = 1;
                msg.eventClass = 0;
                break;
            }
            case 37 : {
                setStatusEventType(msg);
                msg.eventClass = 3;
                break;
            }
            case 38 : {
                msg.eventType = 25;
                msg.eventClass = 0;
                break;
            }
            case 39 : {
                msg.eventType = 34;
                msg.eventClass = 0;
                break;
            }
            case 40 : {
                msg.eventType = -1;
                msg.eventClass = 0;
                break;
            }
            case 41 : {
                msg.eventType = 1;
                msg.eventClass = 1;
                break;
            }
            case 42 : {
                msg.eventType = 50;
                msg.eventClass = 0;
                break;
            }
            case 43 : {
                msg.eventType = 51;
                msg.eventClass = 0;
                break;
            }
            case 44 : {
                msg.eventType = 52;
                msg.eventClass = 0;
                break;
            }

            default: {
                msg.eventType = -1;
                msg.eventClass = 0;
                break;
            }
        }
    }

    /**
     * Parses one PT1/PT4 message from the reader into msg and returns its protocol version.
     */
    static byte parsePT1Message(DataReader pReader, SSLMsg msg) throws IOException {
        byte pt1Version = 0;
        // The mark sits before the length field, so each later reset returns here. The total
        // length, the header length and the fixed header length are therefore all counted from the
        // first byte of the length field.
        pReader.mark();

        // Rejects a frame whose declared length exceeds the bytes the reader still holds by more
        // than 10. The IOException text is built from both numbers.
        short length = pReader.readShort();
        if (length > (pReader.available() + 10))
            throw new java.io.IOException(SSLMessageKey.INVALID_MESSAGE_LENGTH.format(length, pReader.available()));

        // A header length below 8 selects the compact UpdateBE layout. A length of 8 or more
        // selects the standard layout, whose header also carries the fixed header length, flags,
        // protocol type, version and message type; for example headerLength 5 goes to
        // parsePT1UpdateBE.
        byte headerLength = pReader.readByte();
        if (headerLength < 8)
            pt1Version = parsePT1UpdateBE(pReader, msg, headerLength);
        else
            pt1Version = parsePT1StandardMsg(pReader, msg, length, headerLength);

        // Rewinding to the mark and skipping the full length leaves the reader at the next frame
        // however many bytes the sub-parser consumed. This covers a fixed header that stopped
        // early on a high field id and a variable data loop that ended because available() reached
        // zero.
        pReader.reset();
        pReader.skipBytes(length);

        // Mapping runs after parsing because it reads msg_type and statusState filled in above.
        // Versions 4 and 6 use the PT1 table and version 5 the PT4 table. Any other version still
        // uses the PT1 table when msg_type is 14, and otherwise eventType and eventClass keep
        // whatever values msg held before this call.
        if (pt1Version == 4) {
            setEventFromPT1MessageType(msg);
        } else if (pt1Version == 5) {
            setEventFromPT4MessageType(msg);
        } else if (pt1Version == 6 || msg.msg_type == 14) {
            setEventFromPT1MessageType(msg);
        }

        // A -1 from any table entry or default means the frame was consumed but is not to be
        // dispatched.
        msg.shouldBeDispatched = (msg.eventType != -1);
        return pt1Version;
    }

    /**
     * This method is used to Determine the Event from the previously set message type.
     */
    private static void setEventFromPT4MessageType(SSLMsg msg) {

        // Follows the same contract as setEventFromPT1MessageType with PT4 numbering, so one event
        // can come from different type numbers; PT4 type 1 and PT1 type 38 both give eventType 25.
        // Type 45 here gives event 1, class 0, which is where UpdateBE frames of type 45 land,
        // since parsePT1UpdateBE gives them version 5. Unlisted types, 0 included, default to -1.
        switch(msg.msg_type) {

            case 1 :  {msg.eventType = 25;  msg.eventClass = 0; break;}
            case 2 :  {msg.eventType = 42;  msg.eventClass = 0; break;}
            case 3 :  {msg.eventType = 36;  msg.eventClass = 0; break;}
            case 4 :  {msg.eventType = 14;  msg.eventClass = 2; break;}
            case 5 :  {msg.eventType = 13;  msg.eventClass = 2; break;}
            case 6 :  {msg.eventType = 22;  msg.eventClass = 5; break;}
            case 7 :  {msg.eventType = 21;  msg.eventClass = 5; break;}
            case 8 :  {msg.eventType = 17;  msg.eventClass = 5; break;}
            case 9 :  {msg.eventType = 26;  msg.eventClass = 0; break;}
            case 10 : {msg.eventType = 35;  msg.eventClass = 0; break;}
            case 11 : {msg.eventType = -1;  msg.eventClass = 0; break;}
            case 12 : {msg.eventType = -1;  msg.eventClass = 0; break;}
            case 13 : {msg.eventType = 45;  msg.eventClass = 0; break;}
            case 14 : {msg.eventType = 40;  msg.eventClass = 0; break;}
            case 15 : {msg.eventType = 0;   msg.eventClass = 1; break;}
            case 16 : {msg.eventType = 1;   msg.eventClass = 1; break;}
            case 17 : {setStatusEventType(msg);      msg.eventClass = 3; break;}
            case 18 : {msg.eventType = -1;  msg.eventClass = 0; break;}
            case 19 : {msg.eventType = -1;  msg.eventClass = 0; break;}
            case 20 : {msg.eventType = -1;  msg.eventClass = 0; break;}
            case 21 : {msg.eventType = -1;  msg.eventClass = 0; break;}
            case 22 : {setGroupStatusEventType(msg); msg.eventClass = 6; break;}
            case 23 : {msg.eventType = 34;  msg.eventClass = 0; break;}
            case 24 : {msg.eventType = 33;  msg.eventClass = 0; break;}
            case 25 : {msg.eventType = -1;  msg.eventClass = 0; break;}
            case 26 : {msg.eventType = -1;  msg.eventClass = 0; break;}
            case 27 : {msg.eventType = 44;  msg.eventClass = 0; break;}
            case 28 : {msg.eventType = -1;  msg.eventClass = 0; break;}
            case 29 : {msg.eventType = 27;  msg.eventClass = 0; break;}
            case 30 : {msg.eventType = 29;  msg.eventClass = 0; break;}
            case 31 : {msg.eventType = 32;  msg.eventClass = 0; break;}
            case 32 : {msg.eventType = 31;  msg.eventClass = 0; break;}
            case 33 : {msg.eventType = 28;  msg.eventClass = 0; break;}
            case 34 : {msg.eventType = 30;  msg.eventClass = 0; break;}
            case 35 : {msg.eventType = -1;  msg.eventClass = 0; break;}
            case 36 : {msg.eventType = 19;  msg.eventClass = 5; break;}
            case 37 : {msg.eventType = 20;  msg.eventClass = 5; break;}
            case 38 : {msg.eventType = 21;  msg.eventClass = 5; break;}
            case 39 : {msg.eventType = 23;  msg.eventClass = 5; break;}
            case 40 : {msg.eventType = 2;   msg.eventClass = 1; break;}
            case 41 : {msg.eventType = 39;  msg.eventClass = 0; break;}
            case 42 : {msg.eventType = 43;  msg.eventClass = 0; break;}
            case 43 : {msg.eventType = 46;  msg.eventClass = 0; break;}
            case 44 : {msg.eventType = 49;  msg.eventClass = 0; break;}
            case 45 : {msg.eventType = 1;   msg.eventClass = 0; break;}
            case 46 : {msg.eventType = 50;  msg.eventClass = 0; break;}
            case 47 : {msg.eventType = 51;  msg.eventClass = 0; break;}
            case 48 : {msg.eventType = 52;  msg.eventClass = 0; break;}
            case 49 : {msg.eventType = 24;  msg.eventClass = 0; break;}

            default: {msg.eventType = -1;  msg.eventClass = 0;         break;}
        }
    }

    /**
     * This method is used to parse the PT 1 Header.
     */
    private static void parsePT1ParseFixedHeader(DataReader pReader, byte pi_header_length, SSLMsg msg) throws IOException {
        byte fieldId;
        boolean stop = false;
        // offset counts bytes consumed in the fixed header, id bytes included, and is compared
        // with pi_header_length, which here is the fixed header length from parsePT1StandardMsg;
        // both are bytes.
        byte offset = 0;
        // Each pass reads one field id, then a value whose width is fixed by that id: 1, 2 or 4
        // bytes. As a do-while it always reads at least one id, and the caller only calls it with
        // a positive length.
        do {
            fieldId = pReader.readByte();
            offset++;
            switch (fieldId) {
                // These ids carry a one-byte value with no field in msg, so it is skipped to keep
                // offset in step.
                case 1 :
                case 3 :
                case 18 :
                case 30 : {
                    pReader.skipBytes(1);
                    offset++;
                    break;
                }
                case 2 : {
                    msg.statusCode = pReader.readByte();
                    offset++;
                    break;
                }
                // Ids 4, 5 and 6 read a 4-byte request id and id 13 a 1-byte one into the same
                // field, so the last of them in the header wins.
                case 4 : {
                    msg.requestId = pReader.readInt();
                    offset+=4;
                    break;
                }
                case 5 : {
                    msg.requestId = pReader.readInt();
                    offset+=4;
                    break;
                }
                case 6 : {
                    msg.requestId = pReader.readInt();
                    offset+=4;
                    break;
                }
                // The 4-byte value is read and dropped only to advance the reader and offset.
                case 7 : {
                    pReader.readInt();
                    offset+=4;
                    break;
                }
                // These ids each carry a two-byte value with no field in msg, so it is skipped.
                case 8 :
                case 9 :
                case 14 :
                case 19 :
                case 27 : {
                    pReader.skipBytes(2);
                    offset+=2;
                    break;
                }
                case 10 : {
                    msg.requestType = pReader.readByte();
                    offset++;
                    break;
                }
                case 11 : {
                    msg.priorityClass = pReader.readShort();
                    offset+=2;
                    break;
                }
                case 12 : {
                    msg.priorityCount = pReader.readInt();
                    offset+=4;
                    break;
                }
                case 13 : {
                    msg.requestId = pReader.readByte();
                    offset++;
                    break;
                }
                case 15 : {
                    msg.mount_flags = pReader.readShort();
                    offset+=2;
                    break;
                }
                case 16 : {
                    pReader.readInt();
                    offset+=4;
                    break;
                }
                case 17 : {
                    pReader.readByte();
                    offset++;
                    break;
                }
                case 20 : {
                    msg.statusState = pReader.readByte();
                    offset++;
                    break;
                }
                case 21 : {
                    msg.dataTypeFormat = pReader.readShort();
                    offset+=2;
                    break;
                }
                case 22 : {
                    msg.dataTypeDescriptor = pReader.readShort();
                    offset+=2;
                    break;
                }
                case 23 : {
                    msg.seqNo = pReader.readInt();
                    offset+=4;
                    break;
                }
                case 24 : {
                    pReader.skipBytes(4);
                    offset+=4;
                    break;
                }
                case 25 : {
                    msg.flags = pReader.readByte();
                    offset++;
                    break;
                }
                case 26 : {
                    msg.openLimit = pReader.readInt();
                    offset+=4;
                    break;
                }
                case 28 : {
                    msg.group = pReader.readInt();
                    offset+=4;
                    break;
                }
                case 29 : {
                    msg.pingInterval = pReader.readShort();
                    offset+=2;
                    break;
                }
                case 31 : {
                    msg.group2 = pReader.readInt();
                    offset+=4;
                    break;
                }
                case 32 : {
                    pReader.skipBytes(4);
                    offset+=4;
                    break;
                }
                case 33 : {
                    pReader.skipBytes(2);
                    offset+=2;
                    break;
                }
                case 35 : {
                    pReader.skipBytes(4);
                    offset+=4;
                    break;
                }
                case 37 : {
                    msg.numItems = pReader.readInt();
                    offset+=4;
                    break;
                }
                case 38 : {
                    msg.criteriaId = pReader.readInt();
                    offset+=4;
                    break;
                }
                case 39 : {
                    msg.option = pReader.readByte();
                    offset++;
                    break;
                }
                case 40 : {
                    pReader.skipBytes(1);
                    offset++;
                    break;
                }
                case 41 : {
                    pReader.skipBytes(4);
                    offset+=4;
                    break;
                }
                case 42 : {
                    pReader.skipBytes(1);
                    offset++;
                    break;
                }
                case 43 : {
                    pReader.skipBytes(4);
                    offset+=4;
                    break;
                }
                case 44 : {
                    pReader.skipBytes(1);
                    offset++;
                    break;
                }
                case 45 : {
                    pReader.skipBytes(4);
                    offset+=4;
                    break;
                }
                case 46 : {
                    pReader.skipBytes(4);
                    offset+=4;
                    break;
                }
                case 47 : {
                    pReader.skipBytes(1);
                    offset++;
                    break;
                }
                case 48 : {
                    pReader.skipBytes(4);
                    offset+=4;
                    break;
                }
                case 49 : {
                    msg.serviceId = pReader.readShort();
                    offset+=2;
                    break;
                }
                // An unlisted id of 66 or less, such as 0, 34, 36 or 50 to 66, advances offset by
                // one and parsing goes on at the next byte. The caller realigns before the
                // variable data, so a misread here does not shift the variable fields.
                default : {
                    // field ids beyond the known range end the header
                    if (fieldId > 66)
                        stop = true;
                    break;
                }
            }
        } while (offset < pi_header_length && !stop);
    }

    /**
     * This method is used to parse a Basic PT1 UpdateBE Message
     */
    private static byte parsePT1UpdateBE(DataReader pReader, SSLMsg msg,
                                          byte pi_header_length) throws IOException {
        // msg_type is the first byte after the length and header-length bytes. Type 45 gets
        // version 5 and therefore the PT4 table, and any other value gets version 4 and the PT1
        // table.
        msg.msg_type = pReader.readByte();
        if (msg.msg_type == 45)
            msg.protocolVersion = 5;
        else
            msg.protocolVersion = 4;

        // This value is provisional: protocolVersion is 4 or 5 here, so parsePT1Message always
        // overwrites it from a table.
        msg.eventType = 1;
        // Of these flags only the bit with value 2, meaning more data follows, is used.
        byte flags = pReader.readByte();

        // Reset and skip jump past the compact header to the payload, ignoring any header bytes
        // not read; with header length 5 the payload starts 5 bytes after the mark.
        pReader.reset();
        pReader.skipBytes(pi_header_length);

        // startMsg must be taken before moreData is overwritten, because it reflects what the
        // previous frame on this msg announced. If that frame set more data, this one is a
        // continuation carrying only payload bytes; otherwise it begins a new item.
        boolean startMsg = !msg.moreData;
        if ((flags & 2) != 0)
            msg.moreData = true;
        else
            msg.moreData = false;

        if (startMsg) {
            // A starting frame carries a short service id, an item name read with
            // readString(false), then data that readByteArray writes over the previous contents,
            // reusing the buffer when it is large enough.
            msg.serviceId = pReader.readShort();
            msg.itemName = pReader.readString(false);
            Pt1Pt4Parser.readByteArray(pReader, msg, true);
        } else {
            // The continuation copies only the first dataLength bytes of the old buffer, because
            // readByteArray can leave msg.data longer than dataLength. For example 100 held bytes
            // plus 40 new bytes give a 140-byte array and dataLength 140.
            byte[] data = pReader.readByteArray(true);
            byte[] tmpOVal = msg.data;
            msg.data = new byte[msg.dataLength + data.length];
            System.arraycopy(tmpOVal, 0, msg.data, 0, msg.dataLength);
            System.arraycopy(data, 0, msg.data, msg.dataLength, data.length);
            msg.dataLength = msg.dataLength + data.length;
        }
        return msg.protocolVersion;
    }

    /**
     * This method is used to parse a standard PT1 Message
     */
    private static byte parsePT1StandardMsg(DataReader pReader, SSLMsg msg, short length, byte pi_header_length) throws IOException {
        // These five single-byte fields follow the length short and header-length byte: fixed
        // header length, flags, protocol type, protocol version and message type. Any further
        // header bytes up to pi_header_length are skipped below.
        byte fixed_hdr_len = pReader.readByte();
        byte flags = pReader.readByte();
        msg.prot_type = pReader.readByte();
        msg.protocolVersion = pReader.readByte();
        msg.msg_type = pReader.readByte();

        // Rewinding and skipping puts the reader at the fixed header whatever the header length
        // says, so header bytes this method does not read are ignored.
        pReader.reset();
        pReader.skipBytes(pi_header_length);

        // Unlike the UpdateBE path, this path only records the more-data flag and does not use the
        // previous moreData value to decide how to read.
        if ((flags & 2) != 0)
            msg.moreData = true;
        else
            msg.moreData = false;

        // A fixed header length of zero, or a negative byte, skips the fixed header; otherwise the
        // loop stops once it has counted that many bytes.
        if (fixed_hdr_len > 0)
            parsePT1ParseFixedHeader( pReader, fixed_hdr_len, msg );

        // the bytes after both headers are the variable data
        int variableDataLen = length - pi_header_length - fixed_hdr_len;
        // For example a total length of 60, header length 8 and fixed header length 12 leave 40
        // bytes of tagged fields; zero or less means there is no variable part.
        if ( variableDataLen > 0 ) {
            // Repositioning from the mark again keeps the variable fields aligned even when the
            // fixed header loop consumed more or fewer bytes than fixed_hdr_len.
            pReader.reset();
            pReader.skipBytes(pi_header_length + fixed_hdr_len);
            parsePT1VariableData(pReader, msg, variableDataLen);
        }

        return msg.protocolVersion;
    }

    /**
     * This method is used to parse the PT1 Variable Data.
     */
    private static void parsePT1VariableData(DataReader pReader, SSLMsg msg, int i_msg_length) throws IOException {
        byte fieldId;
        int fieldLength;
        // offset counts the id byte, the length prefix and the value of each field. A string is
        // counted as 2 plus its character count, which equals the bytes read only when each
        // character took one byte.
        int offset = 0;
        // Reads at least one field, then stops when the reader is empty or offset reaches the
        // variable data length.
        do {
            fieldId = pReader.readByte();
            offset++;
            switch (fieldId) {
                // String fields are read with readString(true) and are counted as having a
                // two-byte length prefix.
                case 1 : {
                    msg.serviceName = pReader.readString(true);
                    offset+=(2+msg.serviceName.length());
                    break;
                }
                case 2 : {
                    msg.itemName = pReader.readString(true);
                    offset+=(2+msg.itemName.length());
                    break;
                }
                // Ids 3 and 4 both write nextName, so the later field in the frame wins.
                case 3 : {
                    msg.nextName = pReader.readString(true);
                    offset+=(2+msg.nextName.length());
                    break;
                }
                case 4 : {
                    msg.nextName = pReader.readString(true);
                    offset+=(2+msg.nextName.length());
                    break;
                }
                case 5 : {
                    msg.prevName = pReader.readString(true);
                    offset+=(2+msg.prevName.length());
                    break;
                }
                // Text fields accumulate: each id-6 value is appended, and a msg.text already
                // present from before is extended rather than replaced.
                case 6 : {
                    String tmpS = pReader.readString(true);
                    offset+=(2+tmpS.length());

                    if (msg.text == null)
                        msg.text = tmpS;
                    else
                        msg.text = msg.text.concat(tmpS);
                    break;
                }
                // A dataLength of 0 means nothing is held yet, so readByteArray fills the buffer.
                // Otherwise the new bytes are appended after the first dataLength bytes; for
                // example 30 held plus 20 new give 50.
                case 7 : {
                    byte[] data;
                    if (msg.dataLength == 0) {
                        Pt1Pt4Parser.readByteArray(pReader,msg,true);
                        offset+=(2+msg.dataLength);
                    } else {
                        data = pReader.readByteArray(true);
                        offset+=(2+data.length);
                        byte[] tmpOVal = msg.data;
                        msg.data = new byte[msg.dataLength + data.length];
                        System.arraycopy(tmpOVal, 0, msg.data, 0, msg.dataLength);
                        System.arraycopy(data, 0, msg.data, msg.dataLength, data.length);
                        msg.dataLength = msg.dataLength + data.length;
                    }
                    break;
                }
                // The string is read only so offset and the reader advance; its value is
                // discarded.
                case 8 : {
                    offset+=(2+pReader.readString(true).length());
                    break;
                }
                case 9 : {
                    msg.userName = pReader.readString(true);
                    offset+=(2+msg.userName.length());
                    break;
                }
                // Id 10 tests msg.data for null rather than checking dataLength. With no buffer it
                // adopts the new array as is; with any buffer, even one whose dataLength is 0, it
                // appends after the first dataLength bytes.
                case 10 : {
                    byte[] data = pReader.readByteArray(true);
                    offset+=(2+data.length);

                    if (msg.data == null) {
                        msg.data = data;
                        msg.dataLength = data.length;
                    } else {
                        byte[] tmpOVal = msg.data;
                        msg.data = new byte[msg.dataLength + data.length];
                        System.arraycopy(tmpOVal, 0, msg.data, 0, msg.dataLength);
                        System.arraycopy(data, 0, msg.data, msg.dataLength, data.length);
                        msg.dataLength = msg.dataLength + data.length;
                    }
                    break;
                }
                case 12 : {
                    msg.applicationKey = pReader.readString(true);
                    offset+=(2+msg.applicationKey.length());
                    break;
                }
                case 13 : {
                    msg.position = pReader.readString(true);
                    offset+=(2+msg.position.length());
                    break;
                }
                case 14 : {
                    msg.instanceId = pReader.readString(true);
                    offset+=(2+msg.instanceId.length());
                    break;
                }
                case 15 : {
                    offset+=(2+pReader.readString(true).length());
                    break;
                }
                // Id 17 also writes itemName, so it replaces a name from id 2 if it comes later in
                // the frame.
                case 17 : {
                    msg.itemName = pReader.readString(true);
                    offset+=(2+msg.itemName.length());
                    break;
                }
                case 18 : {
                    msg.applicationName = pReader.readString(true);
                    offset+=(2+msg.applicationName.length());
                    break;
                }
                case 19 : {
                    msg.hostName = pReader.readString(true);
                    offset+=(2+msg.hostName.length());
                    break;
                }
                // Any other id, 11 and 16 included, is read as a two-byte length followed by that
                // many bytes, which are skipped; a field of 6 value bytes advances offset by 8
                // counting the length prefix.
                default: {
                    fieldLength = pReader.readShort();
                    pReader.skipBytes(fieldLength);
                    offset+=(2+fieldLength);
                    break;
                }
            }
        } while ( pReader.available() > 0  &&  offset < i_msg_length );
    }

    /**
     * This method is used to copy data from DataReader to the msg buffer.
     */
    private static int readByteArray(DataReader  pReader, SSLMsg msg, boolean twoBytes) throws OutOfBoundsException{

        // Both callers pass true for twoBytes, and the size that readSize returns sets both how
        // many bytes are read and the new dataLength.
        short mSize = pReader.readSize(twoBytes);

        // The existing buffer is reused when it is large enough, so msg.data.length can exceed
        // dataLength, and only dataLength marks the valid bytes. For example a 200-byte buffer
        // reading 50 bytes is kept, dataLength becomes 50, and bytes 50 to 199 keep their old
        // contents.
        if((msg.data == null) || (mSize > msg.data.length)) {
            msg.data = new byte[mSize];
        }

        pReader.readFully(msg.data, mSize);
        msg.dataLength = mSize;
        return mSize;
    }
}

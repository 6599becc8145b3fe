package com.selnono.ssl.java;

import com.selnono.io.DataArrayWriter;
import com.selnono.io.DataWriter;
import com.selnono.ipc.Transport;
import com.selnono.ipc.TransportData;
import com.selnono.ssl.SSL;
import com.selnono.ssl.SSLMessageKey;
import com.selnono.ssl.SSLMsg;
import com.selnono.ssl.SapiException;
import com.selnono.ssl.SinkMountOptions;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Static encoders for PT1 (version 4) and PT4 (version 5) messages. Each encoder takes a buffer
 * from the transport and writes a header with a zero length. It then adds fields, and finishEncode
 * back-patches the length and flags before the message is sent. Every encode method sends what it
 * builds itself and returns nothing.
 */
final class Pt1Pt4Encoder
{    
    /**
     * Suffix for generated sink instance names on versions other than 5. It starts at 1, is shared
     * by every mount made through this class, and is never reset.
     */
    private static int Snk_num_instanceid = 1;

    public static void encodePubMsg(Transport dataSocket, byte protocolVersion,
            SSLMsg sslMsg) throws SapiException
    {
        try
        {
            switch (sslMsg.eventType)
            {
            case 0:
                encodeItemImage(protocolVersion, dataSocket, sslMsg);
                break;

            case 1:
                // A nonzero service id selects the compact format of encodeItemBeUpdate, which
                // uses no field codes and no standard header.
                if (sslMsg.serviceId != 0)
                    encodeItemBeUpdate(protocolVersion, dataSocket, sslMsg);
                else
                    encodeItemUpdate(protocolVersion, dataSocket, sslMsg);
                break;

            case 2:
                // PT1 has no message type for event 2, so on version 4 an unsolicited image goes
                // out as a normal image. The caller's message keeps event type 0 afterwards.
                if (protocolVersion == 4)
                {
                    sslMsg.eventType = 0;
                    encodeItemImage(protocolVersion, dataSocket, sslMsg);
                } else
                    encodeUnsolicitedItemImage(protocolVersion, dataSocket,
                            sslMsg);
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Event types 3 to 7 share one message type in both tables, so the header alone
                // does not tell them apart.
                encodeGroupStatus(protocolVersion, dataSocket, sslMsg);
                break;

            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // Event types 8 to 12 likewise share one message type in both tables.
                encodeItemStatus(protocolVersion, dataSocket, sslMsg);
                break;

            case 13:
                encodeInsertAck(protocolVersion, dataSocket, sslMsg);
                break;

            case 14:
                encodeInsertNak(protocolVersion, dataSocket, sslMsg);
                break;

            case 24:
            	// Version 5 uses the PT4 table, which has no message type for event 24. The access
            	// lock is therefore converted to permission data and sent as event 39 instead.
            	if (protocolVersion == 5)
            	{
            		  //simulate a PermData msg
            		
            		  // get existing byte[]
            		  byte[] data = sslMsg.data;
            		  // Keep the caller's data and length so they can be put back once the
            		  // permission data has been sent.
            		  int dataLength = sslMsg.dataLength;
            		  
            		  // convert to internal array & convert back to byte[]
            		  Vector permDataCtrls = AccessControl.convertAccessLockToPermDataAccessControls (data, sslMsg.dataLength);
            		  sslMsg.data = AccessControl.convertPermDataAccessControlsToBytes(sslMsg.serviceName, permDataCtrls);
            		  sslMsg.dataLength = sslMsg.data.length;
            		  
            		  // now encode as permData
            		  sslMsg.eventType = 39;
            		  encodePermissionData(protocolVersion, dataSocket, sslMsg);
            		  
            		  // restore original content
            		  sslMsg.data = data;
            		  sslMsg.dataLength = dataLength;
            		  sslMsg.eventType = 24;     
            	}
            	else
                	encodeAccessLock(dataSocket, protocolVersion, sslMsg);
                break;

            case 25:
                encodeBroadcast(dataSocket, protocolVersion, sslMsg);
                break;

            case 27:
                encodeCriteriaAck(dataSocket, protocolVersion, sslMsg);
                break;

            case 28:
                encodeCriteriaAddItems(dataSocket, protocolVersion, sslMsg);
                break;

            case 30:
                encodeCriteriaDeleteItems(dataSocket, protocolVersion, sslMsg);
                break;

            case 32:
                encodeCriteriaNak(dataSocket, protocolVersion, sslMsg);
                break;

            case 33:
                encodeGroupId(protocolVersion, dataSocket, sslMsg);
                break;

            case 34:
                encodeGroupMerge(protocolVersion, dataSocket, sslMsg);
                break;

            case 39:
                encodePermissionData(protocolVersion, dataSocket, sslMsg);
                break;

            case 42:
                encodeRename(protocolVersion, dataSocket, sslMsg);
                break;

            case 43:
                encodeSrcImageReqThrottle(protocolVersion, dataSocket, sslMsg);
                break;

            case 44:
                encodeLoad(protocolVersion, dataSocket, sslMsg);
                break;

            case 45:
                encodeServiceInfo(protocolVersion, dataSocket, sslMsg);
                break;

            case 49:
                encodeCriteriaInfo(dataSocket, protocolVersion, sslMsg);
                break;

            default:
                // An empty name means the event number itself is unknown, so the number is
                // reported instead.
                String eventString = SSL.eventTypeString(sslMsg.eventType);
                if (eventString.equals(""))
                {
                    throw new SapiException(
                            SSLMessageKey.INVALID_PUB_UNKNOWN_EVENT
                                    .format(sslMsg.eventType));
                }
                else
                {
                    throw new SapiException(
                            SSLMessageKey.INVALID_PUB_EVENT
                                    .format(eventString));
                }
            }
        } catch (IOException ioe)
        {
            // IOExceptions from the transport and from the item count checks come out as
            // SapiException. Unchecked exceptions are not caught here.
            throw new SapiException(ioe);
        }
    }

    public static void encodeSubMsg(Transport dataSocket, byte protocolVersion,
            SSLMsg sslMsg) throws SapiException
    {
        // encode sslmsg into byte array
        try
        {
            // Publisher-side events have no case here and end in default, just as subscriber-side
            // events do in encodePubMsg.
            switch (sslMsg.eventType)
            {
            // need to close item stream
            case 26:
                encodeClose(dataSocket, protocolVersion, sslMsg);
                break;

            case 29:
                encodeCriteriaClose(dataSocket, protocolVersion, sslMsg);
                break;

            case 31:
                encodeCriteriaOpen(dataSocket, protocolVersion, sslMsg);
                break;

            // initial message from a consumer
            case 35:
                encodeOpen(protocolVersion, dataSocket, sslMsg);
                break;

            // need to insert data item
            case 36:
                encodeInsert(protocolVersion, dataSocket, sslMsg);
                break;

            // setting or changing the priority 
            case 40:
                encodePriority(protocolVersion, dataSocket, sslMsg);
                break;

            case 46:
                encodeSrcServerMode(protocolVersion, dataSocket, sslMsg);
                break;

            case 48:
                // Event 48 maps to the same message type as 26 in both tables, so both are sent as
                // a plain close.
                encodeClose(dataSocket, protocolVersion, sslMsg);
                break;

            // Rejected before anything is written or sent.
            case 50:
                // dictionary download is not supported by this protocol
                throw new SapiException(
                        SSLMessageKey.DICT_DOWNLOAD_NOT_SUPPORTED
                                .format(IpcMsgs.protocolVersionString(protocolVersion)));

            default:
                // Same reporting rule as in encodePubMsg: an empty name means an unknown number.
                String eventString = SSL.eventTypeString(sslMsg.eventType);
                if (eventString.equals(""))
                {
                    throw new SapiException(
                            SSLMessageKey.INVALID_SUB_UNKNOWN_EVENT
                                    .format(sslMsg.eventType));
                }
                else
                {
                    throw new SapiException(
                            SSLMessageKey.INVALID_SUB_EVENT
                                    .format(eventString));
                }
            }

        } catch (IOException ioe)
        {
            throw new SapiException(ioe);
        }
    }

    /**
     * Returns the PT1 message type enumeration for a specified event type,
     * or -1 if the event type has no PT1 message type.
     */
    public static byte pt1MessageType(byte eventType)
    {
        // Several events share a type here: 17 and 20, 18 and 21, 26 and 48. Event codes of 100
        // and above must stay within the byte range of the parameter.
        switch (eventType)
        {
        case 0:
            return 35;
        case 1:
            return 36;
        case 2:
            return -1;
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            return 33;
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            return 37;
        case 13:
            return 11;
        case 14:
            return 28;
        case 15:
        case 16:
            return -1;
        case 17:
            return 15;
        case 18:
            return 14;
        case 19:
            return -1;
        case 20:
            return 15;
        case 21:
            return 14;
        case 22:
            return 13;
        case 23:
            return -1;
        case 24:
            return 12;
        case 25:
            return 38;
        case 26:
            return 16;
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
            return -1;
        case 33:
            return 34;
        case 34:
            return 39;
        case 35:
            return 18;
        case 36:
            return 10;
        case 37:
        case 38:
        case 39:
            return -1;
        case 40:
            return 26;
        case 41:
            return -1;
        case 42:
            return 6;
        case 43:
        case 44:
            return -1;
        case 45:
            return 31;
        case 46:
        case 47:
            return -1;
        case 48:
            return 16;
        case 49:
        case 50:
        case 51:
        case 52:
            return -1;
        case 100:
            return 24;
        case 101:
            return 25;
        case 102:
            return 22;
        case 103:
            return 23;
        case 104:
            return 31;
        case 105:
            return 32;
        default:
        }

        return -1;
    }

    /**
     * Returns the PT4 message type for a specified event type, or -1 if the
     * event type has no PT4 message type.
     */
    public static byte pt4MessageType(byte eventType)
    {
        // Event 24 has no type in this table, which is why encodePubMsg rewrites access locks as
        // permission data for version 5. Events 100, 101, 104 and 105 have none either.
        switch (eventType)
        {
        case 0:
            return 15;
        case 1:
            return 16;
        case 2:
            return 40;
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            return 22;
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            return 17;
        case 13:
            return 5;
        case 14:
            return 4;
        case 15:
        case 16:
            return -1;
        case 17:
            return 8;
        case 18:
            return 7;
        case 19:
            return 36;
        case 20:
            return 8;
        case 21:
            return 7;
        case 22:
            return 6;
        case 23:
        case 24:
            return -1;
        case 25:
            return 1;
        case 26:
            return 9;
        case 27:
            return 29;
        case 28:
            return 33;
        case 29:
            return 30;
        case 30:
            return 34;
        case 31:
            return 32;
        case 32:
            return 31;
        case 33:
            return 24;
        case 34:
            return 23;
        case 35:
            return 10;
        case 36:
            return 3;
        case 37:
        case 38:
            return -1;
        case 39:
            return 41;
        case 40:
            return 14;
        case 41:
            return -1;
        case 42:
            return 2;
        case 43:
            return 42;
        case 44:
            return 27;
        case 45:
            return 13;
        case 46:
            return 43;
        case 47:
            return -1;
        case 48:
            return 9;
        case 49:
            return 44;
        case 50:
        case 51:
        case 52:
        case 100:
        case 101:
            return -1;
        case 102:
            return 11;
        case 103:
            return 12;
        case 104:
        case 105:
            return -1;
        default:
        }

        return -1;
    }

    /**
     * Returns the message type for a specified protocol version and event
     * type: version 4 uses the PT1 message types, all others the PT4 ones.
     */
    public static byte messageType(byte version, byte eventType)
    {
        if (version == 4)
            return pt1MessageType(eventType);
        else
            return pt4MessageType(eventType);
    }

    /**
     * Builds and sends the sink mount as a single message.
     */
    static void encodeSinkMount(Transport dataSocket, int protocolVersion,
            SinkMountOptions options) throws IOException, SapiException
    {
        // local host address and name
        String address = "Unknown";
        String localhost = address;
        String userName = null;
        String appKey = null;
        String position = null;

        // If the address lookup itself is denied, both values stay "Unknown". If only the name
        // lookup is denied, the numeric address stands in for the host name. UnknownHostException
        // is an IOException and leaves the method.
        try
        {
            address = InetAddress.getLocalHost().getHostAddress();
            localhost = InetAddress.getLocalHost().getHostName();
        } catch (SecurityException se)
        {
            // fall back to the address when the host name may not be looked up
            localhost = address;
        }

        userName = options.getTriarchUserName();
        appKey = options.getTriarchApplicationKey();
        position = options.getTriarchPosition();

        // A user name without '@' gets the host appended, so "user" on host "h1" becomes
        // "user@h1".
        if (userName.indexOf('@') == -1)
            userName = userName.concat("@").concat(localhost);

        // instance
        String dfltInstance = null;
        if (options.isSet((byte) 6))
        {
            dfltInstance = options.getString((byte) 6);
        }

        // calculate size
        int readerIndex = 0;
        // The application key is counted twice at 3 + length, because version 5 writes it under
        // both field 12 and field 18. Field 12 is written even for a null key, as a zero-length
        // string. Example: user "u@h", key "k", position "p", host "h" give 38 + 3 + 8 + 4 + 4 =
        // 57.
        int rmtsize = 38 // fixed length fields
                + userName.length() // user name string
                + 2 * (3 + (appKey == null ? 0 : appKey.length())) // application key fields
                + 3 + position.length() // position field
                + 3 + localhost.length(); // host name field

        // The default instance adds 3 + length only when option 6 is set.
        rmtsize += dfltInstance == null ? 0 : 3 + dfltInstance.length();

        // default put everything into one packet
        TransportData message = dataSocket.getTransportData(rmtsize);

        DataWriter writer = message.getWriter();
        readerIndex = writer.position();

        // retrieve protocol
        if (protocolVersion > 1)
            encodeHeader((byte) 5, writer, (byte) 22);
        else
            encodeHeader((byte) 4, writer, (byte) 22);

        int flags = 0;
        flags += encodeShort(writer, (byte) 8, (short) -1);
        flags += encodeShort(writer, (byte) 15, (short) options.getFlags());
        flags += encodeByte(writer, (byte) 13,
                (byte) 0);
        
        // Option 20 goes out as a short in field 29 only when set. The cast keeps just the low 16
        // bits.
        if (options.isSet((byte) 20))
        {
            flags += encodeShort(writer, (byte) 29,
                    (short)options.getInt((byte) 20));
        }
        // These version 5 fields are written without being added to flags.
        if (protocolVersion == 5)
        {
            encodeByte(writer, (byte) 42, (byte) 1);
            encodeInt(writer, (byte) 41, 0);
            encodeInt(writer, (byte) 45, 0);
        }

        encodeString(writer, (byte) 9, userName);
        encodeString(writer, (byte) 12, appKey);
        encodeString(writer, (byte) 13, position);
        if (protocolVersion == 5)
        {
            if (dfltInstance != null)
                encodeString(writer, (byte) 14, dfltInstance);
            if (appKey != null)
                encodeString(writer, (byte) 18, appKey);
            encodeString(writer, (byte) 19, localhost);
        } else
        {
            StringBuilder sbuf = new StringBuilder(40);
            // Versions other than 5 send the instance as host.instance. With no instance, or an
            // empty one, they send host.N from the shared counter, so the first such mount sends
            // host.1.
            if (dfltInstance != null && !dfltInstance.equals(""))
            {
                sbuf.append(localhost);
                sbuf.append('.');
                sbuf.append(dfltInstance);
            } else
            {
                sbuf.append(localhost);
                sbuf.append('.');
                // Post-increment: the counter advances for every mount that takes this branch.
                sbuf.append(Snk_num_instanceid++);
            }
            encodeString(writer, (byte) 14, sbuf.toString());
        }

        finishEncode(writer, readerIndex, flags, false);
        dataSocket.sendMessage(message);
    }

    static void encodeClose(Transport dataSocket, byte version, SSLMsg msg)
            throws IOException
    {
        int readerIndex;

        // Room is reserved for both name fields even though empty names are left out below.
        int outlen = getHeaderSize(version) + // appropriate msg header
                3 + // service name field
                msg.serviceName.length() + // length of service name
                3 + // item name field
                msg.itemName.length(); // length of item name

        TransportData message = dataSocket.getTransportData(outlen);

        DataWriter writer = message.getWriter();
        readerIndex = writer.position();

        encodeHeader(version, writer, msg.eventType);

        // if service name is available add to internalItem
        if (msg.serviceName.length() > 0)
        {
            encodeString(writer, (byte) 1, msg.serviceName);
        }
        if (msg.itemName.length() > 0)
        {
            encodeString(writer, (byte) 2, msg.itemName);
        }

        finishEncode(writer, readerIndex, 0, false);
        dataSocket.sendMessage(message);
    }

    static void encodeOpen(byte protocolVersion, Transport dataSocket,
            SSLMsg msg) throws IOException, SapiException
    {
        // create buffer
        int outlen = getHeaderSize(protocolVersion) + // appropriate msg header
                15 + // request type, request id and priority fields
                3 + // length of service name fields
                msg.serviceName.length() + // length of service name field
                3 + // length of item name fields
                msg.itemName.length(); // length of item name field

        // check length
        Pt1beEncoder.checkItemNameLength(msg.itemName.length());

        // create message buffer
        TransportData message = dataSocket.getTransportData(outlen);

        // reset variables
        int flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        // Set up the header for a item_open.
        encodeHeader(protocolVersion, writer, msg.eventType);

        // Get Request Attributes
        if (msg.requestType != 2)
            flags += encodeByte(writer, (byte) 10, (byte) msg.requestType);
        // Optional fields: a request type of 2, a zero request id and non-positive priorities are
        // left out, and only fields that are written add to flags.
        if (msg.requestId != 0)
            flags += encodeInt(writer, (byte) 4, msg.requestId);
        if (msg.priorityClass > 0)
            flags += encodeShort(writer, (byte) 11, msg.priorityClass);
        if (msg.priorityCount > 0)
            flags += encodeInt(writer, (byte) 12, msg.priorityCount);

        // Add Service Name and Item Name
        encodeString(writer, (byte) 1, msg.serviceName);
        encodeString(writer, (byte) 2, msg.itemName);

        finishEncode(writer, readerIndex, flags, false);
        dataSocket.sendMessage(message);
    }

    static void encodePing(byte version, Transport dataSocket)
            throws IOException
    {
        TransportData message = dataSocket.getTransportData(getHeaderSize(version));
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, (byte) 103);
        finishEncode(writer, readerIndex, 0, false);

        dataSocket.sendMessage(message);
    }

    static void encodeSourceTableReq(byte version, Transport dataSocket)
            throws IOException
    {
        int outlen = getHeaderSize(version);

        TransportData message = dataSocket.getTransportData(outlen);

        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        // Event 100 likewise has a type only in the PT1 table.
        encodeHeader(version, writer, (byte) 100);

        finishEncode(writer, readerIndex, 0, false);
        dataSocket.sendMessage(message);
    }

    static void encodePriority(byte version, Transport dataSocket,
            SSLMsg sslMsg) throws IOException
    {
        int outlen = getHeaderSize(version) + // common header length
                8 + // length of priority class and count fields
                3 + // length of service name fields
                sslMsg.serviceName.length() + // length of service name
                3 + // length of item name fields
                sslMsg.itemName.length(); // length of item name

        // create message buffer
        TransportData message = dataSocket.getTransportData(outlen);

        int flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        // Set up the header.
        encodeHeader(version, writer, sslMsg.eventType);

        // Get attributes
        flags += encodeShort(writer, (byte) 11, sslMsg.priorityClass);
        flags += encodeInt(writer, (byte) 12, sslMsg.priorityCount);

        encodeString(writer, (byte) 1, sslMsg.serviceName);
        encodeString(writer, (byte) 2, sslMsg.itemName);

        finishEncode(writer, readerIndex, flags, false);
        dataSocket.sendMessage(message);
    }

    static void encodeInsert(byte version, Transport dataSocket, SSLMsg sslMsg)
            throws SapiException, IOException
    {
        int outputLen = getHeaderSize(version) + // msg header
                1 + // length used for request type fld
                4 + // length of request id
                3 + // length of service name fields
                sslMsg.serviceName.length() + // length of variable length str
                3 + // length of item name fields
                sslMsg.itemName.length() + // length of variable length str
                3 + sslMsg.dataLength; // length of id and data fields

        // check for empty insert
        if (sslMsg.data == null)
            throw new SapiException(SSLMessageKey.EMPTY_INSERT.format());

        // create message buffer
        TransportData message = dataSocket.getTransportData(outputLen);

        // reset flag
        int out_flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        // Set up the header for a item_insert.
        encodeHeader(version, writer, sslMsg.eventType);

        // The insert writes its request id under field 5, even when zero.
        out_flags += encodeInt(writer, (byte) 5, sslMsg.requestId);

        // Add service_name and item_name
        encodeString(writer, (byte) 1, sslMsg.serviceName);
        encodeString(writer, (byte) 2, sslMsg.itemName);

        // encode potentially fragmented data
        encodeFragmentedData(dataSocket, message, version, sslMsg,
                readerIndex, out_flags);
    }

    static final void encodeCriteriaOpen(Transport dataSocket, byte version,
            SSLMsg sslMsg) throws IOException
    {
        int outlen = getHeaderSize(version) + // appropriate msg header
                3 + // length of criteria flags
                9 + // length of request id and send data fields
                sslMsg.serviceName.length() + // length of variable service
                                              // length
                3 + // length of item name fields
                sslMsg.itemName.length(); // length of variable length string

        // create message buffer
        TransportData message = dataSocket.getTransportData(outlen);

        // reset flag
        int flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        // Set up the header for a criteria open.
        encodeHeader(version, writer, sslMsg.eventType);

        flags += encodeByte(writer, (byte) 39, sslMsg.flags);
        if (sslMsg.requestId > 0)
        {
            // request id is optional (allowed to be zero)
            flags += encodeInt(writer, (byte) 6, sslMsg.requestId);
        }
        flags += encodeByte(writer, (byte) 47, (byte) 0);

        // Add Item Name and Service Name
        encodeString(writer, (byte) 17, sslMsg.itemName);
        encodeString(writer, (byte) 1, sslMsg.serviceName);

        finishEncode(writer, readerIndex, flags, false);
        dataSocket.sendMessage(message);
    }

    static final void encodeCriteriaClose(Transport dataSocket, byte version,
            SSLMsg sslMsg) throws IOException
    {
        int outlen = getHeaderSize(version) + // appropriate msg header
                5 + // length of criteria id field
                3 + // length of service name fields
                sslMsg.serviceName.length();

        // create and send message
        TransportData message = dataSocket.getTransportData(outlen);

        // reset flag
        int flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        // Set up the header for a criteria close.
        encodeHeader(version, writer, sslMsg.eventType);

        flags += encodeInt(writer, (byte) 38, sslMsg.criteriaId);
        encodeString(writer, (byte) 1, sslMsg.serviceName);

        // save message length and "finish" the header
        finishEncode(writer, readerIndex, flags, false);
        dataSocket.sendMessage(message);
    }

    static void encodeSrcTable(byte version, Transport dataSocket,
            ServiceTable table) throws IOException
    {
        ServiceTableEntry entry;

        // 3 covers the data field code and length, and 1 the count byte. Each service then adds 3
        // + name length for its length, format and stale bytes. Example: services "A" and "BCD"
        // need header + 4 + 4 + 6.
        int outputLen = getHeaderSize(version) + // appropriate msg header
                3 + // data field code and length
                1; // num items

        // calculate message size
        Collection itemCollect = table.services();
        Iterator itemIter;
        itemIter = itemCollect.iterator();

        int num_items = 0;

        // This first pass only counts and sizes. The count byte comes from it, so the second pass
        // must see the same services.
        for (; itemIter.hasNext(); num_items++)
        {
            entry = (ServiceTableEntry) itemIter.next();
            outputLen += 3 + // length of service entry fields
                    entry._serviceName.length();
        }

        // create a message buffer
        TransportData message = dataSocket.getTransportData(outputLen);
        DataWriter out_writer = message.getWriter();
        int readerIndex = out_writer.position();

        // Event 101 has a message type only in the PT1 table, so for version 5 encodeHeader throws
        // here.
        encodeHeader(version, out_writer, (byte) 101);

        // We need to build up a separate byte array out of the following info.
        DataArrayWriter array = new DataArrayWriter(outputLen
                - getHeaderSize(version) - 3);

        // Loop through the list, adding each name to the byte array.
        array.writeByte(num_items);
        itemIter = itemCollect.iterator();
        while (itemIter.hasNext())
        {
            entry = (ServiceTableEntry) itemIter.next();
            array.writeByte(entry._serviceName.length());
            array.writeBytes(entry._serviceName);
            array.writeByte(entry._dataFormat);
            // A stale service is sent as 0 and any other as 1.
            array.writeByte((entry._stale ? 0 : 1));
        }

        // create SSLMsg
        SSLMsg _src_table = new SSLMsg();
        // A scratch message carries the table so encodeFragmentedData can split it. Its event type
        // 101 heads any further fragments.
        _src_table.eventType = 101;
        _src_table.dataLength = array.used();
        array.flip();
        _src_table.data = array.getBytes();

        // Finishing sending the submessages
        encodeFragmentedData(dataSocket, message, version, _src_table,
                readerIndex, 0);
    }

    /**
     * Writes its header by hand rather than through encodeHeader. The header length byte is 8 for
     * every version, and no extra int is written for version 4.
     */
    static void encodeSinkMountAck(byte version, Transport dataSocket,
            int openLimit, byte responseFlags, String instance_id, String appkey,
            short pingInterval, short snk_mount_flags, String username)
            throws IOException
    {
        // The user name always gets "@host" appended here, unlike encodeSinkMount, which appends
        // only when '@' is missing.
        String address = username + "@" + InetAddress.getLocalHost().getHostName();

        if (appkey == null)
            appkey = "";
        if (instance_id == null)
            instance_id = "";

        // The null key and instance were turned into empty strings above, so each adds only its
        // 3-byte field header here.
        int outlen = 38 + appkey.length()
                + 3 + instance_id.length()
                + 3 + address.length();

        TransportData message = dataSocket.getTransportData(outlen);
        DataWriter writer = message.getWriter();
        int flags = 0;
        int readerIndex = writer.position();

        // reserve message length
        writer.writeShort(0);

        writer.writeByte(8);
        writer.writeByte(0);
        writer.writeByte(0);

        // protocol type, writes a byte
        if (version > 4)
            writer.writeByte(4);
        else
            writer.writeByte(1);

        // set version, writes a byte
        if (version == 0)
            version = 5;
        // Version 0 has been replaced by 5 just above, so it is sent and handled as version 5 from
        // here on. Message types 8 and 15 are the PT4 and PT1 types for event 17.
        writer.writeByte(version);

        // set message type, writes a byte
        if (version == 5)
            writer.writeByte(8);
        else
            writer.writeByte(15);

        // Write out "response flag"
        if (responseFlags > 0)
            flags += encodeByte(writer, (byte) 13, responseFlags);

        // writes: open limit
        flags += encodeInt(writer, (byte) 26, openLimit);

        if (version != 5)                                              
        {
          flags += encodeByte(writer, (byte) 30, (byte) -1);
        }
        
        if (version == 4)
        {
        	encodeString(writer, (byte) 16, address);
        }
        else
        {
        	flags += encodeShort(writer, (byte) 29, pingInterval);
          flags += encodeByte(writer, (byte) 42, (byte) 1);
          flags += encodeInt(writer, (byte) 41, 0);

          flags += encodeShort(writer, (byte) 15, snk_mount_flags);
          flags += encodeInt(writer, (byte) 45, 100);
          // An empty instance or key is left out rather than sent as a zero-length field.
          if (instance_id.length() > 0)
            encodeString(writer, (byte) 14, instance_id);

          if (appkey.length() != 0)
            encodeString(writer, (byte) 18, appkey);

          encodeString(writer, (byte) 19, address);
      }

      // gather the payload up
      finishEncode(writer, readerIndex, flags, false);
      dataSocket.sendMessage(message);
    }

    static final void encodeSessionRejected(byte version, Transport dataSocket,
            SSLMsg sslMsg) throws IOException
    {
        // buffer to hold reply message
        int outlen = getHeaderSize(version) + // msg header length
                4 + // status code and request type fields
                3 + // length of request info fields
                sslMsg.text.length(); // length of info string

        // create message buffer
        TransportData message = dataSocket.getTransportData(outlen);

        int flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        // create a header for Reject session
        encodeHeader(version, writer, sslMsg.eventType);

        // no statusState needed
        flags += encodeByte(writer, (byte) 2, sslMsg.statusCode);
        // The request id is sent cut to one byte in field 13, and only when nonzero.
        if (sslMsg.requestId != 0)
            flags += encodeByte(writer, (byte) 13,
                    (byte) sslMsg.requestId);
        encodeString(writer, (byte) 6, sslMsg.text);

        finishEncode(writer, readerIndex, flags, false);
        dataSocket.sendMessage(message);
    }

    static final void encodeSessionDismount(byte version, Transport dataSocket,
            SSLMsg sslMsg) throws IOException
    {
        // Version 4 first sends a session rejected under event type 21 before the dismount below.
        // The message keeps event type 21, and that type is used for the following header.
        if (version == 4)
        {
            sslMsg.eventType = 21;
            encodeSessionRejected(version, dataSocket, sslMsg);
        }

        // buffer to hold reply message
        int outlen = getHeaderSize(version) + // msg header length
                2 + // length of dismount flag field
                3 + // length of request info fields
                sslMsg.text.length(); // length of info string;

        // create message buffer
        TransportData message = dataSocket.getTransportData(outlen);

        int flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        // create header
        encodeHeader(version, writer, sslMsg.eventType);

        // no statusState needed
        flags += encodeByte(writer, (byte) 44, (byte) 1);

        // Empty text is left out, although outlen above reserves its 3 bytes.
        if (sslMsg.text.length() > 0)
            encodeString(writer, (byte) 6, sslMsg.text);

        finishEncode(writer, readerIndex, flags, false);
        dataSocket.sendMessage(message);
    }

    static final void encodeServiceInfo(byte version, Transport dataSocket,
            SSLMsg sslMsg) throws IOException
    {
        int outlen = getHeaderSize(version) + // appropriate msg header
                10 + // service state, open limit and format fields
                3 + // length of name fields
                sslMsg.serviceName.length();

        // create message buffer
        TransportData message = dataSocket.getTransportData(outlen);
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();
        int flags = 0;

        // Version 4 has no service info type. State 1 picks event 104 and any other state 105.
        // None of the state, limit or format fields are written, so flags stays 0.
        if (version == 4)
        {
            // generate up or down from state info
            if (sslMsg.statusState == 1)
                encodeHeader(version, writer, (byte) 104);
            else
                encodeHeader(version, writer, (byte) 105);
        } else
        {
            // create a header for "common" fields
            encodeHeader(version, writer, (byte) 45);

            // state, accepting
            flags += encodeByte(writer, (byte) 20,
                    sslMsg.statusState);
            flags += encodeInt(writer, (byte) 26, sslMsg.openLimit);
            flags += encodeShort(writer, (byte) 21,
                    sslMsg.dataTypeFormat);
        }

        // service name (common)
        encodeString(writer, (byte) 1, sslMsg.serviceName);

        finishEncode(writer, readerIndex, flags, false); // save message len
        dataSocket.sendMessage(message);
        return;
    }

    /***************************************************************************
     * Encode functions for Each Event Type
     **************************************************************************/
    static final void encodeItemImage(byte version, Transport dataSocket,
            SSLMsg sslMsg) throws IOException
    {
        // header field
        int outlen = getHeaderSize(version)
                + 28 // fixed length fields
                + 15 // string field codes and lengths
                + sslMsg.serviceName.length()
                + sslMsg.itemName.length()
                + sslMsg.dataLength;

        // count header fields for optional and variable length (null?)
        // fields
        if (sslMsg.nextName != null)
            outlen += sslMsg.nextName.length();
        // Next and previous names add only their length here. Their 3-byte field headers are part
        // of the 15 above (service, item, next, previous and data field), while text adds its own
        // 3.
        if (sslMsg.prevName != null)
            outlen += sslMsg.prevName.length();
        if (sslMsg.text != null)
            outlen += 3 + sslMsg.text.length();

        // generate a suitable buffer to hold the outgoing msg
        TransportData message = dataSocket.getTransportData(outlen);

        int flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);
        // The service id is written only when nonzero.
        if (sslMsg.serviceId != 0)
            flags += encodeShort(writer, (byte) 49,
                    sslMsg.serviceId);

        // encode message fields
        flags += encodeByte(writer, (byte) 20, sslMsg.statusState);
        flags += encodeByte(writer, (byte) 2, sslMsg.statusCode);
        flags += encodeShort(writer, (byte) 21, sslMsg.dataTypeFormat);
        flags += encodeShort(writer, (byte) 22, sslMsg.dataTypeDescriptor);
        flags += encodeInt(writer, (byte) 28, sslMsg.group);

        // version 5 only
        if (version == 5)
        {
            flags += encodeInt(writer, (byte) 23, sslMsg.seqNo);
        }

        if ((sslMsg.requestId != 0) || (version == 5))
        {
            // version 5 always writes the request id
            flags += encodeInt(writer, (byte) 4, sslMsg.requestId);
        }

        encodeString(writer, (byte) 1, sslMsg.serviceName);
        encodeString(writer, (byte) 2, sslMsg.itemName);
        encodeString(writer, (byte) 4, sslMsg.nextName);
        encodeString(writer, (byte) 5, sslMsg.prevName);
        if (sslMsg.text.length() > 0)
            encodeString(writer, (byte) 6, sslMsg.text);

        // if we have a data buffer add it to the outgoing SSL message
        if (sslMsg.dataLength > 0)
        {
            // encodeFragmentedData finishes and sends the message itself, so no finishEncode is
            // done on this path.
            encodeFragmentedData(dataSocket, message, version, sslMsg,
                    readerIndex, flags);
        } else
        {
            // save message length and "finish" the header
            finishEncode(writer, readerIndex, flags, false);
            dataSocket.sendMessage(message);
        }
    }

    static final void encodeUnsolicitedItemImage(byte version,
            Transport dataSocket, SSLMsg sslMsg) throws IOException
    {
        // header field
        int outlen = getHeaderSize(version)
                + 25 // fixed length fields
                + 9 // service and item name field codes and lengths
                + sslMsg.serviceName.length()
                + sslMsg.itemName.length()
                + sslMsg.dataLength;

        // count header fields for optional and variable length (null?)
        // fields
        if (sslMsg.nextName != null)
            outlen += sslMsg.nextName.length() + 3;
        // Unlike encodeItemImage, each optional name or text here adds its 3-byte field header as
        // well as its length.
        if (sslMsg.prevName != null)
            outlen += sslMsg.prevName.length() + 3;
        if (sslMsg.text != null)
            outlen += sslMsg.text.length() + 3;

        // generate a suitable buffer to hold the outgoing msg
        TransportData message = dataSocket.getTransportData(outlen);
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();
        int flags = 0;

        encodeHeader(version, writer, sslMsg.eventType);

        // encode message fields
        flags += encodeByte(writer, (byte) 20, sslMsg.statusState);
        flags += encodeByte(writer, (byte) 2, sslMsg.statusCode);
        flags += encodeShort(writer, (byte) 21, sslMsg.dataTypeFormat);
        flags += encodeShort(writer, (byte) 22, sslMsg.dataTypeDescriptor);
        flags += encodeInt(writer, (byte) 28, sslMsg.group);

        // version 5 only
        if (version == 5)
        {
            flags += encodeInt(writer, (byte) 23, sslMsg.seqNo);
        }

        if ((sslMsg.requestId != 0) || (version == 5))
        {
            // version 5 always writes the request id
            flags += encodeInt(writer, (byte) 4, sslMsg.requestId);
        }

        encodeString(writer, (byte) 1, sslMsg.serviceName);
        encodeString(writer, (byte) 2, sslMsg.itemName);
        encodeString(writer, (byte) 4, sslMsg.nextName);
        encodeString(writer, (byte) 5, sslMsg.prevName);
        if (sslMsg.text.length() > 0)
            encodeString(writer, (byte) 6, sslMsg.text);

        // if we have a data buffer add it to the outgoing SSL message
        if (sslMsg.dataLength > 0)
        {
            encodeFragmentedData(dataSocket, message, version, sslMsg,
                    readerIndex, flags);
        } else
        {
            // save message length and "finish" the header
            finishEncode(writer, readerIndex, flags, false);
            dataSocket.sendMessage(message);
        }
    }

    static void encodeItemBeUpdate(byte version, Transport dataSocket,
            SSLMsg sslMsg) throws IOException
    {
        // 8 = 2 length + 3 header bytes + 2 service id + 1 item name length, and the data length
        // adds 2 more. Example: item "ABC" with 100 data bytes needs 8 + 3 + 2 + 100 = 113.
        int outlen = 8 // header, service id and item name length fields
                + sslMsg.itemName.length() // length of item name string
                + 2 // message length field
                + sslMsg.dataLength; // message length of data

        // generate a suitable buffer to hold the outgoing msg
        TransportData message = dataSocket.getTransportData(outlen);

        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        // reserve the 2 byte message length
        writer.writeShort(0);

        // write header fields
        writer.writeByte(5);

        if (version == 5)
            writer.writeByte(45);
        else
            writer.writeByte(41);

        writer.writeByte(0);

        writer.writeShort(sslMsg.serviceId);
        // The item name length takes one byte here, unlike the 2-byte lengths of encodeString.
        writer.writeByte(sslMsg.itemName.length());
        writer.writeBytes(sslMsg.itemName);
        writer.writeShort(sslMsg.dataLength);
        writer.write(sslMsg.data, 0, sslMsg.dataLength);

        // write the message length at the start
        int length = writer.position() - readerIndex;
        // Back-patch the total length as finishEncode does, leaving the other header bytes as
        // written.
        int pos = writer.position();
        writer.position(readerIndex);
        writer.writeShort(length); 
        writer.position(pos);

        dataSocket.sendMessage(message);
    }

    static final void encodeItemUpdate(byte version, Transport dataSocket,
            SSLMsg sslMsg) throws IOException
    {
        // header field
        int outlen = getHeaderSize(version) // appropriate msg header
                + 16 // request id, data format and type fields
                + 9 // service name, item name and data field codes and lengths
                + sslMsg.serviceName.length()
                // length of service string
                + sslMsg.itemName.length()
                // length of item name string
                + sslMsg.dataLength; // number of octets to send

        // generate a suitable buffer to hold the outgoing msg
        TransportData message = dataSocket.getTransportData(outlen);

        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);

        // write optional request fields
        int flags = 0;
        if (sslMsg.requestId != 0 || version == 5)
            flags += encodeInt(writer, (byte) 4, sslMsg.requestId);
        flags += encodeShort(writer, (byte) 21, sslMsg.dataTypeFormat);
        flags += encodeShort(writer, (byte) 22, sslMsg.dataTypeDescriptor);

        if (version == 5)
            flags += encodeInt(writer, (byte) 23, sslMsg.seqNo);

        // write header fields
        encodeString(writer, (byte) 1, sslMsg.serviceName);
        encodeString(writer, (byte) 2, sslMsg.itemName);

        if (sslMsg.dataLength > 0)
            encodeFragmentedData(dataSocket, message, version, sslMsg,
                    readerIndex, flags);
        else
        {
            // save message length and "finish" the header
            finishEncode(writer, readerIndex, flags, false);

            dataSocket.sendMessage(message);
        }
    }

    static final void encodeItemStatus(byte version, Transport dataSocket,
            SSLMsg sslMsg) throws IOException
    {
        int outlen = getHeaderSize(version) + 9 // status and request id fields
                + 6 // service and item name field codes and lengths
                + sslMsg.serviceName.length() // length of service name string
                + sslMsg.itemName.length(); // length of item name string

        if (sslMsg.text != null)
            outlen += 3 + sslMsg.text.length();

        // generate a suitable buffer to hold the outgoing msg
        TransportData message = dataSocket.getTransportData(outlen);

        int flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);

        // write message fields
        flags += encodeByte(writer, (byte) 20, sslMsg.statusState);
        flags += encodeByte(writer, (byte) 2, sslMsg.statusCode);

        if (sslMsg.requestId != 0 || version == 5)
            flags += encodeInt(writer, (byte) 4, sslMsg.requestId);

        // write header fields
        encodeString(writer, (byte) 1, sslMsg.serviceName);
        encodeString(writer, (byte) 2, sslMsg.itemName);

        if (sslMsg.text.length() > 0)
            encodeString(writer, (byte) 6, sslMsg.text);

        // save message length and "finish" the header
        finishEncode(writer, readerIndex, flags, false);

        dataSocket.sendMessage(message);
    }

    static final void encodeGroupStatus(byte version, Transport dataSocket,
            SSLMsg sslMsg) throws IOException
    {
        int out_len = getHeaderSize(version) + 9 + // status and group fields
                3 + // length of service name fld
                sslMsg.serviceName.length(); // length of service name string

        if (sslMsg.text != null)
            out_len += 3 + sslMsg.text.length();

        // generate a suitable buffer to hold the outgoing msg
        TransportData message = dataSocket.getTransportData(out_len);

        // reset flag
        int flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);

        // write message fields
        flags += encodeByte(writer, (byte) 20, sslMsg.statusState);
        flags += encodeByte(writer, (byte) 2, sslMsg.statusCode);
        flags += encodeInt(writer, (byte) 28, sslMsg.group);

        // write header fields
        encodeString(writer, (byte) 1, sslMsg.serviceName);
        if (sslMsg.text.length() > 0)
            encodeString(writer, (byte) 6, sslMsg.text);

        // save message length and "finish" the header
        finishEncode(writer, readerIndex, flags, false);

        dataSocket.sendMessage(message);
    }

    final static void encodeCriteriaAck(Transport dataSocket, byte version,
            SSLMsg sslMsg) throws IOException
    {
        int outlen = getHeaderSize(version) + // appropriate msg header
                10 + // length of criteria id and request id fields
                6 + // service and item name field codes and lengths
                sslMsg.serviceName.length() + // length of service name string
                sslMsg.itemName.length(); // length of item name string

        // create header
        TransportData message = dataSocket.getTransportData(outlen);

        // set message
        int flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        // The header always uses event 27, whatever eventType the message holds.
        encodeHeader(version, writer, (byte) 27);

        // add criteria id, request id if available, item and service name
        flags += encodeInt(writer, (byte) 38, sslMsg.criteriaId);

        if (sslMsg.requestId != 0)
            flags += encodeInt(writer, (byte) 6, sslMsg.requestId);

        // The item name goes in field 17 here, not field 2.
        encodeString(writer, (byte) 17, sslMsg.itemName);
        encodeString(writer, (byte) 1, sslMsg.serviceName);

        finishEncode(writer, readerIndex, flags, false);
        dataSocket.sendMessage(message);
    }

    static final void encodeCriteriaNak(Transport dataSocket, byte version,
            SSLMsg sslMsg) throws IOException
    {
        int outlen = getHeaderSize(version) + // appropriate msg header
                10 + // length of criteria id and request id fields
                6 + // service and item name field codes and lengths
                sslMsg.serviceName.length() + // length of service name string
                sslMsg.itemName.length(); // length of item name string
        if (sslMsg.text != null)
            outlen += sslMsg.text.length() + 3;

        TransportData message = dataSocket.getTransportData(outlen);

        // create protocol fields
        int msg_flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        // create protocol fields
        encodeHeader(version, writer, sslMsg.eventType);

        // add criteria id, request id if available, service and item name
        msg_flags += encodeInt(writer, (byte) 38, sslMsg.criteriaId);
        if (sslMsg.requestId != 0)
            msg_flags += encodeInt(writer, (byte) 6, sslMsg.requestId);
        encodeString(writer, (byte) 1,
                sslMsg.serviceName);
        encodeString(writer, (byte) 17, sslMsg.itemName);
        if (sslMsg.text.length() > 0)
            encodeString(writer, (byte) 6, sslMsg.text);

        finishEncode(writer, readerIndex, msg_flags, false);
        dataSocket.sendMessage(message);
    }

    static final void encodeCriteriaAddItems(Transport dataSocket,
            byte version, SSLMsg sslMsg) throws IOException
    {
        // Checked before anything is allocated. encodePubMsg wraps this IOException in a
        // SapiException.
        if (sslMsg.numItems > sslMsg.namesList.length)
            throw new IOException(SSLMessageKey.NUMITEMS_TOO_BIG.format(sslMsg.numItems, 
                    sslMsg.namesList.length));

        int nameDataLength = 0;
        // Each name costs a length byte and a null terminator, so "AB" and "CDE" give 4 + 5 = 9.
        // Every name in the array is counted, not just the first numItems.
        for (int i = 0; i < sslMsg.namesList.length; i++)
        {
            // add length byte and trailing null to data length
            nameDataLength += sslMsg.namesList[i].length() + 2;
        }

        int outlen = getHeaderSize(version) // msg header fields length
                + 17 // criteria id, item count, packed and flags fields length
                + 6 // service name and names list field codes and lengths
                + sslMsg.serviceName.length() // service name length
                + nameDataLength // names list data length
                + sslMsg.numItems; // subfields length

        // create buffer
        TransportData message = dataSocket.getTransportData(outlen);

        int out_flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);
        
        out_flags += encodeInt(writer, (byte) 38, sslMsg.criteriaId);
        out_flags += encodeInt(writer, (byte) 37, sslMsg.numItems);

        // send the names list in one message if it fits
        if (writer.remaining() >= nameDataLength + 
                3 + 
                2 + 
                sslMsg.serviceName.length())
        {
            // Field 40 is 1 when the names list travels in this message and 0 on the fragmented
            // path.
            out_flags += encodeByte(writer, (byte) 40, (byte)1);
            out_flags += encodeInt(writer, (byte) 48 ,sslMsg.flags); 
            encodeString(writer, (byte) 1, sslMsg.serviceName);
            // write names list encoding now
            encodeNamesListData(sslMsg, nameDataLength, writer);

            finishEncode(writer, readerIndex, out_flags, false);
            dataSocket.sendMessage(message);
        }
        else // encode the namesList data as fragments
        {
            out_flags += encodeByte(writer, (byte) 40, (byte)0);
            out_flags += encodeInt(writer, (byte) 48 ,sslMsg.flags); 

            encodeString(writer, (byte) 1, sslMsg.serviceName);

            encodeFragmentedNamesList(dataSocket, message, 
                    version, sslMsg, readerIndex, out_flags, nameDataLength);
        }
    }

    static final void encodeCriteriaDeleteItems(Transport dataSocket,
            byte version, SSLMsg sslMsg) throws IOException
    {
        // Same count check and layout as encodeCriteriaAddItems.
        if (sslMsg.numItems > sslMsg.namesList.length)
            throw new IOException(SSLMessageKey.NUMITEMS_TOO_BIG.format(sslMsg.numItems, 
                    sslMsg.namesList.length));

        int nameDataLength = 0;
        for (int i = 0; i < sslMsg.namesList.length; i++)
        {
            // add length byte and trailing null to data length
            nameDataLength += sslMsg.namesList[i].length() + 2;
        }

        int outlen = getHeaderSize(version) // msg header fields length
                + 17 // criteria id, item count, packed and flags fields length
                + 6 // service name and names list field codes and lengths
                + sslMsg.serviceName.length() // service name length
                + nameDataLength // names list data length
                + sslMsg.numItems; // subfields length

        // create buffer
        TransportData message = dataSocket.getTransportData(outlen);

        int out_flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);

        out_flags += encodeInt(writer, (byte) 38, sslMsg.criteriaId);
        out_flags += encodeInt(writer, (byte) 37, sslMsg.numItems);

        // send the names list in one message if it fits
        if (writer.remaining() >= nameDataLength + 
                3 + 
                2 + 
                sslMsg.serviceName.length())
        {
            out_flags += encodeByte(writer, (byte) 40, (byte)1);
            out_flags += encodeInt(writer, (byte) 48 ,sslMsg.flags); 
            encodeString(writer, (byte) 1, sslMsg.serviceName);
            // write names list encoding now
            encodeNamesListData(sslMsg, nameDataLength, writer);

            finishEncode(writer, readerIndex, out_flags, false);
            dataSocket.sendMessage(message);
        }
        else // encode the namesList data as fragments
        {
            out_flags += encodeByte(writer, (byte) 40, (byte)0);
            out_flags += encodeInt(writer, (byte) 48 ,sslMsg.flags); 

            encodeString(writer, (byte) 1, sslMsg.serviceName);

            encodeFragmentedNamesList(dataSocket, message, 
                    version, sslMsg, readerIndex, out_flags, nameDataLength);
        }
    }
    
    /**
     * Writes field 7 with a 2-byte total length, then each entry. The entry lengths must add up to
     * the nameDataLength computed by the caller.
     */
    private static void encodeNamesListData(SSLMsg sslMsg, int nameDataLength, DataWriter out_writer) 
    {
        out_writer.writeByte(7);
        // length is encoded as a short
        out_writer.writeShort(nameDataLength);
        // finally write the names themselves
        for (int i = 0; i < sslMsg.namesList.length; i++)
        {
            // The length byte is the name length + 1 because it includes the terminator.
            out_writer.writeByte(sslMsg.namesList[i].length() + 1);
            out_writer.writeBytes(sslMsg.namesList[i]);
            out_writer.writeByte(0); // null termination
        } // for
    }


    final static void encodeCriteriaInfo(Transport dataSocket, byte version,
            SSLMsg sslMsg) throws IOException, SapiException
    {
        // check buffers
        if (sslMsg.numItems > sslMsg.codes.length || 
            sslMsg.numItems > sslMsg.values.length ||
            sslMsg.numItems > sslMsg.namesList.length)
        {
            // The reported limit is the shortest of the three arrays.
            throw new IOException(SSLMessageKey.NUMITEMS_TOO_BIG.format(sslMsg.numItems,
                    Math.min(Math.min(sslMsg.codes.length,sslMsg.values.length),
                            sslMsg.namesList.length)));
        }

        // Encode the msg-specific arrays into the data array
        sslMsg.setDataFromInfoCodes();

        // Sized after setDataFromInfoCodes, because dataLength is only set by that call.
        int out_len = getHeaderSize(version) // msg header fields length
                + 10 // criteria id and item count fields length
                + 6 // service name and data field codes and lengths
                + sslMsg.serviceName.length() // service name length
                + sslMsg.dataLength; // codes & values fields length

        // create buffer
        TransportData message = dataSocket.getTransportData(out_len);

        int flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);

        flags += encodeInt(writer, (byte) 38, sslMsg.criteriaId);
        flags += encodeInt(writer, (byte) 37, sslMsg.numItems);

        encodeString(writer, (byte) 1, sslMsg.serviceName);
        if (sslMsg.dataLength > 0)
            encodeFragmentedData(dataSocket, message, version, sslMsg,
                    readerIndex, flags);
        else
        {
            // save message length and "finish" the header
            finishEncode(writer, readerIndex, flags, false);

            dataSocket.sendMessage(message);
        }
    }

    static final void encodeInsertAck(byte version, Transport dataSocket,
            SSLMsg sslMsg) throws IOException
    {
        int out_len = getHeaderSize(version) + 5 + // length of request id field
                6 + // service and item name field codes and lengths
                sslMsg.serviceName.length() + // length of service name string
                sslMsg.itemName.length(); // length of item name string
        if (sslMsg.text != null)
            out_len += 3 + sslMsg.text.length();

        // generate a suitable buffer to hold the outgoing msg
        TransportData message = dataSocket.getTransportData(out_len);

        int flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);

        // write request id
        flags += encodeInt(writer, (byte) 5, sslMsg.requestId);
        // write header fields
        encodeString(writer, (byte) 1, sslMsg.serviceName);
        encodeString(writer, (byte) 2, sslMsg.itemName);
        // The data goes into a single field 6 without fragmenting, so it must fit in the buffer
        // reserved above.
        if (sslMsg.dataLength > 0)
            encodeBytes(writer, (byte) 6, 
                    sslMsg.dataLength, sslMsg.data);

        // save message length and "finish" the header
        finishEncode(writer, readerIndex, flags, false);

        dataSocket.sendMessage(message);
    }

    static final void encodeInsertNak(byte version, Transport dataSocket,
            SSLMsg sslMsg) throws IOException
    {
        int out_len = getHeaderSize(version) + 5 + // length of request id field
                2 + // status code field
                9 + // service name, item name and info field codes and lengths
                sslMsg.serviceName.length() + // length of service name string
                sslMsg.itemName.length() + // length of item name string
                sslMsg.dataLength; // length of request info data

        TransportData message = dataSocket.getTransportData(out_len);

        int flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);

        // write request id
        flags += encodeInt(writer, (byte) 5, sslMsg.requestId);
        flags += encodeByte(writer, (byte) 2, sslMsg.statusCode);
        // write header fields
        encodeString(writer, (byte) 1, sslMsg.serviceName);
        encodeString(writer, (byte) 2, sslMsg.itemName);

        // As for the ack, the data is written whole into field 6.
        if (sslMsg.dataLength > 0)
            encodeBytes(writer, (byte) 6, 
                    sslMsg.dataLength, sslMsg.data);

        // save message length and "finish" the header
        finishEncode(writer, readerIndex, flags, false);

        dataSocket.sendMessage(message);
    }

    static final void encodeAccessLock(Transport dataSocket, byte version,
            SSLMsg sslMsg) throws IOException
    {
        int out_len = getHeaderSize(version) + 5 + // length of request id field
                9 + // service name, item name and lock field codes and lengths
                sslMsg.serviceName.length() + // length of service name string
                sslMsg.itemName.length() + // length of item name string
                sslMsg.dataLength; // length of access lock data

        TransportData message = dataSocket.getTransportData(out_len);
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);

        int out_flags = 0;

        // write optional request fields
        if (sslMsg.requestId != 0)
            out_flags += encodeInt(writer, (byte) 4, sslMsg.requestId);

        // write header fields
        encodeString(writer, (byte) 1, sslMsg.serviceName);
        encodeString(writer, (byte) 2, sslMsg.itemName);
        // The lock field is written even when dataLength is 0.
        encodeBytes(writer, (byte) 10,
                sslMsg.dataLength, sslMsg.data);

        // save message length and "finish" the header
        finishEncode(writer, readerIndex, out_flags, false);
        dataSocket.sendMessage(message);
    }

    static final void encodePermissionData(byte version, Transport dataSocket,
            SSLMsg sslMsg) throws IOException
    {
        int out_len = getHeaderSize(version) + 10 + // number of elements and
                                                    // request id fields
                9 + // service name, item name and data field codes and lengths
                sslMsg.serviceName.length() + // length of service name string
                sslMsg.itemName.length() + // length of item name string
                sslMsg.dataLength; // length of data

        TransportData message = dataSocket.getTransportData(out_len);

        // reset flag
        int out_flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);

        out_flags += encodeInt(writer, (byte) 37, sslMsg.numItems);
        out_flags += encodeInt(writer, (byte) 4, sslMsg.requestId);
        // write header fields
        encodeString(writer, (byte) 1, sslMsg.serviceName);
        encodeString(writer, (byte) 2, sslMsg.itemName);

        // Always goes through encodeFragmentedData, so a zero length still sends an empty field 7.
        encodeFragmentedData(dataSocket, message, version, sslMsg,
                readerIndex, out_flags);
    }

    static final void encodeBroadcast(Transport dataSocket, byte version,
            SSLMsg sslMsg) throws IOException
    {
        int out_len = getHeaderSize(version) + // length of SSL header fields
                6 + // length of data format and type fields
                6 + // service name and data field codes and lengths
                sslMsg.serviceName.length() + // length of service name
                sslMsg.dataLength; // length of image data
        TransportData message = dataSocket.getTransportData(out_len);
        int out_flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);

        out_flags += encodeShort(writer, (byte) 21, sslMsg.dataTypeFormat);
        out_flags += encodeShort(writer, (byte) 22, sslMsg.dataTypeDescriptor);
        encodeString(writer, (byte) 1, sslMsg.serviceName);
        if (sslMsg.dataLength > 0)
            encodeFragmentedData(dataSocket, message, version, sslMsg,
                    readerIndex, out_flags);
        else
        {
            finishEncode(writer, readerIndex, out_flags, false);
            dataSocket.sendMessage(message);
        }
    }

    static final void encodeGroupId(byte version, Transport dataSocket,
            SSLMsg sslMsg) throws IOException
    {
        int out_len = getHeaderSize(version) + 10 + // request id and group id
                                                    // fields
                6 + // service and item name field codes and lengths
                sslMsg.serviceName.length() + // length of service name string
                sslMsg.itemName.length(); // length of item name string

        TransportData message = dataSocket.getTransportData(out_len);

        int out_flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);

        // write header fields
        if ((sslMsg.requestId != 0) || (version == 5))
        {
            out_flags += encodeInt(writer, (byte) 4, sslMsg.requestId);
        }
        out_flags += encodeInt(writer, (byte) 28, sslMsg.group);
        encodeString(writer, (byte) 1, sslMsg.serviceName);
        encodeString(writer, (byte) 2, sslMsg.itemName);

        finishEncode(writer, readerIndex, out_flags, false);
        dataSocket.sendMessage(message);
    }

    static final void encodeGroupMerge(byte version, Transport dataSocket,
            SSLMsg sslMsg) throws IOException
    {
        int out_len = getHeaderSize(version) // msg header length
                + 10 // group id and merge source group id fields
                + 3 // length of service name field
                + sslMsg.serviceName.length();

        TransportData message = dataSocket.getTransportData(out_len);

        // reset flag
        int out_flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);

        // write header fields
        out_flags += encodeInt(writer, (byte) 28, sslMsg.group);
        out_flags += encodeInt(writer, (byte) 31, sslMsg.group2);
        encodeString(writer, (byte) 1, sslMsg.serviceName);

        finishEncode(writer, readerIndex, out_flags, false);
        dataSocket.sendMessage(message);
    }

    static final void encodeRename(byte version, Transport dataSocket,
            SSLMsg sslMsg) throws IOException
    {
        int out_len = getHeaderSize(version) // msg header length
                + 7 // request id and flags fields
                + 9 // service, item and new name field codes and lengths
                + sslMsg.serviceName.length() // length of service name
                + sslMsg.itemName.length() 
                + sslMsg.nextName.length();

        TransportData message = dataSocket.getTransportData(out_len);

        // reset flag
        int out_flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);

        // write header fields
        if ((sslMsg.requestId != 0) || (version == 5))
        {
            out_flags += encodeInt(writer, (byte) 4, sslMsg.requestId);
        }
        if (version == 5)
            out_flags += encodeByte(writer, (byte) 25, sslMsg.flags);
        encodeString(writer, (byte) 1, sslMsg.serviceName);
        encodeString(writer, (byte) 2, sslMsg.itemName);
        encodeString(writer, (byte) 3,
                sslMsg.nextName);

        finishEncode(writer, readerIndex, out_flags, false);
        dataSocket.sendMessage(message);
    }

    static final void encodeSrcImageReqThrottle(byte version,
            Transport dataSocket, SSLMsg sslMsg) throws IOException
    {
        int outlen = getHeaderSize(version) + // appropriate msg header
                5 + // length of open limit field
                3 + // length of service name fields
                sslMsg.serviceName.length();// length of service name string

        TransportData message = dataSocket.getTransportData(outlen);
        // reset flag
        int out_flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);

        out_flags += encodeInt(writer, (byte) 26,
                sslMsg.openLimit);
        encodeString(writer, (byte) 1, sslMsg.serviceName);

        finishEncode(writer, readerIndex, out_flags, false);
        dataSocket.sendMessage(message);
    }

    static final void encodeLoad(byte version, Transport dataSocket,
            SSLMsg sslMsg) throws IOException
    {
        int outlen = getHeaderSize(version) // appropriate msg header
                + 5 // length of count field
                + 3 // length of service name fields
                + sslMsg.serviceName.length();// length of service name string

        TransportData message = dataSocket.getTransportData(outlen);
        // reset flag
        int out_flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);

        out_flags += encodeInt(writer, (byte) 16,
                sslMsg.numItems);
        encodeString(writer, (byte) 1, sslMsg.serviceName);

        finishEncode(writer, readerIndex, out_flags, false);
        dataSocket.sendMessage(message);
    }

    static final void encodeSrcServerMode(byte version, Transport dataSocket,
            SSLMsg sslMsg) throws IOException
    {
        int outlen = getHeaderSize(version) // appropriate msg header
                + 5 // length of request id field
                + 3 // length of service name fields
                + sslMsg.serviceName.length();// length of service name string

        TransportData message = dataSocket.getTransportData(outlen);
        // reset flag
        int out_flags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();

        encodeHeader(version, writer, sslMsg.eventType);

        out_flags += encodeInt(writer, (byte) 4,
                sslMsg.requestId);
        encodeString(writer, (byte) 1, sslMsg.serviceName);

        finishEncode(writer, readerIndex, out_flags, false);
        dataSocket.sendMessage(message);
    }
    
    
    static void encodePingReq(byte version, Transport dataSocket) throws IOException
    {
        // No user data is required for this message type.
        int outlen = getHeaderSize(version);
        TransportData message = dataSocket.getTransportData(outlen);
        int outFlags = 0;
        DataWriter writer = message.getWriter();
        int readerIndex = writer.position();
        encodeHeader(version, writer, (byte) 102);
        finishEncode(writer, readerIndex, outFlags, false);
        dataSocket.sendMessage(message);
    }


    /*****************************************************************************
     * common utils
     ******************************************************************************/
    private static void encodeHeader(byte version, DataWriter writer,
            byte eventType)
    {
        byte msgType = messageType(version, eventType);

        // the following event types cannot be sent over version 4/5
        if ((version == 5) && (msgType == -1) ||
            (version == 4) && (msgType == -1))
        {
            // This exception is unchecked, so it passes through the IOException handlers in
            // encodePubMsg and encodeSubMsg without being wrapped in a SapiException. Only
            // versions 4 and 5 reject an unmapped event; any other version writes -1 as the type
            // byte.
            throw new UnsupportedOperationException(
                    SSLMessageKey.UNSUPPORTED_PUB_EVENT_TYPE
                            .format(SSL.eventTypeString(eventType)));
        }
        // Version 5 gets 2 + 1 + 1 + 1 + 1 + 1 + 1 = 8 header bytes. Version 4 adds a 4-byte int
        // for 12, which matches getHeaderSize.
        writer.writeShort(0); // reserve length
        writer.writeByte(getHeaderSize(version)); // header length
        writer.writeByte(0); // flags, written by finishEncode
        writer.writeByte(0); // filler
        // The protocol byte is 4 for every version above 4 and 1 otherwise. encodeSinkMountAck
        // writes the same value by hand.
        if (version > 4)
        {
            writer.writeByte(4);
        } else
            writer.writeByte(1);
        writer.writeByte(version);
        writer.writeByte(msgType);
        if (version == 4) // version 4 has one additional field
        {
            writer.writeInt(0);
        }
    }

    /**
     * Encode provided string into the buffer, along with the field code and
     * length. A null string is encoded with length 0.
     * 
     * @param writer
     *            The writer to encode into.
     * @param field
     *            The field code.
     * @param str
     *            The string to encode.
     */
    private static void encodeString(DataWriter writer, byte field, String str)
    {
        // The length is the character count as 2 bytes, so null and empty strings look the same on
        // the wire.
        writer.writeByte(field);
        if (str == null)
        {
            writer.writeShort(0);
        } else
        {
            writer.writeShort(str.length());
            writer.writeBytes(str);
        }
    }

    /**
     * Encode the provided bytes into the buffer, along with the field code
     * and length.
     * 
     * @param writer
     *            The writer to encode into.
     * @param field
     *            The field code.
     * @param len
     *            The number of bytes to encode.
     * @param bytes
     *            The bytes to encode.
     */
    private static void encodeBytes(DataWriter writer, byte field, int len,
            byte[] bytes)
    {
        writer.writeByte(field);
        writer.writeShort(len);
        writer.write(bytes, 0, len);
    }

    /**
     * Encode the provided int value into the buffer, along with the field code.
     * 
     * @param writer
     *            The writer to encode into.
     * @param field
     *            The field code.
     * @param value
     *            The int value to encode.
     * @return Total number of bytes encoded.
     */
    private static int encodeInt(DataWriter writer, byte field, int value)
    {
        writer.writeByte(field);
        writer.writeInt(value);
        // These sizes, field code plus value, are what callers sum into the flags argument of
        // finishEncode.
        return 5;
    }

    /**
     * Encode the provided short value into the buffer, along with the field
     * code.
     * 
     * @param writer
     *            The writer to encode into.
     * @param field
     *            The field code.
     * @param value
     *            The short value to encode.
     * @return Total number of bytes encoded.
     */
    private static int encodeShort(DataWriter writer, byte field, short value)
    {
        writer.writeByte(field);
        writer.writeShort(value);
        return 3;
    }

    /**
     * Encode the provided byte value into the buffer, along with the field
     * code.
     * 
     * @param writer
     *            The writer to encode into.
     * @param field
     *            The field code.
     * @param value
     *            The byte value to encode.
     * @return Total number of bytes encoded.
     */
    private static int encodeByte(DataWriter writer, byte field, byte value)
    {
        writer.writeByte(field);
        writer.writeByte(value);
        return 2;
    }

    /**
     * Internal method to finish encoding a msg, and set the msg length and
     * flags. Final step of all encoding.
     * 
     * @param writer
     *            The writer holding the message.
     * @param readerIndex
     *            The position of the start of the message.
     * @param out_flags
     *            The flags value for the msg header.
     * @param hasMore
     *            Continuation flag, set when more fragments follow.
     */
    private static void finishEncode(DataWriter writer, int readerIndex,
            int out_flags, boolean hasMore)
    {
        // The flags argument is not a bit set. Callers pass the sum of the byte counts returned by
        // encodeInt, encodeShort and encodeByte, so a request type byte plus a request id gives 2
        // + 5 = 7. Strings and data sections are never counted.
        int msgLength = writer.position() - readerIndex;

        // save position now that msg is complete
        int pos = writer.position();
        writer.position(readerIndex);

        // write msg length, skip the header length and write the flags byte
        writer.writeShort(msgLength);
        // Skip the header length byte written by encodeHeader. The header is laid out as
        // length(2), header length(1), flags(1), filler(1), protocol(1), version(1), message
        // type(1).
        writer.skipBytes(1);
        writer.writeByte(out_flags);
        // The continuation marker 2 goes into the header's filler byte, just after the flags byte.
        // Every fragment except the last carries it.
        if (hasMore)
            writer.writeByte(2);
        writer.position(pos);
    }

    /**
     * Method to encode fragmented data sections that are present for example in
     * images and insert contributions.
     * 
     * This method assumes that the header and fields have already been written
     * into the message to send.
     * 
     * @throws IOException
     * 
     */
    private static void encodeFragmentedData(Transport dataSocket,
            TransportData dataToSend, byte version, SSLMsg sslMsg,
            int orig_readerIndex, int orig_flags) throws IOException
    {
        // Field 7 needs 3 bytes of code and length ahead of the data. Everything goes in one
        // message when the remaining room covers dataLength + 3.
        DataWriter out_writer = dataToSend.getWriter();

        // check if we can squeeze everything into one
        if (out_writer.remaining() >= sslMsg.dataLength + 3)
        {
        	// need to write location and length of data
        	out_writer.writeByte(7);
        	out_writer.writeShort(sslMsg.dataLength);
            out_writer.write(sslMsg.data, 0, sslMsg.dataLength);

            finishEncode(out_writer, orig_readerIndex, orig_flags, false);

            dataSocket.sendMessage(dataToSend);
        } else
        // multiple writes
        {
            int localMsgIndex = 0;

            // The first fragment fills whatever room is left in the caller's message. Example: 103
            // bytes left and 250 data bytes give a first fragment of 100, leaving 150.
            int first_frag_size = out_writer.remaining()
                    - 3;
            // need to write location and length of data
            out_writer.writeByte(7);
            out_writer.writeShort(first_frag_size);
            out_writer.write(sslMsg.data, localMsgIndex, first_frag_size);
            localMsgIndex += first_frag_size;

            finishEncode(out_writer, orig_readerIndex, orig_flags, true);
            // send this fragment
            dataSocket.sendMessage(dataToSend);

            // Each further fragment gets a fresh header with the same event type and a flags count
            // of 0. The continuation marker stays set until the last byte is written.
            while (localMsgIndex < sslMsg.dataLength)
            {
                // reserve all the necessary space
                TransportData message = dataSocket
                        .getTransportData(getHeaderSize(version)
                                + 3 + sslMsg.dataLength
                                - localMsgIndex);
                DataWriter writer = message.getWriter();

                encodeHeader(version, writer, sslMsg.eventType);

                // calculate number of bytes to place in this fragment.
                int bytesToTransfer = Math.min(
                        writer.remaining() - 3,
                        sslMsg.dataLength - localMsgIndex);

                // bytesToTransfer is capped by the room in this writer, so the loop runs until all
                // data has gone out.
                writer.writeByte(7);
                writer.writeShort(bytesToTransfer);
                writer.write(sslMsg.data, localMsgIndex, bytesToTransfer);
                localMsgIndex += bytesToTransfer;
                // flag that this message has more fragments if there is any
                // data remaining
                finishEncode(writer, orig_readerIndex, 0, localMsgIndex < sslMsg.dataLength);
                dataSocket.sendMessage(message);
            }
        }
    }

    /**
     * Method to encode a names list that does not fit into one message as a
     * sequence of fragments.
     * 
     * This method assumes that the header and fields have already been written
     * into the message to send.
     * 
     * @throws IOException
     * 
     */
    private static void encodeFragmentedNamesList(Transport dataSocket,
            TransportData dataToSend, byte version, SSLMsg sslMsg,
            int orig_readerIndex, int orig_flags, int nameDataLength)
            throws IOException
    {
        // Names may straddle fragments. A name that does not fit writes its length byte and
        // leading bytes at the end of one fragment, and its remainder plus terminator start the
        // next. i carries the index of that name across fragments.
        DataWriter out_writer = dataToSend.getWriter();

        // need to write location and length of data
        int first_frag_size = out_writer.remaining() - 3;
        // The first fragment declares all the room left after its 3-byte field header as its size.
        out_writer.writeByte(7);
        out_writer.writeShort(first_frag_size);

        // Whole names are written while a name plus its length byte and terminator still fits.
        int i = 0;
        for (; i < sslMsg.namesList.length
                && out_writer.remaining() >= sslMsg.namesList[i].length() + 2; i++)
        {
            out_writer.writeByte(sslMsg.namesList[i].length() + 1);
            out_writer.writeBytes(sslMsg.namesList[i]);
            // write out surrogate null termination
            out_writer.writeByte(0);
        }
        // write the start of the name that does not fit
        int bytesToTransfer = out_writer.remaining();
        if (i < sslMsg.namesList.length && bytesToTransfer > 0)
        {
            out_writer.writeByte(sslMsg.namesList[i].length() + 1);
            out_writer.write(sslMsg.namesList[i].getBytes(), 0, bytesToTransfer - 1);
        }
        finishEncode(out_writer, orig_readerIndex, orig_flags, true);

        // send this fragment
        dataSocket.sendMessage(dataToSend);

        // Fragments are counted against nameDataLength by their declared size.
        int namesListRemaining = nameDataLength - first_frag_size;
        while (namesListRemaining > 0)
        {
            // reserve all the necessary space
            TransportData message = dataSocket.getTransportData(getHeaderSize(version)
                    + 3 + namesListRemaining);
            DataWriter writer = message.getWriter();

            encodeHeader(version, writer, sslMsg.eventType);

            // Each later fragment likewise declares all the room after its header and field
            // header.
            int fragmentSize = writer.remaining() - 3;

            writer.writeByte(7);
            writer.writeShort(fragmentSize);
            // write the remainder of last name
            if (bytesToTransfer > 0)
            {
                if (bytesToTransfer - 1 < sslMsg.namesList[i].length())
                    writer.write(sslMsg.namesList[i].getBytes(), bytesToTransfer - 1,
                            sslMsg.namesList[i].length() - (bytesToTransfer - 1));

                // append surrogate null
                writer.writeByte(0);
                i++; // next name
            }

            // now write out the names that fit
            while (i < sslMsg.namesList.length
                    && writer.remaining() >= sslMsg.namesList[i].length() + 2)
            {
                writer.writeByte(sslMsg.namesList[i].length() + 1);
                writer.writeBytes(sslMsg.namesList[i]);
                // write out surrogate null termination
                writer.writeByte(0);
                i++; // next name
            }
            bytesToTransfer = writer.remaining();
            if (i < sslMsg.namesList.length && bytesToTransfer > 0)
            {
                // write the start of the name that does not fit
                writer.writeByte(sslMsg.namesList[i].length() + 1);
                writer.write(sslMsg.namesList[i].getBytes(), 0, bytesToTransfer - 1);
            }

            // save message length and "finish" the header with continuation
            // flag set if necessary
            finishEncode(writer, orig_readerIndex, 0, namesListRemaining - fragmentSize > 0);
            dataSocket.sendMessage(message);

            namesListRemaining -= fragmentSize;
        }
    }

    // message header length for the protocol version
    private static byte getHeaderSize(byte version)
    {
        // Must stay in step with encodeHeader: 8 bytes for version 5, and 12 for every other
        // version to cover the extra int.
        return (byte) (version == 5 ? 8 : 12);
    }

}

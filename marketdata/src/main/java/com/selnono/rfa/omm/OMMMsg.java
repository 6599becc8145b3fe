package com.selnono.rfa.omm;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.PrincipalIdentity;

/**
 * The OMMMsg interface is the representation abstraction of an OMM message. All
 * types of message classes representing the different OMM message types must
 * implement this interface. This interface provides methods to access message
 * attributes and information, and utility methods like initialization and
 * encoding.
 * <ul>
 * <dl>
 * <p>
 * <dt>Accessors and Mutators</dt>
 * <dd>Accessors and mutators are provided for message attributes. The
 * accessors are labeled <code>getXXX</code>, and the associated mutators
 * are labeled <code>setXXX</code>.</dd>
 * <dt>isSet</dt>
 * <dd>Provides access to the message's indication bit field.</dd>
 * <dt>getDataType</dt>
 * <dd>Provides access to the type of the message payload (if any).</dd>
 * <dt>getPayload</dt>
 * <dd>Provides access to decoded message payload (if any).</dd>
 * <dt>isFinal</dt>
 * <dd>Indicates whether this is the final message of the stream.</dd>
 * <dt>isValid</dt>
 * <dd>Indicates whether the message is valid.</dd>
 * <dt>initFrom</dt>
 * <dd>Given an OMMMsg object, initializes this message from it.</dd>
 * <dt>getBytes</dt>
 * <dd>Encodes the message.</dd>
 * </dl>
 * </ul>
 * 
 */
public interface OMMMsg 
{
	/**
	 * Indication flags of a message. Some Indication values only apply to
	 * certain message types and some values share the same bit.
	 */
	final class Indication 
	{
        /**
         * Some indications share a bit, and only the message type tells them apart: 0x04 is
         * REFRESH/GENERIC/POST_COMPLETE, 0x200 is RESUME_REQ or NONSTREAMING, 0x400 is
         * RESUME_WITH_REFRESH_REQ or REFRESH. A new flag needs a free bit, not just a new name.
         */
        public static final int ATTRIB_INFO_IN_UPDATES = 0x01;
        public static final int CONFLATION_INFO_IN_UPDATES = 0x02;
        public static final int REFRESH_COMPLETE = 0x04;
        /**
         * Same bit as REFRESH_COMPLETE; isSet() cannot tell them apart, only getMsgType() can.
         */
        public static final int GENERIC_COMPLETE = 0x04;
        public static final int POST_COMPLETE = 0x04;
        public static final int CLEAR_CACHE = 0x08;
        public static final int DO_NOT_CACHE = 0x10;
        public static final int DO_NOT_CONFLATE = 0x20;
        public static final int DO_NOT_RIPPLE = 0x40;
        public static final int PAUSE_REQ = 0x100;
        public static final int RESUME_REQ = 0x200;
        /**
         * Same bit as RESUME_REQ.
         */
        public static final int NONSTREAMING = 0x200;
        public static final int RESUME_WITH_REFRESH_REQ = 0x400;
        /**
         * Same bit as RESUME_WITH_REFRESH_REQ.
         */
        public static final int REFRESH = 0x400;
        public static final int VIEW = 0x800;
        public static final int NEED_ACK = 0x1000;
        public static final int BATCH_REQ = 0x2000;
        public static final int POST_INIT = 0x4000;
        /**
         * Takes the 0x80 gap between DO_NOT_RIPPLE and PAUSE_REQ, so every bit from 0x01 to 0x4000
         * is now used.
         */
        public static final int PRIVATE_STREAM = 0x80;
        
        /**
         * Lists the set indications separated by " | ". A REFRESH_RESP with 0x04 and 0x08 gives
         * "REFRESH_COMPLETE | CLEAR_CACHE", and no flags gives "". Bits without a label here are
         * left out.
         */
        static public String indicationString(OMMMsg msg)
        {
            StringBuilder str = new StringBuilder(60);
            if( msg.isSet(ATTRIB_INFO_IN_UPDATES) )
            {
                str.append("ATTRIB_INFO_IN_UPDATES | ");
            }
            if( msg.isSet(CONFLATION_INFO_IN_UPDATES) )
            {
                str.append("CONFLATION_INFO_IN_UPDATES | ");
            }
            // The label for bit 0x04 depends on the message type: REFRESH_RESP and GENERIC are
            // handled here, POST further down. Any other type prints nothing for this bit.
            if( msg.isSet(REFRESH_COMPLETE) && msg.getMsgType() == OMMMsg.MsgType.REFRESH_RESP )
            {
                str.append("REFRESH_COMPLETE | ");
            }
            else if( msg.isSet(GENERIC_COMPLETE) && msg.getMsgType() == OMMMsg.MsgType.GENERIC )
                str.append("GENERIC_COMPLETE | ");
            if( msg.isSet(CLEAR_CACHE) )
            {
                str.append("CLEAR_CACHE | ");
            }
            if( msg.isSet(DO_NOT_CACHE) )
            {
                str.append("DO_NOT_CACHE | ");
            }
            if( msg.isSet(DO_NOT_CONFLATE) )
            {
                str.append("DO_NOT_CONFLATE | ");
            }
            if( msg.isSet(DO_NOT_RIPPLE) )
            {
                str.append("DO_NOT_RIPPLE | ");
            }
            if( msg.isSet(PAUSE_REQ ) )
            {
                str.append("PAUSE_REQ | ");
            }
            // Bit 0x200 is always printed as NONSTREAMING, whatever the message type.
            if( msg.isSet(RESUME_REQ) )
            {
                str.append("NONSTREAMING | ");
            }
            // Bit 0x400 is always printed as REFRESH, whatever the message type.
            if( msg.isSet(RESUME_WITH_REFRESH_REQ) )
            {
                str.append("REFRESH | ");
            }
            if( msg.isSet(VIEW) )
            {
                str.append("VIEW | ");
            }
            if( msg.isSet(POST_INIT) )
            {
                str.append("POST_INIT | ");
            }
            if( msg.isSet(PRIVATE_STREAM) )
            {
                str.append("PRIVATE_STREAM | ");
            }
            // Same 0x04 bit, tested through REFRESH_COMPLETE. For posts it is appended after
            // PRIVATE_STREAM, so here the output order does not follow bit order.
            if( msg.isSet(REFRESH_COMPLETE) && msg.getMsgType() == OMMMsg.MsgType.POST )
            {
                str.append("POST_COMPLETE | ");
            }
            if( msg.isSet(NEED_ACK) )
            {
                str.append("NEED_ACK | ");
            }
            if( msg.isSet(BATCH_REQ) )
            {
                str.append("BATCH_REQ | ");
            }
            // drop the trailing " | "
            if ( str.length() > 2 ) {
            	// Every label ends in " | ", so cutting 3 characters turns "VIEW | " (7) into
            	// "VIEW" (4). An empty builder skips this and returns "".
            	str.setLength( str.length() - 3 );
            }
            return str.toString();
        }
	}

	/**
	 * Bit field indicating the attributes of this Message.
	 */
	int HAS_HEADER = 0x01;
	/**
	 * Attribute flags tested by has(). Each has its own bit from 0x01 to 0x8000, so they combine
	 * freely and fit in 16 bits.
	 */
	int HAS_PRIORITY = 0x02;
	int HAS_ATTRIB_INFO =0x04;
	int HAS_QOS = 0x08;
	int HAS_QOS_REQ = 0x10;
	int HAS_ITEM_GROUP = 0x20;
	int HAS_STATE = 0x40;
	int HAS_PERMISSION_DATA = 0x80;
	int HAS_SEQ_NUM = 0x100;
	int HAS_CONFLATION_INFO = 0x200;
	int HAS_RESP_TYPE_NUM = 0x400;
	int HAS_SECONDARY_SEQ_NUM = 0x800;
	int HAS_ID = 0x1000;               /*!< see getId() */
	int HAS_PUBLISHER_INFO = 0x2000;
	int HAS_USER_RIGHTS = 0x4000;
	int HAS_PART_NUM = 0x8000; 		   /*!< see getPartNum() */
	
	/**
	 * OMMMsg rights mask class; used for setUserRightsMask()
	 */
	final class UserRights 
	{
		/**
		 * OR the rights together for setUserRightsMask(), e.g. CREATE_FLAG | DELETE_FLAG = 0x03.
		 */
		public static final short CREATE_FLAG = 0x01; /*!< Capable of creating persistent OMM items */
		public static final short DELETE_FLAG = 0x02; /*!< Capable of deleting persistent OMM items */
		public static final short MODIFY_PERMISSION_DATA_FLAG = 0x04; /*!< Capable of modifying (persistent) item permission data */

		/**
		 * Only the three named bits are read. A mask of 0, or one with only other bits, yields
		 * "NoUserRights".
		 */
		public static String userRightsString(short userRightsMask )
		{
			// Tracks whether a name has been written yet, so " | " goes only between names: 0x05
			// gives "CREATE_FLAG | MODIFY_PERMISSION_DATA_FLAG".
			boolean noBits = true;
			StringBuilder str = new StringBuilder(60);
			if( (userRightsMask & CREATE_FLAG) != 0 )
			{
				if( noBits ) str.append("CREATE_FLAG"); else str.append(" | CREATE_FLAG");
				noBits = false;
			}
			if( (userRightsMask & DELETE_FLAG) != 0 )
			{
				if( noBits ) str.append("DELETE_FLAG"); else str.append(" | DELETE_FLAG");
				noBits = false;
			}
			if( (userRightsMask & MODIFY_PERMISSION_DATA_FLAG) != 0 )
			{
				if( noBits ) str.append("MODIFY_PERMISSION_DATA_FLAG"); else str.append(" | MODIFY_PERMISSION_DATA_FLAG");
				noBits = false;
			}
			if( noBits ) str.append("NoUserRights");
			return str.toString();
		}
	}

	/**
	 * The message type values.
	 */
	final class MsgType 
	{
        /**
         * Types run from 0x01 to 0x0B with no gaps; 0 has no name and prints as unknown.
         */
        public static final byte STREAMING_REQ = 0x01;
        public static final byte NONSTREAMING_REQ = 0x02;
        public static final byte PRIORITY_REQ = 0x03;
        public static final byte REQUEST = 0x04;
        public static final byte CLOSE_REQ = 0x05;
        public static final byte REFRESH_RESP = 0x06;
        public static final byte STATUS_RESP = 0x07;
        public static final byte UPDATE_RESP = 0x08;
        public static final byte ACK_RESP = 0x09;
        public static final byte GENERIC = 0x0A;
        public static final byte POST = 0x0B;
        
        public static String toString( byte msgType )
        {
            switch(msgType) {
            case STREAMING_REQ:
                return "MsgType.STREAMING_REQ";
            case NONSTREAMING_REQ:
                return "MsgType.NONSTREAMING_REQ";
            case PRIORITY_REQ:
                return "MsgType.PRIORITY_REQ";
            case REQUEST:
                return "MsgType.REQUEST";
            case CLOSE_REQ:
                return "MsgType.CLOSE_REQ";
            case REFRESH_RESP:
                return "MsgType.REFRESH_RESP";
            case STATUS_RESP:
                return "MsgType.STATUS_RESP";
            case UPDATE_RESP:
                return "MsgType.UPDATE_RESP";
            case ACK_RESP:
                return "MsgType.ACK_RESP";
            case GENERIC:
                return "MsgType.GENERIC";
            case POST:
                return "MsgType.POST";
            default:
                // The byte is signed, so an unnamed 0xFF prints as "Unknown MsgType: -1".
                return "Unknown MsgType: " + msgType;
            }
        }
	}

	/**
	 * The RespTypeNum values of a response.
	 */
	public final class RespType
	{
		/**
		 * Only 0 and 1 are named; toString() reports any other value as unknown and does not
		 * throw.
		 */
		public static final short SOLICITED = 0x00;
		public static final short UNSOLICITED = 0x01;

		public static String toString( short type )
		{
            switch(type) {
            case SOLICITED:
                return "RespType.SOLICITED";
            case UNSOLICITED:
                return "RespType.UNSOLICITED";
			default:
                return "Unknown RespType: " + type;
            }
		}
	}

    /** Accessor for the MsgModelType of this message.
     * @return short The Message Model Type.
     */
	public short getMsgModelType();

	/** Mutator for the MsgModelType field of this message.
     * @param msgModelTypes The desired MsgModelType.
     */
	public void setMsgModelType(short msgModelTypes);

    /** The MsgType of OMMMsg.
     * @return byte The Msg type.
     */
	public byte getMsgType();

	/** Mutator for the MsgType field of this Message.
     * @param msgType     The desired MsgType.
     */
	public void setMsgType(byte msgType);

    /** Checks the attribute flags (HAS_*) of this message.
     * @param flags the flags to check
     * @return true if the flags are present
     */
	public boolean has(int flags);

    /**
     * Checks the indication flags of this message.
     * @param flag the Indication flag to check
     * @return true if the flag is set
     */
    public boolean isSet(int flag);

    /**
     * Mutator for the Indication flags. Specifies indication-related settings
     * 
     * @param indi Indication bit field
     */
    public void setIndicationFlags(int indi);

    /**
     * Accessor for the MsgPriority
     * @return Priority
     */
    public OMMPriority getPriority();

    /**
     * Mutator for the MsgPriority
     * 
     * @param priority
     */
    public void setPriority(OMMPriority priority);

    /**
     * Overload taking the priority class and count as separate values instead of an OMMPriority.
     */
    public void setPriority(byte priorityClass, int priorityCount);

    /**
     * Accessor for Qos
     * @return Qos
     */
    public OMMQos getQos();

    /**
     * Mutator for Qos.
     * 
     * @param qos 
     */
    public void setQos(OMMQos qos);

    /**
     * Overload taking rate and timeliness as separate values instead of an OMMQos.
     */
    public void setQos( long rate, long timeliness );

    /**
     * Accessor for QosReq
     *@return QosReq
     */
    public OMMQosReq getQosReq();

    /**
     * Mutator for QosReq.
     */
    public void setQosReq( boolean dRate, long rateReq, long rateInfo, long timeReq, long timeInfo );

    /**
     * Overload taking a prebuilt request, e.g. one of the OMMQosReq constants.
     */
    public void setQosReq(OMMQosReq qosReq);

    /**
     * setQosReq is a convenience method to set a QualityOfServiceRequest
     * on this message.
     *
     * @param dRate - dynamic rate flag.
     * @param rate The rate used for the requested QualityOfServiceRequest.
     * @param timeliness The timeliness used for the requested QualityOfServiceRequest.
     */
    public void setQosReq( boolean dRate, OMMQos rate, OMMQos timeliness );
    
    /** The ItemGroup of the message. */
    public OMMItemGroup getItemGroup();
    /**
     * Overload taking a raw group id; OMMItemGroup.create(int) builds a group from the same kind
     * of id.
     */
    public void setItemGroup(int itemGroupId);
    public void setItemGroup(OMMItemGroup itemGroup);
    
    /**
     * Representation of the PermissionData prescribed by this message.
     * @return PermissionData
     */
    public byte[] getPermissionData();

    /**
     * Mutator for PermissionData.
     * 
     * @param oa the PermissionData to set on this msg.
     */
    public void setPermissionData(byte[] oa);
    
    /** The additional bytes of an extended OMMMsg encoded header 
     * @return Array of bytes
     */
    public byte[] getExtendedHeader();
    
    /**
     * Accessor for the State of the Message.
     * 
     * @return State
     */
    public OMMState getState();

    /**
     * Mutator for the State of the Message.
     * 
     * @param state
     */
    public void setState(OMMState state);

    /**
     * Mutator for the State of the Message.
     * @param streamState
     * @param dataState
     * @param statusCode
     * @param statusText
     */
    public void setState(byte streamState, byte dataState, short statusCode, String statusText);

    /**
     * Accessor for the AttribInfo contained by this Message.
     *@return AttribInfo
     */
    public OMMAttribInfo getAttribInfo();

    /**
     * Mutator for the AttribInfo of this message.
     * 
     * @param ai
     */
    public void setAttribInfo(OMMAttribInfo ai);

    /**
     * Mutator for the AttribInfo of this message.
     */
    public void setAttribInfo( String name, String streamGroup, short serviceId); 

    /** Accessor for the SequenceNumber of this message.
     * @return long SequenceNumber of this message.
     */
	public long getSeqNum();
	
	/** Mutator for the SequenceNumber of this message.
	 * @param seqNum The desired SequenceNumber.
	 */
    public void setSeqNum(long seqNum);

    /** The Secondary SequenceNumber of this message.
     * @return long the SequenceNumber.
     */
    public long getSecondarySeqNum();
    
    /** Mutator for the SecondarySequenceNumber of this message.
     * @param seqNum The desired SequenceNumber.
     */
    public void setSecondarySeqNum(long seqNum);
    
    /** Accessor for the conflation count.
     * @return short for the total number of messages conflated
     */
    public short getConflationCount();
    
    /** Accessor for the conflation time.
     * @return int conflation time
     */
    public int getConflationTime();
    
    /** Mutator for Conflation Info
     * @param count    The desired Count.
     * @param time     The desired Time.
     */
    public void setConflationInfo(short count, int time);
    
    /**
     * Accessor for RespTypeNum of this Response.
     * 
     * @return short The RespTypeNum
     */
    public short getRespTypeNum();

    /**
     * Mutator for RespTypeNum of this message.
     * 
     * @param respType
     *            - desired RespTypeNum
     */
    public void setRespTypeNum(short respType);
    
    /** Accessor for the ID of this message.
     * @return long representing ID.
     */
    public long getId();

    /** Mutator for the ID of this message.
     * 
     * @param id long representing ID.
     */
    public void setId(long id);
    
    /** Accessor for the PrincipalIdentity of this message.
     * @return PrincipalIdentity of this msg.
     */
    public PrincipalIdentity getPrincipalIdentity();

    /** Mutator for the PrincipalIdentity.
     * @param pi     Principal Identity of this msg.
     */
    public void setPrincipalIdentity(PrincipalIdentity pi);

    /**
     * Mutator for the UserRightsMask.
     * 
     * @param userRightsMask short representing which UserRights to use.
     */
    public void setUserRightsMask(short userRightsMask);

    /** Accessor for the UserRightsMask.
     * @return an ORed collection of UserRights flags.
     */
    public short getUserRightsMask();
    
    /** Initializes this message from an already-existing Msg. 
     * @param mg OMMMsg to use to initialize this message.
     */
    public void initFrom(OMMMsg mg);

    /** Accessor for the Payload Type;
     * @return The OMMTypes type of the payload data .
     */
    public short getDataType();
    
    /** Accessor for the payload decoded by the OMMMsg.
     * @return OMMData decoded payload.
     */
    public OMMData getPayload();
    
    /** Whether this is the final message of the stream.
     * @return boolean true if final.
     */
    public boolean isFinal();

    /** Accessor for the validity of the OMMMsg.
     * @return boolean true message is valid.
     */
    public boolean isValid();

    /** The encoded message.
     * @return byte[] .
     */
    public byte[] getBytes();
    
    /**
     * This method will copy the wire format representation of this message
     * into the provided buffer.
     * 
     * @param buffer
     *            byte[] to receive the wire format representation of this message.
     * @param encodingOffset the start index
     * @return the result of the copy
     */
    public int getBytes(byte[] buffer, int encodingOffset);

    /**
     * This method will return the encoded length of the object.
     * @return Encoded length of this object.
     */
    public int getEncodedLength();

    /** Clear the entire contents of the OMMMsg. */
    public void clear();

    /** This will set the cache handle
     * @param h Handle.
     */
    public void setAssociatedMetaInfo(Handle h);

    /** Sets version information on this message.
    *
    * @param majorVersion the major version 
    * @param minorVersion the minor version
     */
    public void setAssociatedMetaInfo(byte majorVersion, byte minorVersion);

	/**
	 * @return the major version
	 */
    public byte getMajorVersion();

	/**
	 * @return the minor version
	 */
    public byte getMinorVersion();
    
    /**
     * Accessor for integer stream id.
     */
    public int getStreamId();

    /**
     * Mutator for integer stream id.
     * 
     * @param id int stream id.
     */
    public void setStreamId(int id);
    
    /**
     * Returns this message's part number.
     * @return this message's part number.
     */
    public int getPartNum();

    /**
     * Mutator for the value read by getPartNum(); HAS_PART_NUM is the attribute flag that refers
     * to it.
     */
    public void setPartNum(int partNum);
}

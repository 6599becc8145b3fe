/*
 * Groups the RWF message flag bits by message class. Each class numbers its bits on its own, so
 * the same value means different things in different classes. For example, 0x0008 is
 * RQF_ATTRIB_INFO_IN_UPDATES in a request but RFF_HAS_ATTRIB_INFO in a refresh. A flag word must
 * therefore always be read together with its message class.
 */
package com.selnono.rfa.internal.rwf;

/**
 * The RWF message flag bits of each message class, as RwfUtil's tables and the encoder map the
 * OMM hint and indication flags onto them. Prefixes: RQF request, RFF refresh, UF update,
 * SF status, CF close, AF ack, PF post. OMMTracer lists the names by reflection.
 */
public class RwfConstants
{
    /**
     * 0x0001 is the header bit in every class.
     */
    public static final short RQF_HAS_HEADER = 0x0001;
    public static final short RQF_HAS_PRIORITY = 0x0002;
    public static final short RQF_STREAMING = 0x0004;
    public static final short RQF_ATTRIB_INFO_IN_UPDATES = 0x0008;
    public static final short RQF_CONFLATION_INFO_IN_UPDATES = 0x0010;
    public static final short RQF_NO_REFRESH = 0x0020;
    public static final short RQF_HAS_QOS_REQ = 0x0040;
    /**
     * The private stream bit differs by class: 0x0100 in a request, 0x0400 in a refresh and 0x0080
     * in a status.
     */
    public static final short RQF_PRIVATE_STREAM = 0x0100;
    public static final short RQF_PAUSE = 0x0200;
    public static final short RQF_VIEW = 0x0400;
    public static final short RQF_BATCH = 0x0800;

    public static final short RFF_HAS_HEADER = 0x0001;
    /**
     * Permission data is 0x0002 in refresh, update and status, but 0x0080 in post.
     */
    public static final short RFF_HAS_PERMISSION_DATA = 0x0002;
    /**
     * The attrib info bit is 0x0008 in refresh, update and status, 0x0010 in ack and 0x0004 in
     * post.
     */
    public static final short RFF_HAS_ATTRIB_INFO = 0x0008;
    /**
     * The sequence number bit is 0x0010 in refresh and update, but 0x0008 in ack and post.
     */
    public static final short RFF_HAS_SEQ_NUM = 0x0010;
    public static final short RFF_SOLICITED = 0x0020;
    public static final short RFF_REFRESH_COMPLETE = 0x0040;
    public static final short RFF_HAS_QOS = 0x0080;
    public static final short RFF_CLEAR_CACHE = 0x0100;
    public static final short RFF_DO_NOT_CACHE = 0x0200;
    public static final short RFF_PRIVATE_STREAM = 0x0400;
    /**
     * Publisher info is 0x0800 here, 0x0200 in update and 0x0100 in status.
     */
    public static final short RFF_HAS_PUBLISHER_INFO = 0x0800;
    /**
     * The part number bit is 0x1000 in a refresh but 0x0100 in a post.
     */
    public static final short RFF_HAS_PART_NUM = 0x1000;

    public static final short UF_HAS_HEADER = 0x0001;
    public static final short UF_HAS_PERMISSION_DATA = 0x0002;
    public static final short UF_HAS_ATTRIB_INFO = 0x0008;
    public static final short UF_HAS_SEQ_NUM = 0x0010;
    public static final short UF_HAS_CONFLATION_INFO = 0x0020;
    public static final short UF_DO_NOT_CACHE = 0x0040;
    public static final short UF_DO_NOT_CONFLATE = 0x0080;
    public static final short UF_DO_NOT_RIPPLE = 0x0100;
    public static final short UF_HAS_PUBLISHER_INFO = 0x0200;

    public static final short SF_HAS_HEADER = 0x0001;
    public static final short SF_HAS_PERMISSION_DATA = 0x0002;
    public static final short SF_HAS_ATTRIB_INFO = 0x0008;
    public static final short SF_HAS_ITEM_GROUP = 0x0010;
    public static final short SF_HAS_STATE = 0x0020;
    public static final short SF_CLEAR_CACHE = 0x0040;
    public static final short SF_PRIVATE_STREAM = 0x0080;
    public static final short SF_HAS_PUBLISHER_INFO = 0x0100;

    public static final short CF_HAS_HEADER = 0x0001;
    /**
     * Batch is 0x0004 on a close but 0x0800 on a request, so the two messages use different bits.
     */
    public static final short CF_BATCH = 0x0004;

    public static final short AF_HAS_HEADER = 0x0001;
    public static final short AF_HAS_TEXT = 0x0002;
    public static final short AF_HAS_SEQ_NUM = 0x0008;
    public static final short AF_HAS_ATTRIB_INFO = 0x0010;
    public static final short AF_HAS_NAK_CODE = 0x0020;

    public static final short PF_HAS_HEADER = 0x0001;
    public static final short PF_HAS_ID = 0x0002;
    public static final short PF_HAS_ATTRIB_INFO = 0x0004;
    public static final short PF_HAS_SEQ_NUM = 0x0008;
    public static final short PF_POST_INIT = 0x0010;
    public static final short PF_POST_COMPLETE = 0x0020;
    public static final short PF_NEED_ACK = 0x0040;
    public static final short PF_HAS_PERMISSION_DATA = 0x0080;
    public static final short PF_HAS_PART_NUM = 0x0100;
    public static final short PF_HAS_USER_RIGHTS = 0x0200;

    /**
     * Only static fields are used; the private constructor stops instances from being made.
     */
    private RwfConstants()
    {
    }
}

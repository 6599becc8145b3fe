/*
 * Carries optional metadata for a read: sequence number, hash id, fault-tolerance group id and
 * node id. Each setter stores its value and sets one bit in a flag mask, and the matching has
 * method tests that bit. clear resets the mask so the object can be reused.
 */
package com.selnono.rfa.internal.rwf;

import com.dortevan.rssl.transport.RsslNodeId;

public class ReadArgs
{
    /**
     * The flags are distinct powers of two, so any combination fits in _flags without overlap.
     */
    static final int HAS_FTGROUP_ID = 0x01 ;
    static final int HAS_NODE_ID = 0x02 ;
    static final int HAS_SEQNUM = 0x04 ;
    static final int HAS_HASH_ID=0x08;

    int _flags ;
    int _sequenceNumber ;
    int _hashId;
    int _FTGroupId ;
    RsslNodeId _nodeId;
    public boolean hasSequenceNumber() {
       // Testing "> 0" works because every flag is a low positive bit. For example, a mask of 0x05
       // yields true here and for the group id.
       return ((_flags & HAS_SEQNUM) > 0);
    }
    public int getSequenceNumber() {
        return _sequenceNumber;
    }
    public void setSequenceNumber(int seqNum) {
        _sequenceNumber = seqNum;
        _flags |= HAS_SEQNUM;
    }
    public boolean hasHashId() {
        return ((_flags & HAS_HASH_ID) > 0);
    }
    public int getHashId() {
        return _hashId;
    }
    public void setHashId(int w) {
        _hashId = w;
        _flags |= HAS_HASH_ID;
    }
    public boolean hasFTGroupId()
    {
        return ((_flags & HAS_FTGROUP_ID) > 0);
    }

    public int getFTGroupId()
    {
        return _FTGroupId;
    }

    public void setFTGroupId(int groupId)
    {
        _FTGroupId = groupId;
        _flags |= HAS_FTGROUP_ID;
    }
    public boolean hasNodeId() {
        return ((_flags & HAS_NODE_ID) > 0);
    }

    public RsslNodeId getNodeId() {
        return _nodeId;
    }

    public void setNodeId(RsslNodeId nodeId) {
        _nodeId = nodeId;
        _flags |= HAS_NODE_ID;
    }

    public void clear() 
    {
        _flags = 0; ;
        _sequenceNumber = 0; 
        _hashId  = 0;
        _FTGroupId = 0;
        // The node id object is kept and emptied rather than dropped, so getNodeId still returns
        // the same instance after clear. The null check covers a node id that was never set.
        if (_nodeId != null) {
            _nodeId.clear();
        }
    }
}

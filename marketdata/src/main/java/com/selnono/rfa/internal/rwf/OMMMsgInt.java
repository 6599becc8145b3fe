/*
 * Declares the internal side of an OMM message, on top of the public OMMMsg and the RwfPoolableInt
 * pooling contract. It groups access to indication, hint and attribute flags, a reference count,
 * service id and name handling, and attribute-info setup. It also covers writing the message
 * through an OMMEncoder into a DataWriter, duplicating posts, building batch item requests, and
 * reaching the read arguments and byte array behind a message. The interface itself holds only
 * constants and abstract methods.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.DataReader;
import com.selnono.io.DataWriter;
import com.selnono.rfa.common.PublisherPrincipalIdentity;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;

public interface OMMMsgInt extends OMMMsg, RwfPoolableInt
{
  /**
   * 1 << 16 is 65536. HINT_COUNT, 1 << 17, is 131072, which is the next bit up.
   */
  public static final int INDICATION_COUNT = 1 << 16;
  public static final int HINT_COUNT = 1 << 17;
  public static final short NESTED_MSG= 302;

  public int indicationFlags();
  public int hintFlags();  
  public int getAttribInfoFlags();  
  public void initializeReferenceCount();
  public void incrementReferenceCount();
  public boolean decrementReferenceCount();
  public void setServiceId(int serviceID);
  public void setServiceName(String serviceName);
  
  public DataReader getItemGroupReader();
  
  public void write(OMMEncoder encoder, DataWriter writer);
  public void copy2Writer(DataWriter writer, OMMEncoder encoder);
  public void write2Writer(DataWriter writer, OMMEncoder encoder);
  
  public void setPayLoad(short payLoadType, OMMData payLoad);
  
  public String getServiceName();
  public int getServiceID();
  public int getBestServiceID(OMMAttribInfo attribInfo);
  public short getAttribDataType();
  public void setAttribDataType(short attribType);
  public void internalSetAttribInfoFromExistingMsg(OMMAttribInfo fromAttribInfo,OMMAttribInfo setAttribInfo);
  public void setEmptyAttribInfo(OMMAttribInfo eamptyAttribInfo);
  
  public OMMMsg duplicatePost(OMMPool pool, OMMMsg srcPost);
  public PublisherPrincipalIdentity createPublisherPrincipalIdentity();
  
  public void setNackCodeForOMMAckMsg();

	/**
	 * Three methods manage one optimized-PAR setting: a query, a setter that takes no argument,
	 * and a clear.
	 */
	public boolean getOptimizedPAR ();
	public void setOptimizedPAR ( );
	public void clearOptimizedPAR();
	public OMMMsg createBatchRequestedItemReq (OMMPool omm_pool, OMMMsg ommMsg_batch, String new_item_name, RwfElementList elementList, int srcClientStreamID);
	public void copy2RWFMsgForUseByProviderAPI (RwfPool rwfPool, RwfMsgParsed rwfMsgParsed);
	public OMMAttribInfo internalGetAttribInfoQuick ();
	
	/**
	 * Getter for reference to the original read arguments of this message.
	 */
	public ReadArgs getReadArgs();
	/**
	 * Counterpart of getReadArgs. It replaces the reference that getReadArgs returns.
	 */
	public void setReadArgs(ReadArgs readArgs);
	public byte[] getReferenceToByteArrayData();
}

package com.selnono.rfa.internal.connection.md;

import com.selnono.rfa.dacs.AuthorizationException;
import com.selnono.rfa.dacs.AuthorizationLock;
import com.selnono.rfa.dacs.AuthorizationLockResult;
import com.selnono.rfa.dacs.AuthorizationLockUtility;
import com.selnono.rfa.internal.connection.ServiceInfo;
import com.selnono.rfa.internal.session.EntitlementSystem;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.tibmsg.TibException;
import com.selnono.tibmsg.TibMsg;
import com.selnono.tibmsg.TibOpaque;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 *  Helper class for generating authorization locks.
 */
 public class LockUtility {
     /**
      * A request for this name reads PROD_PERM whatever perm field the caller names. With
      * PROD_PERM 511 it also gets one lock per entitled RTIC fid.
      */
     protected static final String HEADLINE_RIC = "N2_UBMS";
     protected static final String RTIC_PERM_FID_NAME = "PROD_PERM";
     protected static final long SPECIAL_FID_VALUE = 511;  // headlines are delivered using all the RTIC perm fields.
     
     /**
      * Returns null if permData cannot be unpacked, PROD_PERM is 0, the service id lookup fails or
      * the lock cannot be built. Otherwise the PROD_PERM value is always the first lock.
      */
     public static byte[] generateHeadlineLock(String serviceName, String opaqueNetmsgsPrototype, byte[] permData) {
         TibMsg netMsgPrototype = new TibMsg();
         int prodPerm = 0;
         try {
             netMsgPrototype.UnPack(permData);
             
             // we really need the PROD_PERM value to see if we have headline permission
             prodPerm = netMsgPrototype.Get(RTIC_PERM_FID_NAME).IntData();
         } catch (TibException ex) {
             return null;
         }
         
         // only construct the locks if the user has headline permission
         if (prodPerm == 0) return null;
         
         int serviceId = 0;
         // always need a service id to generate a lock
         AuthorizationLockResult lockResult = AuthorizationLockUtility.lookupServiceID(serviceName);
         // A lock cannot be built without a service id, so a failed lookup yields no lock.
         if (lockResult.getStatusCode() == AuthorizationLockResult.FAILURE) {
             return null;
         }
         int tempServiceId = ((Integer)lockResult.getData()).intValue();
         serviceId = tempServiceId;
         
         // determine the number of locks required to set appropriate permissions
         ArrayList<Long> lockList = new ArrayList<Long>();
         
         // add the PROD_PERM related lock into the list
         lockList.add(new Long(prodPerm));
         
         // Special case for the headline RIC: add a lock for each entitled RTIC fid.
         if (opaqueNetmsgsPrototype.equals(HEADLINE_RIC)) {
             // Only the all-RTIC value 511 triggers the per-fid expansion. Any other PROD_PERM
             // gives a single lock.
             if (prodPerm == SPECIAL_FID_VALUE) {
                 try {
                     // we need the list of fids to request
                     Object regIdObject = netMsgPrototype.Get("REG_ID1").Data();                    
                     byte regIdA[] = null;
                     
                     // the ID64 is packed as a special datatype
                     // if it is not this type something is wrong
                     if (regIdObject instanceof TibOpaque) {
                         TibOpaque regId1 = (TibOpaque) regIdObject;
                         regIdA = regId1.contents;
                     }           
                     
                     if (regIdA == null || regIdA.length < 3) {
                         throw new IllegalArgumentException(ConnectionKeys.PARSING_REG_ID1_FAILED.format());
                     }                
             
                     // first it is necessary to discover what RTIC the user has entitlements to
                     // there are always three bytes that hold this data
                     int regId = (((regIdA[2] & 0x3F) << 6) + (regIdA[1] & 0x3F) << 6) + (regIdA[0] & 0x3F);
                     
                     // regId holds three 6-bit digits, regIdA[0] lowest. Bytes {2,1,0} give 0*4096
                     // + 1*64 + 2 = 66. Zero is rejected because fid offsets start at regId - 1.
                     if (regId < 1) {
                         throw new IllegalArgumentException(ConnectionKeys.PARSING_REG_ID1_FAILED.format());
                     }
                     
                     // 256 fids are enumerated for each RTIC
                     int regIdOffset = (regId - 1) * 256;
                     
                     // Each RTIC owns 256 fids, so RTIC 66 starts at (66-1)*256 = 16640.
                     Object regFieldObject = netMsgPrototype.Get("REG_FIELD1").Data();
                     
                     // the list of field bits is packed as a special datatype
                     // if it is not this type something is wrong
                     byte regFieldA[] = null;
                     if (regFieldObject instanceof TibOpaque) {
                         TibOpaque regFieldB = (TibOpaque) regFieldObject;
                         regFieldA = regFieldB.contents;
                     }
                     
                     if (regFieldA == null) {
                         throw new IllegalArgumentException(ConnectionKeys.PARSING_REG_ID1_FAILED.format());
                     }
                     
                     // parse them all. Six fid bits per byte
                     for (int byteNum = 0; byteNum < regFieldA.length; byteNum++) {
                         // Only the low 6 bits carry fid flags. Bit i of byte n means fid n*6 + i
                         // + offset. Byte 2 holding 0x05 gives fids 12 and 14 plus the offset.
                         byte fidMaskByte = (byte) (regFieldA[byteNum] & 0x3F);
                         
                         if (fidMaskByte != 0) {
                             int byteBase = byteNum * 6;
                             for (int i = 0; i < 6; i++) {
                                 if ((fidMaskByte & 0x01) != 0) {
                                     lockList.add(new Long(i + byteBase + regIdOffset));
                                 }
                                 // The mask keeps the byte non-negative, so the signed shift
                                 // brings in zeros and the loop ends after 6 bits.
                                 fidMaskByte >>= 1;
                             }
                         }
                     }
                 } catch (TibException ex) {
                     // keep the locks collected so far
                 } catch (IllegalArgumentException iae) {
                     // unknown data
                 }
             }
         }
         
         // If parsing fails partway, the locks added before the failure stay in the list.
         long[] locks = new long[lockList.size()];
         Iterator<Long> iter = lockList.iterator();
         
         // copy the contents of the list into the array
         for (int i = 0; i < lockList.size(); i++) {
             locks[i] = iter.next().longValue();
         }
         
         AuthorizationLock lock;
         try {
             lock = new AuthorizationLock(serviceId, AuthorizationLock.OR, locks);
         } catch (AuthorizationException ex) {
             // return null as the lock, maybe other items don't require authentication
             return null;
         }
 
         return lock.getAuthorizationLock();
     }
     
     /**
      * Returns null if the perm field name is null or empty, unpacking fails, the perm value is 0
      * or no service id is found.
      */
     public static byte[] generateLock(String serviceName, String opaqueNetmsgsPrototype, String permFidName, byte[] permData, Map<String, ServiceInfo> nameToInfoMap) {         
         if (permFidName == null || permFidName.length() == 0) {
             return null;
         }
         
         // Calling equals on the constant means a null prototype just skips the PROD_PERM
         // override.
         if (HEADLINE_RIC.equals(opaqueNetmsgsPrototype)) {
             permFidName = RTIC_PERM_FID_NAME;
         }
         
         TibMsg netMsgPrototype = new TibMsg();
         int permFidValue = 0;
         try {
             netMsgPrototype.UnPack(permData);
             
             // we really need the perm fid value to see if we have permission
             permFidValue = netMsgPrototype.Get(permFidName).IntData();
         } catch (TibException ex) {
             return null;
         }
         
         // only construct the locks if the user has permission
         if (permFidValue == 0) return null;
         
         long[] locks = new long[1];
         locks[0] = permFidValue;
         
         int serviceId = 0;
         AuthorizationLock lock;
         try {   
             // getServiceId returns 0 when neither the map nor the lookup knows the service.
             serviceId = getServiceId(nameToInfoMap, serviceName);
             if (serviceId == 0) return null;             
             lock = new AuthorizationLock(serviceId, AuthorizationLock.OR, locks);
         } catch (AuthorizationException ex) {
             // return null as the lock, maybe other items don't require authentication
             return null;
         }
 
         return lock.getAuthorizationLock();
     }
     
     /**
      * Certain services use entitlements from a different service. These services
      * have a serviceName to feedName mapping in MDServiceInfo.
      *
      * The purpose of this method is to check for a service mapping and create then 
      * new authorization lock for the delegated service.
      */
     public static byte[] mapLock(String serviceName, byte[] originalLock, Map<String, ServiceInfo> nameToInfoMap) {
         
         
         // The original lock is returned unchanged if there is no feed mapping, the feed is the
         // service itself, an id is missing or the change fails. A null lock is returned as null.
         String feedName = MDServiceInfo.getFeedNameForService(serviceName);
         if (feedName == null || originalLock == null) {
             return originalLock;
         }
         
         if (serviceName.equals(feedName)) {
             return originalLock;
         }
         
         try {
             int feedServiceId;
     
             // always need a service id to generate a lock
             feedServiceId  = getServiceId(nameToInfoMap, feedName);
             if (feedServiceId == 0) return originalLock;
             int serviceId = getServiceId(nameToInfoMap, serviceName);
             if (serviceId == 0) return originalLock;
             
             AuthorizationLock authLock = new AuthorizationLock(originalLock);
             
             // changes the feed service id to the actual service id used for this request
             AuthorizationLockResult lockResult = AuthorizationLockUtility.changeLockServiceID(authLock, feedServiceId, serviceId);
             if (lockResult.getStatusCode() == AuthorizationLockResult.FAILURE) {
                 return originalLock;
             }
             authLock = (AuthorizationLock)lockResult.getData();
             
             return authLock.getAuthorizationLock();
         } catch (AuthorizationException ex) {
             return originalLock;
         }
     }
     
     /**
      * The map is checked first and the entitlement lookup is used only when it yields no id or 0.
      * Map values must be MDServiceInfo or the cast fails.
      */
     private static int getServiceId(Map<String, ServiceInfo> nameToInfoMap, String serviceName) {
         MDServiceInfo mdServiceInfo = (MDServiceInfo) nameToInfoMap.get(serviceName);
         int serviceId =  mdServiceInfo != null ? mdServiceInfo.serviceId() : 0;
         if (serviceId == 0) {
             AuthorizationLockResult lockResult = AuthorizationLockUtility.lookupServiceID(serviceName);
             if (lockResult.getStatusCode() != AuthorizationLockResult.FAILURE) {
                 serviceId = ((Integer)lockResult.getData()).intValue();
             }
         }
         return serviceId;
     }
     
     /**
      * Convert a PermissionStructure to an AccessLock.
      *
      * @param nameToInfoMap		- Service name to service info map.
      * @param domain			- Domain.
      * @param permData			- Permission Data.
      * @return 	A byte array of Authorization Lock.
      * @throws AuthorizationException
      */
     public static byte[] convertPermissionStructureToAccessLock(Map<String, ServiceInfo> nameToInfoMap, int domain, byte[] permData) throws AuthorizationException {
         // Layout: service name, zero byte, operator byte, 2-byte big-endian count, then count
         // 4-byte big-endian locks.
         int cursor = 0;
         int count = 0;
 
         // the service name is terminated by the first zero byte
         for (int x = 0; x < permData.length; x++) {
             // Stops at the first zero byte. If there is none, cursor stays 0 and the name is
             // empty.
             if (permData[x] == 0) {
                 cursor = x;
                 x = permData.length;
             }
         }
 
         // The hibyte 0 constructor maps each byte to one char. The post-increment then steps past
         // the terminator.
         String serviceName = new String(permData, 0, 0, cursor++);
         // The operator and the two count bytes must follow the name.
         if (permData.length - cursor < 3) {
             throw new AuthorizationException("Malformed permission data");
         }
         char operator = (char) permData[cursor++];
         // Count bytes 0x01 0x02 give 1*256 + 2 = 258.
         int total = (permData[cursor++] & 0xFF) * 256;
         total = total + (permData[cursor++] & 0xFF);
         // Each lock takes 4 bytes. Bytes after total*4 are ignored.
         if ((long) total * 4 > permData.length - cursor) {
             throw new AuthorizationException("Malformed permission data");
         }
         MDServiceInfo mdServiceInfo = (MDServiceInfo)nameToInfoMap.get(serviceName);
         int serviceId =  mdServiceInfo != null ? mdServiceInfo.serviceId() : 0;
         if (serviceId == 0) {
             // Verify that the user is initialized for EntitlementSystem
             EntitlementSystem.getEntitlementSystem();
             
             AuthorizationLockResult lockResult = AuthorizationLockUtility.lookupServiceID(serviceName);
             if (lockResult.getStatusCode() == AuthorizationLockResult.FAILURE) {
                 // no service, so invalidate the service item
                 EntitlementSystem entitlementSystem = EntitlementSystem.getCurrentEntitlementSystem();
                 if (entitlementSystem != null && EntitlementSystem.isInitialized()) {
                     // An unknown service ends the current login before the exception is thrown.
                     entitlementSystem.removeLogin(null);
                 }
                 throw new AuthorizationException(lockResult.getStatusText());
             }
             serviceId = ((Integer)lockResult.getData()).intValue();
         }
         long[] lockArray = new long[total];
         while (count < total) {
             long part1 = permData[cursor++];
             long part2 = permData[cursor++];
             long part3 = permData[cursor++];
             long part4 = permData[cursor++];
 
             // Java bytes are signed, so adding 256 restores 0..255, e.g. 0xFF read as -1 becomes
             // 255. Bytes 00 00 01 2C then give lock 300.
             if (part1 < 0) {
                 part1 = 256 + part1;
             }
             if (part2 < 0) {
                 part2 = 256 + part2;
             }
             if (part3 < 0) {
                 part3 = 256 + part3;
             }
             if (part4 < 0) {
                 part4 = 256 + part4;
             }
 
             lockArray[count++] = (part1 << 24) + (part2 << 16) + (part3 << 8) + (part4);
         }
 
         AuthorizationLock lock = null;
         // '|' selects OR. Any other operator byte produces an AND lock.
         if (operator == '|') {
             lock = new AuthorizationLock(serviceId, AuthorizationLock.OR, lockArray);
         }
         else {
             lock = new AuthorizationLock(serviceId, AuthorizationLock.AND, lockArray);
         }
 
         return lock.getAuthorizationLock();
     }
 }

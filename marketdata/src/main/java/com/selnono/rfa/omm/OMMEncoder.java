/*
 * Declares the encoding contract without any implementation: size and state queries, scalar
 * encoders overloaded by width and input form, openers for containers, their entries and data
 * definitions, and calls that write a whole message or data value at once. OMMException's two
 * state constructors describe a call made in the wrong encoder state by naming the current and
 * expected states.
 */
package com.selnono.rfa.omm;

import com.selnono.rfa.dictionary.DataDefDictionary;

import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Map;

/**
 * Encodes OMM messages and data. An encoder is acquired from an OMMPool, initialized with the
 * type to encode and a size, and then filled call by call: a container is opened with its
 * <code>encode...Init</code> call, each entry with its entry call followed by the entry's data,
 * and the container is closed with encodeAggregateComplete(). The result is taken with
 * getEncodedObject() or getBytes().
 */
public interface OMMEncoder
{
    public int useSize(int newSize);
    /**
     * Returns a short state code of the kind OMMException prints through OMMTypes.toString.
     */
    public short getEncoderState();
    public int getEncodedSize();
    public int getBytes(byte[] dst, int pos);
    public byte[] getBytes();
    public void initialize(short type, int initialSize);
    public void encodeDataDefsInit();
    public void encodeDataDefsComplete();
    public void encodeSummaryDataInit();
    public void encodeInt32(int value);
    public void encodeUInt32(long value);
    public void encodeInt64(long value);
    public void encodeInt(long value);
    public void encodeUInt64(long value);
    public void encodeUInt(long value);
    /**
     * The BigInteger overloads carry unsigned 64-bit values above Long.MAX_VALUE, such as 2^64 - 1
     * = 18446744073709551615, which a signed long cannot hold.
     */
    public void encodeUInt64(BigInteger value);
    public void encodeUInt(BigInteger value);
    public void encodeFloat(float value);
    public void encodeDouble(double value);
    public void encodeReal32(int value, byte hint);
    public void encodeReal32(float value, byte hint);
    public void encodeReal(long value, byte hint);
    public void encodeReal64(long value, byte hint);
    public void encodeReal64(double value, byte hint);
    public void encodeDate(int year, int month, int day);
    public void encodeTime(int hour, int minute, int second, int milli);
    public void encodeTime(int hour, int minute, int second, int milli, int micro, int nano);
    public void encodeDateTime(int year, int month, int day, int hour, int minute, int second, int milli);
    public void encodeDateTime(int year, int month, int day, int hour, int minute, int second, int milli, int micro, int nano);
    public void encodeEnum(int value);
    public void encodeQos(long timeliness, long rate);
    public void encodeQos(OMMQos qos);
    public void encodeState(byte streamState, byte dataState, short code, String text);
    public void encodeString(String value, short type);
    public void encodeRmtesString(String value);
    public void encodeBytes(byte[] value);
    public void encodeBlank();
    public void printState(PrintWriter p, boolean printData);
    /**
     * This overload also takes a DataDefDictionary, the type that decodes data definitions, for
     * containers that carry defined data.
     */
    public void initialize(short type, int initialSize, DataDefDictionary dataDefs);
    /**
     * flags take OMMElementList's HAS_ bits OR-ed together, e.g. HAS_INFO | HAS_STANDARD_DATA
     * gives 0x01 | 0x08 = 0x09.
     */
    public void encodeElementListInit(int flags, short listNum, short dataDefId);
    public void encodeElementEntryInit(String name, short type);
    public void encodeElementEntryDef(String name, short type);
    public void encodeElementListDefInit(short id);
    public void encodeFieldEntryDef(short fieldID, short type);
    public void encodeListDefComplete();
    public void encodeFieldListDefInit(short id);
    public void encodeFieldEntryInit(short entryFid, short type);
    /**
     * Same for field lists with OMMFieldList's bits; dictId, fieldListNum and dataDefId match that
     * interface's getters.
     */
    public void encodeFieldListInit(int flags, short dictId, short fieldListNum, short dataDefId);
    public void encodeSeriesInit(int flags, short type, int totalCountHint);
    public void encodeSeriesEntryInit();
    public void encodeFilterEntryInit(int flags, byte action, int id, short type, byte[] data);
    public void encodeFilterListInit(int flags, short type, int totalCountHint);
    public void encodeAggregateEntries(OMMData aggregateData);
    /**
     * Closes the container opened by the latest encode...Init call; each nested container needs
     * its own call.
     */
    public void encodeAggregateComplete();
    public void encodeVectorEntryInit(int flags, byte action, int index, byte[] data);
    public void encodeVectorInit(int flags, short type, int totalCountHint);
    public void encodeMapEntryInit(int flags, byte action, byte[] data);
    /**
     * keyFieldId goes with OMMMap.HAS_KEY_FIELD_ID (0x10), and keyDataType matches the decoded
     * map's getKeyDataType.
     */
    public void encodeMapInit(int flags, short keyDataType, short type, int totalCountHint, short keyFieldId);
    public void encodeMapReplaceKeys(OMMMap existingMap, Map<?, ?> newKeys, short keyDataType);
    public void encodeArrayEntryInit();
    public void encodeArrayInit(short dataType, int itemLength);
    public void encodeMsg(OMMMsg msg);
    public void encodeMsgInit(OMMMsg msg, short attribDataType, short dataType);
    public void encodeData(OMMData ommData);
    /**
     * Calendar numbers months from 0 (JANUARY is 0), whereas OMMDateTime.getMonth gives 1 to 12,
     * so March is 2 in a Calendar but 3 in an OMMDateTime.
     */
    public void encodeDate(Calendar cal);
    public void encodeTime(Calendar cal);
    public void encodeDateTime(Calendar cal);
    public boolean isComplete();
    public Object acquireEncodedObject();
    public Object getEncodedObject();
    /**
     * Pairs with getDataDefs on OMMMap, OMMSeries and OMMVector, so definitions read from a
     * received container can be written into a new one.
     */
    public void encodeDataDefs(OMMDataDefs dataDefs);
}

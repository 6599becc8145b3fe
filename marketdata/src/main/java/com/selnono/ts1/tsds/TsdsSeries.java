package com.selnono.ts1.tsds;

import com.selnono.ts1.TS1Constants;
import com.selnono.ts1.TS1Event;
import com.selnono.ts1.TS1Exception;
import com.selnono.ts1.TS1Sample;
import com.selnono.ts1.TS1Series;

import java.util.ArrayList;
import java.util.Iterator;

/**
* Represents a TS1 Time Series. A time series can have multiple underlying RICs, each of
* which interrelate guided by an interlocking directory with one acting as root node. This
* class maintains all of the components of a series, acting as a container for {@link
* com.selnono.ts1.tsds.TsdsRecord}s.
*/
public class TsdsSeries extends TS1Series {

  /**
   * Sampling period of the series, passed to TS1Constants.periodSuffix when the primary RIC name
   * is built.
   */
  int _period;
  /**
   * Index 0 holds the primary record; other slots stay null until their RIC is passed to decode.
   * The array is null until the first decode.
   */
  TsdsRecord[] _records;
  /**
   * Same order as _records: _rics[i] names the RIC whose record belongs in _records[i].
   */
  String[] _rics;
  /**
   * Sample count per record, taken from the primary record's directory when it is decoded. It can
   * be read before the secondaries arrive.
   */
  int[] _sampleCounts;
  String _primaryRic;
  String _baseRic;

  public TsdsSeries (String ric, int period) {
    _period = period;
    _baseRic = ric;
    // The primary RIC is 'd', then the name (compressed at 15 or more characters), then the period
    // suffix.
    _primaryRic = ts1ric(ric, period);
  }

  /**
  * Return the base name of this Series
  * @return Series base name
  */
  public String getBaseName() {
    return _baseRic;
  }

  /**
  * Return the period of this Series
  * @return Series period, see constants from {@link com.selnono.ts1.TS1Constants}.
  */
  public int getPeriod() {
    return _period;
  }

  /**
  * Return the number of factors decoded for this series
  * @return The number of factors decoded
  */
  public int getFactCount() {
    // Reports 0 until the primary record is decoded, because factors come from its directory.
    if (_records != null && _records[0] != null) {
      return _records[0].dir.fact_count;
    }
    else {
      return 0;
    }
  }

  /**
  * Return a Time Series factor code, indexed by position
  * @param index the position of the desired factor code in the source TSDS series.
  * @return the factor indexed
  */
  public short getFact (int index) {
    // Reads the primary record's directory, so the primary must already be decoded.
    return _records[0].dir.facts[index].fid;
  }

  /**
  * Return the maximum bound value of this factor based on the records already decoded
  * @param index the position of the bound in the bounds array
  * @return the <CODE>double</CODE> maximum bound value
  * @exception TS1Exception If the primary record has not been decoded, an exception is thrown.
  */
  protected double getMaxBound (int index) throws TS1Exception {
    if (_records[0] == null) {
      throw new TsdsException((short) 4, 35);
    }

    Px_fact factor = _records[0].dir.facts[index];
    return (value(_records[0].dir.bounds[index].hi_bound, factor.unit_exp, factor.unit_div));
  }

  /**
  * Return the minimum bound value of this factor based on the records already decoded
  * @param index the position of the bound in the bounds array
  * @return the <CODE>double</CODE> minimum bound value
  * @exception TS1Exception If the primary record has not been decoded, an exception is thrown.
  */
  protected double getMinBound (int index) throws TS1Exception {
    if (_records[0] == null)
      throw new TsdsException((short) 4, 34);

    Px_fact factor = _records[0].dir.facts[index];
    return (value(_records[0].dir.bounds[index].lo_bound, factor.unit_exp, factor.unit_div));
  }

  public Iterator<TS1Sample> sampleIterator() {
    return (new TsdsSeriesSampleIterator<>(this));
  }

  /**
  * Return an iterator for each TS1Event
  */
  public Iterator<TS1Event> eventIterator() {
    return (new TsdsSeriesEventIterator<TS1Event>(_records[0].dir.events));
  }

  public ArrayList<TS1Event> getEventList() {
    return _records[0].dir.eventList;
  }

  /**
  * Return the primary RIC name of this series
  * @return Primary RIC name
  */
  public String getPrimaryRic() {
    return _primaryRic;
  }

  /**
  * Return an ordering of all RICs within this Series. The order of the RIC names in the array
  * returned by this method will be the same as the order used by {@link
  * com.selnono.ts1.tsds.TsdsSeries#getRecord(int)} to index a {@link
  * com.selnono.ts1.tsds.TsdsRecord} from this TsdsSeries, so if this method returns
  * ["dRIC1AMC", "dRIC2AMC"], note that the record indexed by this series in position 0 will
  * correspond to the directory node for dRIC1AMC, position 1 will contain a {@link
  * com.selnono.ts1.tsds.TsdsRecord} for dRIC2AMC.
  * @return An array of all Ric names within this series
  */
  public String[] getRics() {
    return _rics;
  }

  protected int getRecordCount() {
    return _records.length;
  }

  /**
  * Looks for the given ric in this series and returns the TsdsRecord
  * that matches the given ric.
  * @param ric The ric to find
  * @returns A <code>TsdsRecord</code> object if the record can be found, otherwise null
  */
  protected TsdsRecord getRecord (String ric) {
    if (ric == null) return null;
    for (int i = 0; i < _rics.length; i++) {
      if (ric.equals(_rics[i]))
        return _records[i];
    }

    return null;
  }

  protected TsdsRecord getRecord (int index) {
    return (_records[index]);
  }

  /**
   * Scales a raw bound by 10-style exponent and divisor. If Tsds.pow(2) yields 100, then bound
   * 1234 with div 1 gives 123400 for exp 2 and 12.34 for exp -2. A pow of -1 is treated as an
   * unsupported exponent.
   */
  private double value (int bound, int exp, int div) throws TS1Exception {
    double value;

    if (exp >= 0) {
      double pow = Tsds.pow(exp);
      if (pow == -1) {
        throw new TsdsException((short) 4, 36);
      }
      value = (double) bound*pow/div;
    }
    else {
      double pow = Tsds.pow(-exp);
      if (pow == -1) {
        throw new TsdsException((short) 4, 37);
      }
      value = (double) bound*(1/pow)/div;
    }
    return (value);
  }

  /**
  * Decode a RIC record and add it to this Series
  * @param ric The RIC the record corresponds to
  * @param bytes A byte array containing the record data
  * @exception com.selnono.ts1.tsds.TsdsException (extends {@link com.selnono.ts1.TS1Exception})
  * thrown if data is corrupted
  */
  @Override
  public void decode (String ric, byte[] bytes) throws TS1Exception {
    // The first record passed in is always taken as the primary, so the primary RIC must be
    // decoded before any secondary.
    if (_records == null) {
      primaryDecode(ric, bytes);
    }
    else {
      // Once we have the primary, all others will follow
      secondaryDecode(ric, bytes);
    }
  }

  /**
  * Return the total number of samples which have been decoded into this series.
  * @return the number of samples
  */
  @Override
  public int getNumberOfSamples() {
    if (_records == null)
      return 0;
    else
      return _records[0].getNumberOfSamples();
  }

  /**
  * Return the sample count of each record in this series
  * @return an int[] array of sample counts
  * @see com.selnono.ts1.TS1Series#getSampleCounts
  */
  @Override
  public int[] getSampleCounts() {
    return _sampleCounts;
  }

  /**
  * Return a sample from this segment corresponding to the index provided
  * @param sampleIndex The sample index
  * @return An <CODE>TS1Sample</CODE> for the corresponding index or <CODE>null</CODE> if
  * the index is out of range
  */
  @Override
  public TS1Sample getSample (int sampleIndex) {
    // Walks the records and subtracts each record's count until the index falls inside one. With
    // counts {5, 3} and index 6, record 0 is skipped, leaving 1. Record 1 is then decoded through
    // its second sample.
    if (sampleIndex > getNumberOfSamples()) {
      return null;
    }

    for (int recordIndex = 0; recordIndex < _records.length; recordIndex++) {
      int count = _sampleCounts[recordIndex];
      if (count > sampleIndex) {
        // We've entered the record containing the sample index
        TsdsRecord record = _records[recordIndex];
        TsdsRecord factRecord = getRecord(record.getFactRic());
        try {
          // Decoding restarts from the record's first sample on every call, so cost grows with the
          // position inside the record.
          record.clear();
          TsdsSample sample = Tsds.first(record, factRecord);
          while (sampleIndex > 0) {
            sample = Tsds.next(record, factRecord);
            sampleIndex--;
          }
          return sample;
        }
        catch (TsdsException TSDSException) {
          // A decode failure is reported as a missing sample (null), not as an exception.
          return null;
        }
      }
      else {
        // Haven't gotten to the required record yet, decrement the sample index by the number
        // of samples covered by this record
        sampleIndex -= count;
      }
    }

    return null;
  }

  // Decode the primary TS1 ric record, creating records for all related RICs in the TSDS
  // series
  private void primaryDecode (String ric, byte[] bytes) throws TS1Exception {
    // The primary's directory fixes how many records the series has. The array sizes set here are
    // final.
    TsdsRecord rec = TsdsRecord.decode(bytes);
    // determine how many RIC records we are expecting
    int recordCount = rec.getNumberOfSecondaryRics() + 1;
    _records = new TsdsRecord[recordCount];
    _rics = new String[recordCount];
    _sampleCounts = new int[recordCount];

    // put the primary into position
    _records[0] = rec;
    _rics[0] = ric;
    _sampleCounts[0] = rec.getNumberOfPhysSamples();

    // figure out the RICs of the secondaries
    for (int i = 1; i < recordCount; i++) {
      // Secondaries are numbered from 0 in the primary's directory, while slot 0 here is the
      // primary itself, hence i - 1.
      _rics[i] = Tsds.getsecric(rec, i - 1);
      _sampleCounts[i] = rec.getSampleCountForRecord(i);
    }
  }

  /**
   * Replaces whatever record was in the slot, so decoding the same RIC twice keeps the later
   * bytes.
   */
  private void secondaryDecode (String ric, byte[] bytes) throws TS1Exception {
    int recordIndex = getRecordIndex(ric);

    TsdsRecord rec = TsdsRecord.decode(bytes);
    _records[recordIndex] = rec;
  }

  /**
   * The RIC must begin with the primary's secondary root; only the remaining one or two characters
   * pick the slot.
   */
  private int getRecordIndex (String ric) throws TS1Exception {
    String secondarysRoot = _records[0].getSecondaryRoot();
    int ext_len = ric.length() - secondarysRoot.length();
    String ext = ric.substring(secondarysRoot.length());
    int recordIndex = 0;

    // A one-character extension is looked up in the single-character extensions of the
    // primary record; a two-character extension in the two-character extensions, whose
    // records follow those of the single-character ones.

    if (ext_len == 1) {
      // With single extensions "ABC", extension "B" is at 1, giving record 2.
      recordIndex = _records[0].getSecondaryExts().indexOf(ext) + 1;
    }
    else if (ext_len == 2) {
      // Two-character extensions are stored as consecutive pairs, so the character offset is
      // halved. With "AABB", "BB" is at 2, giving pair 1. With three single extensions that makes
      // record 1 + 1 + 3 = 5.
      int index = _records[0].getSecondaryExts2().indexOf(ext) / 2;
      recordIndex = index + 1 + _records[0].getSecondaryExts().length();
    }
    else {
      // Extensions of any other length cannot be mapped to a record.
      throw new TsdsException((short) 7, 30);
    }

    return (recordIndex);
  }

  private static String ts1ric (String name, int series_per) {
    StringBuilder buf = new StringBuilder(name.length()+2);
    char leader = 'd';

    buf.append(leader);

    if (name.length() >= 15) {
      buf.append(TsdsRecord.tsds3RicCompress(name.length() - 2, name));
    }
    else
      buf.append(name);

    buf.append(TS1Constants.periodSuffix(series_per));

    return buf.toString();
  }
}

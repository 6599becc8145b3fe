/*
 * Steps through a TsdsSeries's samples record by record, decoding each one on demand from the
 * current record and the record named by its fact RIC. Position is the record index plus the
 * number of samples already taken from that record.
 */
package com.selnono.ts1.tsds;

import com.selnono.ts1.TS1Sample;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
* An iterator for TsdsSample objects decoded within Tsds records. This object maintains
* references to the current record, the sample index within the record and a fact collection
* which is valid for the current record.
*/
public class TsdsSeriesSampleIterator<E extends TS1Sample> implements Iterator<TS1Sample> {

  TsdsSeries _series;
  int _currentRecIndex;
  TsdsRecord _currentRecord;
  TsdsRecord _currentFactRecord;
  int _nextSampleIndex;

  public TsdsSeriesSampleIterator (TsdsSeries series) {
    _series = series;
    if (_series.getNumberOfSamples() > 0) {
      _currentRecord = _series.getRecord(_currentRecIndex);
      String factRic = _currentRecord.getFactRic();
      _currentFactRecord = _series.getRecord(factRic);
    }
  }

  public boolean hasNext() {
    if (_currentRecord == null) return (false);

    // Samples remain while the current record has unread physical samples or the next record slot
    // is already decoded (non-null), so an undecoded secondary ends iteration.
    return (_nextSampleIndex < _currentRecord.getNumberOfPhysSamples() || ((_currentRecIndex+1 < _series.getRecordCount() && _series.getRecord(_currentRecIndex+1) != null)));
  }

  public TS1Sample next() {
    try {
      if (_nextSampleIndex >= _currentRecord.getNumberOfPhysSamples()) {
        _currentRecord = _series.getRecord(++_currentRecIndex);
        String factRic = _currentRecord.getFactRic();
        _currentFactRecord = _series.getRecord(factRic);
        _nextSampleIndex = 0;
      }
      // A count of 0 means a fresh record, so clear() resets it before Tsds.first; later calls
      // continue with Tsds.next.
      if (_nextSampleIndex == 0) {
        _nextSampleIndex++;
        _currentRecord.clear();
        return (Tsds.first(_currentRecord, _currentFactRecord));
      }
      else {
        _nextSampleIndex++;
        return (Tsds.next(_currentRecord, _currentFactRecord));
      }
    }
    catch (TsdsException e) {
      throw new NoSuchElementException(e.toString());
    }
  }

  public void remove() {
    throw new UnsupportedOperationException(TS1MessageKey.REMOVE_NOT_SUPPORTED.format());
  }
}

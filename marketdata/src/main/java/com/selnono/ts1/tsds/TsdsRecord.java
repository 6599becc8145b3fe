package com.selnono.ts1.tsds;

import com.selnono.ts1.TS1Constants;

public final class TsdsRecord {
	/**
	 * This refers to the same array as TS1Constants.NullText, so a write through either name shows
	 * in both.
	 */
	public static final String[] NullText = TS1Constants.NullText;

	byte data[] = new byte[840];
	Px_data dir = new Px_data();
	Px_phys hdr = new Px_phys();
	Px_tsdc tsdc = new Px_tsdc();

	public static final int MajorVersion = 1;
	public static final int MinorVersion = 1;

	/**
	 * Copies fact names in directory order and needs dir.facts to be set.
	 */
	public short[] fids() {
		short[] shorts = new short[dir.facts.length];
		for (int i = 0; i < shorts.length; i++)
			shorts[i] = dir.facts[i].fid;
		return shorts;
	}

	/**
	 * gets the first of a collapsed sample.
	 * @return  first sample if collapsed, or first sample.
	 * @throws TsdsException 
	 */
	public TsdsSample first(TsdsRecord rec) throws TsdsException {
		return Tsds.first(this, rec);
	}

	/**
	 * gets the next a collapsed sample.
	 *
	 * @return the next sample.
	 * @throws TsdsException 
	 */
	public TsdsSample next(TsdsRecord rec) throws TsdsException {
		return Tsds.next(this, rec);
	}

	public int getNumberOfFacts() {
		return tsdc.Pfact_count;
	}

	/**
	 * gets the number of samples for the frame for the numbered frame.
	 *
	 * @return the number of samples for the frame for the numbered frame.
	 */
	public int getSampleCountForRecord(int record) {
		// Record 0 is the physical count, and record n reads time_frames[n - 1], so record 2 reads
		// time_frames[1]. An index past the array throws.
		return record == 0 ? getNumberOfPhysSamples() : dir.time_frames[record - 1];
	}

	/**
	 * gets provider extension secondary root cache element.
	 *
	 * @return sec_root
	 */
	public String getSecondaryRoot() {
		return dir.sec_root;
	}

	/**
	 * gets provider extension secondary extensions cache element.
	 *
	 * @return sec_exts
	 */
	public String getSecondaryExts() {
		return dir.sec_exts;
	}

	/**
	 * returns the further secondary extensions.
	 *
	 * @return sec_ext2
	 */
	public String getSecondaryExts2() {
		return dir.sec_ext2;
	}

	public int getNumberOfPhysSamples() {
		return hdr.phys_obs;
	}

	public int getNumberOfSamples() {
		return hdr.log_obs;
	}

	public int getLRTL() {
		return hdr.lrtl;
	}

	/**
	 * the event list for this record.
	 *
	 * @return the event list
	 */
	public TsdsEvent events() {
		return dir.events;
	}

	/**
	 * checks if the directory has the fact.
	 *
	 * @param name
	 * the letter of the fact
	 * @return true if present, false otherwise
	 */
	public boolean hasFact(char name) {
		// The name must be 'A' to 'Z': 'A' tests bit 0 and 'C' tests bit 2, mask 4.
		return (dir.dirAZ & (1L << (name - 'A'))) != 0;
	}

	public String getFactRic() {
		return dir.fact_ric;
	}

	/**
	 * Returns the same value as getNumberOfSecondaryRics.
	 */
	public int getnsecrics() {
		return tsdc.nSecRic;
	}

	public int getNumberOfSecondaryRics() {
		return tsdc.nSecRic;
	}

	public String getsecric(int i) throws TsdsException {
		return Tsds.getsecric(this, i);
	}

	public static String tsds3RicCompress(int len, String longRIC) {
		return Tsds.tsds3RicCompress(len, longRIC);
	}


	public static TsdsRecord decode(byte data[]) throws TsdsException {
		return Tsds.decode(data);
	}

	/**
	 * clear the values held in the decode array this means the collapse has the
	 * correct items inside.
	 */
	public void clear() {
		// Zeroes each column's accumulators so the next collapse starts fresh. Other tsdc fields
		// are untouched, and Buf must be non-null.
		int colCnt = tsdc.Buf.length;
		for (int i = 0; i < colCnt; ++i) {
			PointWork work = tsdc.Buf[i];
			work.count = 0;
			work.cur_val = 0;
			work.no_more_data = false;
			work.value = 0;
		}
	}


}

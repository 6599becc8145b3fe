package com.selnono.ts1.tsds;

import com.selnono.ts1.TS1Event;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The TSDS record decoder. A record, with every number most significant byte first:
 * <pre>
 * header, 12 bytes:
 *   u8  major version (TsdsRecord.MajorVersion)     u8  minor version
 *   u16 lrtl: the length of the whole record         u16 phys_obs: samples in this record
 *   u16 log_obs: samples in the whole series         u16 Pfact_count: data columns
 *   u16 length of the directory
 * directory:
 *   u16 dir09: bit n set when item '0'+n is present  u32 dirAZ: bit n set when item 'A'+n is present
 *   then each present item, '0' to '9' and 'A' to 'Z', as u16 length and body:
 *     A ric the facts are attached to   C currency   D display   E exchange   L list
 *     M market ric   N note   R ric   S secondary root
 *     X secondary extensions, one character each    Y further secondary extensions, two characters each
 *       (a text item is its whole body, ISO-8859-1)
 *     F facts: u8 count, then per fact s16 fid, s8 unit exponent, s16 unit divisor,
 *       s32 low bound, s32 high bound (raw values, in the fact's unit)
 *     T time frames: per secondary record, u16 its sample count
 *     V events: per event s32 date (yyyymmdd), u8 type, u8 length, then that many value bytes
 *   items of other names are skipped.
 * data: phys_obs samples, each an s32 date (yyyymmdd), then one cell per column, in fact order,
 *   for each column that is neither repeating nor ended:
 *     0x00 s32 raw value: the point is raw * 10^exp / div (the fact's unit)
 *     0x01 u8 n: the column's last value, for this sample and the next n
 *     0x81 to 0x89: no value, for reason 1 to 9 (the index of its text in TS1Constants.NullText)
 *     0xFF: the column's data ends: this and every later sample have no value (not available)
 * </pre>
 * A record without facts (a secondary) takes those of the record its ric of facts names.
 * Errors raise TsdsException; its code tells the part: 1 header, 2 directory, 3 data,
 * 5 secondary rics.
 */
public final class Tsds {

	static final int HeaderLength = 12;

	/** the reason given to points of a column whose data has ended: not available */
	static final int NotAvailable = 6;

	/** the powers of ten an exponent may ask for */
	private static final double[] Pow10 = new double[19];
	static {
		double p = 1;
		for (int i = 0; i < Pow10.length; i++, p *= 10)
			Pow10[i] = p;
	}

	private Tsds() {
	}

	/**
	 * 10 to the power n, for n from 0 to 18; -1 for any other n.
	 */
	public static double pow(int n) {
		if (n < 0 || n >= Pow10.length)
			return -1;
		return Pow10[n];
	}

	/**
	 * Decodes the header and directory of a record; its samples are decoded by first and next.
	 */
	public static TsdsRecord decode(byte data[]) throws TsdsException {
		TsdsRecord rec = new TsdsRecord();
		if (data.length < HeaderLength)
			throw error(rec, 1, 1);
		if ((data[0] & 0xff) != TsdsRecord.MajorVersion)
			throw error(rec, 1, 2);
		rec.hdr.lrtl = u16(data, 2);
		if (rec.hdr.lrtl != data.length)
			throw error(rec, 1, 3);
		rec.data = data;
		rec.hdr.phys_obs = u16(data, 4);
		rec.hdr.log_obs = u16(data, 6);
		rec.tsdc.Pfact_count = (short) u16(data, 8);
		int dirEnd = HeaderLength + u16(data, 10);
		if (dirEnd < HeaderLength + 6 || dirEnd > data.length)
			throw error(rec, 2, 1);

		Px_data dir = rec.dir;
		dir.dir09 = (short) u16(data, HeaderLength);
		dir.dirAZ = s32(data, HeaderLength + 2);
		dir.sec_exts = "";
		dir.sec_ext2 = "";
		dir.facts = new Px_fact[0];
		dir.bounds = new Px_bound[0];
		dir.time_frames = new short[0];
		dir.eventList = new ArrayList<TS1Event>();
		int pos = HeaderLength + 6;
		for (int bit = 0; bit < 36; bit++) {
			boolean present = (bit < 10) ? (dir.dir09 & (1 << bit)) != 0 : (dir.dirAZ & (1 << (bit - 10))) != 0;
			if (!present)
				continue;
			if (pos + 2 > dirEnd)
				throw error(rec, 2, 1);
			int len = u16(data, pos);
			pos += 2;
			if (pos + len > dirEnd)
				throw error(rec, 2, 1);
			if (bit >= 10)
				item(rec, (char) ('A' + bit - 10), pos, len);
			pos += len;
		}

		Px_tsdc tsdc = rec.tsdc;
		tsdc.nSecRic = (short) dir.time_frames.length;
		tsdc.IdxMax = (short) rec.hdr.phys_obs;
		tsdc.Buf = new PointWork[tsdc.Pfact_count];
		for (int i = 0; i < tsdc.Buf.length; i++)
			tsdc.Buf[i] = new PointWork();
		tsdc.dataIdx = (short) dirEnd;
		return rec;
	}

	private static void item(TsdsRecord rec, char name, int pos, int len) throws TsdsException {
		byte[] data = rec.data;
		Px_data dir = rec.dir;
		switch (name) {
		case 'A': dir.fact_ric = new String(data, pos, len, StandardCharsets.ISO_8859_1); break;
		case 'C': dir.currency = new String(data, pos, len, StandardCharsets.ISO_8859_1); break;
		case 'D': dir.display = new String(data, pos, len, StandardCharsets.ISO_8859_1); break;
		case 'E': dir.exchange = new String(data, pos, len, StandardCharsets.ISO_8859_1); break;
		case 'L': dir.list = new String(data, pos, len, StandardCharsets.ISO_8859_1); break;
		case 'M': dir.market_ric = new String(data, pos, len, StandardCharsets.ISO_8859_1); break;
		case 'N': dir.note = new String(data, pos, len, StandardCharsets.ISO_8859_1); break;
		case 'R': dir.ric = new String(data, pos, len, StandardCharsets.ISO_8859_1); break;
		case 'S': dir.sec_root = new String(data, pos, len, StandardCharsets.ISO_8859_1); break;
		case 'X': dir.sec_exts = new String(data, pos, len, StandardCharsets.ISO_8859_1); break;
		case 'Y': dir.sec_ext2 = new String(data, pos, len, StandardCharsets.ISO_8859_1); break;
		case 'F':
			int count = (len > 0) ? data[pos] & 0xff : 0;
			if (len != 1 + count * 13)
				throw error(rec, 2, 2);
			dir.fact_count = (short) count;
			dir.facts = new Px_fact[count];
			dir.bounds = new Px_bound[count];
			for (int i = 0, p = pos + 1; i < count; i++, p += 13) {
				Px_fact fact = new Px_fact();
				fact.fid = (short) u16(data, p);
				fact.unit_exp = data[p + 2];
				fact.unit_div = (short) u16(data, p + 3);
				Px_bound bound = new Px_bound();
				bound.lo_bound = s32(data, p + 5);
				bound.hi_bound = s32(data, p + 9);
				dir.facts[i] = fact;
				dir.bounds[i] = bound;
			}
			break;
		case 'T':
			if (len % 2 != 0)
				throw error(rec, 2, 3);
			dir.time_frames = new short[len / 2];
			for (int i = 0; i < dir.time_frames.length; i++)
				dir.time_frames[i] = (short) u16(data, pos + 2 * i);
			break;
		case 'V':
			TsdsEvent last = null;
			for (int p = pos, end = pos + len; p < end; ) {
				if (p + 6 > end || p + 6 + (data[p + 5] & 0xff) > end)
					throw error(rec, 2, 4);
				TsdsEvent event = new TsdsEvent();
				event.cdate = date(s32(data, p));
				event.type = (char) (data[p + 4] & 0xff);
				event.len = data[p + 5];
				event.value = new byte[data[p + 5] & 0xff];
				System.arraycopy(data, p + 6, event.value, 0, event.value.length);
				p += 6 + event.value.length;
				if (last == null)
					dir.events = event;
				else
					last.next = event;
				last = event;
				dir.eventList.add(event);
			}
			break;
		}
	}

	/**
	 * Decodes the first sample of rec; the caller clears rec first. factRec is the record named by
	 * rec's ric of facts, used when rec has no facts of its own.
	 */
	public static TsdsSample first(TsdsRecord rec, TsdsRecord factRec) throws TsdsException {
		rec.tsdc.Idx = 0;
		rec.tsdc.dataIdx = (short) (HeaderLength + u16(rec.data, 10));
		return next(rec, factRec);
	}

	/**
	 * Decodes the sample after the one decoded last.
	 */
	public static TsdsSample next(TsdsRecord rec, TsdsRecord factRec) throws TsdsException {
		Px_tsdc tsdc = rec.tsdc;
		if (tsdc.Idx >= tsdc.IdxMax)
			throw error(rec, 3, 3);
		Px_fact[] facts = rec.dir.facts;
		if (rec.dir.fact_count == 0 && factRec != null)
			facts = factRec.dir.facts;
		if (facts.length != tsdc.Pfact_count)
			throw error(rec, 3, 4);

		byte[] data = rec.data;
		int pos = tsdc.dataIdx & 0xffff;
		check(rec, pos, 4);
		TsdsSample sample = new TsdsSample();
		sample.date = date(s32(data, pos));
		pos += 4;
		sample.points = new TsdsPoint[facts.length];
		for (int i = 0; i < facts.length; i++) {
			PointWork work = tsdc.Buf[i];
			Px_fact fact = facts[i];
			int reason = 0;
			if (work.no_more_data) {
				reason = NotAvailable;
			}
			else if (work.count > 0) {
				work.count--;
			}
			else {
				check(rec, pos, 1);
				int tag = data[pos++] & 0xff;
				if (tag == 0x00) {
					check(rec, pos, 4);
					work.cur_val = s32(data, pos);
					pos += 4;
					work.value = scale(rec, work.cur_val, fact.unit_exp, fact.unit_div);
				}
				else if (tag == 0x01) {
					check(rec, pos, 1);
					work.count = data[pos++] & 0xff;
				}
				else if (tag >= 0x81 && tag <= 0x89) {
					reason = tag - 0x80;
				}
				else if (tag == 0xff) {
					work.no_more_data = true;
					reason = NotAvailable;
				}
				else {
					throw error(rec, 3, 2);
				}
			}

			TsdsPoint point = new TsdsPoint();
			point.id = fact.fid;
			if (reason != 0) {
				point.isNull = true;
				point.data_type = 2;
				point.data.d_val = -reason;
			}
			else {
				point.data.val = work.cur_val;
				point.data.exp = fact.unit_exp;
				point.data.div = fact.unit_div;
				point.data.d_val = work.value;
				point.data_type = (fact.unit_exp >= 0 && fact.unit_div == 1) ? 0 : 1;
			}
			sample.points[i] = point;
		}
		tsdc.dataIdx = (short) pos;
		tsdc.Idx++;
		tsdc.date = sample.date;
		tsdc.ret = sample;
		return sample;
	}

	/**
	 * The ric of secondary record i (from 0): the secondary root followed by the i-th one-character
	 * extension, or, past those, by the matching two-character extension.
	 */
	public static String getsecric(TsdsRecord rec, int i) throws TsdsException {
		Px_data dir = rec.dir;
		if (i < 0 || i >= rec.tsdc.nSecRic || dir.sec_root == null)
			throw error(rec, 5, 1);
		if (rec.tsdc.secRicBuf == null)
			rec.tsdc.secRicBuf = new StringBuilder(20);
		StringBuilder buf = rec.tsdc.secRicBuf;
		buf.setLength(0);
		buf.append(dir.sec_root);
		int singles = dir.sec_exts.length();
		if (i < singles) {
			buf.append(dir.sec_exts.charAt(i));
		}
		else {
			int j = 2 * (i - singles);
			if (j + 2 > dir.sec_ext2.length())
				throw error(rec, 5, 2);
			buf.append(dir.sec_ext2, j, j + 2);
		}
		return buf.toString();
	}

	/**
	 * Shortens longRIC to len characters: its first len - 2 characters, then two base-36 digits
	 * computed from the characters dropped. A RIC of len characters or fewer is returned as is.
	 */
	public static String tsds3RicCompress(int len, String longRIC) {
		if (longRIC.length() <= len)
			return longRIC;
		int keep = len - 2;
		int hash = 0;
		for (int i = keep; i < longRIC.length(); i++)
			hash = (hash * 31 + longRIC.charAt(i)) % 1296;
		return longRIC.substring(0, keep)
			+ Character.toUpperCase(Character.forDigit(hash / 36, 36))
			+ Character.toUpperCase(Character.forDigit(hash % 36, 36));
	}

	private static double scale(TsdsRecord rec, long val, int exp, int div) throws TsdsException {
		double pow = pow(exp >= 0 ? exp : -exp);
		if (pow == -1)
			throw error(rec, 3, 5);
		return (exp >= 0) ? (double) val * pow / div : (double) val / pow / div;
	}

	private static Calendar date(int yyyymmdd) {
		return new GregorianCalendar(yyyymmdd / 10000, (yyyymmdd / 100) % 100 - 1, yyyymmdd % 100);
	}

	private static void check(TsdsRecord rec, int pos, int count) throws TsdsException {
		if (pos + count > rec.data.length)
			throw error(rec, 3, 1);
	}

	private static int u16(byte[] data, int pos) {
		return ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
	}

	private static int s32(byte[] data, int pos) {
		return (data[pos] << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
	}

	private static TsdsException error(TsdsRecord rec, int code, int subcode) {
		rec.tsdc.lastError = (short) code;
		rec.tsdc.lastErrorLoc = (short) subcode;
		return new TsdsException((short) code, subcode);
	}
}

/*
 * Tracks how many more times each of three kinds of output may be dumped: directory, item refresh
 * and item update. Each kind keeps a limit and a running count. A setter stores the limit, and
 * each check returns true and raises the count until it reaches the limit, after which it returns
 * false. Every check call uses up one slot, so call it once per dump.
 */
package com.selnono.rfa.internal.dev.common;

public class AppDumpOptions {

	/**
	 * Limit value meaning unlimited; it is also copied into the running count so that later checks
	 * stop counting.
	 */
	public static int DUMP_ALL = -1;

	int iDumpDirectoryCurrentCount = 0, iDumpItemRefreshCurrentCount = 0, iDumpItemUpdateCurrentCount = 0;
	
	int iDumpDirectoryExpCount = 0, iDumpItemRefreshExpCount = 0, iDumpItemUpdateExpCount = 0;

	

	/**
	 * @param iDumpDirectoryExpCount
	 *            the iDumpDirectoryExpCount to set
	 */
	public void dumpDirectory(int iDumpDirectoryExpCount) {
		this.iDumpDirectoryExpCount = iDumpDirectoryExpCount;
		if (iDumpDirectoryExpCount == DUMP_ALL) {
			this.iDumpDirectoryCurrentCount = DUMP_ALL;
		}
	}

	/**
	 * @param iDumpItemRefreshExpCount
	 *            the iDumpItemRefreshExpCount to set
	 */
	public void dumpItemRefresh(int iDumpItemRefreshExpCount) {
		this.iDumpItemRefreshExpCount = iDumpItemRefreshExpCount;
		if (iDumpItemRefreshExpCount == DUMP_ALL) {
			this.iDumpItemRefreshCurrentCount = DUMP_ALL;
		}
	}
	
	/**
	 * @param iDumpItemUpdateExpCount
	 *            the iDumpItemUpdateExpCount to set
	 */
	public void dumpItemUpdates(int iDumpItemUpdateExpCount) {
		this.iDumpItemUpdateExpCount = iDumpItemUpdateExpCount;
		if (iDumpItemUpdateExpCount == DUMP_ALL) {
			this.iDumpItemUpdateCurrentCount = DUMP_ALL;
		}
	}

	public boolean isDumpDirectory() {
		// With the limit at 2, calls return true, true, then false; with the default limit 0 the
		// first call returns false.
		if (iDumpDirectoryCurrentCount == DUMP_ALL) {
			return true;
		} else if (iDumpDirectoryCurrentCount == iDumpDirectoryExpCount) {
			return false;
		} else {
			iDumpDirectoryCurrentCount = iDumpDirectoryCurrentCount + 1;
			return true;
		}
	}
	
	public boolean isDumpItemRefresh() {
		if (iDumpItemRefreshCurrentCount == DUMP_ALL) {
			return true;
		} else if (iDumpItemRefreshCurrentCount == iDumpItemRefreshExpCount ) {
			return false;
		} else {
			iDumpItemRefreshCurrentCount = iDumpItemRefreshCurrentCount + 1;
			return true;
		}
	}

	public boolean isDumpItemUpdate() {
		if (iDumpItemUpdateCurrentCount == DUMP_ALL) {
			return true;
		} else if (iDumpItemUpdateCurrentCount == iDumpItemUpdateExpCount ) {
			return false;
		} else {
			iDumpItemUpdateCurrentCount = iDumpItemUpdateCurrentCount + 1;
			return true;
		}
	}

}

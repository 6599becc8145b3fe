package com.selnono.ts1;

import com.selnono.ts1.tsds.TsdsSeries;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 *  Contains the series information for a TS1 Reqeust/Refresh.
 *  <p>
 *  Routines are provided to access samples, facts, as well as series indexing information.
 */
public abstract class TS1Series {

	/**
	 * TS1Fields sizes itself from getNumberOfSamples and reads getPoints()[i] for each i below
	 * getFactCount. The counts, the fact order and the iterator must agree.
	 */
	public abstract String[] getRics();

	public abstract String getPrimaryRic();
	
	public abstract int[] getSampleCounts();
	
	
	/**
	 * Iterates over the samples and returns them in time order.
	 * 
	 * @return - iterator of samples
	 */
	public abstract Iterator<TS1Sample> sampleIterator();
	
	/**
	 * Iterates over events that occurred to the TS1 series.
	 * 
	 * @return - iterator of events
	 */
	public abstract Iterator<TS1Event> eventIterator();
	
	/**
	 * returns the events that occurred to the TS1 series.
	 * 
	 * @return - ArrayList of events
	 */
	public abstract ArrayList<TS1Event> getEventList();
	
	/**
	 * Given an index i, gets the sample at index i.
	 * 
	 * @param i - the index of the sample
	 * @return the sample at index i
	 */
	public abstract TS1Sample getSample(int i);
	
	/**
	 * the base name of the series.
	 * 
	 * @return the base name of the series
	 */
	public abstract String getBaseName();

	/**
	 * the period of the series.
	 * 
	 * @return the period of the series.
	 */
	public abstract int getPeriod();

	/**
	 * returns the number of fields.
	 * @return the number of fields.
	 */
	public abstract int getFactCount();

	/**
	 * the number of samples in this series.
	 * @return the number of samples in this series.
	 */
	public abstract int getNumberOfSamples();

	/**
	 * get the fid at the specified index.
	 * 
	 * @param i
	 * @return the fid at the specified index
	 */
	public abstract short getFact(int i);

	/**
	 * decode series data.
	 * 
	 * @param base - the base RIC
	 * @param data - the data containing the series info.
	 * 
	 * @throws TS1Exception 
	 */
	public abstract void decode(String base, byte[] data) throws TS1Exception;

	/**
	 * create a series.
	 * 
	 * @return a TS1Series (a TsdsSeries)
	 */
	public static TS1Series createSeries(String ric, int period) {
		// Always returns a TsdsSeries; ric and period are passed through unchanged.
		return new TsdsSeries(ric, period);
	}

}

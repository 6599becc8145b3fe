/*
 * Counts messages per type and regularly reports each type's total and its per-second rate to a
 * Client as formatted strings. processMessage(int) increments the MessageStat at that index. In
 * aggregate mode, the outer handler then sends one combined line for all types every
 * traceMessageRate seconds; otherwise each MessageStat reports on its own. Each report resets that
 * type's rate window but leaves its total running.
 */
package com.selnono.rfa.internal.common;

import java.text.NumberFormat;
import java.util.Locale;

public class MessageStatHandler
{
	public interface Client
	{
		void processRateMessage(String msg);
	}
	
    protected boolean _aggregateOutput;
    protected int _traceMessageRate;
    protected int _numberOfTypes;
    protected MessageStat[] _messageStats;
    long _lastAggregateLogTime = 0;
    Client _client;
	protected NumberFormat _nf;
	
    public MessageStatHandler(String[] types, boolean aggregateOutput, int traceMessageRate, Client client)
    {
        _aggregateOutput = aggregateOutput;
        _traceMessageRate = traceMessageRate;
        // The length of the types array fixes the valid index range, 0 to length-1.
        _numberOfTypes = types.length;
        _client = client;
        _messageStats = new MessageStat[_numberOfTypes];
        for (int i = 0; i < _numberOfTypes; i++)
        {
            _messageStats[i] = new MessageStat(types[i]);
        }
        
        /* initialize number format for one fractional digit */
		_nf = NumberFormat.getInstance(Locale.US);
		_nf.setMinimumFractionDigits(1);
		_nf.setMaximumFractionDigits(1);
	}
 
    public synchronized void processMessage(int type)
    {
        // Indexes past the last type are ignored. Negative indexes are not checked, so callers
        // must pass 0 or more.
        if (type >= _numberOfTypes)
        {
            return;
        }
       
        _messageStats[type].processMessage();
       
        if (_aggregateOutput)
        {
            processMessage();
        }
    }
   
    protected void processMessage()
    {
        long currTime = System.currentTimeMillis();
        // The first aggregate call only starts the clock, so no combined report can come before
        // one full window.
        if (_lastAggregateLogTime == 0)
        {
            _lastAggregateLogTime = currTime;
            return;
        }

        // With traceMessageRate 5, a report goes out once more than 5000 ms have passed; with 0,
        // any later call after the clock has moved reports.
        if ((currTime - _lastAggregateLogTime) > 1000 * _traceMessageRate)
        {
            String aggregateMessage = "";
           
            for (int i = 0; i < _numberOfTypes; i++)
            {
                aggregateMessage += "[ "
                	+ _messageStats[i]._name
                	+ ": " 
                	+ "tot="
                	+ _messageStats[i]._totalCount
                	+ ", rate="
                	+ _nf.format(_messageStats[i].getAndResetMessageRate(currTime))
                	+ "/sec ]";
            }
           
            _client.processRateMessage(aggregateMessage);
           
            _lastAggregateLogTime = currTime;
        }
    }
   
    class MessageStat
    {
        protected String _name; 
        protected int _totalCount = 0;
        protected int _lastLogCount = 0;
        protected long _lastLogTime = 0;
       
        public MessageStat(String name)
        {
            _name = name;
        }
       
        public void processMessage()
        {
            _totalCount++;
            _lastLogCount++;
            // The first message is counted before the start time is stamped, so each type's first
            // window begins with a count of one.
            if (_lastLogTime == 0)
            {
                _lastLogTime = System.currentTimeMillis();
                return;
            }

            // In aggregate mode, the outer handler does the reporting, so each stat only counts.
            if (_aggregateOutput)
            {
                return;
            }

            long currTime = System.currentTimeMillis();
            if ((currTime - _lastLogTime) > 1000 * _traceMessageRate)
            {
            	String message = _name
					+ ": "
					+ "tot="
					+ _totalCount
					+ ", rate="
					+ _nf.format(getAndResetMessageRate(currTime))
					+ "/sec";
           
                _client.processRateMessage(message);
            }
        }
       
        public double getAndResetMessageRate(long currTime)
        {
            long elapsed = currTime - _lastLogTime;
            // The rate is the count since the last reset divided by the elapsed seconds. For
            // example, 30 messages in 6000 ms give 1000.0*30/6000 = 5.0. Zero elapsed time yields
            // 0.0 instead of a division by zero.
            double rate = (elapsed > 0) ? 1000.0 * _lastLogCount / elapsed : 0.0;
            _lastLogTime = currTime;
            _lastLogCount = 0;
           
            return rate;
        }
    }
}

package com.selnono.rfa.internal.connection.rssl;

import com.selnono.rfa.omm.OMMPriority;

/**
 * Aggregation method to compute priority of stream (within a connection)
 * which is defined as:
 * - Use the highest priority class of any item streams
 * - In case of a tie of priority class, add up the counts of all item
 *   streams that have the highest class (no more counts are added once MAX_COUNT is reached)
 */
public class AggregatePriority extends OMMPriority
{
	/**
	 * Caps how many counts are summed. The check runs before the add, so the total can pass it
	 * once. For example, 0xFFFE + 5 gives 0x10003, and after that no more counts are added.
	 */
	private static final int MAX_COUNT = 0xFFFF;
	
	protected AggregatePriority()
	{
		// Class 0 with count 0 means any stream with a higher class wins on the first add, and a
		// class-0 stream only adds to the count.
		reset();
	}
	
	protected void reset()
	{
		_priorityClass = 0;
		_count = 0;
	}
	
	@Override
	public byte getPriorityClass()
	{
		return _priorityClass;
	}

	@Override
	public int getCount()
	{
		return _count;
	}
	
	/**
	 * A higher class replaces both class and count, an equal class adds its count, and a lower
	 * class is ignored. For example, (2,3) then (2,4) gives (2,7), and then (3,1) gives (3,1).
	 */
	public void add(OMMPriority priority)
	{
		if (_priorityClass < priority.getPriorityClass()){
			_priorityClass = priority.getPriorityClass();
			_count = priority.getCount();
		}else if ((_priorityClass == priority.getPriorityClass()) && (_count < MAX_COUNT)){
			_count += priority.getCount();
		}
	}
}

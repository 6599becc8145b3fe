/*
 * Holds one series event: its date, a type character, raw value bytes and a link to the next
 * event, so events form a singly linked list.
 */
package com.selnono.ts1.tsds;

import com.selnono.ts1.TS1Event;

import java.util.Calendar;

/**
 * Implements a TS1Event.
 * 
 */
public final class TsdsEvent implements TS1Event {
	public Calendar cdate;
	public byte len; /* Length */
	public char type = 0; /* Event type */
	public byte[] value; /* Event data */
	public TsdsEvent next = null;

	public byte getLength() {
		return len;
	}
	
	@Override
	public char getType() {
		return type;
	}
	
	@Override
	public Calendar getDate() {
		return cdate;
	}
	
	public byte[] getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Reads value bytes as characters up to the first zero byte, prefixing Split: for type S;
		// e.g. type S with bytes 2, :, 1, 0 gives Split: 2:1.
		StringBuilder s = new StringBuilder(10);
		
		if ( type == 'S') {  //$NON-NLS-1$
			s.append("Split: ");  //$NON-NLS-1$
			for(int i=0;i<value.length;i++) {
				if ( value[i] == 0)  {
					break;
				}
				if ( value[i] != 0 ) {
					s.append( (char)value[i]);
				}
			}
		} 
		else {
			for(int i=0;i<value.length;i++) {
				if ( value[i] == 0)  {
					break;
				}
				if ( value[i] != 0 ) {
					s.append( (char)value[i]);
				}
			}
			
		}		
		return s.toString();
	}
}

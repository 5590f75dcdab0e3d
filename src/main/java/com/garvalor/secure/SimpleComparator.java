/*
 * Orders records by comparing them as strings, case-sensitively, so "Bank" precedes "Shopping" but
 * "Zoo" precedes "apple".
 */
package com.garvalor.secure;

import javax.microedition.rms.RecordComparator;

/**
 * Orders records by their text.
 */
public class SimpleComparator implements RecordComparator 
{
	public int compare(byte[] rec1, byte[] rec2)
	{
		int order = new String(rec1).compareTo(new String(rec2));
		if (order < 0)
			return PRECEDES;
		if (order > 0)
			return FOLLOWS;
		return EQUIVALENT;
	}
}

package com.garvalor.secure;

import javax.microedition.rms.RecordFilter;

/**
 * Matches the note records (folder | noteName | data) of one folder.
 */
public class FolderFilter implements RecordFilter 
{
	public String folderName;

	public boolean matches(byte[] candidate)
	{
		String record = new String(candidate);
		int pos = record.indexOf('|');
		return pos >= 0 && record.substring(0, pos).equals(folderName);
	}
}

/*
 * Serializable record of one queued upload with its target album, privacy flags, size, progress
 * and status; its identity is the source url alone.
 */
package com.bravazo.gfolio.data;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

public class UploadData implements Serializable
{
	public String m_url = null;
	public String m_caption = null;
	public String m_description = null;
	public String m_keywords = null;
	public String m_album = null;
	public String m_albumTitle = null;
	public boolean m_hidden = false;
	public boolean m_family = false;
	public boolean m_friends = false;
	public long m_size = 0;
	public String m_uploadLocation = null;
	public int m_progress = 0;
	/**
	 * Transient, so the attached fragment is not serialized and is null after deserialization.
	 */
	public transient Fragment m_fragment = null;
	/**
	 * Holds one of the STATE_ codes and starts as STATE_NEW.
	 */
	public long m_status = -1;
	public static final int STATE_NEW = -1;
	public static final int STATE_UPLOADING = 1;
	public static final int STATE_COMPLETE = 2;
	public static final int STATE_FAILED = -2;
	public static final int STATE_STOP = -3;
	/**
	 * Hash and equality both use only m_url, so two uploads of the same url match in hash sets and
	 * lists. m_url must be non-null on the receiver, and equals casts its argument to UploadData.
	 */
	@Override
	public int hashCode()
	{
		return m_url.hashCode();
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;
		
		return m_url.equals(((UploadData)o).m_url);
	}
}

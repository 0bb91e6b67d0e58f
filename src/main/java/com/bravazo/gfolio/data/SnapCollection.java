package com.bravazo.gfolio.data;

import java.io.Serializable;

/** A category an album belongs to (an album's "category" property holds a list of them). */
public class SnapCollection implements Serializable, Comparable<SnapCollection>
{
	private static final long serialVersionUID = 1L;

	private String m_id = null;
	private String m_name = null;

	public SnapCollection(String id, String name)
	{
		m_id = id;
		m_name = name;
	}

	public String getId()
	{
		return m_id;
	}

	public String getName()
	{
		return m_name;
	}

	@Override
	public int compareTo(SnapCollection other)
	{
		// A missing name on either side compares as equal. Otherwise names are ordered without
		// regard to case.
		if (m_name == null || other.m_name == null)
			return 0;
		return m_name.compareToIgnoreCase(other.m_name);
	}
}

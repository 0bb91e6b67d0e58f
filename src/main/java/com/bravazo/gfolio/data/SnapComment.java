/*
 * Serializable value holder for one comment, filled once by the constructor and read through its
 * public fields.
 */
package com.bravazo.gfolio.data;

import java.io.Serializable;

public class SnapComment implements Serializable
{
	private static final long serialVersionUID = 3658058585378363346L;

	public String m_id = null;
	public String m_date = null;
	public String m_text = null;
	public String m_user = null;
	public String m_userId = null;
	
	/**
	 * The argument order puts userId before the user name, unlike the order of the field
	 * declarations.
	 */
	public SnapComment(String id, String date, String text, String userId, String user)
	{
		m_id = id;
		m_date = date; 
		m_text = text;
		m_userId = userId;
		m_user = user;
	}
}

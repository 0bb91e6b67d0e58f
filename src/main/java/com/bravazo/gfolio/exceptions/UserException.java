/*
 * An exception that carries a numeric code and a string resource id for its message; the code
 * stays -1 unless the three-argument constructor sets it.
 */
package com.bravazo.gfolio.exceptions;

public class UserException extends Exception
{
	private int	m_code = -1;
	private int	m_text = -1;

	public UserException(int text)
	{
		m_text = text;
	}

	public UserException(int code, int text, Throwable e)
	{
		super(e);
		m_text = text;
		m_code = code;
	}

	public UserException(int text, Throwable e)
	{
		super(e);
		m_text = text;
	}

	public int getCode()
	{
		return m_code;
	}
	
	public int getResourceText()
	{
		return m_text;
	}
}

/*
 * Carries the token and URL supplied when a captcha must be solved, plus a slot for the answer
 * that is set later; it always reports code 1 and the captcha error text, with no cause.
 */
package com.bravazo.gfolio.exceptions;

import com.bravazo.gfolio.R;

public class CaptchaRequiredException extends UserException
{
	private static final long	serialVersionUID	= 4786451704582334442L;
	private String				m_token				= null;
	private String				m_url				= null;
	private String				m_code				= null;

	public CaptchaRequiredException(String token, String url)
	{
		super(1, R.string.error_captcha, null);
		m_token = token;
		m_url = url;
	}

	public String getToken()
	{
		return m_token;
	}

	public String getUrl()
	{
		return m_url;
	}

	public void setCaptcha(String captcha)
	{
		m_code = captcha;
	}

	public String getCaptcha()
	{
		return m_code;
	}
}

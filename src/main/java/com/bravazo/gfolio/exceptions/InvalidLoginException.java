/*
 * Signals a rejected login with code 1, the login error text and no cause.
 */
package com.bravazo.gfolio.exceptions;

import com.bravazo.gfolio.R;

public class InvalidLoginException extends UserException
{
	public InvalidLoginException()
	{
		super(1, R.string.error_login, null);
	}
}

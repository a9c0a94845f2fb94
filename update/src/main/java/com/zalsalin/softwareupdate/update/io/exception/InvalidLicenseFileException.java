/*
 * Checked exception for a license file that cannot be used; it carries a message, a cause, or
 * both.
 */
package com.zalsalin.softwareupdate.update.io.exception;

public class InvalidLicenseFileException extends Exception
{
	public InvalidLicenseFileException(String message)
	{
		super(message);
	}
	
	public InvalidLicenseFileException(Throwable cause)
	{
		super(cause);
	}

	public InvalidLicenseFileException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

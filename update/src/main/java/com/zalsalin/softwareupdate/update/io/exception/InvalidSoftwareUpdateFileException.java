/*
 * Checked exception for a software update file that cannot be parsed; it carries a message, a
 * cause, or both.
 */
package com.zalsalin.softwareupdate.update.io.exception;

public class InvalidSoftwareUpdateFileException extends Exception
{
	public InvalidSoftwareUpdateFileException(String message)
	{
		super(message);
	}
	
	public InvalidSoftwareUpdateFileException(Throwable cause)
	{
		super(cause);
	}

	public InvalidSoftwareUpdateFileException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

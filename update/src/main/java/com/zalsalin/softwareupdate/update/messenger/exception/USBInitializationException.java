/*
 * Checked exception for a failure to initialize the USB library; every constructor takes a
 * message, a cause, or both.
 */
package com.zalsalin.softwareupdate.update.messenger.exception;

/** 
 * Error initializing USB library.
 */
public class USBInitializationException extends Exception
{
	public USBInitializationException(String message)
	{
		super(message);
	}
	
	public USBInitializationException(Throwable cause)
	{
		super(cause);
	}

	public USBInitializationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

/*
 * Checked exception for failing to open the device connection; unlike the device exceptions it has
 * no no-argument constructor, so a message or cause is required.
 */
package com.zalsalin.softwareupdate.update.messenger.exception;

/** 
 * Error connecting to USB or Serial device.
 */
public class MessengerConnectionException extends Exception
{
	public MessengerConnectionException(String message)
	{
		super(message);
	}
	
	public MessengerConnectionException(Throwable cause)
	{
		super(cause);
	}

	public MessengerConnectionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

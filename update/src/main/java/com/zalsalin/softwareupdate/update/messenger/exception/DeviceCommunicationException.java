/*
 * Checked exception for failures while exchanging messages with a device; MessageTimedOutException
 * extends it, so a catch of this type also catches timeouts.
 */
package com.zalsalin.softwareupdate.update.messenger.exception;

/** 
 * Error communicating with device (timeouts, errors, etc).
 */
public class DeviceCommunicationException extends Exception
{
	public DeviceCommunicationException()
	{
	}
	
	public DeviceCommunicationException(String message)
	{
		super(message);
	}
	
	public DeviceCommunicationException(Throwable cause)
	{
		super(cause);
	}

	public DeviceCommunicationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

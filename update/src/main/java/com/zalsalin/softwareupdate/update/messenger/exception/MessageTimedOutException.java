/*
 * Timeout case of DeviceCommunicationException, so handlers for the parent type also receive it;
 * it adds no fields or behaviour of its own.
 */
package com.zalsalin.softwareupdate.update.messenger.exception;

public class MessageTimedOutException extends DeviceCommunicationException
{
	public MessageTimedOutException()
	{
	}
	
	public MessageTimedOutException(Throwable cause)
	{
		super(cause);
	}
	
	public MessageTimedOutException(String message)
	{
		super(message);
	}

	public MessageTimedOutException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

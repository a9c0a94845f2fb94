/*
 * Checked exception for a lost device connection; it does not extend DeviceCommunicationException,
 * so a catch of that type does not catch this one.
 */
package com.zalsalin.softwareupdate.update.messenger.exception;

/** 
 * The connection to the device was lost.
 */
public class DeviceConnectionLostException extends Exception
{
	public DeviceConnectionLostException()
	{
	}
	
	public DeviceConnectionLostException(String message)
	{
		super(message);
	}
	
	public DeviceConnectionLostException(Throwable cause)
	{
		super(cause);
	}

	public DeviceConnectionLostException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

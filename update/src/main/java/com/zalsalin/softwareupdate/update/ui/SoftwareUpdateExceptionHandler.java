package com.zalsalin.softwareupdate.update.ui;

import org.apache.log4j.Logger;

/**
 * Exception handler for exceptions on the event dispatch thread.
 */
public class SoftwareUpdateExceptionHandler
{
	private static Logger logger = Logger.getLogger(SoftwareUpdateExceptionHandler.class);

	public SoftwareUpdateExceptionHandler()
	{
	}
	
	/**
	 * Only a RuntimeException gets a dialog, and that dialog path ends the process. Errors and
	 * checked throwables are logged and then rethrown to the caller.
	 */
	public void handle(Throwable exception) throws Throwable
	{
		// Logging comes first, so the stack trace is recorded before the RuntimeException path
		// exits.
		logger.error("A runtime exception on the event dispatch thread was encountered.", exception);
		
		if (exception instanceof RuntimeException)
		{
			ExceptionDelegate.handleException((RuntimeException)exception);
		}
		else
		{
			// We either find a handler or we throw the exception.
			throw exception;
		}
	}
}

package com.zalsalin.softwareupdate.update.ui;

import javax.swing.SwingUtilities;

/**
 * Starts the Software Update window. Exceptions left uncaught on the event dispatch thread go to
 * SoftwareUpdateExceptionHandler.
 */
public class SoftwareUpdateMain
{
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
				{
					public void uncaughtException(Thread thread, Throwable exception)
					{
						try
						{
							new SoftwareUpdateExceptionHandler().handle(exception);
						}
						catch (Throwable unhandled)
						{
							unhandled.printStackTrace();
						}
					}
				});
				SoftwareUpdateFrame.INSTANCE.setVisible(true);
			}
		});
	}
}

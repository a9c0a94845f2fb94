/*
 * Callbacks for update progress: a step percentage, and a final success or failure flag.
 */
package com.zalsalin.softwareupdate.update.messenger;

public interface SoftwareUpdateMessengerListener
{
	public void softwareUpdateComplete(boolean success);
	public void stepProgress(int percentComplete);
}

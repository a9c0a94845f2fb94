package com.zalsalin.softwareupdate.update.messenger;

/**
 * Callbacks for two separate stages of a file transfer: sending the data to the device, and the
 * device processing it. Each stage has its own 0–100 percentage and its own error event.
 */
public interface SendFileProgressListener
{
	/**
	 * This event notifies when the percentage of data sent to device is complete.
	 * 
	 * @param percentageDone The percentage of data sent to device. Equals 0 or 100 to indicate
	 *                       that the transfer hasn't started or is complete respectively.
	 */
	public void sendFilePercentComplete(int percentageDone);
	
	/**
	 * This event just indicates that there was an error to send the file and the transfer
	 * should be canceled.
	 */
	public void sendFileError();
	
	/**
	 * This event notifies when the percentage of a file processed by device is complete.
	 * 
	 * @param percentageDone The percentage of a file processed by device. Equals 0 or 100 to indicate
	 *                       that the transfer hasn't started or is complete respectively.
	 */
	public void processFilePercentComplete(int percentageDone);
	
	/**
	 * This event just indicates that there was an error to process the file on device and the transfer
	 * should be canceled.
	 */
	public void processFileError();
}

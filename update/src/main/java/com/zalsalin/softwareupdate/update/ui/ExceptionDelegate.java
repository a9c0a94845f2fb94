package com.zalsalin.softwareupdate.update.ui;

import com.zalsalin.softwareupdate.update.controller.actions.ActionExecutionException;
import com.zalsalin.softwareupdate.update.controller.exception.LicenseModuleMismatchException;
import com.zalsalin.softwareupdate.update.controller.exception.LicenseNotFoundException;
import com.zalsalin.softwareupdate.update.controller.exception.ModuleDeviceMismatchException;
import com.zalsalin.softwareupdate.update.controller.exception.ModuleUnpackException;
import com.zalsalin.softwareupdate.update.io.exception.InvalidLicenseFileException;
import com.zalsalin.softwareupdate.update.io.exception.InvalidSoftwareUpdateFileException;
import com.zalsalin.softwareupdate.update.messenger.exception.DeviceCommunicationException;
import com.zalsalin.softwareupdate.update.messenger.exception.DeviceConnectionLostException;
import com.zalsalin.softwareupdate.update.util.NarrowOptionPane;

import javax.swing.JOptionPane;

/**
 * Delegate to handle exceptions thrown by the software update library and GUI libraries.
 */
class ExceptionDelegate
{
	/**
	 * Handle an <code>InvalidLicenseFileException</code>.
	 * 
	 * @param e The exception.
	 */
	public static void handleException(InvalidLicenseFileException e)
	{
		// The overload is chosen at compile time from the argument's static type. A variable typed
		// Throwable always reaches the last overload, even when it holds one of the types above.
		// The first reference to SoftwareUpdateFrame.INSTANCE builds the frame, on whichever
		// thread gets there first.
		JOptionPane.showMessageDialog(SoftwareUpdateFrame.INSTANCE,
									  "Unable to recognize the selected license file. Please select another file.",
									  "Warning",
									  JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	 * Handle an <code>LicenseModuleMismatchException</code>.
	 * 
	 * @param e The exception.
	 */
	public static void handleException(LicenseModuleMismatchException e)
	{
		NarrowOptionPane.showMessageDialog(SoftwareUpdateFrame.INSTANCE,
									  "The license file is not valid for the selected software update file. Please select another file.",
									  "Warning",
									  JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	 * Handle an <code>InvalidSoftwareUpdateFileException</code>.
	 * 
	 * @param e The exception.
	 */
	public static void handleException(InvalidSoftwareUpdateFileException e)
	{
		// If the exception was built from a cause alone, getMessage() returns the cause's
		// toString(), and that is what the user sees.
		JOptionPane.showMessageDialog(SoftwareUpdateFrame.INSTANCE,
				  					  "Problems parsing update file: " + e.getMessage(),
				  					  "Error",
				  					  JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Handle an <code>ModuleDeviceMismatchException</code>.
	 * 
	 * @param e The exception.
	 */
	public static void handleException(ModuleDeviceMismatchException e)
	{
		NarrowOptionPane.showMessageDialog(SoftwareUpdateFrame.INSTANCE,
										   "The module file is not valid for the connected device." +
										   " Please check the update file.",
				  					  	   "Error",
				  					  	   JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Handle an <code>ModuleUnpackException</code>.
	 * 
	 * @param e The exception.
	 */
	public static void handleException(ModuleUnpackException e)
	{
		JOptionPane.showMessageDialog(SoftwareUpdateFrame.INSTANCE,
				  				      "An error ocurred unpacking the module file.",
				  				      "Error",
				  				      JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Handle an <code>DeviceCommunicationException</code>.
	 * 
	 * @param e The exception.
	 */
	public static void handleException(DeviceCommunicationException e)
	{
		// Also catches MessageTimedOutException, because it extends DeviceCommunicationException.
		JOptionPane.showMessageDialog(SoftwareUpdateFrame.INSTANCE,
									  "An error ocurred communicating with the device." +
									  " The update cannot continue.",
									  "Error",
									  JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Handle an <code>DeviceConnectionLostException</code>.
	 * 
	 * @param e The exception.
	 */
	public static void handleException(DeviceConnectionLostException e)
	{
		// Kept separate because DeviceConnectionLostException does not extend
		// DeviceCommunicationException.
		JOptionPane.showMessageDialog(SoftwareUpdateFrame.INSTANCE,
									  "The connection to the device was lost." +
									  " The update cannot continue.",
									  "Error",
									  JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Handle an <code>LicenseNotFoundException</code>.
	 * 
	 * @param e The exception.
	 */
	public static void handleException(LicenseNotFoundException e)
	{
		NarrowOptionPane.showMessageDialog(SoftwareUpdateFrame.INSTANCE,
										   "The selected license zip file does not contain" +
										   " a license for the attached device.",
									  	   "Error",
									  	   JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	 * Handle an <code>ActionExecutionException</code>.
	 * 
	 * @param e The exception.
	 */
	public static void handleException(ActionExecutionException e)
	{
		// The exception's message is the whole dialog text, so it must be written for the user.
		NarrowOptionPane.showMessageDialog(SoftwareUpdateFrame.INSTANCE,
				   						   e.getMessage(),
				   						   "Error",
				   						   JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Handle a <code>RuntimeException</code>.
	 * 
	 * @param e The exception.
	 */
	public static void handleException(RuntimeException e)
	{
		// A caller that reaches this overload cannot recover, because the process always ends
		// below.
		NarrowOptionPane.showMessageDialog(SoftwareUpdateFrame.INSTANCE,
				                           "An unexpected problem occurred with Software Update. The application will exit.",
				                           "Error",
				                           JOptionPane.ERROR_MESSAGE);
			
		// We assume that if we get an exception on the event dispatch thread, then all bets are off,
		// so we quit the application.
		System.exit(0);
	}
	
	/**
	 * Handle any other <code>Throwable</code>.
	 * 
	 * @param e The exception.
	 */
	public static void handleException(Throwable e)
	{
		// Unlike the RuntimeException overload, this one does not exit, so the application keeps
		// running.
		NarrowOptionPane.showMessageDialog(SoftwareUpdateFrame.INSTANCE,
				                           e.getMessage(),
				                           "Error",
				                           JOptionPane.ERROR_MESSAGE);
	}

}

/*
 * Turns update controller events into a scrolling text log and two progress bars, one for the
 * current step and one overall. stepStarted resets the step bar, sets the label and writes
 * "name... " without a newline; stepCompleted finishes that line with "done." only while a step is
 * current, so stepStarted("Erasing") then stepCompleted() gives "Erasing... done.". warningMessage
 * records that a warning happened, and both updateCompleted and updateFailed append a line and
 * then notify the Listener. Device connection events are only logged, and clear resets the log,
 * bars and flags for another run.
 */
package com.zalsalin.softwareupdate.update.ui;

import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateControllerListener;
import com.zalsalin.softwareupdate.update.info.DeviceInfo;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SoftwareUpdateStatusPanel extends JPanel implements SoftwareUpdateControllerListener
{
	private static final Log logger = LogFactory.getLog(SoftwareUpdateStatusPanel.class);
	
	/**
	 * Seven rows by fifty columns sets the preferred size of the log area.
	 */
	private final JTextArea statusOutputTextArea = new JTextArea(7,50);
	private final JProgressBar stepProgressBar = new JProgressBar();
	private final JProgressBar overallProgressBar = new JProgressBar();
	/**
	 * Replaced by each step name; clear does not reset it, so the last step name stays until the
	 * next stepStarted.
	 */
	private final JLabel stepProgressLabel = new JLabel("Starting...");
	/**
	 * Marked transient so the callback is left out if this Swing component is serialized; it is
	 * the only outside object notified.
	 */
	private final transient Listener listener;
	
	/**
	 * Name of the step that has started and not yet completed, or null; it decides whether
	 * stepCompleted writes "done.".
	 */
	private String currentStep;
	/**
	 * Set by warningMessage, read by the owning dialog once the update ends, and reset only by
	 * clear.
	 */
	private boolean hadWarnings;
	
	public SoftwareUpdateStatusPanel(final Listener listener)
	{
		this.listener = listener;
		
		initGUI();
	}
	
	private void initGUI()
	{
		// Painting the string shows the percentage text inside each bar.
		stepProgressBar.setStringPainted(true);
		overallProgressBar.setStringPainted(true);
		
		// BoxLayout places children by their alignmentX, so giving every child LEFT_ALIGNMENT
		// keeps them flush left; mixing values would offset them from each other.
		statusOutputTextArea.setAlignmentX(Component.LEFT_ALIGNMENT);
		stepProgressLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		stepProgressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
		overallProgressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		statusOutputTextArea.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		statusOutputTextArea.setEditable(false);

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		JLabel overallProgressLabel = new JLabel("Overall Progress:");
		overallProgressLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

		JScrollPane scrollPane = new JScrollPane(statusOutputTextArea);
		scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Top to bottom: log, step label and bar, then overall label and bar, with 6 pixel gaps
		// between groups and 3 pixels between a label and its bar.
		add(scrollPane);
		add(Box.createVerticalStrut(6));
		add(stepProgressLabel);
		add(Box.createVerticalStrut(3));
		add(stepProgressBar);
		add(Box.createVerticalStrut(6));
		add(overallProgressLabel);
		add(Box.createVerticalStrut(3));
		add(overallProgressBar);
	}
	
	public void clear()
	{
		statusOutputTextArea.setText(null);
		stepProgressBar.setIndeterminate(false);
		overallProgressBar.setIndeterminate(false);
		stepProgressBar.setValue(0);
		overallProgressBar.setValue(0);
		hadWarnings = false;
		currentStep = null;
	}

	public void stepStarted(String stepName)
	{
		logger.debug("SoftwareUpdateStatusPanel.stepStarted: stepName = " + stepName);
		
		// Each new step restarts the step bar at 0; the overall bar is left as it was.
		stepProgressBar.setValue(0);

		// No newline here, so anything appended before stepCompleted lands on the same line, e.g.
		// a warning gives "Erasing... low space" followed by a newline.
		appendToTextArea(stepName + "... ");
		stepProgressLabel.setText(stepName + ":");
				
		currentStep = stepName;
	}
	
	public void stepCompleted()
	{
		logger.debug("SoftwareUpdateStatusPanel.stepCompleted");
		
		// A stepCompleted without a matching stepStarted, or a second one, appends nothing.
		if (currentStep != null)
		{
			appendToTextArea("done.\n");
			// Moving the caret to the end keeps the newest step in view.
			statusOutputTextArea.setCaretPosition(statusOutputTextArea.getText().length());
		}
		
		currentStep = null;
	}

	public void stepProgress(int percentageDone)
	{
		logger.debug("SoftwareUpdateStatusPanel.stepProgress: percentageDone = " + percentageDone);
		
		// The bar's default range is 0 to 100, so the value maps directly to a percentage, and the
		// bar's model clamps values outside that range.
		stepProgressBar.setValue(percentageDone);
	}
	
	public void overallProgress(int percentageDone)
	{
		logger.debug("SoftwareUpdateStatusPanel.overallProgress: percentageDone = " + percentageDone);
		
		overallProgressBar.setValue(percentageDone);
	}
	
	public void updateStarted()
	{
		logger.debug("SoftwareUpdateStatusPanel.updateStarted");
	}
	
	public void updateCompleted()
	{
		logger.debug("SoftwareUpdateStatusPanel.updateCompleted");
		appendToTextArea("Software update completed.\n");
		// Success and failure both call isComplete, which carries no outcome; the dialog enables
		// Close either way.
		listener.isComplete();
	}
	
	public void updateFailed()
	{
		logger.debug("SoftwareUpdateStatusPanel.updateFailed");
		appendToTextArea("Update failed.\n");
		listener.isComplete();
	}
	
	public interface Listener
	{
		void isComplete();
	}
	
	/**
	 * The device connection and device info events below only write debug log lines and change
	 * nothing on screen.
	 */
	public void connectingToDevice()
	{
		logger.debug("Status: Connecting to device");
	}
	
	public void deviceConnected()
	{
		logger.debug("Status: deviceConnected");
	}

	public void deviceDisconnected()
	{
		logger.debug("Status: deviceDisconnected");
	}

	public void gettingDeviceInfo()
	{
		logger.debug("Status: gettingDeviceInfo");
	}

	public void deviceInfoReceived(DeviceInfo deviceInfo)
	{
		logger.debug("Status: deviceInfoReceived");
	}
	
	public void warningMessage(String warningMessage)
	{
		// The flag stays true for the rest of the run, however many warnings follow, until clear
		// resets it.
		hadWarnings = true;
		appendToTextArea(warningMessage + '\n');
	}
	
	private void appendToTextArea(String message)
	{
		statusOutputTextArea.append(message);
		// Every append goes through here, so the log view follows the newest text.
		statusOutputTextArea.setCaretPosition(statusOutputTextArea.getText().length());
	}
	
	public boolean hadWarnings()
	{
		return hadWarnings;
	}
}

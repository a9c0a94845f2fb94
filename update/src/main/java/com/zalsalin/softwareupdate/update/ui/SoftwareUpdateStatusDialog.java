/*
 * A modeless dialog owned by a frame that shows a SoftwareUpdateStatusPanel above a warning label
 * and a Close button. The Close button starts disabled and the title-bar close is ignored, so the
 * dialog can only be dismissed after the panel reports, through its Listener, that the update
 * completed or failed. At that point the warning label is filled if the panel recorded any
 * warnings. getUpgradeStatusPanel exposes the panel, which implements
 * SoftwareUpdateControllerListener, and clear resets everything before the dialog is reused.
 */
package com.zalsalin.softwareupdate.update.ui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SoftwareUpdateStatusDialog extends JDialog
{
	private static final Log logger = LogFactory.getLog(SoftwareUpdateStatusDialog.class);
	
	private final SoftwareUpdateStatusPanel upgradeStatusPanel;
	private final CloseAction closeAction;
	private final JLabel warningMsg = new JLabel();

	public SoftwareUpdateStatusDialog(JFrame owner)
	{
		super(owner, "Update Status");
		
		// With the title-bar close ignored, the Close action is the only way to hide the dialog.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		JButton closeButton = new JButton();
		closeAction = new CloseAction();
		closeButton.setAction(closeAction);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		// The warning label spans columns 0 and 1 and takes all spare width (weightx 1), which
		// pushes the Close button in column 2 to the right edge.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.gridwidth = 2;
		buttonPanel.add(warningMsg, c);

		c.gridx = 2;
		c.weightx = 0;
		c.gridwidth = 1;
		buttonPanel.add(closeButton, c);

		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout(0, 6));
		contentPane.setBorder(SoftwareUpdateUIManager.DEFAULT_EMPTY_BORDER);
		
		// The callback reads upgradeStatusPanel, which is assigned only when this constructor call
		// returns; that works because isComplete fires later, when an update ends.
		upgradeStatusPanel = new SoftwareUpdateStatusPanel(new SoftwareUpdateStatusPanel.Listener()
		{
			public void isComplete()
			{
				// The label is set only when warnings were recorded; otherwise it keeps the empty
				// text left by clear.
				if (upgradeStatusPanel.hadWarnings())
					warningMsg.setText("* There were warnings during upgrade process.");
				setUpdateFinished(true);
			}
		});
		
		contentPane.add(upgradeStatusPanel, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.PAGE_END);
		
		setContentPane(contentPane);
		
		pack();
	}
	
	public SoftwareUpdateStatusPanel getUpgradeStatusPanel()
	{
		return upgradeStatusPanel;
	}
	
	private void setUpdateFinished(boolean finished)
	{
		closeAction.setUpgradeFinished(finished);
	}
	
	/**
	 * Call before each new run: it disables Close again, empties the warning label and resets the
	 * panel, otherwise Close would stay enabled from the previous run.
	 */
	public void clear()
	{
		closeAction.setUpgradeFinished(false);
		warningMsg.setText(null);
		upgradeStatusPanel.clear();
	}

	private class CloseAction extends AbstractAction
	{
		public CloseAction()
		{
			super("Close");
			setEnabled(false);
		}
	
		public void actionPerformed(ActionEvent e)
		{
			// Only hides the dialog, so the same dialog and panel can be cleared and shown again.
			setVisible(false);
		}
		
		public void setUpgradeFinished(boolean finished)
		{
			logger.debug("SoftwareUpdateStatusDialog$CloseAction.setUpdateFinished: finished = " + finished);
			setEnabled(finished);
		}
	}
}

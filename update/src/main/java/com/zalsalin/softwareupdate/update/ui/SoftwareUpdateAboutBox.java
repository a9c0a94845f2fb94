/*
 * Builds a dialog, owned by the given frame, that shows the frame's title above an OK button.
 */
package com.zalsalin.softwareupdate.update.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Help > About dialog: the window's title and a button that closes it.
 */
public class SoftwareUpdateAboutBox extends JDialog
{
	public SoftwareUpdateAboutBox(Frame owner)
	{
		super(owner, "About");
		// The 12-pixel vertical gap separates the title from the button row.
		JPanel contentPane = new JPanel(new BorderLayout(0, 12));
		contentPane.setBorder(SoftwareUpdateUIManager.DEFAULT_EMPTY_BORDER);
		// The title is copied once, so later changes to the owner's title do not show here.
		contentPane.add(new JLabel(owner.getTitle()), BorderLayout.CENTER);

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(contentPane);
		// Making OK the default button lets Enter close the dialog too.
		getRootPane().setDefaultButton(okButton);
	}
}

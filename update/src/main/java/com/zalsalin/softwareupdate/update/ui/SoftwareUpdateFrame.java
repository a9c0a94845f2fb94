/*
 * Builds the application's single main window, which is created eagerly as the static INSTANCE, so
 * the whole GUI is built when the class is first initialized. The window holds a File menu whose
 * Exit item ends the JVM, a Help menu that opens a modal about box, and a SoftwareUpdatePanel that
 * fills the content area. The root pane's glass pane is kept as a wait overlay that setWaiting
 * shows or hides to block input during long operations.
 */
package com.zalsalin.softwareupdate.update.ui;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class SoftwareUpdateFrame extends JFrame
{
	/**
	 * Other classes, such as the error dialogs, use this as the parent window, so referencing it
	 * is enough to build the frame.
	 */
	public static final SoftwareUpdateFrame INSTANCE = new SoftwareUpdateFrame();

	/**
	 * The root pane's glass pane, shown by setWaiting(true) and hidden by setWaiting(false).
	 */
	private JPanel waitPanel;
	
	private SoftwareUpdateFrame()
	{
		initGUI();	// Is this thread safe? Are we in the right thread here?
	}

	private void initGUI()
	{
		JMenu fileMenu = new JMenu();
		fileMenu.setText("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		fileMenu.add(new FileExitAction());

		JMenu helpMenu = new JMenu();
		helpMenu.setText("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		helpMenu.add(new HelpAboutAction());
		
		JMenuBar mainMenuBar = new JMenuBar();
		mainMenuBar.add(fileMenu);
		mainMenuBar.add(helpMenu);
		
		JPanel showPlayerUpgradePanel = new SoftwareUpdatePanel(this);
		
		// The cast relies on the frame's default content pane being a JPanel; a single GridBag
		// cell with weights 1.0 and BOTH fill makes the update panel take the whole area.
		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new GridBagLayout());
		contentPane.add(showPlayerUpgradePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		setContentPane(contentPane);

		// Closing the window ends the JVM, the same result as File > Exit.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setResizable(false);
		setTitle("Dolby Software Update");
		setJMenuBar(mainMenuBar);
		
		// The path is resolved relative to this class's package on the classpath.
		URL imageURL = SoftwareUpdateFrame.class.getResource("images/showplayersetup.png");
		ImageIcon icon = new ImageIcon(imageURL);
		setIconImage(icon.getImage());

		// The glass pane swallows mouse and key input while waiting
		waitPanel = (JPanel)getRootPane().getGlassPane();
		waitPanel.setOpaque(false);
		// An empty listener is enough: once any mouse listener is registered, mouse events over
		// the frame go to the visible glass pane instead of the components under it.
		waitPanel.addMouseListener(new MouseAdapter()
		{
		});
		waitPanel.addKeyListener(new KeyAdapter()
		{
		});
		waitPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		waitPanel.setVisible(false);

		// Because the frame is not resizable, the size chosen here from the preferred sizes is the
		// size it keeps.
		pack();
	}

	protected void exitApp()
	{
		// TODO: Snapshot the current state, prompt user, etc.
	    System.exit(0);
	}
	
	private void showAboutDialog()
	{
		SoftwareUpdateAboutBox dlg = new SoftwareUpdateAboutBox(this);
		dlg.setModal(true);
		dlg.pack();
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);
	}
	
	/**
	 * True makes the overlay visible, blocking clicks and showing the wait cursor; false restores
	 * normal input.
	 */
	public void setWaiting(boolean waiting)
	{
		waitPanel.setVisible(waiting);
	}
	
	private class FileExitAction extends AbstractAction
	{
		public FileExitAction()
		{
			super("Exit");
			putValue(MNEMONIC_KEY, KeyEvent.VK_X);
			// Alt+F4 triggers the same exit as the menu item.
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, ActionEvent.ALT_MASK));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			exitApp();
		}
	}
	
	private class HelpAboutAction extends AbstractAction
	{
		public HelpAboutAction()
		{
			super("About");
			putValue(MNEMONIC_KEY, KeyEvent.VK_A);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			showAboutDialog();
		}
	}
}

/*
 * Entry point of the update creator GUI: main schedules window construction on the Swing event
 * thread. There the package, module and configurations editors are built around one shared static
 * ModuleEditorModel and stacked under a toolbar. Save and Open pass a path picked in a shared file
 * chooser to the model's writeToFile and readFromFile. After construction, the frame never updates
 * the editors itself. Exit ends the process.
 */
package com.zalsalin.softwareupdate.creatorui;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class CreatorUI {
    private static PackageEditor packageEditor;

    private static ModuleEditor moduleEditor;

    private static ConfigurationsEditor configurationsEditor;

    /**
     * Created when the class loads; all three editors are built on this one instance, and the
     * toolbar's Save and Open use it too.
     */
    private static ModuleEditorModel myModel = new ModuleEditorModel();

    /**
     * Create the GUI and show it. For thread safety, this method should be
     * invoked from the event-dispatching thread.
     */
    private static void createAndShowGUI() {

        // Create and set up the window.
        JFrame.setDefaultLookAndFeelDecorated(true);
        final JFrame frame = new JFrame("Software Update Creator"); // $NON-NLS-1$
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setResizable(false);

        // Create editor boxes
        packageEditor = new PackageEditor(myModel);
        moduleEditor = new ModuleEditor(myModel);
        // The editors are added to the main pane in this order as well, so they appear top to
        // bottom as package, module, configurations.
        configurationsEditor = new ConfigurationsEditor(myModel);

        final JFileChooser fc = new JFileChooser();
        // One chooser serves both Save and Open, so each dialog opens in the directory the
        // previous one ended in.
        fc.setFileFilter(new PropertiesFileFilter());

        // Create the toolbar
        JToolBar buttonToolbar = new JToolBar();
        buttonToolbar.setRollover(true);
        buttonToolbar.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Create buttons
        ImageIcon saveAllIcon = Utilities.createImageIcon("Save.png", "Save"); // $NON-NLS-1$
        JButton saveAllButton = new JButton("Save", saveAllIcon); // $NON-NLS-1$
        saveAllButton.setToolTipText("Save"); // $NON-NLS-1$
        saveAllButton.setVerticalTextPosition(AbstractButton.CENTER);
        saveAllButton.setHorizontalTextPosition(AbstractButton.RIGHT);
        saveAllButton.setMargin(new Insets(1, 1, 1, 1));
        saveAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int resultval = fc.showSaveDialog(frame);
                // Only an approved choice writes; cancelling or a dialog error leaves the model
                // and disk untouched.
                if (resultval == JFileChooser.APPROVE_OPTION) {
                    myModel.writeToFile(fc.getSelectedFile().getPath());
                }
            }
        });

        ImageIcon openIcon = Utilities.createImageIcon("Open.png", "Open"); // $NON-NLS-1$
        JButton openButton = new JButton("Open", openIcon); // $NON-NLS-1$
        openButton.setToolTipText("Open"); // $NON-NLS-1$
        openButton.setVerticalTextPosition(AbstractButton.CENTER);
        openButton.setHorizontalTextPosition(AbstractButton.RIGHT);
        openButton.setMargin(new Insets(1, 1, 1, 1));
        openButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int resultval = fc.showOpenDialog(frame);
                // The model is replaced by the file's contents only on approval; updating the
                // editors is left to the model's listeners.
                if (resultval == JFileChooser.APPROVE_OPTION) {
                    myModel.readFromFile(fc.getSelectedFile().getPath());
                }
            }
        });

        ImageIcon exitIcon = Utilities.createImageIcon("Stop.png", "Exit"); // $NON-NLS-1$
        JButton exitButton = new JButton("Exit", exitIcon); // $NON-NLS-1$
        exitButton.setToolTipText("Exit"); // $NON-NLS-1$
        exitButton.setVerticalTextPosition(AbstractButton.CENTER);
        exitButton.setHorizontalTextPosition(AbstractButton.RIGHT);
        exitButton.setMargin(new Insets(1, 1, 1, 1));
        exitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Ends the whole process at once, without writing the model or asking for
                // confirmation.
                System.exit(0);
            }
        });

        // Add buttons to the toolbar
        buttonToolbar.add(saveAllButton);
        buttonToolbar.add(openButton);
        buttonToolbar.add(exitButton);

        // Add editors to the main pane
        Box mainPane = new Box(BoxLayout.PAGE_AXIS);

        mainPane.add(packageEditor);
        mainPane.add(moduleEditor);
        mainPane.add(configurationsEditor);

        // Add objects to the frame
        frame.setLayout(new BorderLayout());
        frame.add(buttonToolbar, BorderLayout.NORTH);
        frame.add(mainPane, BorderLayout.CENTER);

        // Display the window.
        frame.pack();
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        // Schedule a job for the event-dispatching thread:
        // creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

}

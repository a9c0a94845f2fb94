/*
 * Shows modal Swing message and choice dialogs whose text wraps at a fixed number of characters
 * per line. Each static method builds a pane limited to 72 characters, opens its dialog, blocks
 * until it closes and then disposes it. The confirm variant then reads back the chosen option.
 * main shows a sample confirm dialog and prints the answer.
 */
package com.zalsalin.softwareupdate.update.util;

import com.zalsalin.softwareupdate.update.ui.SoftwareUpdateFrame;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class NarrowOptionPane extends JOptionPane {
    /**
     * Returned from the overridden getMaxCharactersPerLineCount, which JOptionPane's look-and-feel
     * uses to wrap long message strings.
     */
    private int maxCharsPerLine;

    public NarrowOptionPane(int perLineCharCount) {
        // Widths above 80 are capped at 80; smaller values, including zero or negatives, are kept
        // as given.
        if ( perLineCharCount > 80 )
            perLineCharCount = 80;
        maxCharsPerLine = perLineCharCount;
    }

    public int getMaxCharactersPerLineCount() {
        return maxCharsPerLine;
    }

    public static void showMessageDialog(final Component parent,
            final String message, final String title, final int messageType) {
        NarrowOptionPane dlg = new NarrowOptionPane(72);
        dlg.setMessage(message);
        dlg.setMessageType(messageType);
        JDialog dialog = dlg.createDialog(parent, title);
        // setVisible blocks here because the dialog from createDialog is modal.
        dialog.setVisible(true);
        dialog.dispose();
    }

    public static String showConfirmDialog(final Component parent,
            final String message, final String title, final int messageType,
            final String options[]) {
        NarrowOptionPane dlg = new NarrowOptionPane(72);
        dlg.setMessage(message);
        dlg.setMessageType(messageType);
        dlg.setOptions(options);
        JDialog dialog = dlg.createDialog(parent, title);
        dialog.setVisible(true);
        dialog.dispose();
        Object value = dlg.getValue();
        // Returns the chosen option string; a null or non-String value, such as when no option was
        // chosen, gives null.
        if ( value == null )
            return null;
        if ( value instanceof String )
            return (String) value;
        return null;
    }

    public static void main(String[] argv) {
        String[] options = new String[] { "Continue", "Cancel", "Not Sure" };
        String s = 
                NarrowOptionPane
                        .showConfirmDialog(
                                           SoftwareUpdateFrame.INSTANCE,
                                           "The license file is not valid for the selected software update file. Please select another file.",
                                           "Warning",
                                           JOptionPane.PLAIN_MESSAGE, options);
        System.out.println("User Selected '" + s + "'");

    }

}

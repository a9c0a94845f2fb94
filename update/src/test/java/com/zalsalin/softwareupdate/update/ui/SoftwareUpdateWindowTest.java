/*
 * Drives the Swing updater from its main method against a device state file in upgrade mode, with
 * USB chosen through a system property. The first test builds one package for another product and
 * the example package, checks how the window reacts to each, clicks Update and reads the installed
 * components back from the device file. Helpers walk the component tree for text, labels and
 * buttons. Every read or change of Swing state goes through onEventThread, and awaitText polls all
 * windows until a text appears. The second test checks that clearing the status dialog resets its
 * warnings.
 */
package com.zalsalin.softwareupdate.update.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalsalin.softwareupdate.creator.CreatorRun;
import com.zalsalin.softwareupdate.update.controller.StandInDeviceFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the updater window, started as its users start it, against the stand-in device over USB.
 * Needs a display (the README runs the tests under xvfb-run).
 */
public class SoftwareUpdateWindowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Searches depth first for a showing text component whose text contains the given text. Labels
     * do not count, and the children of a hidden component are still searched.
     */
    private static boolean shows(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component.isShowing() && component instanceof JTextComponent
                    && ((JTextComponent) component).getText().contains(text)) {
                return true;
            }
            if (component instanceof Container && shows((Container) component, text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Concatenates the text of every JLabel depth first, whether showing or not, so that callers
     * can test the result with contains.
     */
    private static String labels(Container container) {
        StringBuilder text = new StringBuilder();
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel) {
                text.append(((JLabel) component).getText());
            }
            if (component instanceof Container) {
                text.append(labels((Container) component));
            }
        }
        return text.toString();
    }

    /**
     * Returns the first button, depth first, whose text equals the given text exactly, or null if
     * there is none.
     */
    private static AbstractButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
            AbstractButton found = component instanceof Container ? button((Container) component, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs the call through invokeAndWait and hands back its result. A checked exception is
     * wrapped in IllegalStateException, which invokeAndWait passes to the caller as an
     * InvocationTargetException.
     */
    private static <T> T onEventThread(final Callable<T> call) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get();
    }

    /** Waits until some window shows the text. */
    private static void awaitText(final String text) throws Exception {
        // At most 300 checks, 100 ms apart, which is about 30 seconds. Each check runs on the
        // event thread.
        for (int i = 0; i < 300; i++) {
            boolean found = onEventThread(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && shows(window, text)) {
                        return true;
                    }
                }
                return false;
            });
            if (found) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window shows " + text);
    }

    private static void chooseUpdateFile(final File file) throws Exception {
        // Reflection reaches the private updateFilenameCombo of the panel that is the frame's
        // first content component. The file is chosen by setting the combo's selected item to its
        // path, without a file dialog.
        Field field = SoftwareUpdatePanel.class.getDeclaredField("updateFilenameCombo");
        field.setAccessible(true);
        final JComboBox combo = (JComboBox) field.get(SoftwareUpdateFrame.INSTANCE.getContentPane().getComponent(0));
        onEventThread(() -> {
            combo.setSelectedItem(file.getPath());
            return null;
        });
    }

    @Test
    public void windowShowsTheDeviceAndUpdatesIt() throws Exception {
        File dir = tmp.getRoot();
        // The first creator run writes other.xml for the CAT904 product. The second uses the
        // example configuration unchanged, and the test later reads example.dlb, app.uid and
        // boot.uid from the same folder.
        CreatorRun.writeExample(dir, "module0.productname = CAT904\npackage.outputfilename = other.xml\n");
        assertEquals(0, CreatorRun.run(dir, "-c", "conf.properties").exitCode);
        CreatorRun.writeExample(dir, "");
        assertEquals(0, CreatorRun.run(dir, "-c", "conf.properties").exitCode);
        File device = StandInDeviceFile.write(dir, "DSP100", true);
        System.setProperty(StandInDeviceFile.PROPERTY, device.getPath());
        System.setProperty("com.zalsalin.softwareupdate.connectionMode", "usb");

        SoftwareUpdateMain.main(new String[0]);
        // The serial number written by StandInDeviceFile appears once the device info has arrived.
        awaitText("50027");
        final AbstractButton update = button(SoftwareUpdateFrame.INSTANCE.getContentPane(), "Update");

        chooseUpdateFile(new File(dir, "other.dlb"));
        awaitText("The selected update file is not valid for the connected device.");
        // The Update button stays disabled for a package made for another product.
        assertFalse(onEventThread(() -> update.isEnabled()));

        chooseUpdateFile(new File(dir, "example.dlb"));
        awaitText("An example package");
        // Polls at most 100 times, 100 ms apart, until the button is enabled.
        for (int i = 0; i < 100 && !onEventThread(() -> update.isEnabled()); i++) {
            Thread.sleep(100);
        }
        // invokeLater queues the click without waiting for it, and the test thread then polls for
        // the completion text.
        SwingUtilities.invokeLater(() -> update.doClick());
        awaitText("Software update completed.");
        // Both module ids read from the creator's uid files must appear among the installed
        // components.
        String installed = StandInDeviceFile.installed(device);
        assertTrue(installed, installed.contains(CreatorRun.read(new File(dir, "app.uid"))));
        assertTrue(installed, installed.contains(CreatorRun.read(new File(dir, "boot.uid"))));
    }

    @Test
    public void statusDialogStartsAfreshForTheNextUpdate() throws Exception {
        // The dialog is built on the event thread with a null owner.
        final SoftwareUpdateStatusDialog dialog = onEventThread(() -> new SoftwareUpdateStatusDialog(null));
        final SoftwareUpdateStatusPanel panel = dialog.getUpgradeStatusPanel();
        // A warning followed by completion makes the labels mention warnings. clear must reset
        // this, so that the next completion shows none and hadWarnings returns false.
        onEventThread(() -> {
            panel.warningMessage("check the cable");
            panel.updateCompleted();
            return null;
        });
        assertTrue(labels(dialog.getContentPane()).contains("There were warnings"));
        onEventThread(() -> {
            dialog.clear();
            panel.updateCompleted();
            return null;
        });
        assertFalse(panel.hadWarnings());
        assertFalse(labels(dialog.getContentPane()).contains("There were warnings"));
    }
}

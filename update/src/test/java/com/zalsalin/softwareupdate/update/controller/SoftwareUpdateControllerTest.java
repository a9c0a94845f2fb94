/*
 * Tests the update controller against a device described by a properties file. Each test builds
 * packages with CreatorRun in a temporary folder, writes a device state file with
 * StandInDeviceFile and points the controller at it through a system property. It then connects
 * over USB and waits for the device info event before checking canUpdate, licence handling or a
 * full update. The Events listener reports back to the tests in two ways: a semaphore released
 * once per device info event, and the list of step descriptions that modulesSent counts and
 * clears. Between two doUpdate calls the tests run reconnect, which waits for the disconnect after
 * the final restart and connects again.
 */
package com.zalsalin.softwareupdate.update.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalsalin.softwareupdate.creator.CreatorRun;
import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateController.CanUpdateState;
import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateController.ConnectionMode;
import com.zalsalin.softwareupdate.update.controller.actions.ActionExecutionException;
import com.zalsalin.softwareupdate.update.controller.exception.LicenseModuleMismatchException;
import com.zalsalin.softwareupdate.update.controller.exception.LicenseNotFoundException;
import com.zalsalin.softwareupdate.update.info.DeviceInfo;
import com.zalsalin.softwareupdate.update.io.exception.InvalidSoftwareUpdateFileException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoftwareUpdateControllerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Counts device info events and records the names of the steps. */
    static class Events implements SoftwareUpdateControllerListener {
        /**
         * Starts with no permits, so each successful tryAcquire in awaitDeviceInfo takes exactly
         * one deviceInfoReceived call. A second connect therefore needs a second event.
         */
        final Semaphore deviceInfo = new Semaphore(0);
        /**
         * Wrapped in a synchronized list so that steps added by the controller stay consistent
         * while a test reads them. Iterating still needs the list's own lock, which modulesSent
         * takes.
         */
        final List<String> steps = Collections.synchronizedList(new ArrayList<String>());

        public void deviceInfoReceived(DeviceInfo info) {
            deviceInfo.release();
        }

        public void stepStarted(String stepDescription) {
            steps.add(stepDescription);
        }

        public void connectingToDevice() {}
        public void deviceConnected() {}
        public void deviceDisconnected() {}
        public void gettingDeviceInfo() {}
        public void updateStarted() {}
        public void updateCompleted() {}
        public void updateFailed() {}
        public void stepProgress(int percentComplete) {}
        public void stepCompleted() {}
        public void overallProgress(int percentComplete) {}
        public void warningMessage(String warningMessage) {}
    }

    private final Events events = new Events();

    /**
     * Writes the example creator configuration with extraLines placed before the output file name
     * line, then runs the creator on conf.properties. The test fails with the creator's output
     * unless the exit code is 0. The configuration names name.xml but the method returns name.dlb
     * in the same folder; for example, "plain" configures plain.xml and returns plain.dlb.
     */
    private File buildPackage(String name, String extraLines) throws Exception {
        CreatorRun.writeExample(tmp.getRoot(), extraLines + "package.outputfilename = " + name + ".xml\n");
        CreatorRun run = CreatorRun.run(tmp.getRoot(), "-c", "conf.properties");
        assertEquals(run.output, 0, run.exitCode);
        return new File(tmp.getRoot(), name + ".dlb");
    }

    /** A controller that does not restart the device into upgrade mode before an update. */
    private SoftwareUpdateController controller(File device) throws Exception {
        // The path goes into a JVM-wide system property and overwrites any value an earlier test
        // or call left there.
        System.setProperty(StandInDeviceFile.PROPERTY, device.getPath());
        File properties = new File(tmp.getRoot(), "update.properties");
        // Each call rewrites the same update.properties in the temporary folder with this single
        // setting.
        Files.write(properties.toPath(), "controller.ignore.device.upgrade.mode=true\n".getBytes(StandardCharsets.UTF_8));
        return new SoftwareUpdateController(events, properties.getPath());
    }

    private void awaitDeviceInfo() throws InterruptedException {
        // Fails the test if no device info event arrives within 20 seconds.
        assertTrue(events.deviceInfo.tryAcquire(20, TimeUnit.SECONDS));
    }

    /**
     * Waits for the disconnect that follows the final restart, then connects again and waits until
     * the controller can update. A device info event of the reconnect during the update may come
     * late, so the controller's state is polled instead.
     */
    private void reconnect(SoftwareUpdateController controller) throws InterruptedException {
        // Polls at most 1000 times, 10 ms apart (about 10 seconds), and stops as soon as
        // isConnected turns false.
        for (int i = 0; i < 1000 && controller.isConnected(); i++) {
            Thread.sleep(10);
        }
        assertFalse(controller.isConnected());
        controller.connectUSB();
        // Polls at most 2000 times, 10 ms apart (about 20 seconds), until canUpdate reports OK.
        // The assert after each loop turns a timeout into a test failure.
        for (int i = 0; i < 2000 && controller.canUpdate() != CanUpdateState.OK; i++) {
            Thread.sleep(10);
        }
        assertEquals(CanUpdateState.OK, controller.canUpdate());
    }

    /**
     * Counts the steps whose description starts with "Sending module" and clears the list under
     * the same lock. Each call therefore counts only the steps reported since the previous call.
     */
    private int modulesSent() {
        int sent = 0;
        synchronized (events.steps) {
            for (String step : events.steps) {
                sent += step.startsWith("Sending module") ? 1 : 0;
            }
            events.steps.clear();
        }
        return sent;
    }

    @Test
    public void canUpdateFollowsFileDeviceAndLicense() throws Exception {
        // Builds four packages from the same example: one unchanged, one with a configuration
        // dependency of 0x22, one whose module0 names another product, and one whose module0 is
        // AES encrypted with a security manager address.
        File plain = buildPackage("plain", "");
        File otherHardware = buildPackage("otherhw", "package.configuration0.dependency = 0x22\n");
        File otherDevice = buildPackage("otherdevice", "module0.productname = CAT904\n");
        File encrypted = buildPackage("encrypted", "module0.encryptiontype = AES\nsecuritymanager.ipaddress = 127.0.0.1\n");

        // The device is not in upgrade mode here. canUpdate reports the missing update file first,
        // and the missing connection only once a file is set.
        SoftwareUpdateController controller = controller(StandInDeviceFile.write(tmp.getRoot(), "DSP100", false));
        assertEquals(CanUpdateState.UPDATE_FILE_NOT_SET, controller.canUpdate());
        controller.setUpdateFile(plain);
        assertEquals(CanUpdateState.DEVICE_NOT_CONNECTED, controller.canUpdate());

        // The state is checked only after the device info event has come in.
        controller.initDmtp(ConnectionMode.USB, null, false, false, false);
        awaitDeviceInfo();
        assertEquals(CanUpdateState.OK, controller.canUpdate());
        File broken = new File(tmp.getRoot(), "broken.dlb");
        Files.write(broken.toPath(), "not a package".getBytes(StandardCharsets.UTF_8));
        // A file that is not a package makes setUpdateFile throw, and the controller then reports
        // UPDATE_FILE_NOT_VALID instead of keeping the plain package.
        try {
            controller.setUpdateFile(broken);
            fail("a broken package was read");
        } catch (InvalidSoftwareUpdateFileException e) {
            assertEquals(CanUpdateState.UPDATE_FILE_NOT_VALID, controller.canUpdate());
        }
        // The device file gives hardware version 0x11, and the 0x22 dependency then leaves no
        // matching configuration.
        controller.setUpdateFile(otherHardware);
        assertEquals(CanUpdateState.UPDATE_FILE_NO_VALID_CONFIGURATION, controller.canUpdate());
        controller.setUpdateFile(otherDevice);
        assertEquals(CanUpdateState.UPDATE_FILE_INVALID_FOR_CONNECTED_DEVICE, controller.canUpdate());
        // An encrypted module needs a licence, so the state becomes LICENSE_FILE_NOT_SET rather
        // than OK.
        controller.setUpdateFile(encrypted);
        assertEquals(CanUpdateState.LICENSE_FILE_NOT_SET, controller.canUpdate());
        // A path that does not exist is taken without an exception and reported as
        // UPDATE_FILE_DOES_NOT_EXIST. The MRU list still holds the canonical path of the encrypted
        // package set before it.
        controller.setUpdateFile(new File(tmp.getRoot(), "missing.dlb"));
        assertEquals(CanUpdateState.UPDATE_FILE_DOES_NOT_EXIST, controller.canUpdate());
        assertTrue(controller.getMRU().contains(encrypted.getCanonicalPath()));
    }

    @Test
    public void installedModulesAreSkippedUnlessReinstalled() throws Exception {
        File pkg = buildPackage("plain", "");
        // This device starts in upgrade mode.
        File device = StandInDeviceFile.write(tmp.getRoot(), "DSP100", true);
        SoftwareUpdateController controller = controller(device);
        controller.initDmtp(ConnectionMode.USB, null, false, false, false);
        awaitDeviceInfo();
        controller.setUpdateFile(pkg);
        // The first update sends both modules of the example package, and the device file then
        // lists the module id read from boot.uid among the installed components.
        controller.doUpdate();
        assertEquals(2, modulesSent());
        assertTrue(StandInDeviceFile.installed(device).contains(CreatorRun.read(new File(tmp.getRoot(), "boot.uid"))));

        reconnect(controller);
        // After the reconnect, both modules count as installed, so this update sends none.
        controller.doUpdate();
        assertEquals(0, modulesSent());

        reconnect(controller);
        // setInstallAll(true) sends both modules again even though they are installed.
        controller.setInstallAll(true);
        controller.doUpdate();
        assertEquals(2, modulesSent());
    }

    /**
     * Builds a licence document for the given package id and device thumbprint, with empty
     * licences and certificates lists.
     */
    private static String license(String packageId, String thumbprint) {
        return "<DolbySoftwareUpdateLicenses xmlns=\"http://www.zalsalin.com/XML/2005/03/dolbysoftwareupdatelicenses\">"
                + "<packageId>" + packageId + "</packageId><deviceThumbprint>" + thumbprint + "</deviceThumbprint>"
                + "<licenses/><certificates/></DolbySoftwareUpdateLicenses>";
    }

    private File licenseZip(String... licenses) throws Exception {
        // nanoTime in the name gives each call its own file in the shared folder, so one test can
        // build several zips.
        File file = new File(tmp.getRoot(), "licenses" + System.nanoTime() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < licenses.length; i++) {
                // Entries are named license0.xml, license1.xml and so on, in argument order.
                out.putNextEntry(new ZipEntry("license" + i + ".xml"));
                out.write(licenses[i].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test
    public void licenseZipMustHoldThisPackageForThisDevice() throws Exception {
        File encrypted = buildPackage("encrypted", "module0.encryptiontype = AES\nsecuritymanager.ipaddress = 127.0.0.1\n");
        String packageId = CreatorRun.read(new File(tmp.getRoot(), "encrypted.uid"));
        SoftwareUpdateController controller = controller(StandInDeviceFile.write(tmp.getRoot(), "DSP100", true));
        controller.initDmtp(ConnectionMode.USB, null, false, false, false);
        awaitDeviceInfo();
        controller.setUpdateFile(encrypted);
        try {
            // The first licence names this package but a thumbprint other than
            // StandInDeviceFile.THUMBPRINT, and the second matches neither. The controller throws
            // LicenseNotFoundException, yet sawLicenseForPackage shows that it found a licence for
            // the package.
            controller.setLicenseZipFile(licenseZip(license(packageId, "ERERERERERERERERERERERE="),
                    license("urn:uuid:01010100-0000-4000-8000-000000000009", "ERERERERERERERERERERERE=")));
            fail("a license for another device was taken");
        } catch (LicenseNotFoundException e) {
            assertTrue(controller.sawLicenseForPackage());
        }
        try {
            // A licence for this device's thumbprint but another package id throws
            // LicenseModuleMismatchException and leaves no licence set.
            controller.setLicenseZipFile(licenseZip(
                    license("urn:uuid:01010100-0000-4000-8000-000000000009", StandInDeviceFile.THUMBPRINT)));
            fail("a license for another package was taken");
        } catch (LicenseModuleMismatchException e) {
            assertEquals(CanUpdateState.LICENSE_FILE_NOT_SET, controller.canUpdate());
        }
    }

    @Test
    public void deviceRejectsACorruptModule() throws Exception {
        File pkg = buildPackage("plain", "");
        File corrupt = new File(tmp.getRoot(), "corrupt.dlb");
        // Copies the package entry by entry, XORing byte 200 of app.mod with 0x55 and leaving all
        // other entries unchanged. If app.mod had 200 bytes or fewer, this would throw
        // ArrayIndexOutOfBoundsException.
        try (ZipFile zip = new ZipFile(pkg); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(corrupt))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("app.mod")) {
                    data[200] ^= 0x55;
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
        File device = StandInDeviceFile.write(tmp.getRoot(), "DSP100", true);
        SoftwareUpdateController controller = controller(device);
        controller.initDmtp(ConnectionMode.USB, null, false, false, false);
        awaitDeviceInfo();
        controller.setUpdateFile(corrupt);
        // The device's CRC check rejects the module, doUpdate surfaces this as an
        // ActionExecutionException, and afterwards the device file lists no installed component at
        // all.
        try {
            controller.doUpdate();
            fail("a corrupt module was installed");
        } catch (ActionExecutionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("module data CRC mismatch"));
        }
        assertEquals("", StandInDeviceFile.installed(device));
    }
}

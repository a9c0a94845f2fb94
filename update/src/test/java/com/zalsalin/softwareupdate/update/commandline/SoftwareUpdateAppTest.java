/*
 * Runs SoftwareUpdateApp end to end. Each test builds example.dlb with the package creator in a
 * fresh temporary folder, then starts the app with command-line options and checks its exit code,
 * its printed output and the files it leaves behind. Local mode hands each module to a shell
 * script, and network mode uses a device file named by a system property.
 */
package com.zalsalin.softwareupdate.update.commandline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalsalin.softwareupdate.creator.CreatorRun;
import com.zalsalin.softwareupdate.update.controller.StandInDeviceFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs SoftwareUpdateApp as its users do; main ends with System.exit, so each run is a JVM of its
 * own.
 */
public class SoftwareUpdateAppTest {

    /**
     * JUnit makes a new folder before each test and deletes it afterward, so no files carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CreatorRun update(File device, String... args) throws Exception {
        // Local-mode runs pass null and get no JVM option; otherwise the device file's path
        // becomes the StandInDeviceFile.PROPERTY system property.
        String[] options = device == null ? new String[0]
                : new String[] {"-D" + StandInDeviceFile.PROPERTY + "=" + device.getPath()};
        return CreatorRun.java(tmp.getRoot(), options, SoftwareUpdateApp.class.getName(), args);
    }

    private File examplePackage(String extraLines) throws Exception {
        CreatorRun.writeExample(tmp.getRoot(), extraLines);
        // The creator must exit with 0, and its output serves as the failure message; example.dlb
        // is written to the same folder.
        CreatorRun run = CreatorRun.run(tmp.getRoot(), "-c", "conf.properties");
        assertEquals(run.output, 0, run.exitCode);
        return new File(tmp.getRoot(), "example.dlb");
    }

    /**
     * The script prints 30000 lines before copying, and the two-minute timeout fails the test
     * instead of letting a stalled run hang.
     */
    @Test(timeout = 120000)
    public void localModeHandsEachModuleToTheScript() throws Exception {
        File pkg = examplePackage("");
        File dir = tmp.getRoot();
        File extractDir = tmp.newFolder("extract");
        // The first script argument must be the module name, since flashed-app.bin is compared
        // with app.bin; the second is the unpacked file's path, which is logged to flashed.log.
        Files.write(new File(dir, "flash.sh").toPath(),
                "#!/bin/sh\nseq 30000\ncp \"$2\" \"flashed-$1.bin\"\necho \"$2\" >> flashed.log\n".getBytes(StandardCharsets.UTF_8));
        CreatorRun run = update(null, "-m", "local", "-d", "0x11", "-f", pkg.getPath(), "-s", "sh flash.sh",
                "-t", extractDir.getPath());
        assertEquals(run.output, 0, run.exitCode);
        assertArrayEquals(Files.readAllBytes(new File(dir, "app.bin").toPath()),
                Files.readAllBytes(new File(dir, "flashed-app.bin").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(dir, "boot.bin").toPath()),
                Files.readAllBytes(new File(dir, "flashed-boot.bin").toPath()));
        List<String> binFiles = Files.readAllLines(new File(dir, "flashed.log").toPath());
        // Only the first logged path is checked, and it must lie under the -t folder.
        assertTrue(binFiles.get(0), binFiles.get(0).startsWith(extractDir.getPath()));

        run = update(null, "-m", "local", "-d", "0x99", "-f", pkg.getPath(), "-s", "sh flash.sh");
        assertTrue(run.output, run.output.contains("No Update Config Found For 0x99"));
        // Without -d and -s the app prints its usage text.
        run = update(null, "-m", "local", "-f", pkg.getPath());
        assertTrue(run.output, run.output.contains("Please provide arguments as below"));
    }

    @Test
    public void networkUpdateInstallsModulesOnTheDevice() throws Exception {
        File pkg = examplePackage("");
        // The package accepts a DSP100 device, but the next test shows it refusing CAT904.
        File device = StandInDeviceFile.write(tmp.getRoot(), "DSP100", true);
        CreatorRun run = update(device, "-m", "network", "-n", "tcp", "-h", "localhost", "-f", pkg.getPath());
        assertTrue(run.output, run.output.contains("localhost upgraded successfully to version 1.2"));
        String installed = StandInDeviceFile.installed(device);
        // Each module's uid, read from app.uid and boot.uid, must appear in the installed record.
        assertTrue(installed, installed.contains(CreatorRun.read(new File(tmp.getRoot(), "app.uid"))));
        assertTrue(installed, installed.contains(CreatorRun.read(new File(tmp.getRoot(), "boot.uid"))));

        // a folder of packages, over UDP: everything is installed already
        File folder = tmp.newFolder("packages");
        Files.copy(pkg.toPath(), new File(folder, "example.dlb").toPath());
        // The device file from the TCP run is reused, so the modules it installed count as
        // present.
        run = update(device, "-m", "network", "-n", "udp", "-h", "localhost", "-f", folder.getPath());
        assertTrue(run.output, run.output.contains("upgraded successfully"));
        assertFalse(run.output, run.output.contains("Sending module"));
    }

    @Test
    public void packageForAnotherDeviceIsRefused() throws Exception {
        File pkg = examplePackage("");
        File device = StandInDeviceFile.write(tmp.getRoot(), "CAT904", true);
        CreatorRun run = update(device, "-m", "network", "-n", "tcp", "-h", "localhost", "-f", pkg.getPath());
        assertTrue(run.output, run.output.contains("Unable to find any suitable update package"));
        // An empty installed record shows that nothing reached the device.
        assertEquals("", StandInDeviceFile.installed(device));

        // Names under .invalid never resolve, so the connection fails.
        run = update(device, "-m", "network", "-n", "tcp", "-h", "no-such-host.invalid", "-f", pkg.getPath());
        assertTrue(run.output, run.output.contains("Unable to Connect to no-such-host.invalid"));
    }

    @Test
    public void encryptedPackageStopsAtTheLicenseCheck() throws Exception {
        // These lines make module0 AES-encrypted and set the security manager's address; without
        // -l, no license is found.
        File pkg = examplePackage("module0.encryptiontype = AES\nsecuritymanager.ipaddress = 127.0.0.1\n");
        File device = StandInDeviceFile.write(tmp.getRoot(), "DSP100", true);
        CreatorRun run = update(device, "-m", "network", "-n", "tcp", "-h", "localhost", "-f", pkg.getPath());
        assertTrue(run.output, run.output.contains("Did not find any licenses for this update package"));

        // The license names the package by the uid in example.uid and covers only the app module,
        // but the run finds no license for the connected device, so nothing is installed.
        String license = "<DolbySoftwareUpdateLicenses xmlns=\"http://www.zalsalin.com/XML/2005/03/dolbysoftwareupdatelicenses\">"
                + "<packageId>" + CreatorRun.read(new File(tmp.getRoot(), "example.uid")) + "</packageId>"
                + "<deviceThumbprint>ERERERERERERERERERERERE=</deviceThumbprint>"
                + "<licenses><license moduleId=\"" + CreatorRun.read(new File(tmp.getRoot(), "app.uid"))
                + "\">AAECAwQFBgc=</license></licenses><certificates/></DolbySoftwareUpdateLicenses>";
        File licenseFile = new File(tmp.getRoot(), "license.xml");
        Files.write(licenseFile.toPath(), license.getBytes(StandardCharsets.UTF_8));
        run = update(device, "-m", "network", "-n", "tcp", "-h", "localhost", "-f", pkg.getPath(),
                "-l", licenseFile.getPath());
        assertTrue(run.output, run.output.contains("Found licenses for this update package, but none for the connected device"));
        assertTrue(run.output.contains("Valid License File Not Found. Cannot Upgrade"));
        assertEquals("", StandInDeviceFile.installed(device));
    }
}

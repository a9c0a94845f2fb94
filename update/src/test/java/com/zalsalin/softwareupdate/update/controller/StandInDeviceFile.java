/*
 * Writes a device state as a Java properties file with a fixed serial number, hardware, software
 * and bootloader versions, and thumbprint, and reads back the installed components recorded in
 * such a file. Tests hand the written path to the controller through the PROPERTY system property.
 */
package com.zalsalin.softwareupdate.update.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Writes and reads the state file of the stand-in device.
 */
public final class StandInDeviceFile {

    /**
     * Name of the system property the tests set to the state file's path.
     */
    public static final String PROPERTY = "com.zalsalin.dmtp.device";
    /** The thumbprint of the stand-in device, base64. */
    public static final String THUMBPRINT = "AQIDBAUGBwgJCgsMDQ4PEA==";

    public static File write(File dir, String deviceName, boolean upgradeMode) throws IOException {
        Properties state = new Properties();
        state.setProperty("device.name", deviceName);
        state.setProperty("device.serialNumber", "50027");
        state.setProperty("device.protocolVersion", "1.0");
        state.setProperty("device.hardwareVersion", "0x11");
        state.setProperty("device.softwareVersion", "1.0.0.0");
        state.setProperty("device.bootloaderVersion", "1.0.0.0");
        state.setProperty("device.thumbprint", THUMBPRINT);
        // Only the device name and the upgrade mode vary between calls.
        state.setProperty("device.upgradeMode", String.valueOf(upgradeMode));
        // nanoTime in the name keeps files from several calls in one folder apart.
        File file = new File(dir, "device-" + System.nanoTime() + ".properties");
        try (FileOutputStream out = new FileOutputStream(file)) {
            state.store(out, null);
        }
        return file;
    }

    public static String installed(File file) throws IOException {
        Properties state = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            state.load(in);
        }
        // Returns an empty string while no installed components are recorded.
        return state.getProperty("device.installedComponents", "");
    }
}

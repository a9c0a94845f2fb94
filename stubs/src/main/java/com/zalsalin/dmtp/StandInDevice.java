/*
 * Stand-in for the device that the updater talks to over DMTP, which these machines lack. Its
 * state lives in a properties file named by the system property com.zalsalin.dmtp.device (see
 * stubs/device.properties); the modules it installs are written back to that file.
 */
package com.zalsalin.dmtp;

import com.zalsalin.upgradedevice.CheckFileIdResponseMessage;
import com.zalsalin.upgradedevice.GetDeviceInfoMessage;
import com.zalsalin.upgradedevice.GetDeviceInfoResponseMessage;
import com.zalsalin.upgradedevice.RestartRequestMessage;
import com.zalsalin.upgradedevice.RestartResponseMessage;
import com.zalsalin.upgradedevice.SendFileMessage;
import com.zalsalin.upgradedevice.StartRequestMessage;
import com.zalsalin.upgradedevice.StartResponseMessage;
import com.zalsalin.upgradedevice.UpdatePercentMessage;
import com.zalsalin.upgradedevice.UpgradeErrorMessage;
import com.zalsalin.upgradedevice.UpgradeMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The one device: answers upgrade requests as a device would and checks each module it receives.
 */
final class StandInDevice {
    private static final Log logger = LogFactory.getLog(StandInDevice.class);
    static final String STATE_PROPERTY = "com.zalsalin.dmtp.device";

    /** The layout of a version 2 module: header, data, CRC32 of the data. */
    private static final int HEADER_SIZE = 126;
    private static final int HEADER_CRC_OFFSET = 122;
    private static final int FILE_TYPE_OFFSET = 35;
    private static final int UUID_OFFSET = 38;
    private static final int SIZE_OFFSET = 54;
    private static final int LICENSE_FILE_TYPE = 2;
    private static final short RESTART_TO_UPGRADE_MODE = 2;

    private static StandInDevice instance;

    private final File stateFile;
    private final Properties state = new Properties();
    private final Set<String> installed = new LinkedHashSet<String>();
    private boolean upgradeMode;
    private boolean licenseArrived;

    private StandInDevice(File stateFile) throws IOException {
        this.stateFile = stateFile;
        try (InputStream in = new FileInputStream(stateFile)) {
            state.load(in);
        }
        upgradeMode = Boolean.parseBoolean(state.getProperty("device.upgradeMode"));
        for (String component : state.getProperty("device.installedComponents", "").split(",")) {
            if (component.trim().length() > 0) {
                installed.add(component.trim());
            }
        }
    }

    /**
     * @return the device whose state file the system property names, or null if there is none
     */
    static synchronized StandInDevice get() {
        String stateFileName = System.getProperty(STATE_PROPERTY);
        if (instance == null || !instance.stateFile.getPath().equals(stateFileName)) {
            if (stateFileName == null) {
                logger.error("no device: set the system property " + STATE_PROPERTY + " to a device state file");
                return null;
            }
            try {
                instance = new StandInDevice(new File(stateFileName));
            } catch (IOException e) {
                logger.error("cannot read device state file " + stateFileName, e);
                return null;
            }
        }
        return instance;
    }

    synchronized void opened() {
        licenseArrived = false;
    }

    /**
     * @param data the bytes of a send file request, null for the others
     */
    synchronized UpgradeMessage answer(UpgradeMessage request, byte[] data) {
        if (request instanceof GetDeviceInfoMessage) {
            return new GetDeviceInfoResponseMessage(deviceInfoDocument());
        }
        if (request instanceof StartRequestMessage) {
            return new StartResponseMessage(upgradeMode);
        }
        if (request instanceof RestartRequestMessage) {
            upgradeMode = ((RestartRequestMessage) request).getRestartMode() == RESTART_TO_UPGRADE_MODE;
            return new RestartResponseMessage(true);
        }
        if (request instanceof SendFileMessage) {
            return install(data);
        }
        return new CheckFileIdResponseMessage(licenseArrived);
    }

    /**
     * Checks a module as SoftwareModuleStream writes it (version 2) and records it as installed.
     */
    private UpgradeMessage install(byte[] module) {
        if (module.length < HEADER_SIZE + 4 || module[1] != 2) {
            return new UpgradeErrorMessage("module header is not version 2");
        }
        ByteBuffer buffer = ByteBuffer.wrap(module);
        CRC32 crc = new CRC32();
        crc.update(module, 0, HEADER_CRC_OFFSET);
        if ((int) crc.getValue() != buffer.getInt(HEADER_CRC_OFFSET)) {
            return new UpgradeErrorMessage("module header CRC mismatch");
        }
        int size = buffer.getInt(SIZE_OFFSET);
        if (size != module.length - HEADER_SIZE - 4) {
            return new UpgradeErrorMessage("module size " + size + " does not match its data");
        }
        crc.reset();
        crc.update(module, HEADER_SIZE, size);
        if ((int) crc.getValue() != buffer.getInt(HEADER_SIZE + size)) {
            return new UpgradeErrorMessage("module data CRC mismatch");
        }
        if (module[FILE_TYPE_OFFSET] == LICENSE_FILE_TYPE) {
            licenseArrived = true;
        }
        UUID uuid = new UUID(buffer.getLong(UUID_OFFSET), buffer.getLong(UUID_OFFSET + 8));
        installed.add("urn:uuid:" + uuid);
        state.setProperty("device.installedComponents", String.join(",", installed));
        try (OutputStream out = new FileOutputStream(stateFile)) {
            state.store(out, "stand-in device");
        } catch (IOException e) {
            logger.error("cannot write device state file " + stateFile, e);
        }
        logger.info("installed module " + uuid);
        return new UpdatePercentMessage(100);
    }

    private String deviceInfoDocument() {
        StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        doc.append("<DolbyDeviceInfo xmlns=\"http://www.zalsalin.com/XML/2006/01/dolbydeviceinfo\">");
        element(doc, "device", state.getProperty("device.name", ""));
        element(doc, "serialNumber", state.getProperty("device.serialNumber", ""));
        element(doc, "protocolVersion", state.getProperty("device.protocolVersion", ""));
        element(doc, "hardwareVersion", state.getProperty("device.hardwareVersion", ""));
        element(doc, "softwareVersion", state.getProperty("device.softwareVersion", ""));
        element(doc, "bootloaderVersion", state.getProperty("device.bootloaderVersion", ""));
        if (state.getProperty("device.thumbprint") != null) {
            element(doc, "thumbprint", state.getProperty("device.thumbprint"));
        }
        element(doc, "canUpgrade", String.valueOf(upgradeMode));
        doc.append("<installedComponents>");
        for (String component : installed) {
            element(doc, "installedComponent", component);
        }
        doc.append("</installedComponents></DolbyDeviceInfo>");
        return doc.toString();
    }

    private static void element(StringBuilder doc, String name, String value) {
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        doc.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
    }
}

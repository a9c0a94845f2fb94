/*
 * Holds the fixed inputs that update actions share: device info, the reinstall flag, the remote
 * host, the protocol and a waitable flag. ConnectAction connects to getRemoteHost() and waits on
 * the flag before requesting update mode. UpgradeAction reads the device info and the reinstall
 * flag to pick which modules to send.
 */
package com.zalsalin.softwareupdate.update.controller;

import com.zalsalin.dmtp.DmtpProtocolType;
import com.zalsalin.softwareupdate.update.info.DeviceInfo;
import com.zalsalin.softwareupdate.update.util.WaitableFlag;

/**
 * This class represents context data for software update.
 */
public class SoftwareUpdateContext {
    private final DeviceInfo deviceInfo;
    private final boolean reinstallInstalledComponents;
    private final String remoteHost;
    private final DmtpProtocolType protocol;
    /**
     * Shared signal that is set outside the actions; ConnectAction waits on it after each connect
     * and tries again when it is still unset.
     */
    private final WaitableFlag haveDeviceInfo;

    public SoftwareUpdateContext(DeviceInfo deviceInfo, boolean reinstallInstalledComponents, String remoteHost,
                                 DmtpProtocolType protocol, WaitableFlag haveDeviceInfo) {
        this.deviceInfo = deviceInfo;
        this.reinstallInstalledComponents = reinstallInstalledComponents;
        this.remoteHost = remoteHost;
        this.protocol = protocol;
        this.haveDeviceInfo = haveDeviceInfo;
    }

    /**
     * Retrieves information about the device.
     *
     * @return Information about the device.
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public boolean getReinstallInstalledComponents() {
        return reinstallInstalledComponents;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public DmtpProtocolType getProtocol() {
        return protocol;
    }

    public WaitableFlag getHaveDeviceInfo() {
        return haveDeviceInfo;
    }
}

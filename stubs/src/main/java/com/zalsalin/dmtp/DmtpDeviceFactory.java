/*
 * Stand-in for the DMTP transport library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.dmtp;

public class DmtpDeviceFactory {
    public static DmtpDevice createDevice(DmtpProtocolType protocol) {
        return new DmtpDevice(protocol);
    }
}

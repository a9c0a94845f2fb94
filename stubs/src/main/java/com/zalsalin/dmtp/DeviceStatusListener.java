/*
 * Stand-in for the DMTP transport library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.dmtp;

public interface DeviceStatusListener {
    void deviceConnected(short deviceID);

    void deviceDisconnected(short deviceID);
}

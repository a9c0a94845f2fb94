/*
 * Stand-in for the upgrade message library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.upgradedevice;

public class GetDeviceInfoMessage extends UpgradeMessage {
    static final int TYPE = 24;

    public GetDeviceInfoMessage() {
        super(TYPE);
    }
}

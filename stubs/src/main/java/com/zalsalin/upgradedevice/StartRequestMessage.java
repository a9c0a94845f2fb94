/*
 * Stand-in for the upgrade message library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.upgradedevice;

public class StartRequestMessage extends UpgradeMessage {
    static final int TYPE = 0;

    public StartRequestMessage() {
        super(TYPE);
    }
}

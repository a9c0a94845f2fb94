/*
 * Stand-in for the upgrade message library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.upgradedevice;

public class RestartRequestMessage extends UpgradeMessage {
    static final int TYPE = 4;

    private short restartMode;

    public void setRestartMode(short restartMode) {
        this.restartMode = restartMode;
    }

    public short getRestartMode() {
        return restartMode;
    }

    public RestartRequestMessage() {
        super(TYPE);
    }
}

/*
 * Stand-in for the upgrade message library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.upgradedevice;

public class UpgradeStatusMessage extends UpgradeMessage {
    private final String error;

    public UpgradeStatusMessage(String error) {
        super(8);
        this.error = error;
    }

    public String getError() {
        return error;
    }

    @Override
    void deliverTo(UpgradeMessageListener listener) {
        listener.onUpgradeStatus(this);
    }
}

/*
 * Stand-in for the upgrade message library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.upgradedevice;

public class UpgradeErrorMessage extends UpgradeMessage {
    private final String error;

    public UpgradeErrorMessage(String error) {
        super(7);
        this.error = error;
    }

    public String getError() {
        return error;
    }

    @Override
    void deliverTo(UpgradeMessageListener listener) {
        listener.onUpgradeError(this);
    }
}

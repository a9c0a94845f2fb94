/*
 * Stand-in for the upgrade message library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.upgradedevice;

public class UpdatePercentMessage extends UpgradeMessage {
    private final int percent;

    public UpdatePercentMessage(int percent) {
        super(6);
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    @Override
    void deliverTo(UpgradeMessageListener listener) {
        listener.onUpdatePercent(this);
    }
}

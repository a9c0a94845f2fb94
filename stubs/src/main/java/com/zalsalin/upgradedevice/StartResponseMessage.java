/*
 * Stand-in for the upgrade message library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.upgradedevice;

public class StartResponseMessage extends UpgradeMessage {
    private final boolean response;

    public StartResponseMessage(boolean response) {
        super(1);
        this.response = response;
    }

    public boolean getResponse() {
        return response;
    }

    @Override
    void deliverTo(UpgradeMessageListener listener) {
        listener.onStartResponse(this);
    }
}

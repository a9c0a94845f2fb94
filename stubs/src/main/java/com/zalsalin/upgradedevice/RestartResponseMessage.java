/*
 * Stand-in for the upgrade message library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.upgradedevice;

public class RestartResponseMessage extends UpgradeMessage {
    private final boolean response;

    public RestartResponseMessage(boolean response) {
        super(5);
        this.response = response;
    }

    public boolean getResponse() {
        return response;
    }

    @Override
    void deliverTo(UpgradeMessageListener listener) {
        listener.onRestartResponse(this);
    }
}

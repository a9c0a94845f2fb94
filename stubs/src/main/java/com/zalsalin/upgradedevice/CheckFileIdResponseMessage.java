/*
 * Stand-in for the upgrade message library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.upgradedevice;

public class CheckFileIdResponseMessage extends UpgradeMessage {
    private final boolean response;

    public CheckFileIdResponseMessage(boolean response) {
        super(27);
        this.response = response;
    }

    public boolean getResponse() {
        return response;
    }

    @Override
    void deliverTo(UpgradeMessageListener listener) {
        listener.onCheckFileIdResponse(this);
    }
}

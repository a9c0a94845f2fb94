/*
 * Stand-in for the upgrade message library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.upgradedevice;

public class SendFileResponseMessage extends UpgradeMessage {
    private final boolean response;
    private final String errorStr;

    public SendFileResponseMessage(boolean response, String errorStr) {
        super(3);
        this.response = response;
        this.errorStr = errorStr;
    }

    public boolean getResponse() {
        return response;
    }

    public String getErrorStr() {
        return errorStr;
    }

    @Override
    void deliverTo(UpgradeMessageListener listener) {
        listener.onSendFileResponse(this);
    }
}

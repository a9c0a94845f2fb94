/*
 * Stand-in for the upgrade message library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.upgradedevice;

public class GetDeviceInfoResponseMessage extends UpgradeMessage {
    private final String deviceInfoDocument;

    public GetDeviceInfoResponseMessage(String deviceInfoDocument) {
        super(25);
        this.deviceInfoDocument = deviceInfoDocument;
    }

    public String getDeviceInfoDocument() {
        return deviceInfoDocument;
    }

    @Override
    void deliverTo(UpgradeMessageListener listener) {
        listener.onGetDeviceInfoResponse(this);
    }
}

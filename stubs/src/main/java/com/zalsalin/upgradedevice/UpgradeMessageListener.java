/*
 * Stand-in for the upgrade message library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.upgradedevice;

public interface UpgradeMessageListener {
    void onSendFileResponse(SendFileResponseMessage msg);

    void onStartResponse(StartResponseMessage msg);

    void onUpdatePercent(UpdatePercentMessage msg);

    void onUpgradeStatus(UpgradeStatusMessage msg);

    void onGetDeviceInfoResponse(GetDeviceInfoResponseMessage msg);

    void onCheckFileIdResponse(CheckFileIdResponseMessage msg);

    void onUpgradeError(UpgradeErrorMessage msg);

    void onRestartResponse(RestartResponseMessage msg);
}

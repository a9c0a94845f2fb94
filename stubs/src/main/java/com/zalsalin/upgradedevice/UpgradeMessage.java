/*
 * Stand-in for the upgrade message library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.upgradedevice;

import com.zalsalin.dmtp.DeviceMessage;

/**
 * A message of the upgrade protocol. A response hands itself to the matching method of a listener.
 */
public abstract class UpgradeMessage extends DeviceMessage {
    protected UpgradeMessage(int messageType) {
        super(messageType);
    }

    void deliverTo(UpgradeMessageListener listener) {
    }
}

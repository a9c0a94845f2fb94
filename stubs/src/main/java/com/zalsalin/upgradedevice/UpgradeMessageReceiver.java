/*
 * Stand-in for the upgrade message library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.upgradedevice;

/**
 * Hands the upgrade messages that a device sends to a listener.
 */
public class UpgradeMessageReceiver {
    private final UpgradeMessageListener listener;

    public UpgradeMessageReceiver(UpgradeMessageListener listener) {
        this.listener = listener;
    }

    public void receive(UpgradeMessage message) {
        message.deliverTo(listener);
    }
}

/*
 * Stand-in for the DMTP transport library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.dmtp;

/**
 * A message to or from a device.
 */
public abstract class DeviceMessage {
    private final int messageType;
    private DeviceMessageSender sender;

    protected DeviceMessage(int messageType) {
        this.messageType = messageType;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setSender(DeviceMessageSender sender) {
        this.sender = sender;
    }

    public DeviceMessageSender getSender() {
        return sender;
    }
}

/*
 * Stand-in for the DMTP transport library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.dmtp;

/**
 * Told how the transfer of a message it sent goes.
 */
public interface DeviceMessageSender {
    void sendError(DeviceMessage message);

    void sendOk(DeviceMessage message);

    void sendPartOk(DeviceMessage message, int partNum, int totalParts);
}

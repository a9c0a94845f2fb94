/*
 * Stand-in for the upgrade message library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.upgradedevice;

public class UpgradeDeviceMessageFactory {
    /**
     * @param type 0 start request, 2 send file, 4 restart request, 24 get device info, 26 check file id
     */
    public static UpgradeMessage createMessageFromType(int type) {
        switch (type) {
        case StartRequestMessage.TYPE:
            return new StartRequestMessage();
        case SendFileMessage.TYPE:
            return new SendFileMessage();
        case RestartRequestMessage.TYPE:
            return new RestartRequestMessage();
        case GetDeviceInfoMessage.TYPE:
            return new GetDeviceInfoMessage();
        case CheckFileIdMessage.TYPE:
            return new CheckFileIdMessage();
        default:
            throw new IllegalArgumentException("unknown upgrade message type " + type);
        }
    }
}

/*
 * Stand-in for the upgrade message library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.upgradedevice;

public class CheckFileIdMessage extends UpgradeMessage {
    static final int TYPE = 26;

    private byte[] moduleId;

    public void setModuleId(byte[] moduleId) {
        this.moduleId = moduleId;
    }

    public byte[] getModuleId() {
        return moduleId;
    }

    public CheckFileIdMessage() {
        super(TYPE);
    }
}

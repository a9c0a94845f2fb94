/*
 * Stand-in for the upgrade message library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.upgradedevice;

public class SendFileMessage extends UpgradeMessage {
    static final int TYPE = 2;

    private byte[] data;
    private String fileToSend;

    /** Sends these bytes. */
    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /** Sends the content of this file. */
    public void setFileToSend(String fileToSend) {
        this.fileToSend = fileToSend;
    }

    public String getFileToSend() {
        return fileToSend;
    }

    public SendFileMessage() {
        super(TYPE);
    }
}

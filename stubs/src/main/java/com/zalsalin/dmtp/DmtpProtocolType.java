/*
 * Stand-in for the DMTP transport library, which these machines lack: only the members that
 * SoftwareUpdateMessenger calls.
 */
package com.zalsalin.dmtp;

public enum DmtpProtocolType {
    USB, TCP, UDP
}

package com.zalsalin.softwareupdate.update.controller;

import com.zalsalin.softwareupdate.update.info.DeviceInfo;

/**
 * Receives notifications of progress and status for a software update.
 */
public interface SoftwareUpdateControllerListener {

    /**
     * Indicates that the software update controller is in the process of connecting to the device.
     */
    void connectingToDevice();

    /**
     * Indicates that the software update controller has connected to the device.
     */
    void deviceConnected();

    /**
     * Indicates that the software update controller has disconnected from the device.
     */
    void deviceDisconnected();

    /**
     * Indicates that the software update controller is in the process of retrieving information about the device.
     */
    void gettingDeviceInfo();

    /**
     * Indicates that the software update controller received information about the device.
     *
     * @param deviceInfo Information about the device.
     */
    void deviceInfoReceived(DeviceInfo deviceInfo);

    /**
     * Indicates that the software update has begun.
     */
    void updateStarted();

    /**
     * Indicates that the software update has successfully completed.
     */
    void updateCompleted();

    /**
     * Indicates that the software update has failed.
     */
    void updateFailed();

    /**
     * Indicates that the software update has started a step of the update process.
     *
     * @param stepDescription Description of the software update step.
     */
    void stepStarted(String stepDescription);

    /**
     * Indicates the percentage of progress for the current step in the software update process.
     *
     * @param percentComplete Percentage of completion for the current step.
     */
    void stepProgress(int percentComplete);

    /**
     * Indicates that a step in the software update process has successfully completed.
     */
    void stepCompleted();

    /**
     * Indicates the percentage of progress of the overall software update.
     *
     * @param percentComplete Percentage of completion of the overall software update.
     */
    void overallProgress(int percentComplete);

    /**
     * Indicates a warning message about the software update.
     *
     * @param warningMessage Warning message from the software update.
     */
    void warningMessage(String warningMessage);

}

/*
 * Runs a full update from the command line. It builds a controller with a listener that only logs,
 * waits two seconds, then calls setUpdateFile, setLicenseFile and doUpdate in that order on fixed
 * input files. Each checked failure the controller can raise is caught and logged or printed, and
 * the process then exits with status 0. Only an interrupted initial sleep exits with status 1.
 */
package com.zalsalin.softwareupdate.update.controller.test;

import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateController;
import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateControllerListener;
import com.zalsalin.softwareupdate.update.controller.actions.ActionExecutionException;
import com.zalsalin.softwareupdate.update.controller.exception.LicenseModuleMismatchException;
import com.zalsalin.softwareupdate.update.controller.exception.LicenseNotFoundException;
import com.zalsalin.softwareupdate.update.info.DeviceInfo;
import com.zalsalin.softwareupdate.update.io.exception.InvalidLicenseFileException;
import com.zalsalin.softwareupdate.update.io.exception.InvalidSoftwareUpdateFileException;
import com.zalsalin.softwareupdate.update.messenger.exception.DeviceCommunicationException;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SoftwareUpdateTest {
    private static Log logger = LogFactory.getLog(SoftwareUpdateTest.class);
    
    public static void main(String[] args) {
        
        logger.debug("creating SoftwareUpdateController.");
        SoftwareUpdateController softwareUpdateController = null;
        // The handler is given at construction, so it receives the controller's progress events;
        // the second argument names a properties file handed to the controller.
        softwareUpdateController = new SoftwareUpdateController(new SoftwareUpdateControllerHandler(), "update.properties");
        
        logger.debug("getting device info...");
        try {
            // A fixed two-second pause between building the controller and setting the files; an
            // interruption aborts the run with exit status 1.
            Thread.sleep(2000);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            System.exit(1);
        }
        
        // Absolute Windows paths, so the run needs these exact files to exist on the machine.
        File moduleFile = new File("C:\\Documents and Settings\\jdoe\\Desktop\\Dolby Secure Update Sample Files 4\\DSP100_System_Install.bin");
        File licenseFile = new File("C:\\Documents and Settings\\jdoe\\Desktop\\Dolby Secure Update Sample Files 4\\sw_package_licenses_01010100-3a92-4d11-bf74-8937c6631b2c_50004.xml");

        try {
            // An exception from setUpdateFile skips the license file and the update and goes
            // straight to the matching catch.
            softwareUpdateController.setUpdateFile(moduleFile);
            softwareUpdateController.setLicenseFile(licenseFile);
            logger.debug("initiating upgrade");
            softwareUpdateController.doUpdate();
            logger.debug("done with upgrade");
        }
        catch (InvalidSoftwareUpdateFileException e) {
            // An invalid update file is logged at debug level and without the exception, unlike
            // the other failures.
            logger.debug("update file invalid");
        }
        catch (InvalidLicenseFileException e) {
            logger.error("license file invalid", e);
        }
        catch (LicenseModuleMismatchException e) {
            logger.error("license file is not valid for the module file", e);
        }
        catch (DeviceCommunicationException e) {
            logger.error("a communications error occurred", e);
        }
        catch (LicenseNotFoundException e) {
            // These last two failures print their stack trace to standard error instead of going
            // through the logger.
            e.printStackTrace();
        }
        catch (ActionExecutionException e) {
            e.printStackTrace();
        }
       
        // Reached after success or after any caught failure, so the exit status does not tell them
        // apart.
        System.exit(0);
    }

    /**
     * Each callback only writes a debug line and never changes control flow, so the outcome of a
     * run shows up only in the log.
     */
    private static class SoftwareUpdateControllerHandler implements SoftwareUpdateControllerListener {

        public void overallProgress(int percentageDone) {
            logger.debug("SoftwareUpdateControllerHandler.overallProgress: percentageDone = " + percentageDone);
        }

        public void stepCompleted() {
            logger.debug("SoftwareUpdateControllerHandler.stepCompleted");
        }

        public void stepProgress(int percentageDone) {
            logger.debug("SoftwareUpdateControllerHandler.stepProgress: percentageDone = " + percentageDone);
        }

        public void stepStarted(String stepName) {
            logger.debug("SoftwareUpdateControllerHandler.stepStarted: stepName = " + stepName);
        }

        public void updateCompleted() {
            logger.debug("SoftwareUpdateControllerHandler.updateCompleted");
        }

        public void updateFailed() {
            logger.debug("SoftwareUpdateTest$SoftwareUpdateControllerHandler.updateFailed");
        }

        public void updateStarted() {
            logger.debug("SoftwareUpdateTest$SoftwareUpdateControllerHandler.updateStarted");
        }

        public void connectingToDevice() {
            logger.debug("Connecting to device");
        }

        public void deviceConnected() {
            logger.debug("SoftwareUpdateTest$SoftwareUpdateControllerHandler.deviceConnected");
        }

        public void deviceDisconnected() {
            logger.debug("SoftwareUpdateTest$SoftwareUpdateControllerHandler.deviceDisconnected");
        }

        public void gettingDeviceInfo() {
            logger.debug("SoftwareUpdateTest$SoftwareUpdateControllerHandler.gettingDeviceInfo");
        }

        public void deviceInfoReceived(DeviceInfo deviceInfo) {
            logger.debug("SoftwareUpdateTest$SoftwareUpdateControllerHandler.deviceInfoReceived");
        }

        public void warningMessage(String warningMessage) {
            logger.debug("SoftwareUpdateTest$SoftwareUpdateControllerHandler.warningMessage");
        }
    }
}

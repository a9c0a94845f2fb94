/*
 * Sends software modules to the device, with two listener steps per module: one while the file is
 * sent and one while the device processes it. execute first runs CheckFileID for each encrypted
 * module that is not yet installed. It then sends every module except those that failed
 * CheckFileID and, unless reinstall is set, those already installed. A private
 * SendFileProgressHelper is registered on the messenger while execute runs and turns its send and
 * process callbacks into step events, using the currentModuleName field that execute sets before
 * each send.
 */
package com.zalsalin.softwareupdate.update.controller.actions;

import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateContext;
import com.zalsalin.softwareupdate.update.info.DeviceInfo;
import com.zalsalin.softwareupdate.update.info.SoftwareModuleInfo;
import com.zalsalin.softwareupdate.update.messenger.SendFileProgressListener;
import com.zalsalin.softwareupdate.update.messenger.SoftwareUpdateMessenger;
import com.zalsalin.softwareupdate.update.messenger.exception.DeviceCommunicationException;
import com.zalsalin.softwareupdate.update.util.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class UpgradeAction extends Action {
    private static final Log logger = LogFactory.getLog(UpgradeAction.class);
    private static final Logger auditLogger = Logger.getLogger("audit");
    private static final String DESCRIPTION = "Upgrading...";
    private final List<SoftwareModuleInfo> modules;
    /**
     * Written by execute before each send and read by the helper when the send reaches 100
     * percent, so the processing step names the right module.
     */
    private String currentModuleName;

    /**
     * Turns messenger file callbacks into step events. The hand-off at 100 percent closes the
     * sending step and opens the processing step, which execute closes after sendFileModule
     * returns.
     */
    private final class SendFileProgressHelper implements SendFileProgressListener {

        private final ActionProgressListener listener;

        private SendFileProgressHelper(ActionProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public void sendFilePercentComplete(int percentDone) {
            logger.debug("UpgradeAction.sendFilePercentComplete; percentDone = " + percentDone);
            listener.stepProgress(percentDone);
            // Only a report of exactly 100 switches to the processing step; lower values just
            // update the sending step's progress.
            if (percentDone == 100) {
                listener.stepCompleted();
                listener.stepStarted("Processing module " + currentModuleName);
            }
        }

        @Override
        public void sendFileError() {
            logger.debug("UpgradeAction.sendFileError");
        }

        /**
         * Processing progress goes to whichever step is open, which is the processing step opened
         * at 100 percent.
         */
        @Override
        public void processFilePercentComplete(int percentDone) {
            listener.stepProgress(percentDone);
        }

        @Override
        public void processFileError() {
        }
    }

    public UpgradeAction(List<SoftwareModuleInfo> modules) {
        super(DESCRIPTION);
        this.modules = modules;
    }

    public List<SoftwareModuleInfo> getModuleList() {
        return modules;
    }

    @Override
    public int getNumberOfSteps(SoftwareUpdateContext softwareUpdateContext) {

        // Must match the step events that execute emits. Example: five modules with two installed
        // and reinstall off gives three modules and six steps; with reinstall on it gives ten.
        int noSteps;
        if (softwareUpdateContext.getReinstallInstalledComponents()) {
            // two steps per module - one to send the file and
            // one to have the device process the file.
            noSteps = modules.size() * 2;
        }
        else {
            List<SoftwareModuleInfo> filtered = filterModules(softwareUpdateContext);
            noSteps = filtered.size() * 2;
        }
        return noSteps;

    }

    /**
     * True if any module is encrypted, installed or not; execute uses it only to skip the
     * CheckFileID loop when no module is encrypted.
     */
    public boolean containsEncryptedModule() {
        for (SoftwareModuleInfo softwareModuleInfo : modules) {
            if (softwareModuleInfo.isEncrypted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the UUIDs of encrypted modules, adding a shared UUID once. Returns an empty set
     * when no module is encrypted.
     */
    public Set<UUID> getEncryptedModuleUUIDs() {
        final Set<UUID> encryptedUUIDs = new HashSet<UUID>();
        for (SoftwareModuleInfo softwareModuleInfo : modules) {
            if (softwareModuleInfo.isEncrypted()) {
                encryptedUUIDs.add(softwareModuleInfo.getUUID());
            }
        }
        return encryptedUUIDs;
    }

    @Override
    public void execute(SoftwareUpdateContext softwareUpdateContext, SoftwareUpdateMessenger messenger,
                        ActionProgressListener progressListener)
            throws ActionExecutionException {
        logger.debug("UpgradeAction.execute");
        logger.debug("softwareUpdateContext.getReinstallInstalledComponents() = "
                + softwareUpdateContext.getReinstallInstalledComponents());
        SendFileProgressHelper sendFileProgressListener = new SendFileProgressHelper(progressListener);
        // Registered before the try so that the finally below removes it, keeping later actions'
        // sends from reaching this action's listener.
        messenger.addSendFileProgressListener(sendFileProgressListener);
        try {
            // Empty when the context has no device info, in which case every module counts as not
            // installed.
            Set<UUID> installed = getInstalledComponents(softwareUpdateContext);
            Set<SoftwareModuleInfo> failedCheckIDModules = new HashSet<>();
            // if any encrypted modules are required (not installed), perform a checkFileID of them
            if (containsEncryptedModule()) {
                for (SoftwareModuleInfo softwareModuleInfo : modules) {
                    // Installed encrypted modules are skipped here even when reinstall is on, so
                    // they are sent without a CheckFileID.
                    if (softwareModuleInfo.isEncrypted() && !installed.contains(softwareModuleInfo.getUUID())) {
                        boolean result = checkFileId(messenger, progressListener, softwareModuleInfo);
                        if (!result) {
                            // The lookups below use the same objects taken from modules, so the
                            // set finds them again.
                            failedCheckIDModules.add(softwareModuleInfo);
                        }
                    }
                }
            }
            // Each module sent here yields two steps. The sending step is opened below and closed
            // by the helper at 100 percent; the helper then opens the processing step, which the
            // stepCompleted after sendFileModule closes.
            for (SoftwareModuleInfo softwareModuleInfo : modules) {
                // modules that didn't pass CheckFileID will not be installed
                if (failedCheckIDModules.contains(softwareModuleInfo)) {
                    // the send file and processing module steps were already counted, so we complete them here
                    progressListener.stepCompleted();
                    // Failed modules are encrypted and not yet installed, so they were among the
                    // modules counted even with reinstall off.
                    progressListener.stepCompleted();
                    continue;
                }
                // With reinstall on, installed modules are sent again, which matches
                // getNumberOfSteps counting every module in that case.
                if (!softwareUpdateContext.getReinstallInstalledComponents()) {
                    if (installed.contains(softwareModuleInfo.getUUID())) {
                        // module is installed, skip
                        continue;
                    }
                }
                currentModuleName = softwareModuleInfo.getName();
                progressListener.stepStarted("Sending module " + currentModuleName);
                // The audit logger records each module that is actually sent, using its toString.
                auditLogger.info("Sending module: " + softwareModuleInfo.toString());
                // The helper receives progress during this call; the stepCompleted that follows
                // closes the step that is open when the call returns, normally the processing
                // step.
                messenger.sendFileModule(softwareModuleInfo);
                progressListener.stepCompleted();
            }
        }
        catch (DeviceCommunicationException e) {
            // Any failure stops the remaining modules from being sent, and the finally still
            // unregisters the helper.
            logger.error("a communication error occured while executing an upgrade action", e);
            throw new ActionExecutionException(e);
        }
        catch (FileNotFoundException e) {
            logger.error("file not found while executing upgrade action", e);
            throw new ActionExecutionException("File not found while trying to upgrade the device.", e);
        }
        finally {
            messenger.removeSendFileProgressListener(sendFileProgressListener);
        }
    }

    /**
     * Sends a CheckFileID DMTP message for the provided <code>softwareModuleInfo</code>
     * @param messenger the messenger with which the CheckFileID is sent
     * @param progressListener a progress listener that will receive a warning if CheckFileID fails
     * @param softwareModuleInfo information about the file to send in CheckFileID
     * @return the result returned from the CheckFileID request
     * @throws ActionExecutionException if the file ID cannot be encoded
     * @throws DeviceCommunicationException if communication with the device fails
     */
    private boolean checkFileId(SoftwareUpdateMessenger messenger, ActionProgressListener progressListener,
                                SoftwareModuleInfo softwareModuleInfo) throws ActionExecutionException, DeviceCommunicationException {
        // Builds the 16-byte file ID from the module UUID. DataOutputStream writes each long
        // big-endian with the most significant half first, so the logged size is 16.
        final UUID uuid = softwareModuleInfo.getUUID();
        final long uuidMSBs = uuid.getMostSignificantBits();
        final long uuidLSBs = uuid.getLeastSignificantBits();
        logger.debug("uuidLSBs = " + Long.toHexString(uuidLSBs));
        logger.debug("uuidMSBs = " + Long.toHexString(uuidMSBs));
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // convert the uuid to a byte array
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeLong(uuidMSBs);
            dos.writeLong(uuidLSBs);
            dos.close();
        }
        catch (IOException e) {
            throw new ActionExecutionException("Error decoding file ID", e);
        }
        logger.debug("baos.size() = " + baos.size());
        LogHelper.dumpBytes(baos.toByteArray());
        logger.debug("sending CheckFileID for " + softwareModuleInfo.getName() + " (" + uuid + ")");
        // A false reply is not an error: the module is reported as a warning and execute skips it.
        // A communication failure propagates instead and ends the action.
        final boolean result = messenger.sendCheckFileId(baos.toByteArray());
        if (!result) {
            logger.warn("CheckFileID failed for software module: " + softwareModuleInfo.getName() + "; id = "
                    + softwareModuleInfo.getUUID());
            StringBuilder warningMessage = new StringBuilder();
            warningMessage.append("Warning: Module ");
            warningMessage.append(softwareModuleInfo.getName());
            warningMessage.append(" cannot be accepted by the device. This module will not be sent.");
            progressListener.warning(warningMessage.toString());
        }
        return result;
    }

    /**
     * Returns, in list order, the modules whose UUID is not among the device's installed
     * components. Only getNumberOfSteps uses it, and only when reinstall is off.
     */
    private List<SoftwareModuleInfo> filterModules(SoftwareUpdateContext softwareUpdateContext) {

        List<SoftwareModuleInfo> filteredModules = new ArrayList<SoftwareModuleInfo>();
        //
        // No filtering is done if the reinstall option is set; an empty list is returned.
        //
        if (softwareUpdateContext.getReinstallInstalledComponents()) {
            return filteredModules;
        }

        Set<UUID> installed = getInstalledComponents(softwareUpdateContext);

        // The debug listings are built only when debug logging is on, so the string building is
        // skipped otherwise.
        if (logger.isDebugEnabled()) {
            logger.debug("all software modules:");
            for (SoftwareModuleInfo softwareModuleInfo : modules) {
                logger.debug("  " + softwareModuleInfo.getUUID() + "(" + softwareModuleInfo.getName() + ")");
            }
            logger.debug("installed modules:");
            for (UUID uuid : installed) {
                logger.debug("  " + uuid);
            }
        }

        for (SoftwareModuleInfo softwareModuleInfo : modules) {
            if (!installed.contains(softwareModuleInfo.getUUID())) {
                filteredModules.add(softwareModuleInfo);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("filtered modules:");
            for (SoftwareModuleInfo softwareModuleInfo : filteredModules) {
                logger.debug("  " + softwareModuleInfo.getUUID() + "(" + softwareModuleInfo.getName() + ")");
            }
        }
        return filteredModules;
    }

    /**
     * Falls back to a new empty set when the device info or its component set is null, so the
     * callers shown here need no null check.
     */
    private Set<UUID> getInstalledComponents(SoftwareUpdateContext softwareUpdateContext) {
        DeviceInfo deviceInfo = softwareUpdateContext.getDeviceInfo();
        if (deviceInfo != null && deviceInfo.getInstalledComponents() != null) {
            return deviceInfo.getInstalledComponents();
        }
        else {
            return new HashSet<UUID>();
        }
    }

}

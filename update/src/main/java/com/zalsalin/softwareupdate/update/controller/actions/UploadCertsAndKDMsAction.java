/*
 * Uploads to the device the certificates of a licenses package plus only those key delivery
 * modules whose UUID is among the given encrypted module IDs. The constructor filters the
 * package's modules once into kdmsToSend. getNumberOfSteps counts one step per certificate and per
 * selected module. execute walks the certificates first, then the modules, reporting a start, 100
 * percent and completion for each. While execute runs, a helper registered on the messenger
 * forwards send and process percentages to the same progress listener, and a finally block removes
 * it so it never outlives the call.
 */
package com.zalsalin.softwareupdate.update.controller.actions;

import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateContext;
import com.zalsalin.softwareupdate.update.info.KeyDeliveryModuleInfo;
import com.zalsalin.softwareupdate.update.info.LicensesPackageInfo;
import com.zalsalin.softwareupdate.update.info.X509CertificateInfo;
import com.zalsalin.softwareupdate.update.messenger.SendFileProgressListener;
import com.zalsalin.softwareupdate.update.messenger.SoftwareUpdateMessenger;
import com.zalsalin.softwareupdate.update.messenger.exception.DeviceCommunicationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class UploadCertsAndKDMsAction extends Action {
private static final Log logger = LogFactory.getLog(UploadCertsAndKDMsAction.class);
    
    private static final Logger auditLogger = Logger.getLogger("audit");
    
    private static final String DESCRIPTION = "Uploading certificates and software update KDMs...";
    private LicensesPackageInfo licensesPackageInfo;
    /**
     * Filled only by the constructor; its size feeds getNumberOfSteps, so the step count matches
     * the second loop in execute.
     */
    private List<KeyDeliveryModuleInfo> kdmsToSend = new ArrayList<KeyDeliveryModuleInfo>();
    
    public UploadCertsAndKDMsAction(LicensesPackageInfo licensesPackageInfo, Set<UUID> encryptedModuleIDs) {
        super(DESCRIPTION);
        this.licensesPackageInfo = licensesPackageInfo;
        
        //because we may not need to upload all of the licenses in the package, we just build a list of which KDMs need to be sent.
        List<KeyDeliveryModuleInfo> kdms = this.licensesPackageInfo.getLicenseModules();
        // Modules keep their package order, and one whose UUID is absent from encryptedModuleIDs
        // is skipped. An empty set therefore yields no KDM steps, leaving only certificate
        // uploads, and a module listed twice in the package is sent twice.
        for (KeyDeliveryModuleInfo kdmInfo : kdms) {
            if (encryptedModuleIDs.contains(kdmInfo.getUUID()))
                kdmsToSend.add(kdmInfo);
        }
       
              
    }
    
    @Override
    public int getNumberOfSteps(SoftwareUpdateContext softwareUpdateContext) {
        // For example, 3 certificates and 2 selected modules give 5 steps, one per send in
        // execute.
        return licensesPackageInfo.getCertificates().size() + kdmsToSend.size();
    }

    @Override
    public void execute(SoftwareUpdateContext softwareUpdateContext, SoftwareUpdateMessenger messenger,
            ActionProgressListener progressListener) throws ActionExecutionException {
        logger.debug("UploadCertsAndKDMsAction.execute");
        
        SendFileProgressHelper sendFileProgressListener = new SendFileProgressHelper(progressListener);
        // Registered before any send, so percentages the messenger reports during
        // sendCertificateModule or sendKeyDeliveryModule reach progressListener.
        messenger.addSendFileProgressListener(sendFileProgressListener);
        
        try {
            // pass along certificates
            List<X509CertificateInfo> certs = licensesPackageInfo.getCertificates();
            for (X509CertificateInfo certInfo : certs) {
                progressListener.stepStarted("Uploading software update certificate");
                auditLogger.info("Sending software update certificate.");
                messenger.sendCertificateModule(certInfo);
                // Forced to 100 once the send returns, whatever percentages the helper forwarded
                // during the send.
                progressListener.stepProgress(100);
                progressListener.stepCompleted();
            }
            
            // pass along KDMs
            for (KeyDeliveryModuleInfo kdmInfo : kdmsToSend) {
                progressListener.stepStarted("Uploading key delivery module");
                auditLogger.info("Sending software update KDM module id='" + kdmInfo.getUUID() + "'");
                messenger.sendKeyDeliveryModule(kdmInfo);
                progressListener.stepProgress(100);
                progressListener.stepCompleted();
            }
        }
        catch (DeviceCommunicationException e) {
            // The first failing send stops the remaining ones and earlier uploads stay in place;
            // the failure is rethrown as ActionExecutionException, the only checked type execute
            // declares.
            logger.error("a communication error occured while executing an upload certificate action", e);
            throw new ActionExecutionException("Error uploading certificates and KDMs", e);
        }
        finally {
            // Removal in finally keeps later transfers from being routed to this action's
            // listener, even after a failure.
            messenger.removeSendFileProgressListener(sendFileProgressListener);
        }
    }
        
 // private inner class to pass progress notices from SoftwareUpdateMessenger to the action's
    // ActionProgressListener
    private static final class SendFileProgressHelper implements SendFileProgressListener {
        private final ActionProgressListener listener;

        private SendFileProgressHelper(ActionProgressListener listener) {
            this.listener = listener;
        }

        /**
         * At 100 percent the transfer step is closed and a new "Processing ... " step is opened,
         * so processFilePercentComplete calls that follow report against that step.
         */
        public void sendFilePercentComplete(int percentDone) {
            logger.debug("UpgradeAction.sendFilePercentComplete; percentDone = " + percentDone);
            listener.stepProgress(percentDone);
            if (percentDone == 100) {
                listener.stepCompleted();
                listener.stepStarted("Processing ... ");
            }
        }

        /**
         * Errors are only logged here or ignored below; execute learns of a failure only from an
         * exception thrown by the messenger.
         */
        public void sendFileError() {
            logger.debug("UpgradeAction.sendFileError");
        }

        public void processFilePercentComplete(int percentDone) {
            listener.stepProgress(percentDone);
        }

        public void processFileError() {
        }
    }
}

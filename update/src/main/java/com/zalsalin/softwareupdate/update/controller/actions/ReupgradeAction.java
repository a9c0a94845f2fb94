/*
 * Restarts the device, reconnects once it is back, and then signals the listener to run the
 * upgrade again. Progress is reported as 50 after the disconnect and 100 at the end. Reconnection
 * reuses ConnectAction.connect, so the device is also put back into update mode before reupgrade()
 * is called.
 */
package com.zalsalin.softwareupdate.update.controller.actions;

import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateContext;
import com.zalsalin.softwareupdate.update.messenger.SoftwareUpdateMessenger;
import com.zalsalin.softwareupdate.update.messenger.exception.DeviceCommunicationException;
import com.zalsalin.softwareupdate.update.messenger.exception.MessengerConnectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Action to restart the device and initiate upgrade again.
 */
public class ReupgradeAction extends Action {
    private static final Log logger = LogFactory.getLog(ReupgradeAction.class);
    private static final String DESCRIPTION = "Restarting device and rerunning upgrade. Please wait";

    /**
     * Seconds to sleep between the disconnect and reconnecting. It is static, so setRestartTimeout
     * changes it for every instance.
     */
    private static int RESTART_TIMEOUT = 15;

    /**
     * Main constructor.
     */
    public ReupgradeAction() {
        super(DESCRIPTION);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumberOfSteps(SoftwareUpdateContext softwareUpdateContext) {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(SoftwareUpdateContext softwareUpdateContext, SoftwareUpdateMessenger messenger,
                        ActionProgressListener progressListener) throws ActionExecutionException {
        logger.debug("ReupgradeAction.execute");
        progressListener.stepStarted(DESCRIPTION);
        boolean deviceWillRestart;
        try {
            deviceWillRestart = messenger.sendRestartRequest((short) 2);
        }
        catch (DeviceCommunicationException e) {
            logger.error("failed restarting device", e);
            throw new ActionExecutionException("Failed trying to restart device.", e);
        }

        try {
            if (deviceWillRestart) {
                logger.debug("ReupgradeAction.waitForDisconnect");
                messenger.waitForDisconnect();
                progressListener.stepProgress(50);
                logger.debug("ReupgradeAction.waiting for device to restart: " + RESTART_TIMEOUT + " seconds");
                // With the default of 15 this sleeps 15000 ms, giving the device time to come back
                // before the connect retries start. An interrupt restores the interrupt flag and
                // fails the action.
                Thread.sleep(RESTART_TIMEOUT * 1000);
                logger.debug("ReupgradeAction.connect");
                // Throws ActionExecutionException itself if the device does not come back into
                // update mode, which skips the reupgrade signal.
                ConnectAction.connect(messenger, softwareUpdateContext);
            }
        }
        catch (MessengerConnectionException e) {
            throw new ActionExecutionException(e);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ActionExecutionException(e);
        }

        progressListener.stepProgress(100);
        progressListener.stepCompleted();
        logger.debug("ReupgradeAction.reupgrade");
        // Also sent when the device declined the restart, since that branch falls straight through
        // to here.
        progressListener.reupgrade();
    }

    public static void setRestartTimeout(int pTimeout) {
        RESTART_TIMEOUT = pTimeout;
    }

}

/*
 * Asks the device to restart and, if it agrees, blocks until the messenger sees the connection
 * drop. The action counts as one step and reports its start and completion but no percentage.
 */
package com.zalsalin.softwareupdate.update.controller.actions;

import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateContext;
import com.zalsalin.softwareupdate.update.messenger.SoftwareUpdateMessenger;
import com.zalsalin.softwareupdate.update.messenger.exception.DeviceCommunicationException;
import com.zalsalin.softwareupdate.update.messenger.exception.MessengerConnectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Action to restart the device.
 */
public class RestartAction extends Action {
    private static final Log logger = LogFactory.getLog(RestartAction.class);
    private static final String DESCRIPTION = "Restarting device";

    /**
     * Main constructor.
     */
    public RestartAction() {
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
        logger.debug("RestartAction.execute");
        progressListener.stepStarted(DESCRIPTION);
        boolean deviceWillRestart;
        try {
            // The reply tells whether the device will really restart; a communication error is
            // logged and rethrown as ActionExecutionException.
            deviceWillRestart = messenger.sendRestartRequest((short) 2);
        }
        catch (DeviceCommunicationException e) {
            logger.error("Failed restarting device: " + e.getMessage());
            throw new ActionExecutionException("Failed trying to restart device.", e);
        }
        try {
            // When the device declines, no disconnect is awaited and the step still completes
            // normally.
            if (deviceWillRestart) {
                // Blocks until the messenger sees the link close; a connection error here fails
                // the action.
                messenger.waitForDisconnect();
            }
        }
        catch (MessengerConnectionException e) {
            throw new ActionExecutionException(e);
        }

        progressListener.stepCompleted();
    }

}

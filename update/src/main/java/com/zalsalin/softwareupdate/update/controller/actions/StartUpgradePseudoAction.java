/*
 * Asks the device to enter update mode as a single step. The step fails unless the device agrees
 * or the static ignoreDeviceMode switch is on.
 */
package com.zalsalin.softwareupdate.update.controller.actions;

import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateContext;
import com.zalsalin.softwareupdate.update.messenger.SoftwareUpdateMessenger;
import com.zalsalin.softwareupdate.update.messenger.exception.DeviceCommunicationException;

/**
 * Action to set device in upgrade mode.
 */
public class StartUpgradePseudoAction extends Action {

    private static final String DESCRIPTION = "Initiating upgrade";
    /**
     * Static, so setIgnoreDeviceMode affects every instance and every later run until it is
     * changed again.
     */
    private static boolean ignoreDeviceMode = false;

    public StartUpgradePseudoAction() {
        super(DESCRIPTION);
    }

    public static void setIgnoreDeviceMode(boolean pIgnoreDeviceMode) {
        ignoreDeviceMode = pIgnoreDeviceMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(SoftwareUpdateContext softwareUpdateContext, SoftwareUpdateMessenger messenger,
                        ActionProgressListener progressListener) throws ActionExecutionException {
        progressListener.stepStarted(DESCRIPTION);
        try {
            final boolean deviceInUpdateMode = messenger.requestUpdate();
            // A refusal is tolerated only when ignoreDeviceMode is set. A communication error
            // fails the step either way and carries only the original message.
            if (!deviceInUpdateMode && !ignoreDeviceMode) {
                throw new ActionExecutionException("Device is not ready for update");
            }
        }
        catch (DeviceCommunicationException e) {
            throw new ActionExecutionException(e.getMessage());
        }
        // Start and completion are reported with no percentage in between.
        progressListener.stepCompleted();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumberOfSteps(SoftwareUpdateContext softwareUpdateContext) {
        return 1;
    }

}

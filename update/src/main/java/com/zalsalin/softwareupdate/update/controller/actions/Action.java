package com.zalsalin.softwareupdate.update.controller.actions;

import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateContext;
import com.zalsalin.softwareupdate.update.messenger.SoftwareUpdateMessenger;

/**
 * Abstract base class for software update actions.
 */
public abstract class Action {

    /**
     * Each subclass is expected to call stepCompleted as many times as getNumberOfSteps reports.
     * UpgradeAction explicitly completes the steps of modules it does not send to keep that
     * balance.
     */
    private final String description;

    /**
     * Main constructor.
     *
     * @param description Description of the action.
     */
    protected Action(String description) {
        // Most subclasses also pass this same text to stepStarted for their single step.
        this.description = description;
    }

    /**
     * Retrieves a description of the action.
     *
     * @return Description of the action.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Retrieves the number of steps for the action.
     * <p/>
     * The number of steps for the action depends upon the context in which the action will be executed,
     * which is passed in when this method is called.
     *
     * @param softwareUpdateContext Context in which the action will be executed.
     * @return Number of steps for the action in the provided context.
     */
    public abstract int getNumberOfSteps(SoftwareUpdateContext softwareUpdateContext);

    /**
     * Executes the action.
     *
     * @param softwareUpdateContext Context for the action update.
     * @param messenger             Dolby Software Update device messenger to use to communicate with the device.
     * @param progressListener      Listener for progress and status messages for the action.
     * @throws ActionExecutionException if a problem occurs during execution of the action.
     */
    public abstract void execute(SoftwareUpdateContext softwareUpdateContext,
                                 SoftwareUpdateMessenger messenger,
                                 ActionProgressListener progressListener)
            throws ActionExecutionException;

}

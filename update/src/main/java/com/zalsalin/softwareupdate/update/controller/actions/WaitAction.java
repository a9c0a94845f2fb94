/*
 * Blocks the calling thread for a fixed number of seconds, reported as one progress step that
 * starts before the sleep and completes after it.
 */
package com.zalsalin.softwareupdate.update.controller.actions;

import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateContext;
import com.zalsalin.softwareupdate.update.messenger.SoftwareUpdateMessenger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// a simple little action which waits for a specified length of time and then returns

public class WaitAction extends Action {
    private static final Log logger = LogFactory.getLog(WaitAction.class);

    private final int numSeconds;

    public WaitAction(int numSeconds) {
        // The description doubles as the step name in execute; for example, 5 gives "Waiting for 5
        // seconds".
        super("Waiting for " + numSeconds + " seconds");
        this.numSeconds = numSeconds;
    }

    public int getNumberOfSteps(SoftwareUpdateContext softwareUpdateContext) {
        return 1;
    }

    public void execute(SoftwareUpdateContext softwareUpdateContext, SoftwareUpdateMessenger messenger,
            ActionProgressListener progressListener) {
        logger.debug("WaitAction.execute");
        
        String stepName = getDescription(); 
        
        //initialize step
        progressListener.stepStarted(stepName);
        
        try {
            // The seconds are converted to milliseconds here, so 5 sleeps for 5000 ms.
            Thread.sleep(numSeconds * 1000);
        }
        catch (InterruptedException e) {
            // An interruption ends the wait early and is only logged, so the step is still
            // reported complete and the caller carries on.
            logger.error("wait action unexpectedly interrupted", e);
        }
        
        //finalize step
        progressListener.stepCompleted();
        
    }
}

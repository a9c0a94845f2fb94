/*
 * Pauses the update to show a warning dialog with continue and cancel choices. Continuing
 * completes the action's single step, while cancelling throws ActionExecutionException, leaving
 * the step started but never completed.
 */
package com.zalsalin.softwareupdate.update.controller.actions;

import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateContext;
import com.zalsalin.softwareupdate.update.messenger.SoftwareUpdateMessenger;
import com.zalsalin.softwareupdate.update.ui.SoftwareUpdateFrame;
import com.zalsalin.softwareupdate.update.util.NarrowOptionPane;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WarnAction extends Action {
    private static final Log logger = LogFactory.getLog(WarnAction.class);

    private final String warningMessage;

    public WarnAction(String warningMessage) {
        super("Warning message");
        this.warningMessage = warningMessage;
    }

    public void execute(SoftwareUpdateContext softwareUpdateContext, SoftwareUpdateMessenger messenger,
            ActionProgressListener progressListener) throws ActionExecutionException {
        logger.debug("WarnAction.execute");
        
        String stepName = getDescription(); 
        
        //initialize step
        progressListener.stepStarted(stepName);
        
        String[] options = {"Continue Upgrade", "Cancel Upgrade"};
        // Blocks until the user answers, then returns the chosen label text, which is compared
        // with the options array; options[1] must stay the cancel label.
        String selected = NarrowOptionPane.showConfirmDialog(SoftwareUpdateFrame.INSTANCE, warningMessage, "Warning", JOptionPane.OK_CANCEL_OPTION, options);
        
        // The comparison ignores case, and any answer other than the cancel label counts as
        // continue.
        if (selected.equalsIgnoreCase(options[1])) {
            logger.info("Upgrade cancelled by user");
            throw new ActionExecutionException("Upgrade cancelled by user");
        }
        
        //finalize step
        progressListener.stepCompleted();
        
        logger.debug("WarnAction.done");
        
    }

    /**
     * One step, matching the single stepStarted/stepCompleted pair in execute.
     */
    public int getNumberOfSteps(SoftwareUpdateContext softwareUpdateContext) {
       return 1;
    }
}

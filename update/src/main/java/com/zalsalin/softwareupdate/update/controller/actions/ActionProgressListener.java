/*
 * Receives step events from actions; ReupgradeAction calls reupgrade() after the device
 * reconnects.
 */
package com.zalsalin.softwareupdate.update.controller.actions;

public interface ActionProgressListener {

    void stepStarted(String stepDescription);

    void stepProgress(int percentComplete);

    void stepCompleted();

    void warning(String warningMessage);

    void reupgrade();

}

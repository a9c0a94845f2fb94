/*
 * Connects to the device and puts it into update mode, retrying a configurable number of times.
 * execute wraps the static connect in a single listener step, and ReupgradeAction calls connect
 * directly after a restart. Each try connects and then waits on the context's device-info flag.
 * Update mode is requested only when that flag is set; otherwise the try disconnects and the loop
 * starts again.
 */
package com.zalsalin.softwareupdate.update.controller.actions;

import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateContext;
import com.zalsalin.softwareupdate.update.messenger.SoftwareUpdateMessenger;
import com.zalsalin.softwareupdate.update.messenger.exception.DeviceCommunicationException;
import com.zalsalin.softwareupdate.update.messenger.exception.MessengerConnectionException;
import com.zalsalin.softwareupdate.update.util.PropertiesHelper;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Action to connect to the device.
 */
public class ConnectAction extends Action {
    private static final Log logger = LogFactory.getLog(ConnectAction.class);
    private static final String DESCRIPTION = "Connecting to device";

    // Retry parameters
    private static String PARAM_RETRY_COUNT = "action.connect.retry";

    /**
     * Upper bound on connect attempts. It is static, so every caller of connect shares it, and
     * loadProperties replaces it.
     */
    private static int RETRY_COUNT = 6;

    public ConnectAction() {
        super(DESCRIPTION);
    }

    /**
     * Loads properties.
     *
     * @param properties Properties to load.
     */
    public static void loadProperties(Properties properties) {
        // Reads the retry count, passing the current value as the default and 1 and 10 as the
        // bounds to the helper.
        RETRY_COUNT = PropertiesHelper.getIntParam(properties, PARAM_RETRY_COUNT, RETRY_COUNT, 1, 10);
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
        logger.debug("ConnectAction.execute");
        progressListener.stepStarted(DESCRIPTION);
        connect(messenger, softwareUpdateContext);
        progressListener.stepProgress(100);
        progressListener.stepCompleted();
    }

    /**
     * Connects to remote device.
     *
     * @param messenger             Software update messenger to use.
     * @param softwareUpdateContext Software update context.
     * @throws ActionExecutionException if a problem occurs.
     */
    public static void connect(SoftwareUpdateMessenger messenger, SoftwareUpdateContext softwareUpdateContext)
            throws ActionExecutionException {
        try {
            // Stays false unless a try gets device info and the device accepts update mode, so
            // running out of retries ends in the exception below. With RETRY_COUNT 6 and every
            // connect failing, six sleeps pass and then the action fails.
            boolean updateMode = false;
            for (int i = 0; i < RETRY_COUNT; i++) {

                try {
                    messenger.connect(softwareUpdateContext.getRemoteHost());
                }
                catch (MessengerConnectionException e) {
                    logger.debug("Connect failed, try again.");
                    try {
                        // CONNECT_TIMEOUT is in seconds and is converted to milliseconds. An
                        // interrupt ends the action.
                        Thread.sleep(SoftwareUpdateMessenger.CONNECT_TIMEOUT * 1000);
                    }
                    catch (InterruptedException e2) {
                        Thread.currentThread().interrupt();
                        throw new ActionExecutionException(e2);
                    }
                    continue;
                }
                // The wait timeout is scaled by 1000 like the connect timeout. Afterwards the flag
                // is read again; if it is still unset, the link is dropped and the loop tries once
                // more.
                softwareUpdateContext.getHaveDeviceInfo()
                        .wait(SoftwareUpdateMessenger.MSG_WAIT_TIMEOUT * 1000, true);
                if (softwareUpdateContext.getHaveDeviceInfo().get()) {
                    updateMode = messenger.requestUpdate();
                    // The first try that gets device info ends the loop whatever requestUpdate
                    // answers, and a false answer still fails below.
                    break;
                }
                else {
                    messenger.disconnect();
                    logger.debug("Connect failed, getdevinfo, try again.");
                }
            }
            if (!updateMode) {
                throw new ActionExecutionException("Device is not ready for upgrade");
            }
        }
        catch (MessengerConnectionException e) {
            // Exceptions that escape the loop are wrapped, so callers see only
            // ActionExecutionException.
            throw new ActionExecutionException(e);
        }
        catch (DeviceCommunicationException e) {
            throw new ActionExecutionException(e);
        }
    }
}

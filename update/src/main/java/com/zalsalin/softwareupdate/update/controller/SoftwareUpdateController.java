package com.zalsalin.softwareupdate.update.controller;

import com.zalsalin.dmtp.DeviceStatusListener;
import com.zalsalin.dmtp.DmtpProtocolType;
import com.zalsalin.softwareupdate.update.controller.actions.Action;
import com.zalsalin.softwareupdate.update.controller.actions.ActionExecutionException;
import com.zalsalin.softwareupdate.update.controller.actions.ActionProgressListener;
import com.zalsalin.softwareupdate.update.controller.actions.ConnectAction;
import com.zalsalin.softwareupdate.update.controller.actions.RestartAction;
import com.zalsalin.softwareupdate.update.controller.actions.ReupgradeAction;
import com.zalsalin.softwareupdate.update.controller.actions.StartUpgradePseudoAction;
import com.zalsalin.softwareupdate.update.controller.actions.UploadCertsAndKDMsAction;
import com.zalsalin.softwareupdate.update.controller.actions.WaitAction;
import com.zalsalin.softwareupdate.update.controller.exception.LicenseModuleMismatchException;
import com.zalsalin.softwareupdate.update.controller.exception.LicenseNotFoundException;
import com.zalsalin.softwareupdate.update.info.DeviceInfo;
import com.zalsalin.softwareupdate.update.info.LicensesPackageInfo;
import com.zalsalin.softwareupdate.update.info.UpdateConfiguration;
import com.zalsalin.softwareupdate.update.info.UpdatePackageInfo;
import com.zalsalin.softwareupdate.update.io.SoftwareUpdateLicensesReader;
import com.zalsalin.softwareupdate.update.io.SoftwareUpdatePackageReader;
import com.zalsalin.softwareupdate.update.io.exception.InvalidLicenseFileException;
import com.zalsalin.softwareupdate.update.io.exception.InvalidSoftwareUpdateFileException;
import com.zalsalin.softwareupdate.update.messenger.SoftwareUpdateMessenger;
import com.zalsalin.softwareupdate.update.messenger.exception.DeviceCommunicationException;
import com.zalsalin.softwareupdate.update.messenger.exception.MessageTimedOutException;
import com.zalsalin.softwareupdate.update.messenger.exception.MessengerConnectionException;
import com.zalsalin.softwareupdate.update.util.PropertiesHelper;
import com.zalsalin.softwareupdate.update.util.WaitableFlag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SoftwareUpdateController is the main flow controller of the software update.
 */

public class SoftwareUpdateController
{
    private static final Log logger = LogFactory.getLog(SoftwareUpdateController.class);
    /**
     * Audit records go to a separate log4j logger named "audit" rather than the commons-logging
     * one.
     */
    private static final org.apache.log4j.Logger auditLogger = org.apache.log4j.Logger.getLogger("audit");

    /** The minimum number of update steps. Includes StartUpgrade, Reboot, etc */
    private static final int MIN_NUM_UPDATE_STEPS = 2;

    private static final int MRU_MAX_LENGTH = 10;
    private static final String MRU_KEY_PREFIX = "mru_update_file";

    private static final String PARAM_RESTART_TIMEOUT = "controller.restartDevice.timeout";
    private static final String PARAM_GETDEVINFO_TIMEOUT = "controller.getDeviceInfo.timeout";
    private static final String PARAM_DETECT_LOOPS = "controller.detectReupgradeLoops";
    private static final String PARAM_IGNORE_DEVICE_UPGRADE_MODE = "controller.ignore.device.upgrade.mode";

    private int RESTART_TIMEOUT = 30; // Seconds to wait before connect attempt
    private boolean detectInfiniteLoops = true;

    /** Max number of seconds to allow for GetDeviceInfo response */
    private int GETDEVINFO_TIMEOUT = 30;


    // The mruList keeps track of the canonical paths to the most recently used
    // software update configuration file that had been set by the user
    private final Map<String, Object> mruList =
            new LinkedHashMap<String, Object>(MRU_MAX_LENGTH, 0.75f, true)
            {
                @Override
                protected boolean removeEldestEntry(final Map.Entry eldest)
                {
                    return size() > MRU_MAX_LENGTH;
                }
            };

    private SoftwareUpdateMessenger softwareUpdateMessenger;

    private final List<SoftwareUpdateControllerListener> listenerList =
            Collections.synchronizedList(new ArrayList<SoftwareUpdateControllerListener>());

    // The overall progress
    private OverallProgress overallProgress;

    private DeviceInfo deviceInfo;
    private final Object deviceInfoSynch = new Object();
    private WaitableFlag haveDeviceInfo = new WaitableFlag();


    // The DMS update to perform
    private UpdatePackageInfo updatePackageInfo;

    // The data for the file of license modules (certs and kdms)
    private File licenseZipFile;
    private LicensesPackageInfo licensesPackageInfo;

    private boolean installAll = false;

    //saw a reupgrade message. start from the top
    private boolean reupgrade = false;


    /**
     * Called as the object of a thread which is gets notified of events
     * from an Action in progress. Forwards these events to the
     * SoftwareUpdateController's listeners.
     */
    private class ActionProgressHelper implements ActionProgressListener
    {
        public void stepStarted(final String description)
        {
            fireStepStarted(description);
        }

        public void stepProgress(final int percentageDone)
        {
            fireStepProgress(percentageDone);
        }

        public void stepCompleted()
        {
            fireStepCompleted();
            // Each completed action step advances the overall progress counted in
            // calculateNumberOfSteps.
            overallProgress.finishedStep();
        }

        public void warning(final String warningMessage)
        {
            fireWarningMessage(warningMessage);
        }

        public void reupgrade()
        {
            //hide bogus last set complete
            logger.debug("reupgrade message received");
            // A reupgrade counts as a finished step for overall progress. doUpdate reads the flag
            // after the running action returns.
            overallProgress.finishedStep();

            //tell the upgrade manager not to use the old npe files
            reupgrade = true;
        }
    }

	private boolean updateFileSet = false;
	private boolean isConnected = false;

	private boolean isNetworkAutoConnect = false;


    private boolean ignoreDeviceUpgradeMode = false;

    public enum ConnectionMode
    {
        /**
         * Connection via USB.
         */
        USB,
        /**
         * Network connection.
         */
        Network
    }

    /** Sub-type used for Network communication. By default, we use USB. */
    private DmtpProtocolType currentProtocol = DmtpProtocolType.USB;

    /** the ip address used */
    private String currentHost;
    private boolean updateFileDoesNotExist = false;
    private String deviceErrorMessage;

    /**
     * Constructs a new SoftwareUpdateController.
     * @param controllerListener Gets notified of progress of actions
     * @param propertiesFile the filename of the controller properties file
     */
    public SoftwareUpdateController(final SoftwareUpdateControllerListener controllerListener,
                              final String propertiesFile)
    {
        logger.debug("SoftwareUpdateController.SoftwareUpdateController");
        loadMRU();
        // Properties load before the first listener is added. ConnectAction,
        // SoftwareUpdateMessenger, ReupgradeAction and StartUpgradePseudoAction receive their
        // settings through static calls.
        loadProperties(propertiesFile);
        addProgressListener(controllerListener);
    }

    private void initMessenger()
    {
        softwareUpdateMessenger = new SoftwareUpdateMessenger(currentProtocol);
        softwareUpdateMessenger.addDeviceStatusListener(new DeviceStatusHandler());
    }

    public void openDmtpConnection()
    {
        final Thread openThread = new Thread("open dmtp connection")
        {
            public void run()
            {
                try
                {
                    logger.debug("opening dmtp connection...");
                    softwareUpdateMessenger.connect(currentHost);
                    logger.debug("dmtp connection opened");
                }
                catch (final MessengerConnectionException e)
                {
					logger.warn(e);
                    // Only an auto-connect attempt over TCP gets a second try over UDP; every
                    // other failure ends here. A device-info event follows the disconnect and
                    // carries deviceInfo as it stands, which may be null.
                    if (!isNetworkAutoConnect || currentProtocol != DmtpProtocolType.TCP)
                    {
                        fireDeviceDisconnected();
                        fireDeviceInfoReceived();
                        return;
                    }
                    // auto connect falls back from TCP to UDP
                    currentProtocol = DmtpProtocolType.UDP;
                    softwareUpdateMessenger.changeProtocol(currentProtocol);
                    try
                    {
                        softwareUpdateMessenger.connect(currentHost);
                    }
                    catch (final MessengerConnectionException e1)
                    {
                        logger.warn(e);
                        fireDeviceDisconnected();
                        fireDeviceInfoReceived();
                    }
                }
            }
        };
        fireConnectingToDevice();
        openThread.start();
    }

    public void initDmtp(final ConnectionMode connectionMode,
                         final String host,
                         final boolean isAutoConnect,
                         final boolean isTcp,
                         final boolean connectNow)
    {
        if (connectionMode == ConnectionMode.USB)
        {
            currentProtocol = DmtpProtocolType.USB;
        }
        else if (host != null)
        {
            currentHost = host;
            if (isAutoConnect || isTcp)
            {
                currentProtocol = DmtpProtocolType.TCP;
            }
            else
            {
                currentProtocol = DmtpProtocolType.UDP;
            }
        }

        initMessenger();
        // USB connects right away. A network connection waits for connectNow or a later
        // openDmtpConnection call.
        if (currentProtocol == DmtpProtocolType.USB || connectNow)
            openDmtpConnection();
	}
    
	/**
	 * This needs the messenger created by initDmtp first, since changeProtocol uses it without a
	 * null check.
	 */
	public void connectNetwork(String host, boolean isAutoConnect, boolean isTcp)
	{
	    setIsNetworkAutoConnect(isAutoConnect);
	    currentHost = host;
	    
	    if (isAutoConnect || isTcp)
	    {
	        currentProtocol = DmtpProtocolType.TCP;
	    }
	    else
	    {
	        currentProtocol = DmtpProtocolType.UDP;
	    }
	
	    changeProtocol();
	}
	
	public void connectUSB()
	{
	    currentProtocol = DmtpProtocolType.USB;
	    changeProtocol();
	}

	public boolean isUsingTcp()
	{
	    return currentProtocol == DmtpProtocolType.TCP;
	}

	public boolean isUsingUdp()
	{
	    return currentProtocol == DmtpProtocolType.UDP;
	}
	
	public boolean isConnected()
	{
		return isConnected;
	}

    public String getDeviceErrorMessage()
    {
        return deviceErrorMessage;
    }

    /**
     * Loads the list of the most recently set software update config files.
     */
    private void loadMRU()
    {
        logger.debug("SoftwareUpdateController.loadMRU");
        final Preferences preferences = Preferences.userNodeForPackage(SoftwareUpdateController.class);

        for(int i = 0; i < MRU_MAX_LENGTH; i++)
        {
            final String mruKey = MRU_KEY_PREFIX + i;
            final String mruValue = preferences.get(mruKey, null);
            logger.debug("mruKey = " + mruKey);
            logger.debug("mruValue = " + mruValue);
            if(mruValue != null)
            {
                mruList.put(mruValue, null);
            }
        }

        dumpMRU();
    }

    /**
     * Saves the list of the most recently set software update config files
     */
    private void saveMRU()
    {
        final Preferences preferences = Preferences.userNodeForPackage(SoftwareUpdateController.class);

        final Set<String> mruFilenames = mruList.keySet();
        int i = 0;

        // Keys are written as mru_update_file0 upward in iteration order, so index 0 holds the
        // least recently used path. loadMRU re-inserts in index order, which restores the same
        // order.
        for(final String filename : mruFilenames)
        {
            final String mruKey = MRU_KEY_PREFIX + i;
            preferences.put(mruKey, filename);
            i++;
        }
        // Keys left from a longer list are removed, so loadMRU does not bring dropped paths back.
        for(; i < MRU_MAX_LENGTH; i++)
        {
            preferences.remove(MRU_KEY_PREFIX + i);
        }
    }

    /**
     * Adds a listener for progress events
     * @param listener the listener
     */
    public void addProgressListener(final SoftwareUpdateControllerListener listener)
    {
        logger.debug("SoftwareUpdateController.addProgressListener");
        listenerList.add(listener);
    }

    /**
     * Removes a progress listener
     * @param listener the listener
     */
    public void removeProgressListener(final SoftwareUpdateControllerListener listener)
    {
        listenerList.remove(listener);
    }

    /**
     * Sets the software update file and reads its model
     * @param updateFile the software update file
     * @return The model of the software update file, or null if the file does not exist
     */
    public UpdatePackageInfo setUpdateFile(final File updateFile) throws InvalidSoftwareUpdateFileException
    {
        logger.debug("SoftwareUpdateController.setUpdateFile");
        logger.debug("Software update file set: " + updateFile);

        // A missing file is dropped from the MRU list and null is returned. updateFileSet and the
        // previous package stay as they were, and canUpdate reports UPDATE_FILE_DOES_NOT_EXIST
        // ahead of the other file states.
        if (!updateFile.exists())
        {
            updateFileDoesNotExist = true;
            updateMRU(updateFile, true);
            return null;
        }
        updateFileSet = true;
        updateFileDoesNotExist = false;

        // Cleared first, so a file that fails the read leaves no earlier package to update with.
        updatePackageInfo = null;
        updatePackageInfo = SoftwareUpdatePackageReader.read(updateFile);
        // Licenses are tied to a package id, so a new update file discards any license chosen for
        // the previous one.
        licenseZipFile = null;
        licensesPackageInfo = null;
        updateMRU(updateFile, false);
        return updatePackageInfo;
    }

    public boolean getInstallAll()
    {
        return this.installAll;
    }

    public void setInstallAll(final boolean b)
    {
        this.installAll = b;
    }
    /**
     * Updates the software update file MRU list.
     * @param updateFile the software update file
     */
    private void updateMRU(final File updateFile, final boolean deleteFile)
    {
        logger.debug("SoftwareUpdateController.updateMRU: updateFile = " + updateFile);

        try
        {
            final String canonicalPath = updateFile.getCanonicalPath();
            logger.debug("adding canonical path to MRU list: " + canonicalPath);
            if (deleteFile)
                mruList.remove(canonicalPath);
            else
                mruList.put(canonicalPath, null);
        }
        catch(final IOException e)
        {
            logger.error("error creating canonical path from file " + updateFile, e);
        }

        if(logger.isDebugEnabled())
        {
            dumpMRU();
        }

        saveMRU();
    }

    /**
     * Outputs the contents of the MRU list
     */
    private void dumpMRU()
    {
        logger.debug("dumping MRU...");
        for(final String filename : mruList.keySet())
        {
            logger.debug("filename = " + filename);
        }
    }

    /**
     * Returns the list of most recently set software update files
     * most recently updated file is at the end
     * @return The list of most recently set software update files
     */
    public List<String> getMRU()
    {
        logger.debug("mruList.keySet() = " + mruList.keySet());
        return new ArrayList<String>(mruList.keySet());
    }

    /**
     * Processes a license file installed as part of the DMS update.
     * @param licenseFile The file containing the x.509 certificates and Key Delivery Message
     * @throws InvalidLicenseFileException if the license file is invalid
     * @throws LicenseModuleMismatchException if the license file doesn't match the device and update file
     */
    public void setLicenseFile(final File licenseFile)
            throws InvalidLicenseFileException, LicenseModuleMismatchException
    {
        logger.debug("SoftwareUpdateController.setLicenseFile");
        logger.info("software license file set: " + licenseFile);

        if(updatePackageInfo == null)
        {
            throw new IllegalStateException("must be initialized with a valid " +
                    "software update file before setting the license file");
        }

        licensesPackageInfo = SoftwareUpdateLicensesReader.read(licenseFile);
        // This is set before the thumbprint test, so it stays true even when the mismatch below is
        // thrown.
        if (licensesPackageInfo.getPackageId().equals(updatePackageInfo.getId()))
        {
            sawLicenseForPackage = true;
        }
        if(    !licensesPackageInfo.getPackageId().equals(updatePackageInfo.getId())
            || !licensesPackageInfo.getDeviceThumbprint().equals(deviceInfo.getThumbprint()))
        {
            licensesPackageInfo = null;
            throw new LicenseModuleMismatchException();
        }
    }

    /**
     * Sets the zip file containing the encrypted pass logic modules.
     * The asset will be searched for a valid license file whose
     * update package ID and device thumbprint match the update file
     * and connected device.
     * @param licenseZipFile The file containing the x.509 certificates and Key Delivery Message
     * @throws InvalidLicenseFileException if the license file is invalid
     * @throws LicenseModuleMismatchException if all the license files don't match the device and update file
     * @throws LicenseNotFoundException if no suitable license file was found
     */
    public void setLicenseZipFile(final File licenseZipFile)
            throws InvalidLicenseFileException, LicenseModuleMismatchException, LicenseNotFoundException
    {
        logger.debug("SoftwareUpdateController.setLicenseZipFile");
        logger.debug("software license zip file set: " + licenseZipFile);

        if(updatePackageInfo == null)
        {
            throw new IllegalStateException("must be initialized with a valid " +
                    "software update file before setting the license file");
        }

        this.licenseZipFile = licenseZipFile;

        // Without device info the zip is only stored; doUpdate parses it later.
        if(deviceInfo != null)
        {
            parseLicenseZipFile();
        }
    }

    /**
     * Parses the license zip file looking for a matching license file.
     * @throws InvalidLicenseFileException if a license file in the asset is invalid
     * @throws LicenseModuleMismatchException if all license files in the asset don't match the device and update file
     * @throws LicenseNotFoundException if no license files in the asset match the device and update file
     */
    private void parseLicenseZipFile()
            throws InvalidLicenseFileException, LicenseModuleMismatchException, LicenseNotFoundException
    {
        logger.debug("SoftwareUpdateController.parseLicenseZipFile");

        if(deviceInfo == null)
        {
            throw new IllegalStateException("license zip file can only" +
                    " be parsed when the connected device is known");
        }

        boolean foundMatchingLicensesFile = false;

        try
        {
            final ZipFile zipFile = new ZipFile(licenseZipFile);
            final Enumeration entries = zipFile.entries();
            while(entries.hasMoreElements())
            {
                final ZipEntry zipEntry = (ZipEntry)entries.nextElement();

                logger.debug("looking in license file " + zipEntry.getName());

                LicensesPackageInfo zipLicensesPackageInfo;

                final InputStream zipInputStream = zipFile.getInputStream(zipEntry);

                // look in each license file in the zip to see if it matches
                zipLicensesPackageInfo = SoftwareUpdateLicensesReader.read(zipInputStream);
                // This is recorded for any entry carrying the package id, even one for another
                // device, so sawLicenseForPackage can be true when LicenseNotFoundException
                // follows.
                if (zipLicensesPackageInfo.getPackageId().equals(updatePackageInfo.getId()))
                {
                    sawLicenseForPackage = true;
                }
                // The first entry whose thumbprint matches the device decides the outcome. It is
                // accepted if its package id also matches; otherwise the mismatch is thrown
                // without looking at later entries. Entries for other devices are skipped.
                if(zipLicensesPackageInfo.getDeviceThumbprint().equals(deviceInfo.getThumbprint()))
                {
                    logger.debug("found matching license file in " + zipEntry.getName());
                    if(zipLicensesPackageInfo.getPackageId().equals(updatePackageInfo.getId()))
                    {
                        // found matching license file in zip
                        foundMatchingLicensesFile = true;
                        licensesPackageInfo = zipLicensesPackageInfo;
                        break;
                    }
                    else
                    {
                        throw new LicenseModuleMismatchException();
                    }
                }
            }
        }
        catch(final IOException e)
        {
            throw new InvalidLicenseFileException("failed reading license zip file " +
                    licenseZipFile.getName(), e);
        }

        if(!foundMatchingLicensesFile)
        {
            throw new LicenseNotFoundException();
        }
    }

    private boolean sawLicenseForPackage = false;
    public boolean sawLicenseForPackage()
    {
        return sawLicenseForPackage;
    }

    public void resetSawLicenseForPackage()
    {
        sawLicenseForPackage = false;
    }

    public enum CanUpdateState
    {
        /**
         * Ready to update: Software update file set, device connected,
         * completed any required initialization steps.
         */
        OK,
        /**
         * There is a problem talking or interrogating the device.
         * See {@link com.zalsalin.softwareupdate.update.controller.SoftwareUpdateController#getDeviceErrorMessage} for details.
         */
		DEVICE_ERROR,
        /**
         * The software update file has not been set yet.
         */
        UPDATE_FILE_NOT_SET,
        /**
         * The software update file has been set to the specified file,
         * but the file is not present in the filesystem.
         */
        UPDATE_FILE_DOES_NOT_EXIST,
        /**
         * The update file is not a valid software update configuration file.
         * May be an old format.
         */
		UPDATE_FILE_NOT_VALID,
        /**
         * A device is not connected.
         */
        DEVICE_NOT_CONNECTED,
        /**
         * The software update file is not supported for the connected device.
         */
        UPDATE_FILE_INVALID_FOR_CONNECTED_DEVICE,
        /**
         * The update file is invalid for the connected device. (No configuration)
         */
		UPDATE_FILE_NO_VALID_CONFIGURATION,
        /**
         * The update file containes an encrypted module and the
         * admin has not supplied the matching license file yet.
         */
        LICENSE_FILE_NOT_SET,
        /**
         * Could not determine which device is connected.
         */
        NO_DEVICE_INFO
    }

    /**
     * Determines the state of the machine with regards to performing an update
     * @return the current state
     */
    public CanUpdateState canUpdate()
    {
		// Checks run in this order and the first hit wins, so a device error hides every other
		// state. getUpdateConfiguration looks up "UNKNOWN" when no device info is present.
		UpdateConfiguration updateConfiguration = getUpdateConfiguration();
		if (deviceErrorMessage != null) return CanUpdateState.DEVICE_ERROR;
        if (updateFileDoesNotExist) return CanUpdateState.UPDATE_FILE_DOES_NOT_EXIST;
        if (!updateFileSet) return CanUpdateState.UPDATE_FILE_NOT_SET;
        if (updatePackageInfo == null) // No default configuration can be found in this file
			return CanUpdateState.UPDATE_FILE_NOT_VALID;
        if (!isConnected) return CanUpdateState.DEVICE_NOT_CONNECTED;
        if (deviceInfo == null) return CanUpdateState.DEVICE_NOT_CONNECTED;
		if (updateConfiguration == null) // No configuration can be found for this device
			return CanUpdateState.UPDATE_FILE_NO_VALID_CONFIGURATION;
		// This is reached only after a configuration was found for the device's hardware version.
		if (deviceInfo.getDevice().length() == 0)
			return CanUpdateState.NO_DEVICE_INFO;
		if (!deviceInfo.getDevice().equals(updatePackageInfo.getDevice()))
            return CanUpdateState.UPDATE_FILE_INVALID_FOR_CONNECTED_DEVICE;
        if (updateConfiguration.containsEncryptedModule() && licensesPackageInfo == null)
            return CanUpdateState.LICENSE_FILE_NOT_SET;

        return CanUpdateState.OK;
    }

    /**
     * Performs the update.
     * @throws DeviceCommunicationException a device communication error occurred
     * @throws LicenseModuleMismatchException if the licence set does not match the package to be installed
     * @throws InvalidLicenseFileException if one or more license files in the asset is invalid
     * @throws LicenseNotFoundException if no license files in the asset match the device and update file
     * @throws ActionExecutionException if an action cannot start, cannot complete or aborts
      */
    public synchronized void doUpdate()
            throws DeviceCommunicationException,
                   LicenseModuleMismatchException, InvalidLicenseFileException,
                   LicenseNotFoundException, ActionExecutionException
    {
        // Device info is required here; canUpdate reports the fuller set of conditions.
        if (deviceInfo == null)
            throw new IllegalStateException("No Device Information. Cannot perform update");

        logger.debug("SoftwareUpdateController.doUpdate");

        final SoftwareUpdateContext softwareUpdateContext =
                new SoftwareUpdateContext(deviceInfo, installAll, currentHost, currentProtocol, haveDeviceInfo);

		ArrayList<String> seenConfigurations = new ArrayList<String>();
		// Each pass rebuilds the action list from the configuration for the device's current
		// hardware version. An action that reports reupgrade ends the pass early, and the loop
		// starts again, relying on deviceInfo having been refreshed by the reconnect in the
		// meantime.
		do
        {
            reupgrade = false;

			String hardwareVersion = deviceInfo.getHardwareVersion();
			// A hardware version already seen in an earlier pass means the dependencies lead back
			// to a configuration that has already run. When detection is turned off in the
			// properties, this loop has no other bound.
			if (detectInfiniteLoops && seenConfigurations.contains(hardwareVersion))
				throw new ActionExecutionException("Detected infinite loop. Stopping upgrade. Check " +
                                                   "DolbySoftwareUpdate Configuration with dependency=" + 
                                                   hardwareVersion);
			seenConfigurations.add(hardwareVersion);
			
			UpdateConfiguration updateConfiguration = getUpdateConfiguration();
			if (updateConfiguration == null)
				throw new ActionExecutionException("Could not find update configuration for connected device");
			if (updatePackageInfo == null || (updateConfiguration.containsEncryptedModule() && 
                    licensesPackageInfo == null && licenseZipFile == null))
			{
				throw new IllegalStateException("update and licenses files must be set before performing an update");
			}
	
			auditLogger.info("Performing update: " + updatePackageInfo.toString());
	
			// A configuration with an encrypted module that has only a zip file set takes its
			// license from the zip here. This may throw any of the license exceptions.
			if (updateConfiguration.containsEncryptedModule() && licensesPackageInfo == null)
				parseLicenseZipFile();
	
			final List<Action> actions = new ArrayList<Action>();
	
			// add all required warmup actions
			if (deviceInfo.canUpgrade() || ignoreDeviceUpgradeMode)
			{
				// skip the reboot/connect if already in upgrade mode
				actions.add(new StartUpgradePseudoAction());
			}
			else
			{
				// Otherwise the device is restarted, given RESTART_TIMEOUT seconds, and then
				// reconnected before the real actions run.
				actions.add(new RestartAction());
				actions.add(new WaitAction(RESTART_TIMEOUT));
	            actions.add(new ConnectAction());
			}
			// This is present only when a license is known, either from setLicenseFile or from
			// parseLicenseZipFile above.
			if (licensesPackageInfo != null)
	            actions.add(new UploadCertsAndKDMsAction(licensesPackageInfo, updateConfiguration.getEncryptedModuleUUIDs()));
	
			// now add all the real actions
			actions.addAll(updateConfiguration.getActions());
	
			// The total is one step for the final restart plus each action's own count. The check
			// below rejects a total of 2 or less, since then the warmup and final restart are all
			// there is.
			final int totalSteps = calculateNumberOfSteps(actions, softwareUpdateContext);
	
			// Actions can be empty, then the start and reboot steps are the only steps
			if (totalSteps <= MIN_NUM_UPDATE_STEPS)
			{
				logger.debug("Action list is empty. Nothing to do.");
	        	throw new ActionExecutionException("Action list is empty. Nothing to do.");
	        }
	
	        // A fresh tracker is built for each pass, so overall progress restarts at 0% after a
	        // reupgrade.
	        overallProgress = new OverallProgress(totalSteps);
	
	        for(final Action action : actions)
	        {
	            logger.debug("Executing action: " + action.getDescription());
	            action.execute(softwareUpdateContext, softwareUpdateMessenger, new ActionProgressHelper());
				if (reupgrade)
				{
					// Clearing the license forces the next pass to take it from licenseZipFile
					// through parseLicenseZipFile. If only a single license file was set and the
					// configuration has an encrypted module, the next pass stops with
					// IllegalStateException.
					this.licensesPackageInfo = null; //all npe files must be put in
					break;
				}
	        }
		} while (reupgrade);

        // This is reached only when no pass threw. This restart is the extra step counted in
        // calculateNumberOfSteps, so finishedStep below brings the overall count to its total.
        fireStepStarted("Restarting device");
        auditLogger.info("Restarting device");
        softwareUpdateMessenger.sendRestartRequest((short)1);
        fireStepProgress(100);
        fireStepCompleted();
        overallProgress.finishedStep(); // increment overall progress
        overallProgress.complete();
        auditLogger.info("Update complete.");
    }

	private UpdateConfiguration getUpdateConfiguration()
	{
		String hardwareVersion;
        if (deviceInfo == null) hardwareVersion = "UNKNOWN";
		else hardwareVersion = deviceInfo.getHardwareVersion();
		if (updatePackageInfo != null) return updatePackageInfo.getUpdateConfiguration(hardwareVersion);
		return null;
	}

	/**
     * Computes the number of steps that will be performed to
     * complete the update.
     * @param actions the list of actions to perform
     * @param softwareUpdateContext the update context
     * @return the number of steps
     */
    private static int calculateNumberOfSteps(final List<Action> actions,
                                              final SoftwareUpdateContext softwareUpdateContext)
    {
        logger.debug("SoftwareUpdateController.calculateNumberOfSteps");
        int totalUpdateSteps = 1; // the last step is always to restart the units
        logger.debug("totalUpdateSteps (start and reboot steps) = " + totalUpdateSteps);

        // now add the number of steps taken by real actions
        for(final Action action : actions)
        {
            totalUpdateSteps += action.getNumberOfSteps(softwareUpdateContext);
        }

        logger.debug("totalUpdateSteps = " + totalUpdateSteps);
        return totalUpdateSteps;
    }

    /**
     * Notifies listeners that a new step has started
     * @param stepName the name of the step
     */
    private void fireStepStarted(final String stepName)
    {
        // Iterating a synchronizedList needs this explicit lock. Listeners run while it is held,
        // so a listener must not add or remove listeners from within a callback on the same
        // thread, or the ArrayList iterator throws ConcurrentModificationException.
        synchronized(listenerList)
        {
            for(final SoftwareUpdateControllerListener listener : listenerList)
            {
                listener.stepStarted(stepName);
            }
        }
    }

    /**
     * Notifies listeners that the current steps progress has changed
     * @param percentageDone the cumulative progress on the step
     */
    private void fireStepProgress(final int percentageDone)
    {
        synchronized(listenerList)
        {
            for(final SoftwareUpdateControllerListener listener : listenerList)
            {
                listener.stepProgress(percentageDone);
            }
        }
    }

    /**
     * Notifies listeners that the current step has completed
     * TODO: Support passing an error message to the user
     */
    private void fireStepCompleted()
    {
        synchronized(listenerList)
        {
            for(final SoftwareUpdateControllerListener listener : listenerList)
            {
                listener.stepCompleted();
            }
        }
    }

    /**
     * Notifies listeners that the overall progress of the update has changed
     * @param percentageDone the cumulative progress of all steps
     */
    private void fireOverallProgress(final int percentageDone)
    {
        synchronized(listenerList)
        {
            for(final SoftwareUpdateControllerListener listener : listenerList)
            {
                listener.overallProgress(percentageDone);
            }
        }
    }

    /**
     * Notifies listeners that there is some warning message for the user
     * @param warningMessage the warning message that should be presented to the user
     */
    private void fireWarningMessage(final String warningMessage)
    {
        synchronized(listenerList)
        {
            for(final SoftwareUpdateControllerListener listener : listenerList)
            {
                listener.warningMessage(warningMessage);
            }
        }
    }

    /**
     * Notifies listeners that the update has completed
     */
    private void fireUpdateCompleted()
    {
        synchronized(listenerList)
        {
            for(final SoftwareUpdateControllerListener listener : listenerList)
            {
                listener.updateCompleted();
            }
        }
    }

    // FIXME: deviceConnected and connectingToDevice should only fire once with get info done
    private void fireDeviceConnected()
    {
        synchronized(listenerList)
        {
            for(final SoftwareUpdateControllerListener listener : listenerList)
            {
                listener.deviceConnected();
            }
        }
    }

    private void fireConnectingToDevice()
    {
        synchronized(listenerList)
        {
            for(final SoftwareUpdateControllerListener listener : listenerList)
            {
                listener.connectingToDevice();
            }
        }
    }

    private void fireDeviceDisconnected()
    {
        synchronized(listenerList)
        {
            for(final SoftwareUpdateControllerListener listener : listenerList)
            {
                listener.deviceDisconnected();
            }
        }
    }

    private void fireGettingDeviceInfo()
    {
        synchronized(listenerList)
        {
            for(final SoftwareUpdateControllerListener listener : listenerList)
            {
                listener.gettingDeviceInfo();
            }
        }
    }
    
    private void fireDeviceInfoReceived()
    {
    	synchronized(listenerList)
    	{
    		for(final SoftwareUpdateControllerListener listener : listenerList)
    		{
    			listener.deviceInfoReceived(deviceInfo);
    		}
    	}
    }

    public boolean getIsNetworkAutoConnect()
    {
    	return isNetworkAutoConnect;
    }
    
    public void setIsNetworkAutoConnect(final boolean value)
    {
    	isNetworkAutoConnect = value;
    }
    
    /**
     * Forwards device connected and device disconnected events from the
     * SoftwareUpdateMessenger to the listeners of the SoftwareUpdateController.
     */
    private class DeviceStatusHandler implements DeviceStatusListener
    {
        public void deviceConnected(final short deviceId)
        {
        	logger.debug("deviceConnected");
        	isConnected = true;
        	
            fireDeviceConnected();

            // FIXME: This following steps must be done one at a time
            // and the notification sent out only once.

            fireGettingDeviceInfo();
            // This runs on its own thread, so the callback returns before the reply arrives.
            // Holding deviceInfoSynch keeps checkLicensesInfo from seeing a half-updated state.
            // The listener event is fired after the lock is released.
            final Runnable getInfoRunnable = new Runnable ()
            {
                public void run ()
                {
					synchronized(deviceInfoSynch)
					{
						try
						{
                            deviceErrorMessage = null; // clear error message
							logger.debug("get device info");
							deviceInfo = softwareUpdateMessenger.getDeviceInformation();
							logger.debug("get device info ok");
						}
						catch(final MessageTimedOutException e)
						{
							logger.info("GetDeviceInfo Timed Out.");
                            // A timeout also marks the device as not connected; other
                            // communication errors leave isConnected as it is.
                            deviceErrorMessage = "GetDeviceInfo Timed Out.";
							deviceInfo = null;
							isConnected = false;
						}
						catch(final DeviceCommunicationException e)
						{
							logger.error(e);
                            deviceErrorMessage = e.getMessage();
							deviceInfo = null;
						}
						if (deviceInfo == null)
						{
							haveDeviceInfo.lower();
						}
						else
						{
							haveDeviceInfo.raise();							
						}
						// This re-checks a license chosen before the device was known and drops it
						// if it belongs to another device or package. Monitors are reentrant, so
						// the nested lock in checkLicensesInfo does not block.
						checkLicensesInfo();
					}
					fireDeviceInfoReceived();
				}
			};
			new Thread(getInfoRunnable).start();
		}

		public void deviceDisconnected(final short deviceId)
		{
			logger.debug("deviceDisconnected");
			isConnected = false;
			// Clearing deviceInfo and lowering the flag makes canUpdate report
			// DEVICE_NOT_CONNECTED until a new connect delivers fresh info.
			deviceInfo = null;
			haveDeviceInfo.lower();
			fireDeviceDisconnected();

		}
	}

    // It can happen that the update file or the npe files are set before
    // connected / device info found. Mismatches can only be detected here. This
    // function checks for mismatches and clears the npe files whenever a mismatch
    // is detected
    private void checkLicensesInfo()
    {
        synchronized(deviceInfoSynch)
        {
            if (deviceInfo == null || licensesPackageInfo == null || updatePackageInfo == null)
                return; // not all data available yet so can't check
            if (!licensesPackageInfo.getPackageId().equals(updatePackageInfo.getId())
                || !licensesPackageInfo.getDeviceThumbprint().equals(deviceInfo.getThumbprint()))
            {
                // sawLicenseForPackage is left as it is when the license is dropped.
                licensesPackageInfo = null;
                return;
            }
        }
    }

	/**
     * Helper to keep track of the overall progress of the update process.
     */
    private class OverallProgress
    {
        private final int totalSteps;
        private int stepsCompleted = 0;

        /**
         * Constructs a new OverallProgress for the specified number of total steps.
         * @param totalSteps the total number of steps in the update procedure
         */
        public OverallProgress(final int totalSteps)
        {
            this.totalSteps = totalSteps;
            fireProgress();
        }

        /**
         * Notifies the class that a single step has been completed. Will fire a
         * updated progress event to listeners.
         */
        public void finishedStep()
        {
            stepsCompleted++;
            fireProgress();
        }

        /**
         * Notify the class that all the steps have completed.
         */
        protected void complete()
        {
            fireUpdateCompleted();
        }

        /**
         * Notifies listeners that the progress has changed.
         */
        protected void fireProgress()
        {
            // Integer truncation applies: 1 of 3 steps gives 33, and 0 steps gives 0 when the
            // tracker is built.
            final int percentageDone = (int)((float)stepsCompleted / totalSteps * 100);
            fireOverallProgress(percentageDone);
        }
    }

    public void changeProtocol()
    {    	
    	// Connection state is cleared before switching, so canUpdate and waiters on haveDeviceInfo
    	// see no device until the new connection reports in.
    	isConnected = false;
	    deviceInfo = null;
	    
	    haveDeviceInfo.lower();
	
	    softwareUpdateMessenger.changeProtocol(currentProtocol);
	    openDmtpConnection();
    }
    
    
    /**
     * Loads the properties from the controller properties file
     * @param propertiesFile the filename of the file to load the properties from
     */
    public void loadProperties(final String propertiesFile)
    {
        FileInputStream fis = null;
        try 
        {
            // A null filename leaves every setting at its default.
            if(propertiesFile != null)
            {
                fis = new FileInputStream(propertiesFile);
                final Properties properties = new Properties();
                properties.load(fis);
                ConnectAction.loadProperties(properties);
                SoftwareUpdateMessenger.loadProperties(properties);

                // lookup controller specific params
                RESTART_TIMEOUT = 
                    PropertiesHelper.getIntParam(properties, PARAM_RESTART_TIMEOUT, 
                            RESTART_TIMEOUT, 15, 120);
                ReupgradeAction.setRestartTimeout(RESTART_TIMEOUT);
                logger.debug(PARAM_RESTART_TIMEOUT + " is set to " + RESTART_TIMEOUT + " seconds.");

                detectInfiniteLoops =
                    PropertiesHelper.getBoolParam(properties, PARAM_DETECT_LOOPS, detectInfiniteLoops);
                if (!detectInfiniteLoops) logger.debug("Reupgrade infinite loops will NOT be detected");
                
                GETDEVINFO_TIMEOUT = 
                    PropertiesHelper.getIntParam(properties, PARAM_GETDEVINFO_TIMEOUT,
                                GETDEVINFO_TIMEOUT, 10, 120);

                // The default here is false rather than the field's current value, so reloading a
                // file without this key turns the mode off.
                ignoreDeviceUpgradeMode =
                        PropertiesHelper.getBoolParam(properties,
                                                PARAM_IGNORE_DEVICE_UPGRADE_MODE, false);
                if (ignoreDeviceUpgradeMode)
                {
                    logger.info(PARAM_IGNORE_DEVICE_UPGRADE_MODE + " is ON");
                }

                StartUpgradePseudoAction.setIgnoreDeviceMode(ignoreDeviceUpgradeMode);
            }
        }
        catch(final FileNotFoundException e) 
        {
            logger.debug("Failed to open " + propertiesFile);
        }
        catch(final IOException e)
        {
            logger.debug("Failed to read " + propertiesFile);
        }
        catch (final Exception e)
        {
            logger.debug("Failed to read " + propertiesFile);
        }
        finally
        {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.debug(e);
                }
            }
        }
    }
    
}

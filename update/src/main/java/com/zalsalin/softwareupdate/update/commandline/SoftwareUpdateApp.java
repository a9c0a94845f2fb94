/*
 * Command-line tool that installs a software update package either locally, by running a script
 * once per module, or over the network through a SoftwareUpdateController. main parses flag/value
 * pairs, then calls doLocalUpgrade or doNetworkUpgrade. The local path reads the package, picks
 * the configuration for the given hardware version, strips each module file down to a temporary
 * bin with mod2bin and runs the script on it. The network path starts the controller, waits for
 * the nested listener to report the connected device, finds a matching package and, when needed, a
 * license, then runs the update.
 */
package com.zalsalin.softwareupdate.update.commandline;

import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateController;
import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateControllerListener;
import com.zalsalin.softwareupdate.update.controller.actions.Action;
import com.zalsalin.softwareupdate.update.controller.actions.UpgradeAction;
import com.zalsalin.softwareupdate.update.controller.exception.LicenseModuleMismatchException;
import com.zalsalin.softwareupdate.update.controller.exception.LicenseNotFoundException;
import com.zalsalin.softwareupdate.update.info.DeviceInfo;
import com.zalsalin.softwareupdate.update.info.SoftwareModuleInfo;
import com.zalsalin.softwareupdate.update.info.UpdateConfiguration;
import com.zalsalin.softwareupdate.update.info.UpdatePackageInfo;
import com.zalsalin.softwareupdate.update.io.SoftwareUpdatePackageReader;
import com.zalsalin.softwareupdate.update.io.exception.InvalidLicenseFileException;
import com.zalsalin.softwareupdate.update.io.exception.InvalidSoftwareUpdateFileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

/**
* This is the main class for the software update API command line test app.
*
*/
public class SoftwareUpdateApp
{
    /**
     * Shared by the static methods and by the nested listener class, which logs every controller
     * callback through it.
     */
    private static Log logger = 
        LogFactory.getLog(SoftwareUpdateApp.class);

    /**
     * Copies the payload of a module file into a new temporary .bin file and returns that file's
     * absolute path. The header and the 4-byte footer are dropped.
     */
    private static String mod2bin(String modFileName) throws Exception {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        long modFileLength = 0;
        String binFileName = null;
        File modFile;

        try
        {
            modFile = new File(modFileName);
            // The total length is needed up front so the copy loop can stop before the footer.
            modFileLength = modFile.length();
            fis = new FileInputStream(modFileName);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new Exception("Failed to convert mod file " 
                    + modFileName + " to bin. Unable to open mod file: " 
                    + ex.getMessage());
        }

        try
        {
            // Builds the temp file prefix from the base name without its extension, so
            // "/opt/mods/app.mod" gives "app". A name whose last dot is missing or comes before
            // the last slash, or whose prefix is under three characters, throws here and is
            // reported as a failure to create the tmp bin file.
            String prefix = modFileName.substring(modFileName.lastIndexOf('/') + 1, 
                    modFileName.lastIndexOf('.'));
            File outFile = File.createTempFile(prefix, ".bin");
            // The bin is removed when the JVM exits normally, which includes the System.exit call
            // at the end of main.
            outFile.deleteOnExit();
            binFileName = outFile.getAbsolutePath();
            fos = new FileOutputStream(outFile);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new Exception("Failed to convert mod file " 
                    + modFileName + " to bin. Unable to create tmp bin file: " 
                    + ex.getMessage());
        }

        // The first byte gives the header length and the second the format version. Both reads
        // count toward the bytes skipped before the payload.
        int modHeaderLength = fis.read();
        int modVersion = fis.read();

        if (modVersion == 2)
        {
            // For version 2 the length byte is ignored and the fixed header length is used
            // instead.
            modHeaderLength = 125;
        }

        // Payload size is the file length minus the header, minus one more byte, minus the footer.
        // With a header length of 10 in a 100-byte file, 11 bytes are consumed before the payload,
        // 85 are copied and 4 are left unread.
        long bytesToRead = modFileLength - modHeaderLength - 1;
        // skip footer
        bytesToRead -= 4;

        // Skips header length minus one more bytes. Together with the two bytes already read, the
        // stream then sits just past the header and the extra byte.
        while (--modHeaderLength > 0)
        {
            fis.read();
        }

        byte[] buf = new byte[4000];
        int r;

        long bytesWritten = 0;
        // Copies in 4000-byte chunks. The final chunk is trimmed to bytesToRead so that no footer
        // bytes reach the output, and the loop ends early if the stream ends first.
        while (bytesToRead > 0)
        {
            r = fis.read(buf);

            if (r < 0)
            {
                break;
            }
            
            if (r <= bytesToRead)
            {
                fos.write(buf, 0, r);
                bytesToRead -= r;
                bytesWritten += r;
            }
            else
            {
                fos.write(buf, 0, (int)bytesToRead);
                bytesToRead = 0;
                bytesWritten += bytesToRead;
            }
        }

        fis.close();
        fos.close();

        return binFileName;
    }

    /**
     * Local mode: for every module of every UpgradeAction in the configuration for
     * deviceHardwareVersion, converts the module to a bin and runs the script as "script
     * moduleName binPath". Modules are processed one after another in list order.
     */
    private static void doLocalUpgrade(String deviceHardwareVersion, 
            String updateFileName, String updateScriptName)
    {
        // All three values are required. If any is missing, the method only prints the usage text.
        if (deviceHardwareVersion == null
            || updateFileName == null || updateScriptName == null)
        {
            showUsage();
            return;
        }

        File updateFile = new File(updateFileName);
        if (updateFile == null)
        {
            logger.error("Unable to open update file " + updateFileName);
            return;
        }
        
        UpdatePackageInfo pkgInfo = null;
        try
        {
            // A package that cannot be parsed ends local mode with an error log, and nothing is
            // run.
            pkgInfo = SoftwareUpdatePackageReader.read(updateFile);
        }
        catch (InvalidSoftwareUpdateFileException ex)
        {
            ex.printStackTrace();
            logger.error("unable to read update package: "
                    + ex.getMessage());
            return;            
        }

        // Returns null when the package has no configuration for this hardware version, and that
        // case is handled just below.
        UpdateConfiguration updateConfig = 
            pkgInfo.getUpdateConfiguration(deviceHardwareVersion);

        if (updateConfig == null)
        {
            logger.error("No Update Config Found For " + deviceHardwareVersion);
            return;
        }

        /* get software upgrade actions */
        List<Action> actions = updateConfig.getActions();

        for (int i = 0; i < actions.size(); i++)
        {
            Action act = actions.get(i);

            // Only upgrade actions carry modules to flash. Any other action type in the list is
            // skipped in local mode.
            if (act instanceof UpgradeAction)
            {
                List<SoftwareModuleInfo> modules = 
                    ((UpgradeAction) act).getModuleList();

                for (int j = 0; j < modules.size(); j++)
                {
                    String cmd = null;
                    // Each module has its own try block, so a module that fails to convert or
                    // whose script cannot be started is logged and the loop moves on to the next
                    // module.
                    try
                    {                    
                        String moduleName = modules.get(j).getName();
                        String binFileName = mod2bin(modules.get(j).getFilename());
                        // This string is only used in log messages. The process itself is started
                        // from the argument array built by buildCommand.
                        cmd = updateScriptName 
                            + " " + moduleName
                            + " " + binFileName;

                        logger.info("Executing " + cmd);

                        // The script writes to this program's console, so a full pipe cannot block it.
                        Process proc = new ProcessBuilder(
                                buildCommand(updateScriptName, moduleName, binFileName)).inheritIO().start();
                        // Waiting here keeps the scripts from running at the same time. The
                        // script's exit status is not examined.
                        proc.waitFor();
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                        logger.error("unable to execute " + cmd);
                    }
                    catch (InterruptedException ex)
                    {
                        ex.printStackTrace();
                        logger.error("unable to execute " + cmd);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        logger.error(ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Splits the script name on whitespace so that it can carry its own leading arguments, then
     * appends each extra argument unsplit. For example, "sh flash.sh" with "app" and
     * "/tmp/app1.bin" gives [sh, flash.sh, app, /tmp/app1.bin], so a bin path containing spaces
     * stays one argument.
     */
    private static String[] buildCommand(String scriptName, String... args)
    {
        List<String> command = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(scriptName);
        while (st.hasMoreTokens())
        {
            command.add(st.nextToken());
        }
        for (String arg : args)
        {
            command.add(arg);
        }
        return command.toArray(new String[command.size()]);
    }

    /**
     * A package fits when its device name matches the connected device, ignoring case, and it has
     * a configuration for the device's hardware version.
     */
    private static boolean isValidUpdatePackage(UpdatePackageInfo pkgInfo, 
            String device, String deviceHardwareConfig)
    {
        if (pkgInfo.getDevice().equalsIgnoreCase(device)
                && pkgInfo.getUpdateConfiguration(deviceHardwareConfig) != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Network mode: connects to hostName, finds a package for the connected device, supplies a
     * license when the configuration has encrypted modules, then runs the update through the
     * controller.
     */
    private static void doNetworkUpgrade(String hostName,
            String updateFileName, String licenseFileName, String protocol)
    {
        boolean isTcpFlag;

        if (hostName == null || updateFileName == null)
        {
            showUsage();
            return;
        }

        if (protocol == null)
        {
            showUsage();
            return;
        }

        // Only "tcp" or "udp" are accepted, in any case. Any other protocol value shows the usage
        // text and the method returns.
        if (protocol.equalsIgnoreCase("tcp"))
        {
            isTcpFlag = true;
        }
        else if (protocol.equalsIgnoreCase("udp"))
        {
            isTcpFlag = false;
        }
        else
        {
            showUsage();
            return;
        }

        SoftwareUpdateControllerHandler handler =
            new SoftwareUpdateControllerHandler();

        // The handler is registered as the listener, so controller callbacks, including the device
        // info used below, arrive on it.
        SoftwareUpdateController softwareUpdateController = 
            new SoftwareUpdateController(handler, "update.properties");
        
        softwareUpdateController.initDmtp(SoftwareUpdateController.ConnectionMode.Network, 
                hostName, false, isTcpFlag, true);

        // The flag is checked while holding the handler's lock before waiting. A notify sent
        // before this point is therefore not lost, because the flag is already true and no wait
        // happens.
        synchronized (handler)
        {
            if (!handler.deviceConnected)
            {
                try
                {
                    // Waits at most 5000 ms, once. If no device info has arrived by then, the
                    // check below ends the upgrade.
                    handler.wait(5000);
                }
                catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        if (!handler.deviceConnected)
        {
            logger.error("Unable to Connect to " + hostName);
            return;
        }

        /* updateFileName may contain the path to either a 
         * directory containing update file(s) or an update file.
         * Find the first update package that matches the
         * connected device and its hardware config.
         */

        File updateFile = null;
        File updateFileLocation = new File(updateFileName);
        UpdatePackageInfo pkgInfo = null;
        boolean updatePackageFound = false;

        // For a directory, files are tried in the order listFiles returns them, which is not
        // guaranteed. Only names ending in dlb or zip, in any case, are read, and the first one
        // that parses and fits the device wins.
        if (updateFileLocation.isDirectory())
        {
            File[] files = updateFileLocation.listFiles();

            for (int i = 0; i < files.length; i++)
            {
                updateFile = files[i];
                String fileName = updateFile.getName().toLowerCase();
                
                if (fileName.endsWith("dlb") 
                        || fileName.endsWith("zip"))
                {
                    try
                    {
                        pkgInfo = SoftwareUpdatePackageReader.read(updateFile);

                        if (pkgInfo != null
                            && isValidUpdatePackage(pkgInfo, 
                                    handler.connectedDeviceInfo.getDevice(), 
                                    handler.connectedDeviceInfo.getHardwareVersion()))
                        {
                            updatePackageFound = true;
                            break;
                        }
                    }
                    catch (InvalidSoftwareUpdateFileException ex)
                    {
                        // Unreadable packages in a directory are skipped silently, so one bad file
                        // does not stop the search.
                        continue;
                    }
                }
            }
        }
        else
        {
            try
            {
                pkgInfo = SoftwareUpdatePackageReader.read(updateFileLocation);
                if (pkgInfo != null
                    && isValidUpdatePackage(pkgInfo, 
                            handler.connectedDeviceInfo.getDevice(), 
                            handler.connectedDeviceInfo.getHardwareVersion()))
                {
                    updatePackageFound = true;
                    updateFile = updateFileLocation;
                }
            }
            catch (InvalidSoftwareUpdateFileException ex)
            {
                logger.error("Invalid Update Package: " + ex.getMessage());
            }
        }

        if (!updatePackageFound)
        {
            logger.info("Unable to find any suitable update package for " 
                    + hostName + " at " + updateFileLocation);
            return;
        }

        logger.info("Update File: " + updateFile.getName());
        logger.info(pkgInfo.toString());

        try
        {
            // The controller gets the same file that was matched above, so it works on the package
            // that was checked.
            softwareUpdateController.setUpdateFile(updateFile);
        }
        catch (InvalidSoftwareUpdateFileException ex)
        {
            ex.printStackTrace();
            return;
        }

        // Cannot be null here, because isValidUpdatePackage already required a configuration for
        // this hardware version.
        UpdateConfiguration updateConfig = pkgInfo.getUpdateConfiguration(
                handler.connectedDeviceInfo.getHardwareVersion());

        if (updateConfig.containsEncryptedModule())
        {
            logger.info("Update Package Contains Encrypted Modules");

            boolean licenseFileFound = false;

            if (licenseFileName != null)
            {
                // maybe they provided a directory containing license file(s)
                File licenseFile = null;
                File licenseFileLocation = new File(licenseFileName);
                // In a directory, the first xml or zip file the controller accepts is used. Any
                // exception from a setter means that file is skipped and the next one is tried.
                if (licenseFileLocation.isDirectory())
                {
                    logger.info("Looking for suitable license file under " 
                            + licenseFileName);
                    File[] files = licenseFileLocation.listFiles();

                    for (int i = 0; i < files.length; i++)
                    {
                        licenseFile = files[i];
                        String fileName = licenseFile.getName().toLowerCase();

                        try
                        {
                            if (fileName.endsWith("xml"))
                            {
                                softwareUpdateController.setLicenseFile(licenseFile);
                            }
                            else if (fileName.endsWith("zip"))
                            {
                                softwareUpdateController.setLicenseZipFile(licenseFile);
                            }
                            else
                            {
                                // Files that are neither xml nor zip are never offered to the
                                // controller.
                                continue;
                            }
                            logger.info("Upgrade License Found at " + fileName);
                            licenseFileFound = true;
                            break;
                        }
                        catch (Exception ex)
                        {
                            continue;
                        }
                    }
                }
                // just assume they provided a single license file
                else
                {
                    try
                    {
                        // Unlike the directory search, this suffix test is on the name exactly as
                        // given, without lowercasing.
                        if (licenseFileName.endsWith("xml"))
                        {
                            softwareUpdateController.setLicenseFile(licenseFileLocation);
                        }
                        else if (licenseFileName.endsWith("zip"))
                        {
                            softwareUpdateController.setLicenseZipFile(licenseFileLocation);
                        }
                        // Reached only when neither setter threw. The license exceptions below
                        // leave licenseFileFound false.
                        licenseFileFound = true;
                    }
                    catch (LicenseModuleMismatchException ex)
                    {
                        ex.printStackTrace();
                    }
                    catch (InvalidLicenseFileException ex)
                    {
                        ex.printStackTrace();
                    }
                    catch (LicenseNotFoundException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }

            if (!licenseFileFound)
            {
                // The controller's answer chooses between the two error messages, separating
                // "licenses exist but none for this device" from "no licenses at all".
                if (softwareUpdateController.sawLicenseForPackage())
                {
                    logger.error("Found licenses for this update package, but none for the connected device");
                }
                else
                {
                    logger.error("Did not find any licenses for this update package");
                }
                logger.error("Valid License File Not Found. Cannot Upgrade !!!");
                return;
            }
        }

        try
        {
            // Any exception from the update is logged as a failure. The success message is logged
            // only after doUpdate returns.
            softwareUpdateController.doUpdate();
            logger.info(hostName + " upgraded successfully to version " + pkgInfo.getVersion());
        }
        catch (Exception e)
        {
            logger.error("Failed To Upgrade " + hostName);
            logger.error(e);
        }
    }


    /**
     * Logs the accepted flags at error level. It is called whenever the mode or a required
     * argument is missing or invalid.
     */
    private static void showUsage()
    {
        logger.error("Please provide arguments as below:\n" +
            "\t -m mode: 'local' or 'network'\n" +
            "\t -n network_protocol: 'tcp' or 'udp' (required for network mode)\n"+
            "\t -f updatefile or directory where it may be found\n" +
            "\t -h hostname (required for network mode)\n" +
            "\t -d device_hardware_verion (required for local mode)\n" +
            "\t -l licenses or a directory where they may be found (Required for network mode)\n" +
            "\t -s scriptname (required for local mode)\n" +
            "\t -t tmpdir (optional location for extracting modules)\n"+
            "\t -p log4j properties file (optional)");
    }


    /**
     * Reads flags as name/value pairs, sets up mode-specific system properties, runs one upgrade
     * mode and then exits.
     */
    public static void main(String[] args)
    {
        String mode = null;
        String hostName = null;
        String updateFileName = null;
        String licenseFileName = null;
        String scriptName = null;
        String deviceHardwareVersion = null;
        String protocol = null;

        /* parse command line args; a flag with no value after it is ignored */
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            if (args[ i ].equalsIgnoreCase("-m"))
            {
                mode = args[ i + 1 ];
            }
            else if (args[ i ].equalsIgnoreCase("-n"))
            {
                protocol = args[ i + 1 ];
            }
            else if (args[ i ].equalsIgnoreCase("-h"))
            {
                hostName = args[ i + 1 ];
            }
            else if (args[ i ].equalsIgnoreCase("-f"))
            {
                updateFileName = args[ i + 1 ];
            }
            else if (args[ i ].equalsIgnoreCase("-l"))
            {
                licenseFileName = args[ i + 1 ];
            }
            else if (args[ i ].equalsIgnoreCase("-s"))
            {
                scriptName = args[ i + 1 ];
            }
            else if (args[ i ].equalsIgnoreCase("-d"))
            {
                deviceHardwareVersion = args[ i + 1 ];
            }
            else if (args[ i ].equalsIgnoreCase("-t"))
            {
                // Setting the temp directory during parsing, before either upgrade runs, makes the
                // bins from mod2bin go there.
                System.setProperty("java.io.tmpdir", args[ i + 1 ]);
            }
            else if (args[ i ].equalsIgnoreCase("-p"))
            {
                try
                {
                    // A log4j properties file that fails to load is ignored, and logging keeps its
                    // existing configuration.
                    PropertyConfigurator.configure(args[ i +1]);
                }
                catch (Exception ex)
                {
                }
            }
        }

        if (mode == null)
        {
            showUsage();
        }
        else if (mode.equalsIgnoreCase("network"))
        {
            // These controller timeouts are passed as system properties and apply to network mode
            // only.
            System.setProperty("action.connect.timeout", "60");
            System.setProperty("controller.getDeviceInfo.timeout", "60");
            System.setProperty("controller.restartDevice.timeout", "60");

            doNetworkUpgrade(hostName,
                    updateFileName, licenseFileName, protocol);
        }
        else if (mode.equalsIgnoreCase("local"))
        {
            doLocalUpgrade(deviceHardwareVersion, updateFileName, scriptName);
        }
        else
        {
            showUsage();
        }

        // Always exits with status 0, even after a failure. Exiting also ends the JVM regardless
        // of other running threads and runs the temp-file deletions registered by mod2bin.
        System.exit(0);
    }
    
    /**
     * Listener that logs controller events and hands the connected device's info to
     * doNetworkUpgrade through its two fields. The handler object itself is the monitor that the
     * connect wait and the notify use.
     */
    private static class SoftwareUpdateControllerHandler 
        implements SoftwareUpdateControllerListener
    {
        /**
         * Written under the handler's lock and read by doNetworkUpgrade to decide whether the
         * connection succeeded.
         */
        protected boolean deviceConnected = false;
        /**
         * Stays null until device info arrives. doNetworkUpgrade reads it only after
         * deviceConnected is true.
         */
        protected DeviceInfo connectedDeviceInfo = null;

        public void overallProgress(int percentageDone)
        {
            logger.info("SoftwareUpdateControllerHandler.overallProgress: percentageDone = "
                    + percentageDone);
        }

        public void stepCompleted()
        {
            logger.debug("SoftwareUpdateControllerHandler.stepCompleted");
        }

        public void stepProgress(int percentageDone)
        {
            logger.debug("SoftwareUpdateControllerHandler.stepProgress: percentageDone = "
                    + percentageDone);
        }

        public void stepStarted(String stepName)
        {
            logger.debug("SoftwareUpdateControllerHandler.stepStarted: stepName = "
                    + stepName);
        }

        public void updateCompleted()
        {
            logger.info("SoftwareUpdateControllerHandler.updateCompleted");
        }

        public void updateFailed()
        {
            logger.debug("SoftwareUpdateTest$SoftwareUpdateControllerHandler.updateFailed");
        }

        public void updateStarted()
        {
            logger.debug("SoftwareUpdateTest$SoftwareUpdateControllerHandler.updateStarted");
        }

        public void connectingToDevice()
        {
            logger.debug("Connecting to device");
        }

        public void deviceConnected()
        {
            logger.debug("SoftwareUpdateTest$SoftwareUpdateControllerHandler.deviceConnected");
        }

        public void deviceDisconnected()
        {
            logger.debug("SoftwareUpdateTest$SoftwareUpdateControllerHandler.deviceDisconnected");
        }

        public void gettingDeviceInfo()
        {
            logger.debug("SoftwareUpdateTest$SoftwareUpdateControllerHandler.gettingDeviceInfo");
        }

        public void deviceInfoReceived(DeviceInfo deviceInfo)
        {
            // Stored before the flag is set, so the waiting thread finds the device info assigned
            // once it sees deviceConnected.
            connectedDeviceInfo = deviceInfo;
            logger.info("Connected To " + deviceInfo.getDevice()
                + ", Software Version: " + deviceInfo.getSoftwareVersion() 
                + ", Hardware Configuration: " + deviceInfo.getHardwareVersion());
            // Sets the flag and wakes the thread waiting in doNetworkUpgrade, using the same
            // monitor that thread waits on.
            synchronized (this)
            {
                deviceConnected = true;
                this.notify();
            }
        }

        /**
         * Only a fixed debug line is logged. The warning text itself is not written out.
         */
        public void warningMessage(String warningMessage)
        {
            logger.debug("SoftwareUpdateTest$SoftwareUpdateControllerHandler.warningMessage");
        }
    }
}

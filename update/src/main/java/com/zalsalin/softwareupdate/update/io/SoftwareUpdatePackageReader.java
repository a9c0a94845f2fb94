/*
 * Reads a software update package, which is a zip archive holding an XML manifest and the module
 * files it names, and turns it into an UpdatePackageInfo. The manifest entry is found by
 * getSoftwareUpdateManifestZipEntry and unmarshalled through one shared JAXB unmarshaller that
 * knows both schema versions. The type of the resulting root object picks the 2005/03 or the
 * 2006/06 processor. Each processor extracts module files into a temporary directory, builds
 * SoftwareModuleInfo records and Action lists grouped into UpdateConfiguration objects, and closes
 * the zip file itself. getTargetDevice and getPackageId read the same manifest only for one header
 * field and close the archive in a finally block.
 */
package com.zalsalin.softwareupdate.update.io;

import com.zalsalin.softwareupdate.update.controller.actions.Action;
import com.zalsalin.softwareupdate.update.controller.actions.ConnectAction;
import com.zalsalin.softwareupdate.update.controller.actions.RestartAction;
import com.zalsalin.softwareupdate.update.controller.actions.ReupgradeAction;
import com.zalsalin.softwareupdate.update.controller.actions.UpgradeAction;
import com.zalsalin.softwareupdate.update.controller.actions.WaitAction;
import com.zalsalin.softwareupdate.update.controller.actions.WarnAction;
import com.zalsalin.softwareupdate.update.info.SoftwareModuleInfo;
import com.zalsalin.softwareupdate.update.info.UpdateConfiguration;
import com.zalsalin.softwareupdate.update.info.UpdatePackageInfo;
import com.zalsalin.softwareupdate.update.io.exception.InvalidSoftwareUpdateFileException;
import com.zalsalin.softwareupdate.update.util.TempDir;
import com.zalsalin.xml._2005._03.dolbysoftwareupdate.ActionListType;
import com.zalsalin.xml._2005._03.dolbysoftwareupdate.DolbySoftwareUpdate;
import com.zalsalin.xml._2005._03.dolbysoftwareupdate.Module;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every member is static; the only state kept between calls is the logger and the shared
 * unmarshaller.
 */
public class SoftwareUpdatePackageReader {

    private static final Log logger = LogFactory.getLog(SoftwareUpdatePackageReader.class);
    /**
     * Built once by the static initializer and reused by every call. JAXB unmarshallers are not
     * required to be thread-safe, so unmarshallDolbySoftwareUpdate locks on this object around
     * each use.
     */
    private static Unmarshaller unmarshaller;

    static {
        try {
            // The colon-separated context path puts both generated schema packages into one
            // context. A single unmarshaller therefore returns whichever version's root class
            // matches the document.
            JAXBContext jaxbContext = JAXBContext.newInstance("com.zalsalin.xml._2005._03.dolbysoftwareupdate" +
                                                              ":com.zalsalin.xml._2006._06.dolbysoftwareupdate");
            unmarshaller = jaxbContext.createUnmarshaller();
        } catch (JAXBException e) {
            // The exception is only logged, not rethrown, so loading the class still completes.
            logger.error("failed initializing JAXB parser/unmarshaller for software update schemas", e);
        }
    }

    /**
     * Order matters here: the manifest is located before any temporary directory is made. The zip
     * file must stay open until the version processor has extracted the modules, and that
     * processor closes it. If the manifest unmarshals to neither root class, null is returned.
     */
    public static UpdatePackageInfo read(File updateFile) throws InvalidSoftwareUpdateFileException {
        logger.debug("SoftwareUpdateController.validateUpdateFile");

        // Starts as null so the catch block can tell whether the ZipFile constructor got far
        // enough to need closing.
        ZipFile  zipFile = null;
        ZipEntry manifestZipEntry;
        try {
            // A file that cannot be read, or is not a zip archive, surfaces here as an
            // IOException; ZipException is a subclass of it.
            zipFile = new ZipFile(updateFile);
            // Only IOException is caught below. A package without any manifest candidate throws
            // InvalidSoftwareUpdateFileException straight from this lookup.
            manifestZipEntry = getSoftwareUpdateManifestZipEntry(zipFile);
        } catch (IOException e) {
            logger.error("Failed unzipping update file.", e);
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e1) {
                    logger.error("Failed trying to close zip file: " + zipFile + ".", e1);
                }
            }
            throw new InvalidSoftwareUpdateFileException("Failed unpacking software update file.", e);
        }


        File tempDir;
        try {
            // All module files of this package are extracted under this directory.
            tempDir = TempDir.createGeneratedName("dlb");
            // deleteOnExit removes a directory only if it is empty by then. Deletion runs in
            // reverse registration order, so the module files registered later are removed before
            // this directory.
            tempDir.deleteOnExit();
            logger.debug("tempDir = " + tempDir);
        } catch (IOException e) {
            logger.error("failed creating temporary directory for unpacking module files", e);
            throw new InvalidSoftwareUpdateFileException("Failed creating temporary directory for unpacking module files.",
                                                         e);
        }


        UpdatePackageInfo updatePackageInfo = null;
        try {
            // The returned stream is closed together with the ZipFile, which the version processor
            // closes.
            InputStream softwareUpdateInputStream = zipFile.getInputStream(manifestZipEntry);
            Object dolbySoftwareUpdateObject = unmarshallDolbySoftwareUpdate(softwareUpdateInputStream);
            // The Java type of the root object identifies the schema version. The imported,
            // unqualified root class is the 2005/03 format, and the fully qualified one below is
            // 2006/06.
            if (dolbySoftwareUpdateObject instanceof DolbySoftwareUpdate) {
                updatePackageInfo = processDolbySoftwareUpdate2005_03((DolbySoftwareUpdate) dolbySoftwareUpdateObject,
                                                                      tempDir, zipFile);
            } else if (dolbySoftwareUpdateObject instanceof
                    com.zalsalin.xml._2006._06.dolbysoftwareupdate.DolbySoftwareUpdate) {
                updatePackageInfo =
                        processDolbySoftwareUpdate2006_06((com.zalsalin.xml._2006._06.dolbysoftwareupdate.DolbySoftwareUpdate)dolbySoftwareUpdateObject,
                                                          tempDir, zipFile);
            }
        } catch (IOException e) {
            logger.error("Failed getting input stream for zip entry.", e);
            throw new InvalidSoftwareUpdateFileException("Failed reading Software Update package.");
        }

        return updatePackageInfo;
    }


    /**
     * Opens the package only to read the device field of the manifest. No temporary directory is
     * made and no module is extracted. Returns null when the root object is neither schema type.
     */
    public static String getTargetDevice(File updateFile) throws InvalidSoftwareUpdateFileException {

        ZipFile zipFile = null;
        try {
            ZipEntry zipEntry;
            try {
                zipFile = new ZipFile(updateFile);
                zipEntry = getSoftwareUpdateManifestZipEntry(zipFile);
            } catch (IOException e) {
                logger.error("Failed unzipping update file.", e);
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException e1) {
                        logger.error("Failed trying to close zip file: " + zipFile + ".", e1);
                    }
                    // Cleared so the finally block below does not close the archive a second time.
                    zipFile = null;
                }
                throw new InvalidSoftwareUpdateFileException("Failed unpacking software update file.", e);
            }

            try {
                InputStream softwareUpdateInputStream = zipFile.getInputStream(zipEntry);
                Object dolbySoftwareUpdateObject = unmarshallDolbySoftwareUpdate(softwareUpdateInputStream);
                if (dolbySoftwareUpdateObject instanceof DolbySoftwareUpdate) {
                    // The archive is still closed by the finally block after this return.
                    return ((DolbySoftwareUpdate)dolbySoftwareUpdateObject).getDevice();
                } else if (dolbySoftwareUpdateObject instanceof
                        com.zalsalin.xml._2006._06.dolbysoftwareupdate.DolbySoftwareUpdate) {
                    return ((com.zalsalin.xml._2006._06.dolbysoftwareupdate.DolbySoftwareUpdate)dolbySoftwareUpdateObject).getDevice();
                }
            } catch (IOException e) {
                logger.error("Failed getting input stream for zip entry.", e);
                throw new InvalidSoftwareUpdateFileException("Failed reading Software Update package.");
            }
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    logger.error("Failed trying to close zip file: " + zipFile + ".", e);
                }
            }
        }

        return null;
    }

    /**
     * Same open, unmarshal and close sequence as getTargetDevice, but reads the package id field
     * instead.
     */
    public static String getPackageId(File updateFile) throws InvalidSoftwareUpdateFileException {

        ZipFile zipFile = null;
        try {
            ZipEntry zipEntry;
            try {
                zipFile = new ZipFile(updateFile);
                zipEntry = getSoftwareUpdateManifestZipEntry(zipFile);
            } catch (IOException e) {
                logger.error("Failed unzipping update file.", e);
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException e1) {
                        logger.error("Failed trying to close zip file: " + zipFile + ".", e1);
                    }
                    zipFile = null;
                }
                throw new InvalidSoftwareUpdateFileException("Failed unpacking software update file.", e);
            }

            try {
                InputStream softwareUpdateInputStream = zipFile.getInputStream(zipEntry);
                Object dolbySoftwareUpdateObject = unmarshallDolbySoftwareUpdate(softwareUpdateInputStream);
                if (dolbySoftwareUpdateObject instanceof DolbySoftwareUpdate) {
                    return ((DolbySoftwareUpdate)dolbySoftwareUpdateObject).getId();
                } else if (dolbySoftwareUpdateObject instanceof
                        com.zalsalin.xml._2006._06.dolbysoftwareupdate.DolbySoftwareUpdate) {
                    return ((com.zalsalin.xml._2006._06.dolbysoftwareupdate.DolbySoftwareUpdate)dolbySoftwareUpdateObject).getId();
                }
            } catch (IOException e) {
                logger.error("Failed getting input stream for zip entry.", e);
                throw new InvalidSoftwareUpdateFileException("Failed reading Software Update package.");
            }
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    logger.error("Failed trying to close zip file: " + zipFile + ".", e);
                }
            }
        }

        return null;
    }

    /**
     * Tries three lookups in turn: "manifest.xml" at the archive root, then an entry named after
     * the archive's base name, then any entry ending in ".xml". Only when all three miss does it
     * throw.
     */
    public static ZipEntry getSoftwareUpdateManifestZipEntry(ZipFile zipFile) throws InvalidSoftwareUpdateFileException {
        // getEntry matches the full entry name exactly, so a manifest.xml inside a subdirectory is
        // not found by this lookup.
        ZipEntry zipEntry = zipFile.getEntry("manifest.xml");
        if (zipEntry == null) {
            // try to find the entry using the zip file base name
            String softwareUpdateFilename = zipFile.getName();
            // getName returns the path the ZipFile was opened with. For /pkgs/update-1.2.zip the
            // separator index is 5 and the dot index is 15, so the substring is "update-1.2" and
            // the lookup is "update-1.2.xml".
            int indexOfLastPathSeparator = softwareUpdateFilename.lastIndexOf(File.separatorChar);
            // A dot that sits only in a directory name, as in /a.b/pkg, lies before the last
            // separator. It fails the test below, so the whole base name "pkg" is used.
            int indexOfExtension = softwareUpdateFilename.lastIndexOf('.');
            // A name without an extension is taken whole.
            if (indexOfExtension <= indexOfLastPathSeparator) {
                indexOfExtension = softwareUpdateFilename.length();
            }
            softwareUpdateFilename = softwareUpdateFilename.substring(indexOfLastPathSeparator + 1, indexOfExtension);
            softwareUpdateFilename += ".xml";
            // The base-name entry is looked up at the archive root only.
            zipEntry = zipFile.getEntry(softwareUpdateFilename);
        }
        if (zipEntry == null) {
            // last resort is to take the last *.xml entry found in the zip file
            Enumeration entries = zipFile.entries();
            // The loop does not stop at the first match, so the match latest in the archive's
            // entry order wins. It can pick an entry in a subdirectory such as docs/readme.xml.
            // The suffix test is case-sensitive, so ".XML" is skipped.
            while (entries.hasMoreElements()) {
                ZipEntry zEntry = (ZipEntry)entries.nextElement();
                if (zEntry.getName().endsWith(".xml")) {
                    zipEntry = zEntry;
                }
            }
        }
        if (zipEntry == null) {
            throw new InvalidSoftwareUpdateFileException("Failed to find update file manifest.");
        }
        return zipEntry;
    }

    /**
     * Returns whatever root object JAXB produces, and the callers test its type. The stream is not
     * closed here.
     */
    private static Object unmarshallDolbySoftwareUpdate(InputStream softwareUpdateInputStream) throws
                                                                                               InvalidSoftwareUpdateFileException {
        Object result = null;

        // Serializes all callers on the one shared unmarshaller, so concurrent reads of different
        // packages wait for each other only during parsing.
        synchronized (unmarshaller) {
            try {
                result = unmarshaller.unmarshal(softwareUpdateInputStream);
            } catch (JAXBException e) {
                logger.warn("Failed to unmarshall software update XML document.", e);
                // Malformed XML, or a root element from neither schema, ends up here and is
                // reported as an invalid package.
                throw new InvalidSoftwareUpdateFileException("Failed unmarshalling software update XML document.", e);
            }
        }

        return result;
    }

    /**
     * The 2005/03 format has one flat action list, so a single UpdateConfiguration is built.
     * Module files are extracted while handling each UPGRADE action, in document order.
     */
    private static UpdatePackageInfo processDolbySoftwareUpdate2005_03(DolbySoftwareUpdate dolbySoftwareUpdate,
                                                                       File tempDir, ZipFile zipFile) throws
                                                                                                      InvalidSoftwareUpdateFileException {
        logger.debug("SoftwareUpdatePackageReader.unmarshallDolbySoftwareUpdate2005_03");
        List<Action> actionList = new ArrayList<Action>();
        List moduleActions = dolbySoftwareUpdate.getAction();
        for (final Object moduleAction : moduleActions) {
            com.zalsalin.xml._2005._03.dolbysoftwareupdate.Action action = (com.zalsalin.xml._2005._03.dolbysoftwareupdate.Action)moduleAction;
            ActionListType actionType = action.getType();
            if (actionType == ActionListType.WAIT) {
                String argument = action.getArgument();
                // Integer.valueOf throws NumberFormatException for a non-numeric or missing
                // argument. That exception is unchecked and is not caught in this class.
                int timeout = Integer.valueOf(argument);
                actionList.add(new WaitAction(timeout));
            } else if (actionType == ActionListType.UPGRADE) {
                // unzip all associated module files
                List<SoftwareModuleInfo> moduleInfoList = new ArrayList<SoftwareModuleInfo>();
                List modules = action.getModule();
                for (final Object moduleObject : modules) {
                    Module module = (Module)moduleObject;
                    // The manifest's filename must equal an entry name exactly, including any
                    // directory part.
                    ZipEntry zipEntry = zipFile.getEntry(module.getFilename());
                    if (zipEntry == null) {
                        throw new InvalidSoftwareUpdateFileException("Module file missing from package: " + module.getFilename());
                    }

                    InputStream is = null;
                    BufferedOutputStream bos = null;
                    long startTimestamp = System.currentTimeMillis();
                    logger.debug("unzipping module file " + zipEntry.getName());
                    File tempFile;
                    try {
                        is = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                        // The entry name may contain directories, and none are created here. If
                        // the parent is missing, FileOutputStream fails with an IOException, which
                        // is reported as a failed unpack.
                        tempFile = new File(tempDir, zipEntry.getName());
                        tempFile.deleteOnExit();
                        // refuse entry names that would resolve outside the temporary directory
                        if (!tempFile.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator)) {
                            // Example: with temporary directory /tmp/d1, an entry named ../x.bin
                            // canonicalizes to /tmp/x.bin and is rejected. The appended separator
                            // also keeps /tmp/d10/x from passing the prefix test for /tmp/d1.
                            throw new IOException("Module file outside temporary directory: " + zipEntry.getName());
                        }
                        FileOutputStream fos = new FileOutputStream(tempFile);
                        bos = new BufferedOutputStream(fos);
                        // Copies in 16 KB chunks. A blocking read with a non-empty buffer returns
                        // -1 only at the end of the entry, which ends the loop.
                        byte[] buffer = new byte[16384];
                        int readLength;
                        while ((readLength = is.read(buffer)) > 0) {
                            bos.write(buffer, 0, readLength);
                        }
                    } catch (IOException e) {
                        logger.debug("failed unpacking module files.", e);
                        throw new InvalidSoftwareUpdateFileException("Failed unpacking module files.", e);
                    } finally {
                        try {
                            // bos is closed first, which flushes the last buffered bytes into the
                            // temporary file before the source stream is closed.
                            if (bos != null) {
                                bos.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException e) {
                            logger.debug("an exception occured while unpacking the module files", e);
                        }
                    }
                    long endTimestamp = System.currentTimeMillis();
                    logger.debug("done unzipping module file; took: " + (endTimestamp - startTimestamp) + "ms");

                    // The module id must be "urn:uuid:" followed by a UUID; the prefix length is
                    // 9. So "urn:uuid:123e4567-e89b-12d3-a456-426614174000" yields that UUID. A
                    // malformed value makes UUID.fromString throw IllegalArgumentException.
                    UUID uuid = UUID.fromString(module.getModuleId().substring("urn:uuid:".length()));
                    // The record points at the extracted temporary file rather than the zip entry,
                    // so it stays usable after the archive is closed.
                    SoftwareModuleInfo softwareModuleInfo = new SoftwareModuleInfo(module.getName(),
                                                                                   module.getDescription(),
                                                                                   module.getVersion(),
                                                                                   module.getType().value(),
                                                                                   module.getSize(),
                                                                                   tempFile.getPath(),
                                                                                   uuid,
                                                                                   module.isEncrypted());
                    moduleInfoList.add(softwareModuleInfo);
                }
                // Each UPGRADE element becomes one UpgradeAction carrying all of its modules in
                // document order.
                UpgradeAction upgradeAction = new UpgradeAction(moduleInfoList);
                actionList.add(upgradeAction);
            } else if (actionType == ActionListType.REBOOT) {
                actionList.add(new RestartAction());
            } else {
                // Only WAIT, UPGRADE and REBOOT produce actions in this format; any other type is
                // dropped with a warning.
                logger.warn("ignoring unhandled action type: " + actionType);
            }
        }

        try {
            // All extraction is finished by this point, so the archive is no longer needed. A
            // failure to close is only logged.
            zipFile.close();
        } catch (IOException e) {
            logger.error("Failed trying to close zip file: " + zipFile + ".");
        }

        // The one configuration instance is shared by every key below, so all of them map to the
        // same action list.
        UpdateConfiguration updateConfiguration = new UpdateConfiguration(actionList);
        Map<String, UpdateConfiguration> updateConfigurations = new HashMap<String, UpdateConfiguration>();
        // Registers the single configuration under seven fixed keys, so a lookup by any of these
        // strings finds it.
        updateConfigurations.put("DSP100-0 CAT904-1", updateConfiguration);
        updateConfigurations.put("DSP100-1 CAT904-1", updateConfiguration);
        updateConfigurations.put("DSP100-2 CAT904-1", updateConfiguration);
        updateConfigurations.put("DSP100-3 CAT904-1", updateConfiguration);
        updateConfigurations.put("0x11", updateConfiguration);
        updateConfigurations.put("0x21", updateConfiguration);
        updateConfigurations.put("UNKNOWN", updateConfiguration);

        String name = dolbySoftwareUpdate.getName();
        String description = dolbySoftwareUpdate.getDescription();
        String device = dolbySoftwareUpdate.getDevice();
        // The manifest's issue date is converted to a java.util.Calendar for UpdatePackageInfo.
        Calendar issueDate = dolbySoftwareUpdate.getIssueDate().toGregorianCalendar();
        String id = dolbySoftwareUpdate.getId();

        // This format has no version field, so the constructor without a version is used.
        return new UpdatePackageInfo(name, description, device, issueDate, id, updateConfigurations);
    }

    /**
     * Works in two passes. First it extracts every module listed in the manifest and indexes it by
     * UUID. Then each configuration's UPGRADE actions refer to those modules by id, so one
     * extracted file can serve several configurations.
     */
    private static UpdatePackageInfo processDolbySoftwareUpdate2006_06(com.zalsalin.xml._2006._06.dolbysoftwareupdate.DolbySoftwareUpdate dolbySoftwareUpdate,
                                                                       File tempDir, ZipFile zipFile) throws
                                                                                                      InvalidSoftwareUpdateFileException {
        logger.debug("SoftwareUpdatePackageReader.unmarshallDolbySoftwareUpdate2006_06");
        Map<String, UpdateConfiguration> updateConfigurations = new HashMap<String, UpdateConfiguration>();
        // Keyed by the parsed module UUID. If two modules share an id, the later one replaces the
        // earlier in the map, although both files are still extracted.
        Map<UUID, SoftwareModuleInfo> softwareModuleMap = new HashMap<UUID, SoftwareModuleInfo>();

        List moduleList = dolbySoftwareUpdate.getModules().getModule();
        for (final Object aModuleList : moduleList) {
            com.zalsalin.xml._2006._06.dolbysoftwareupdate.Module module = (com.zalsalin.xml._2006._06.dolbysoftwareupdate.Module)aModuleList;
            ZipEntry zipEntry = zipFile.getEntry(module.getFilename());
            if (zipEntry == null) {
                throw new InvalidSoftwareUpdateFileException("Module file missing from package: " + module.getFilename());
            }

            InputStream is = null;
            BufferedOutputStream bos = null;
            long startTimestamp = System.currentTimeMillis();
            logger.debug("unzipping module file " + zipEntry.getName());
            File tempFile;
            try {
                is = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                // Uses the same temporary-file naming and containment check as the 2005/03
                // processor.
                tempFile = new File(tempDir, zipEntry.getName());
                tempFile.deleteOnExit();
                // refuse entry names that would resolve outside the temporary directory
                if (!tempFile.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Module file outside temporary directory: " + zipEntry.getName());
                }
                // A missing parent directory for a nested entry name makes this constructor throw,
                // which is reported as a failed unpack.
                FileOutputStream fos = new FileOutputStream(tempFile);
                bos = new BufferedOutputStream(fos);
                byte[] buffer = new byte[16384];
                int readLength;
                while ((readLength = is.read(buffer)) > 0) {
                    bos.write(buffer, 0, readLength);
                }
            } catch (IOException e) {
                logger.debug("failed unpacking module files.", e);
                throw new InvalidSoftwareUpdateFileException("Failed unpacking module files.", e);
            } finally {
                try {
                    if (bos != null) {
                        // Closing bos flushes the remaining buffered bytes into the module file.
                        bos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    logger.debug("an exception occured while unpacking the module files", e);
                }
            }
            long endTimestamp = System.currentTimeMillis();
            logger.debug("done unzipping module file; took: " + (endTimestamp - startTimestamp) + "ms");

            // Same "urn:uuid:" prefix stripping as the 2005/03 path. This UUID is the key that
            // upgrade actions match against later.
            UUID uuid = UUID.fromString(module.getModuleId().substring("urn:uuid:".length()));
            SoftwareModuleInfo softwareModuleInfo = new SoftwareModuleInfo(module.getName(),
                                                                           module.getDescription(),
                                                                           module.getVersion(),
                                                                           module.getType().value(),
                                                                           module.getSize(),
                                                                           tempFile.getPath(),
                                                                           uuid,
                                                                           module.isEncrypted());
            softwareModuleMap.put(uuid, softwareModuleInfo);
        }
        // The guard avoids building the log strings when debug output is off.
        if (logger.isDebugEnabled()) {
            logger.debug("software modules found:");
            for (final Map.Entry<UUID, SoftwareModuleInfo> entry : softwareModuleMap.entrySet()) {
                SoftwareModuleInfo softwareModuleInfo = entry.getValue();
                logger.debug(entry.getKey() + " -> " + softwareModuleInfo.getName());
            }
        }

        List configurationList = dolbySoftwareUpdate.getConfigurations().getConfiguration();
        for (final Object aConfigurationList : configurationList) {
            com.zalsalin.xml._2006._06.dolbysoftwareupdate.DolbySoftwareUpdate.Configurations.Configuration configurationType =
                    (com.zalsalin.xml._2006._06.dolbysoftwareupdate.DolbySoftwareUpdate.Configurations.Configuration)aConfigurationList;
            // Each configuration's dependency string is its key in updateConfigurations. If two
            // configurations share a string, HashMap.put keeps the later one.
            String dependencyString = configurationType.getDependency();

            List<Action> actionList = new ArrayList<Action>();
            List moduleActions = configurationType.getAction();
            for (final Object moduleAction : moduleActions) {
                com.zalsalin.xml._2006._06.dolbysoftwareupdate.Action action = (com.zalsalin.xml._2006._06.dolbysoftwareupdate.Action)moduleAction;
                com.zalsalin.xml._2006._06.dolbysoftwareupdate.ActionListType actionType = action.getType();
                if (actionType == com.zalsalin.xml._2006._06.dolbysoftwareupdate.ActionListType.WAIT) {
                    String argument = action.getArgument();
                    // As in the 2005/03 path, a non-numeric argument throws an unchecked
                    // NumberFormatException.
                    int timeout = Integer.valueOf(argument);
                    actionList.add(new WaitAction(timeout));
                } else if (actionType == com.zalsalin.xml._2006._06.dolbysoftwareupdate.ActionListType.UPGRADE) {
                    // In this format an UPGRADE action names exactly one module, so each
                    // UpgradeAction wraps a one-element list.
                    List<SoftwareModuleInfo> moduleInfoList = new ArrayList<SoftwareModuleInfo>();
                    // The id must name a module from the modules list; an unknown UUID makes the
                    // package invalid.
                    UUID moduleUuid = UUID.fromString(action.getModuleId().substring("urn:uuid:".length()));
                    // The same SoftwareModuleInfo object is reused wherever the module id appears,
                    // across actions and configurations.
                    SoftwareModuleInfo softwareModuleInfo = softwareModuleMap.get(moduleUuid);
                    if (softwareModuleInfo == null) {
                        throw new InvalidSoftwareUpdateFileException("Unknown module id in upgrade action: " + action.getModuleId());
                    }
                    moduleInfoList.add(softwareModuleInfo);
                    UpgradeAction upgradeAction = new UpgradeAction(moduleInfoList);
                    actionList.add(upgradeAction);
                } else if (actionType == com.zalsalin.xml._2006._06.dolbysoftwareupdate.ActionListType.REBOOT) {
                    actionList.add(new RestartAction());
                } else if (actionType == com.zalsalin.xml._2006._06.dolbysoftwareupdate.ActionListType.REUPGRADE) {
                    // REUPGRADE and CONNECT take no argument from the manifest.
                    actionList.add(new ReupgradeAction());
                } else if (actionType == com.zalsalin.xml._2006._06.dolbysoftwareupdate.ActionListType.CONNECT) {
                    actionList.add(new ConnectAction());
                } else if (actionType == com.zalsalin.xml._2006._06.dolbysoftwareupdate.ActionListType.WARN) {
                    String argument = action.getArgument();
                    // The argument text is passed to the warning action unchanged.
                    actionList.add(new WarnAction(argument));
                } else {
                    // Unknown action types are dropped with a warning, so that configuration's
                    // list simply lacks them.
                    logger.warn("ignoring unhandled action type: " + actionType);
                }
            }

            UpdateConfiguration updateConfiguration = new UpdateConfiguration(actionList);
            updateConfigurations.put(dependencyString, updateConfiguration);

        }

        try {
            // Closed only after both passes, because the configuration pass needs no archive
            // access but the module pass does.
            zipFile.close();
        } catch (IOException e) {
            logger.error("Failed trying to close zip file: " + zipFile + ".");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("configurations found:");
            for (final Map.Entry<String, UpdateConfiguration> entry : updateConfigurations.entrySet()) {
                logger.debug(entry.getKey());
                logger.debug("  actions for this configuration:");
                UpdateConfiguration updateConfiguration = entry.getValue();
                // Logs each action's own description, so the debug output shows the resolved list
                // for every dependency key.
                for (final Action action : updateConfiguration.getActions()) {
                    logger.debug("  " + action.getDescription());
                }
            }
        }


        String name = dolbySoftwareUpdate.getName();
        String description = dolbySoftwareUpdate.getDescription();
        String version = dolbySoftwareUpdate.getVersion();
        String device = dolbySoftwareUpdate.getDevice();
        Calendar issueDate = dolbySoftwareUpdate.getIssueDate().toGregorianCalendar();
        String id = dolbySoftwareUpdate.getId();
        // Unlike the 2005/03 path, this format carries a version, which is passed on to
        // UpdatePackageInfo.
        return new UpdatePackageInfo(name, description, version, device, issueDate, id, updateConfigurations);
    }

}

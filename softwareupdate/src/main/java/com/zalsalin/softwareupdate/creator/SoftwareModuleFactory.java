/*
 * Builds software module files from numbered properties. For index 0, 1, 2 and so on, it reads
 * keys of the form module<n>.<attribute> and fills unset attributes with defaults. It then
 * constructs a RealSoftwareModuleFile, asks it to write its output file and collects each module
 * that wrote successfully. Scanning stops at the first index without a name key, or once as many
 * recognized keys have been read as the Properties object holds. A module whose write fails is
 * logged and skipped, and later indexes are still processed.
 */
package com.zalsalin.softwareupdate.creator;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.logging.LogFactory;

public final class SoftwareModuleFactory
{
  /**
   * Prefix joined with the module index and one of the suffixes below; for example module + 0 +
   * .version gives the key module0.version.
   */
  private static final String MODULE_KEY                   = "module";

  /**
   * Attribute suffixes are matched exactly and case-sensitively, so property files must spell each
   * one as written here, including the capital V in .hardwareVersion.
   */
  private static final String MODULE_HEADERVERSION_KEY     = ".headerversion";
  private static final String MODULE_PRODUCTNAME_KEY       = ".productname";
  private static final String MODULE_NAME_KEY              = ".name";
  private static final String MODULE_INFILENAME_KEY        = ".inputfilename";
  private static final String MODULE_OUTFILENAME_KEY       = ".outputfilename";
  private static final String MODULE_VERSION_KEY           = ".version";
  private static final String MODULE_FILETYPE_KEY          = ".filetype";
  private static final String MODULE_DESTPROC_KEY          = ".destinationprocessor";
  private static final String MODULE_FILEDESC_KEY          = ".filecontentsdecsriptor";
  private static final String MODULE_ENCTYPE_KEY           = ".encryptiontype";
  private static final String MODULE_HWVERSION_KEY         = ".hardwareVersion";
  private static final String MODULE_STARTADDRESS_KEY      = ".startaddress";
  private static final String MODULE_COMPRESSIONTYPE_KEY   = ".compressiontype";
  private static final String MODULE_PARTITIONSIZE_KEY     = ".partitionsize";
  private static final String MODULE_RESERVED_KEY          = ".reserved";
  private static final String MODULE_UUID_KEY              = ".uuid";

  /**
   * Returns a raw list of RealSoftwareModuleFile objects in index order; an empty Properties
   * yields an empty list because the loop condition fails at once.
   */
  public static ArrayList
      createModules( Properties settings )
  {
    ArrayList rv = new ArrayList();
    int count = 0;
    // Counts only recognized keys that were actually read, so unrelated keys in settings are never
    // counted and the loop then ends through the missing-name break instead. Example:
    // module0.name, module0.version and module1.name give size 3; after module0 the count is 2,
    // after module1 it is 3, so module2 is never probed.
    int keys_processed = 0;
    while (keys_processed < settings.size())
    {
      //set up module attributes
      String name = "";
      String productName = "";
      String inputFileName = "";
      String outputFileName = "";
      // Defaults apply when a key is absent; destProc and fileDesc fall back to "0", name,
      // productName, file names and hwVersion to empty strings, and UUID stays null.
      String headerVersion = SoftwareModuleStream.HEADER_VERSION;
      String encryptionType = SoftwareModuleStream.DEFAULT_ENCRYPTION_TYPE;
      String compressionType = SoftwareModuleStream.DEFAULT_COMPRESSION_TYPE;
      String flags = SoftwareModuleStream.DEFAULT_RESERVED_FIELD;
      String version = SoftwareModuleStream.DEFAULT_VERSION;
      String fileType = SoftwareModuleStream.DEFAULT_FILETYPE;
      String startAddress = SoftwareModuleStream.DEFAULT_START_ADDRESS;
      String destProc = "0";
      String fileDesc = "0";
      String hwVersion = "";
      String pSize = SoftwareModuleStream.DEFAULT_PARTITION_SIZE;
      String UUID = null;

      //if this module is defined, read its name
      if (settings.containsKey(MODULE_KEY + count + MODULE_NAME_KEY))
      {
        name = settings.getProperty(MODULE_KEY + count + MODULE_NAME_KEY);
        ++keys_processed;
        LogFactory.getLog(SoftwareModuleFactory.class).info("creating module:  " + name);
      }
      else
      {
        //we are at the end of the module list
        break;
      }

      if (settings.containsKey(MODULE_KEY + count + MODULE_HEADERVERSION_KEY))
      {
        headerVersion = settings.getProperty(MODULE_KEY + count + MODULE_HEADERVERSION_KEY);
        ++keys_processed;
      }
      if (settings.containsKey(MODULE_KEY + count + MODULE_PRODUCTNAME_KEY))
      {
        productName = settings.getProperty(MODULE_KEY + count + MODULE_PRODUCTNAME_KEY);
        ++keys_processed;
      }
      if (settings.containsKey(MODULE_KEY + count + MODULE_INFILENAME_KEY))
      {
        inputFileName = settings.getProperty(MODULE_KEY + count + MODULE_INFILENAME_KEY);
        ++keys_processed;
      }
      if (settings.containsKey(MODULE_KEY + count + MODULE_OUTFILENAME_KEY))
      {
        outputFileName = settings.getProperty(MODULE_KEY + count + MODULE_OUTFILENAME_KEY);
        ++keys_processed;
      }
      if (settings.containsKey(MODULE_KEY + count + MODULE_VERSION_KEY))
      {
        version = settings.getProperty(MODULE_KEY + count + MODULE_VERSION_KEY);
        ++keys_processed;
      }
      if (settings.containsKey(MODULE_KEY + count + MODULE_FILETYPE_KEY))
      {
        fileType = settings.getProperty(MODULE_KEY + count + MODULE_FILETYPE_KEY);
        ++keys_processed;
      }
      if (settings.containsKey(MODULE_KEY + count + MODULE_ENCTYPE_KEY))
      {
        encryptionType = settings.getProperty(MODULE_KEY + count + MODULE_ENCTYPE_KEY);
        ++keys_processed;
      }
      if (settings.containsKey(MODULE_KEY + count + MODULE_COMPRESSIONTYPE_KEY))
      {
        compressionType = settings.getProperty(MODULE_KEY + count + MODULE_COMPRESSIONTYPE_KEY);
        ++keys_processed;
      }
      if (settings.containsKey(MODULE_KEY + count + MODULE_DESTPROC_KEY))
      {
        destProc = settings.getProperty( MODULE_KEY + count + MODULE_DESTPROC_KEY);
        ++keys_processed;
      }
      if (settings.containsKey(MODULE_KEY + count + MODULE_FILEDESC_KEY))
      {
        fileDesc = settings.getProperty( MODULE_KEY + count + MODULE_FILEDESC_KEY);
        ++keys_processed;
      }
      if (settings.containsKey(MODULE_KEY + count + MODULE_HWVERSION_KEY))
      {
        hwVersion = settings.getProperty( MODULE_KEY + count + MODULE_HWVERSION_KEY);
        ++keys_processed;
      }
      if (settings.containsKey(MODULE_KEY + count + MODULE_STARTADDRESS_KEY))
      {
        startAddress = settings.getProperty( MODULE_KEY + count + MODULE_STARTADDRESS_KEY);
        ++keys_processed;
      }
      if (settings.containsKey(MODULE_KEY + count + MODULE_RESERVED_KEY))
      {
        flags = settings.getProperty( MODULE_KEY + count + MODULE_RESERVED_KEY);
        ++keys_processed;
      }
      if (settings.containsKey(MODULE_KEY + count + MODULE_PARTITIONSIZE_KEY))
      {
        pSize = settings.getProperty( MODULE_KEY + count + MODULE_PARTITIONSIZE_KEY);
        ++keys_processed;
      }
      if (settings.containsKey(MODULE_KEY + count + MODULE_UUID_KEY))
      {
        UUID = settings.getProperty( MODULE_KEY + count + MODULE_UUID_KEY);
        ++keys_processed;
      }
      // A FileNotFoundException from the constructor and a false result from WriteOutputFile both
      // reach the catch below, so the failed module is logged and left out of the result.
      try
      {
        RealSoftwareModuleFile newModule = new RealSoftwareModuleFile( inputFileName, outputFileName, headerVersion,
                                                                       encryptionType,
                                                                       name, productName, version, fileType, hwVersion, startAddress,
                                                                       compressionType, flags, destProc, fileDesc, pSize, UUID );
        LogFactory.getLog(SoftwareModuleFactory.class).info("outputing module");
        // A false return is turned into FileNotFoundException so that it takes the same logging
        // path as a constructor failure.
        if (!newModule.WriteOutputFile())
        {
          throw new FileNotFoundException("could not write " + outputFileName);
        }
        rv.add( newModule );
      }
      catch (FileNotFoundException fe)
      {
        LogFactory.getLog(SoftwareModuleFactory.class).error("could not create output module");
        LogFactory.getLog(SoftwareModuleFactory.class).error( fe );
      }

      // The index advances even after a failure, so one bad module does not stop later ones from
      // being built.
      ++count;
    }

    return rv;
  }
}

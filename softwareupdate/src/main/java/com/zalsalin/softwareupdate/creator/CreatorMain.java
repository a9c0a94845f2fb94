/*
 * Builds a software update package from the command line. Option -c names the required properties
 * file and -r names an optional release history file. If any module from module0 to module19 uses
 * a non-default encryption type, it loads the native proxy library and connects to the security
 * manager. In release mode, createModuleDatabase loads the tab-separated history into the static
 * moduleHistory before modules and the package are built. commitModuleDatabase then rewrites that
 * same file. moduleHistory is created only by createModuleDatabase, so findUUID and
 * addModuleHistoryItem depend on it having run first when release mode is on.
 */
package com.zalsalin.softwareupdate.creator;

import com.cinea.softwareupdate.SoftwareUpdateProxy;
import com.zalsalin.util.LoggingOutputStream;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * 
 * The main class for the Software Update Creator.
 * The main class reads in the configuration file and creates the software package.
 * 
 * usage: java -jar updatecreator.jar [[-c|--conf=] configuration file] [[-r|--release] release file]
 * -c -  the software configuration file
 * -r - the updateUUID file for release builds
 *
 */

public final class CreatorMain {

	/**
	 * Property keys that override the default security manager address and port; they are read
	 * only when encryption is needed.
	 */
	public final static String SM_ADDRESS = "securitymanager.ipaddress";
	public final static String SM_PORT = "securitymanager.port";
	
	/* Configuration File Switch */
	private final static LongOpt CONFOPT = new LongOpt ("conf", LongOpt.REQUIRED_ARGUMENT, null, 'c');
	private final static LongOpt RELEASEOPT = new LongOpt  ("release", LongOpt.REQUIRED_ARGUMENT, null, 'r');
	/* Array of command line options */
	private final static LongOpt[] LONGOPTS = {CONFOPT, RELEASEOPT};
	/* Used if command line parsing fails */
	private final static String usageString = "usage: java -jar updatecreator.jar [[-c|--conf=] configuration file] [[-r|--release] release file]";
	/**
	 * Set by -r; it gates history loading, lookup, adding and commit.
	 */
	private static boolean updateRelease = false;
	/**
	 * Release history path, read at startup and overwritten at the end.
	 */
	private static String updateloc;
	/**
	 * Maps each known column header to its index in the history file's first line.
	 */
	private static Map moduleFieldLocations;
	public static ArrayList moduleHistory;
	
	public static void main(String[] args) {
		int c = 0;
		String fileloc = null;


		// Both short options take an argument, matching the long options; Getopt returns '?' for
		// an unknown option, which reaches the default branch.
		Getopt g = new Getopt("testprog", args, "r:c:", LONGOPTS);
		g.setOpterr(true);
		while ((c = g.getopt()) != -1){
			switch (c){
			case 'c':
				fileloc = g.getOptarg();
				break;
			case 'r':
					setUpdateRelease(true);
					updateloc = g.getOptarg();
				break;
				
			default:
				System.out.println(usageString);
				System.exit(1);
			} 
		}

		// -c is mandatory, while -r may be omitted.
		if (fileloc == null) {
		System.out.println(usageString);
		System.exit(1);
		} 
		
		// Reads log4j.xml relative to the working directory and keeps watching it for changes.
		DOMConfigurator.configureAndWatch("log4j.xml");

		//sending System.err to the root logger at FATAL
		System.setErr(new PrintStream(new LoggingOutputStream(Category.getRoot(), Priority.FATAL), true));
		Log creatorLogger = LogFactory.getLog(CreatorMain.class);
		creatorLogger.debug("Creating logger");

		// A missing file exits with status 1, but another read error is only logged and processing
		// continues with whatever properties were loaded.
		Properties props = new Properties();
		try {
			FileInputStream in = new FileInputStream(fileloc);
			props.load(in);
			in.close();
		} catch (FileNotFoundException e) {
			creatorLogger.error(fileloc + " not found");
			System.exit(1);
		} catch (IOException e) {
			creatorLogger.error("could not load" + fileloc);
		}


		boolean useEncryption = hasEncryptedModules(props);

		if(useEncryption) {


			// These defaults apply only when the matching property is absent.
			String securityManagerIpAddress = "192.168.1.2";

			// define the port number for the security manager
			String securityManagerPort = "1";

			//loads the JNI shared library
			System.loadLibrary("SoftwareUpdateProxy");
			if(props.containsKey(SM_ADDRESS)) {
				securityManagerIpAddress = props.getProperty(SM_ADDRESS);
			}
			
			if(props.containsKey(SM_PORT)) {
				securityManagerPort = props.getProperty(SM_PORT);
			}

			//creates the security manager proxy
			creatorLogger.info("connecting to Cinea Server");
			// The port must parse as an int, otherwise NumberFormatException ends main; the
			// instance must be created before getInstance and initialized before modules are
			// built.
			SoftwareUpdateProxy.createInstance(securityManagerIpAddress, Integer.parseInt(securityManagerPort));
			SoftwareUpdateProxy.getInstance().initialize();
			creatorLogger.info("connected to Cinea Server");
		}
		// The history must be loaded before modules are created so that module creation can use
		// it.
		if (isUpdateRelease()) {
			createModuleDatabase();
		}
		ArrayList modules = SoftwareModuleFactory.createModules(props);
		SoftwarePackageFactory.createPackage(props, modules);

		if(useEncryption) {

			//close the connection with the security manager.
			SoftwareUpdateProxy.getInstance().close();
		}
		// Commits after the package is built, so items added during creation are written back.
		if (isUpdateRelease()) { 
			commitModuleDatabase();
		}
		creatorLogger.info("done.");
	}

	/**
	 * Checks keys module0.encryptiontype through module19.encryptiontype and returns true at the
	 * first value differing from the default; absent keys count as default.
	 */
	private static boolean hasEncryptedModules(Properties props) {
		boolean useEncryption = false;

		for(int i = 0; i < 20; ++i) {
			if(props.containsKey("module" + i + ".encryptiontype")) {
				String encType = props.getProperty("module" + i + ".encryptiontype");
				if(encType.compareTo(SoftwareModuleStream.DEFAULT_ENCRYPTION_TYPE) != 0) {
					useEncryption = true;
					break;
				}
			}
		}

		return useEncryption;
	}

	public static boolean isUpdateRelease() {
		return updateRelease;
	}

	public static void setUpdateRelease(boolean updateRelease) {
		CreatorMain.updateRelease = updateRelease;
	}
	
	/**
	 * Overwrites updateloc with the header line, then one toString line per item in list order; an
	 * IOException is printed and may leave a partial file.
	 */
	public static void commitModuleDatabase() {
		BufferedWriter out;
		try {
			out = new BufferedWriter(new FileWriter(updateloc));
			out.write(ModuleHistoryItem.FIELD_NAMES);
			out.newLine();
			for(int i = 0; i < moduleHistory.size(); i++) {
				out.write(((ModuleHistoryItem)moduleHistory.get(i)).toString());
				out.newLine();
			}

			out.close();

		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	/**
	 * The first line fixes the column order and every later line is split on tabs; a missing file
	 * leaves moduleHistory empty, so every lookup returns null.
	 */
	public static void createModuleDatabase()  {

		try {
			moduleFieldLocations = new HashMap();
			moduleHistory = new ArrayList();
			BufferedReader in = new BufferedReader(new FileReader(updateloc));
			String str = null;
			str = in.readLine();
			//creates the mapping between the names of the fields and the file locations
			//so we'll know where to find the information
			String [] strFieldNames = str.split("\t");
			// Only the three known headers are recorded; others are ignored, and for a repeated
			// header the last index wins.
			for(int i = 0; i < strFieldNames.length; i++) {
				if(strFieldNames[i].compareTo(ModuleHistoryItem.FILE_MODULE_NAME) == 0) {
					moduleFieldLocations.put(ModuleHistoryItem.FILE_MODULE_NAME, new Integer(i));
				 } else if(strFieldNames[i].compareTo(ModuleHistoryItem.FILE_MODULE_DIGEST) == 0) {
					moduleFieldLocations.put(ModuleHistoryItem.FILE_MODULE_DIGEST, new Integer(i));
				 } else if(strFieldNames[i].compareTo(ModuleHistoryItem.FILE_MODULE_UUID) == 0) {
					moduleFieldLocations.put(ModuleHistoryItem.FILE_MODULE_UUID, new Integer(i));
				 }
			}
			//assuming the column names are only found in the first line
			while ((str = in.readLine()) != null) {
				String [] fields = str.split("\t");
				ModuleHistoryItem anItem = new ModuleHistoryItem();
				// If a known header is absent, get returns null and the resulting exception is
				// printed, keeping only the rows read so far.
				anItem.setName(fields[((Integer) moduleFieldLocations.get(ModuleHistoryItem.FILE_MODULE_NAME)).intValue()]);
				String digest = fields[((Integer) moduleFieldLocations.get(ModuleHistoryItem.FILE_MODULE_DIGEST)).intValue()];
				
				//store the digest value the int array
				int [] digestByteArray = new int [digest.length()/2];
				for(int i = 0; i < digest.length(); i+=2) {
					digestByteArray[i/2] = Integer.parseInt(digest.substring(i, i+2),16);
				}
				
				anItem.setDigest(digestByteArray);
				anItem.setUuid(new UpdateUUID(fields[((Integer) moduleFieldLocations.get(ModuleHistoryItem.FILE_MODULE_UUID)).intValue()]));
				
				moduleHistory.add(anItem);
			}
			
			in.close();
		} catch (FileNotFoundException e1) {
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	//if not a release build just return null
	public static UpdateUUID findUUID(String moduleName, int [] digest) {
		// Returns null outside release mode, so no history is consulted.
		if(!updateRelease)
			return null;
		
		// Linear scan where the first entry with an equal-length, element-wise equal digest and
		// the same name wins.
		for(int i = 0; i < moduleHistory.size(); i++) {
			if(((ModuleHistoryItem)moduleHistory.get(i)).getDigest().length != digest.length)
				continue;
			boolean digestmatch = true;
			int [] moduleHistoryDigest = ((ModuleHistoryItem)moduleHistory.get(i)).getDigest();
			for(int j = 0; j < moduleHistoryDigest.length; j++) {
				if( digest[j] != moduleHistoryDigest[j]) {
					digestmatch = false;
					break;
				}
			}
			if( digestmatch && ((ModuleHistoryItem)moduleHistory.get(i)).getName().compareTo(moduleName) == 0) {
				return ((ModuleHistoryItem)moduleHistory.get(i)).getUuid();
			}
		}
		return null;
	}
	
	/**
	 * Ignored outside release mode.
	 */
	public static void addModuleHistoryItem(ModuleHistoryItem anItem) {
		if(updateRelease) {
			moduleHistory.add(anItem);
		}
	}

}

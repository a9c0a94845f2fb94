/*
 * Turns a flat set of properties and a list of already built module files into a software package.
 * createPackage first gets a package ID from createEncryptionPackage, which registers any
 * encrypted modules with the update proxy. It then walks the numbered configuration and action
 * keys to build Configuration and Action objects, finding each upgrade action's module by name
 * with getModule. When at least one module was gathered, it hands everything to
 * SoftwarePackageFile, which writes the package, and it may also write a small properties file
 * with the version and package ID.
 */
package com.zalsalin.softwareupdate.creator;

import com.cinea.softwareupdate.SoftwareUpdateProxy;
import com.zalsalin.softwareupdate.fields.Action;
import com.zalsalin.softwareupdate.fields.Configuration;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.logging.LogFactory;

public class SoftwarePackageFactory
{
    // Package related keys
	private static final String PACKAGE_KEY = "package";
	/**
	 * Each suffix is appended to the PACKAGE_KEY prefix, so the name is read from the key
	 * "package.name".
	 */
	private static final String PACKAGE_NAME_KEY = ".name";
	private static final String PACKAGE_VERSION_KEY = ".version";
	private static final String PACKAGE_DESCRIPTION_KEY = ".description";
	private static final String PACKAGE_OUTFILENAME_KEY = ".outputfilename";
	private static final String PACKAGE_INFO_FILENAME_KEY= ".infofilename";

    // Configuration related keys
	private static final String PACKAGE_CONF_KEY = ".configuration";
	/**
	 * Configuration keys carry a zero-based index between prefix and suffix, for example
	 * "package.configuration0.dependency".
	 */
	private static final String PACKAGE_CONF_DEPENDENCY_KEY = ".dependency";

    // Action related keys
	private static final String PACKAGE_CONF_ACTION_KEY           = ".action";
	/**
	 * Action keys nest a second index inside a configuration, so
	 * "package.configuration0.action1.name" names the second action of the first configuration.
	 */
	private static final String PACKAGE_CONF_ACTION_NAME_KEY      = ".name";
	private static final String PACKAGE_CONF_ACTION_MODULE_KEY    = ".module";
	private static final String PACKAGE_CONF_ACTION_ARGUMENT_KEY  = ".argument";

    // Package info related keys
    private static final String PACKAGE_INFO_KEY        = "packageinfo";
    private static final String PACKAGE_INFO_VERSION_KEY = ".version";
    private static final String PACKAGE_INFO_UUID_KEY    = ".uuid";
	
	/**
	 * Returns null if there is no "package.name" key or no upgrade action had a module key.
	 * moduleList must hold RealSoftwareModuleFile objects, because the helpers cast every element.
	 */
	public static SoftwarePackageFile createPackage(Properties settings, ArrayList moduleList)
	{

		ArrayList modules = new ArrayList();
		ArrayList configurations = new ArrayList();
		int action = 0;
		String version = "";
		
		// Runs before the package name is checked, so the proxy registration happens even when
		// createPackage later returns null.
		UpdateUUID packageID=createEncryptionPackage(moduleList, settings);
		
		String packageName = "";
		String outFileName = "";
		String description = "";
		
		if (settings.containsKey(PACKAGE_KEY + PACKAGE_NAME_KEY)) {
			packageName = settings.getProperty(PACKAGE_KEY + PACKAGE_NAME_KEY);
			LogFactory.getLog(SoftwarePackageFactory.class).info("creating package:  " + packageName);
            if(settings.containsKey(PACKAGE_KEY + PACKAGE_OUTFILENAME_KEY)) {
            	outFileName = settings.getProperty(PACKAGE_KEY + PACKAGE_OUTFILENAME_KEY);
            }
            if(settings.containsKey(PACKAGE_KEY + PACKAGE_DESCRIPTION_KEY)) {
            	description = settings.getProperty(PACKAGE_KEY + PACKAGE_DESCRIPTION_KEY);
            }
            if(settings.containsKey(PACKAGE_KEY + PACKAGE_VERSION_KEY)) {
            	version = settings.getProperty(PACKAGE_KEY + PACKAGE_VERSION_KEY);
            }
            
            // Configurations are read from index 0 upward and stop at the first missing dependency
            // key. If configuration0 and configuration2 exist without configuration1,
            // configuration2 is never read.
            for (int i = 0; settings.containsKey(PACKAGE_KEY + PACKAGE_CONF_KEY + i + PACKAGE_CONF_DEPENDENCY_KEY); i++) {
            	Configuration aConf = new Configuration(settings.getProperty(PACKAGE_KEY + PACKAGE_CONF_KEY + i + PACKAGE_CONF_DEPENDENCY_KEY));
                // Actions likewise stop at the first index without a name key, and action restarts
                // at 0 for each configuration.
                for (action = 0; settings.containsKey(PACKAGE_KEY + PACKAGE_CONF_KEY + i + PACKAGE_CONF_ACTION_KEY +action + PACKAGE_CONF_ACTION_NAME_KEY); action++) {

            		Action tempAction = new Action();
                	String s = settings.getProperty(PACKAGE_KEY + PACKAGE_CONF_KEY
                            + i + PACKAGE_CONF_ACTION_KEY + action + PACKAGE_CONF_ACTION_NAME_KEY);
                    // The action type is the name's position in Action.ACTION_TYPES; a name not in
                    // that array leaves setActionType uncalled.
                    for (int k = 0; k < Action.ACTION_TYPES.length; k++)
                        if (s.compareTo(Action.ACTION_TYPES[k]) == 0) {
                            tempAction.setActionType(k);
                            break;
                        }

                    if (s.compareTo("upgrade") == 0) {
                        if (settings.containsKey(PACKAGE_KEY + PACKAGE_CONF_KEY + i + PACKAGE_CONF_ACTION_KEY + action + PACKAGE_CONF_ACTION_MODULE_KEY)) {
                        	String moduleName = settings.getProperty(PACKAGE_KEY + PACKAGE_CONF_KEY + i + PACKAGE_CONF_ACTION_KEY + action + PACKAGE_CONF_ACTION_MODULE_KEY);

                        	// A module is added again for every upgrade action that names it;
                        	// SoftwarePackageFile keeps one per module ID.
                        	modules.add(getModule(moduleName, moduleList));
                        	
                      	 	tempAction.setPackageModule(getModule(moduleName, moduleList));
                        	
                     		LogFactory.getLog(SoftwarePackageFactory.class).info("conf" + i + "action" + action + ":  adding module: " + moduleName);
                        }
                    } else if (s.compareTo("wait") == 0) {
                        if (settings.containsKey(PACKAGE_KEY + PACKAGE_CONF_KEY + i + PACKAGE_CONF_ACTION_KEY + action + PACKAGE_CONF_ACTION_ARGUMENT_KEY)) {
                        	tempAction.setArgument(settings.getProperty(PACKAGE_KEY + PACKAGE_CONF_KEY + i + PACKAGE_CONF_ACTION_KEY + action + PACKAGE_CONF_ACTION_ARGUMENT_KEY));
                        }
                    } else if (s.compareTo("warn") == 0) {
                        if (settings.containsKey(PACKAGE_KEY + PACKAGE_CONF_KEY + i + PACKAGE_CONF_ACTION_KEY + action + PACKAGE_CONF_ACTION_ARGUMENT_KEY)) {
                        	tempAction.setArgument(settings.getProperty(PACKAGE_KEY + PACKAGE_CONF_KEY + i + PACKAGE_CONF_ACTION_KEY + action + PACKAGE_CONF_ACTION_ARGUMENT_KEY));
                        }
                    }
                    
                    aConf.addAction(tempAction);
                }
                configurations.add(aConf);
            }
        	// modules only grows inside the module-key branch, so it is empty when no upgrade
        	// action gave a module key.
        	if (modules.size() != 0) {
        		SoftwarePackageFile aPackage = new SoftwarePackageFile(packageName, outFileName, description, version, configurations, modules, packageID);
        		
        		aPackage.generatePackage();
			
        		// The info file is optional and a write failure is only logged; the package is
        		// returned either way.
        		if(settings.containsKey(PACKAGE_KEY + PACKAGE_INFO_FILENAME_KEY)) {
        			Properties packageInfoProperties = new Properties();
        			packageInfoProperties.setProperty(PACKAGE_INFO_KEY + PACKAGE_INFO_VERSION_KEY, version);
        			packageInfoProperties.setProperty(PACKAGE_INFO_KEY + PACKAGE_INFO_UUID_KEY, packageID.toString());
        			FileOutputStream out=null;
        			try {
        				out = new FileOutputStream(settings.getProperty(PACKAGE_KEY + PACKAGE_INFO_FILENAME_KEY));
        				packageInfoProperties.store(out, null);
        			} 
        			catch (IOException e) {
        				LogFactory.getLog(SoftwarePackageFactory.class).error("Error writing version/uuid property file", e);
        			}
        			finally {
        				if (out!=null) {
        					try {
        						out.close();
        					} catch (IOException e) {
        					}
        				}
        			}
        		}
        		return aPackage;
        	} 
        	else {
        		LogFactory.getLog(SoftwarePackageFactory.class).error("no modules in package");
        	}
        }
		return null;
	}
	
    /**
     * Scans the whole list, so the last module whose stream name matches wins. With no match it
     * logs an error and returns the first element, and an empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    private static RealSoftwareModuleFile getModule(String aModuleName, ArrayList modules) {
    	RealSoftwareModuleFile aModule = (RealSoftwareModuleFile)modules.get(0);
    	boolean found = false;
    	for (int i=0; i<modules.size(); i++) {
    		if (((RealSoftwareModuleFile)modules.get(i)).getModuleStream().getName().equals(aModuleName)) {
    			aModule = (RealSoftwareModuleFile)modules.get(i);
    			found = true;
    		}
    	}
    	
    	if (!found) {
    		LogFactory.getLog(SoftwarePackageFactory.class).error("could not find module" + aModuleName);
    	}
    	
    	return aModule;
    }
    
    private static boolean hasEncryptedModules(Properties settings) {
      
      // Only module0 through module19 are checked. An encryptiontype that differs from
      // SoftwareModuleStream.DEFAULT_ENCRYPTION_TYPE counts as encrypted, and a missing key counts
      // as unencrypted.
      for(int i=0; i < 20; i++) {
        
        if(settings.containsKey("module"+i+".encryptiontype")) {
          String encryptionType = settings.getProperty("module"+i+".encryptiontype");
          if(0 != encryptionType.compareTo(SoftwareModuleStream.DEFAULT_ENCRYPTION_TYPE))
            return true;
        }
      }
      return false;            
    } 
    
	/**
	 * Returns the new ID in every case, but contacts the SoftwareUpdateProxy singleton only when
	 * the settings list an encrypted module and a package name.
	 */
	private static UpdateUUID createEncryptionPackage(ArrayList modules, Properties settings) {
        String packageName = "";
	    UpdateUUID packageID = new UpdateUUID(0);

	    if(hasEncryptedModules(settings)) {
	      if(settings.containsKey(PACKAGE_KEY + PACKAGE_NAME_KEY)) {
	        packageName = settings.getProperty(PACKAGE_KEY + PACKAGE_NAME_KEY);
	        // The calls run in a fixed order: createPackage, one addToPackage per encrypted
	        // module, closePackage, then close on the proxy.
	        SoftwareUpdateProxy.getInstance().createPackage(false, packageID.toString(), packageName);
	        LogFactory.getLog(SoftwarePackageFactory.class).info("global packageID = " + packageID);
	        for(int i=0; i < modules.size(); i++) {
	          // This check uses each stream's own isEncrypted flag, not the settings read by
	          // hasEncryptedModules.
	          if(((RealSoftwareModuleFile)modules.get(i)).getModuleStream().isEncrypted()) {
                String moduleID = ((RealSoftwareModuleFile)modules.get(i)).getModuleStream().getModuleId().toString();
                LogFactory.getLog(SoftwarePackageFactory.class).info("moduleID = " + moduleID);
                SoftwareUpdateProxy.getInstance().addToPackage(packageID.toString(),moduleID);
              }
            }
            SoftwareUpdateProxy.getInstance().closePackage(packageID.toString());
            SoftwareUpdateProxy.getInstance().close();
          }
          else
            LogFactory.getLog(CreatorMain.class).error("no packages defined");
        }
        
        return packageID;
    }   
}

/*
 * Writes one software package to disk: a zip archive holding every upgrade module file plus an XML
 * manifest, and a separate text file holding the package ID. The constructor copies its inputs and
 * opens the zip stream at once. generatePackage then builds the manifest as a JAXB object tree
 * from the configurations and their actions, adding each distinct module to the manifest and the
 * zip the first time it appears. Last, it marshals the tree to manifest.xml, adds that file to the
 * zip and closes the zip, so generatePackage is meant to run once per instance.
 */
package com.zalsalin.softwareupdate.creator;

import com.zalsalin.softwareupdate.fields.Configuration;
import com.zalsalin.xml._2006._06.dolbysoftwareupdate.Action;
import com.zalsalin.xml._2006._06.dolbysoftwareupdate.ActionListType;
import com.zalsalin.xml._2006._06.dolbysoftwareupdate.DolbySoftwareUpdate;
import com.zalsalin.xml._2006._06.dolbysoftwareupdate.Module;
import com.zalsalin.xml._2006._06.dolbysoftwareupdate.ModuleListType;
import com.zalsalin.xml._2006._06.dolbysoftwareupdate.ObjectFactory;
import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.LogFactory;
import org.w3._2000._09.xmldsig_.DigestMethodType;

public final class SoftwarePackageFile {
	
		private ArrayList configurations;
	    private ArrayList modules;
		private String outFileName = "";
		private String packageName = "";
		private UpdateUUID packageID;
		private String description = "";

		private DolbySoftwareUpdate xmlOutput;
		/**
		 * Opened by the constructor, written by addToZip and closed at the end of generatePackage.
		 */
		private ZipOutputStream zipStream;
		private String packageVersion;
		
		public SoftwarePackageFile(String aPackageName, String anOutFileName, String aDescription, String aPackageVersion, ArrayList configurationList, ArrayList moduleList, UpdateUUID aPackageId) {
			
			// init all local values
			this.outFileName = anOutFileName;
			this.packageName = aPackageName;
			this.description = aDescription;
			this.packageVersion = aPackageVersion;
			// ArrayList.clone copies shallowly: the lists are new, but they hold the caller's
			// Configuration and module objects.
			this.modules = (ArrayList)moduleList.clone();
			this.configurations = (ArrayList)configurationList.clone();
			this.packageID = aPackageId;
			
			
			// Only a trailing ".xml" is replaced, so "update.xml" gives "update.dlb"; a name
			// without that suffix is used unchanged for the zip.
			String zipOutputName = outFileName.replaceAll("\\.xml$", ".dlb");
			LogFactory.getLog(this.getClass()).info("zipoutputname = "+zipOutputName);	
			try {
				// If the file cannot be opened, the error is logged and the program exits.
				zipStream = new ZipOutputStream(new FileOutputStream(zipOutputName));
			} catch (FileNotFoundException e) {
				LogFactory.getLog(this.getClass()).error("could not create package file " + zipOutputName, e);
				System.exit(1);
			}
		}
		
		/**
		 * Method to create a package from parameters. 
		 * Collects all module info, writes the manifest and the modules
		 * to the zip file and writes the uid file.
		 */
		public void generatePackage() {
			
		    JAXBContext jc = null;
		    ObjectFactory dolbySoftwareUpdateObjectFactory = new ObjectFactory();
		    org.w3._2000._09.xmldsig_.ObjectFactory digSigObjectFactory = new org.w3._2000._09.xmldsig_.ObjectFactory();
		    try {
		      jc = JAXBContext.newInstance("com.zalsalin.xml._2006._06.dolbysoftwareupdate");
		      Marshaller marshaller = jc.createMarshaller();

		      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

		      // This property name is specific to the JAXB reference implementation's marshaller.
		      // If a marshaller rejects it, setProperty throws a PropertyException, which the
		      // JAXBException handler catches.
		      marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new SoftwareUpdateNamespacePrefixMapper());

		      xmlOutput = dolbySoftwareUpdateObjectFactory.createDolbySoftwareUpdate();
		      
		      // Setup xml values.
		      xmlOutput.setName(packageName);
		      xmlOutput.setDescription(description);
		      xmlOutput.setVersion(packageVersion);
		      // The device comes from the first module only, so modules must not be empty;
		      // SoftwarePackageFactory builds this object only when it has a module.
		      String deviceName = ((RealSoftwareModuleFile)(modules.get(0))).getModuleStream().getProductName();
		      xmlOutput.setDevice(deviceName);
		      XMLGregorianCalendar calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
			  xmlOutput.setIssueDate(calendar);
			  xmlOutput.setId(packageID.toString());
			  
			  xmlOutput.setConfigurations(dolbySoftwareUpdateObjectFactory.createDolbySoftwareUpdateConfigurations());
			  // configurationList and xmlModuleList are the live lists inside xmlOutput, so adding
			  // to them fills the manifest directly.
			  List configurationList = xmlOutput.getConfigurations().getConfiguration();
			  
			  xmlOutput.setModules(dolbySoftwareUpdateObjectFactory.createDolbySoftwareUpdateModules());
			  List xmlModuleList = xmlOutput.getModules().getModule();
			  
			  // Ids of the modules already added to the xml package file
			  ArrayList moduleIds = new ArrayList();
			  // Add configurations to xml package file
			  for (int j=0; j<configurations.size(); j++) {
				  Configuration aConf = (Configuration)configurations.get(j);
				  DolbySoftwareUpdate.Configurations.Configuration xmlConf = dolbySoftwareUpdateObjectFactory.createDolbySoftwareUpdateConfigurationsConfiguration();
				  xmlConf.setDependency(aConf.getDependency());
				  List actionList = xmlConf.getAction();
					for (int i=0; i<aConf.getNumberOfActions(); i++) {
						Action xmlAction = dolbySoftwareUpdateObjectFactory.createAction();
						xmlAction.setType(ActionListType.fromValue(aConf.getAction(i).getActionTypeString()));
						if (xmlAction.getType() == ActionListType.UPGRADE) {
							RealSoftwareModuleFile aModuleFile = (RealSoftwareModuleFile)aConf.getAction(i).getPackageModule();
							SoftwareModuleStream aModuleStream = aModuleFile.getModuleStream();
							
							boolean moduleexists = false;
							// A module shared by several upgrade actions, even across
							// configurations, goes into the manifest and zip only once, matched on
							// the string form of its module ID. Every action still refers to it by
							// that ID.
							for (int x=0; x<moduleIds.size(); x++) {
								if (((String)moduleIds.get(x)).compareTo(aModuleStream.getModuleId().toString()) == 0) {
									moduleexists = true;
								}
							}
							if (!moduleexists) {
								LogFactory.getLog(this.getClass()).info("adding module:  "+aModuleStream.getName());
								
								Module xmlModule = dolbySoftwareUpdateObjectFactory.createModule();
								
								xmlModule.setName(aModuleStream.getName());
								xmlModule.setDescription("The description for module"+i+".");
								xmlModule.setModuleId(aModuleStream.getModuleId().toString());
								xmlModule.setFilename(new File(aModuleFile.getOutFileName()).getName());
								xmlModule.setSize(aModuleFile.getOutFileSize());
								xmlModule.setType(ModuleListType.UPGRADE);
								xmlModule.setVersion(aModuleStream.getVersion());
								xmlModule.setEncrypted(aModuleStream.isEncrypted());
								// Add digest
								DigestMethodType digestMethod = digSigObjectFactory.createDigestMethodType();
								// getAlgorithm returns the requested name, so the manifest records
								// "SHA-1"; the digest value itself comes ready-made from the
								// module file.
								digestMethod.setAlgorithm(MessageDigest.getInstance("SHA-1").getAlgorithm());
								Module.Digest digest = dolbySoftwareUpdateObjectFactory.createModuleDigest();
								digest.setDigestMethod(digestMethod);
								digest.setDigestValue(aModuleFile.getDigest());
								
								xmlModule.setDigest(digest);
								
								xmlModuleList.add(xmlModule);
								moduleIds.add(aModuleStream.getModuleId().toString());
								// Add modules to zip file
								try {
									// Modules enter the zip in the order of their first upgrade
									// action, ahead of the manifest.
									addToZip(aModuleFile.getOutFileName());
								} 
								catch (Exception e) {
									e.printStackTrace();
								}
							}
							xmlAction.setModuleId(aModuleStream.getModuleId().toString());
						} else if ((xmlAction.getType() == ActionListType.WAIT) || 
								(xmlAction.getType() == ActionListType.WARN)) {
							xmlAction.setArgument(aConf.getAction(i).getArgument());
						}
						actionList.add(xmlAction);
					}
				  	configurationList.add(xmlConf);
			  }

		      // Create manifest xml file
		      OutputStream os = new FileOutputStream("manifest.xml");
		      // Marshalling waits until every configuration and module is in xmlOutput. The
		      // manifest is added last because the zip closes right after.
		      marshaller.marshal(xmlOutput, os);
		      os.close();
		      
		      // Add manifest.xml file to zip file and close stream
		      addToZip("manifest.xml");
		      // After close no entry can be added, so the archive is complete here.
		      zipStream.close();
		      
		      // Write uid-file
		      // For example, "update.xml" gives "update.uid", which contains only the package id
		      // string.
		      String uidOutputName = outFileName.replaceAll("\\.xml$", ".uid");
		      Writer output = new BufferedWriter(new FileWriter( new File(uidOutputName)) );
		      output.write(packageID.toString());
		      output.close();
		    }
		    catch(JAXBException e) {
		      System.out.println("Failed to create marshaller.");
		      e.printStackTrace();
		      return;
		    }
		    catch(DatatypeConfigurationException e) {
			      System.out.println("Failed to create DatatypeFactory for XMLGregorianCalendar");
			      e.printStackTrace();
			      return;
		    }
		    catch(IOException e) {
		    	e.printStackTrace();
		    }
		    catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		
		public String getPackageName() {
			return packageName;
		}
		
		/**
		 * Method to add a filename to the zip stream
		 * Note that zipStream must be open and this method will not close it.
		 */
		private void addToZip(String aFileName) {
		    //create a buffer to improve copy performance later.
		    byte[] readBuffer = new byte[2156];
		    int bytesIn = 0;
		    try {
				FileInputStream fis = new FileInputStream(aFileName);
				// Entries are named by the file's base name, so directory parts are dropped. Two
				// files with the same base name make putNextEntry throw a ZipException, an
				// IOException that is logged here.
				ZipEntry anEntry = new ZipEntry(new File(aFileName).getName());
				// putNextEntry closes any previous entry, so each call starts a fresh entry.
				zipStream.putNextEntry(anEntry);
				// Only the bytesIn bytes actually read are written, because the last read may not
				// fill the buffer.
				while((bytesIn = fis.read(readBuffer)) != -1) {
					zipStream.write(readBuffer, 0, bytesIn);
				}
				fis.close();
			} catch (IOException e) {
				LogFactory.getLog(this.getClass()).error("could not add " + aFileName + " to the package", e);
			}
		}

		/**
	     * The namespace prefix to be used for Dolby software update
	     * namespace.
	     */
	    private static class SoftwareUpdateNamespacePrefixMapper
	        extends NamespacePrefixMapper
	    {
	        /**
	         * Map between the namespace uri and the prefix that should be used.
	         */
	        private static final Map namespacePrefixMap = new HashMap();

	        static {
	            // Maps the manifest's two namespace URIs to short prefixes: dsu for the update
	            // schema and ds for XML digital signatures.
	            namespacePrefixMap.put("http://www.zalsalin.com/XML/2006/06/dolbysoftwareupdate", "dsu");
	            namespacePrefixMap.put("http://www.w3.org/2000/09/xmldsig#", "ds");
	        }

	        /**
	         * Ignores the suggestion and requirePrefix, and returns null, meaning no preference,
	         * for any URI not in the map.
	         */
	        public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
	            return (String)namespacePrefixMap.get(namespaceUri);
	        }

	        /**
	         * Returns both mapped URIs so the marshaller declares them on the root element rather
	         * than where each is first used.
	         */
	        public String[] getPreDeclaredNamespaceUris() {
	            Set keySet = namespacePrefixMap.keySet();
	            return (String[])keySet.toArray(new String[keySet.size()]);
	        }
	    }
}

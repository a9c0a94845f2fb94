package com.zalsalin.softwareupdate.creator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.LogFactory;

public final class RealSoftwareModuleFile implements SoftwareModuleFile {

	private SoftwareModuleStream myStream;
	private String inFileName; 
	private String outFileName;

	private int outFileSize = 0;
	
	byte[] digest;
	
	/**
	 * processor comes after aReserved in this parameter list, but it is passed before
	 * aCompressionType to SoftwareModuleStream, so callers must use this order. A null name throws
	 * IllegalArgumentException, and a missing input file exits the program.
	 */
	public RealSoftwareModuleFile(String anInFileName, String anOutFileName,
					String aHeaderVersion, String encType, String aName, String aProductName,
					String aVersion, String aFileType, String hardwareVersion, String address,
					String aCompressionType, String aReserved, String processor,
					String aFileContentsDescriptor,
					String aPartitionSize, String providedUUID) throws FileNotFoundException {
		
		Validate.notNull(anInFileName, "input file name is NULL");
		Validate.notNull(aName, "module name is NULL");
		Validate.notNull(aProductName, "product name is NULL");

		inFileName = anInFileName;

		outFileName = anOutFileName;

		File inputFile = new File(inFileName);

		if(!inputFile.exists()) {
			LogFactory.getLog(getClass()).error(inFileName + "does not exist.");
			System.exit(1);
		}

		if("".equals(outFileName)) {
			LogFactory.getLog(getClass()).error("invalid output file name:" + outFileName);
		}

		BufferedInputStream aStream = new BufferedInputStream(new FileInputStream(inFileName));
		LogFactory.getLog(getClass()).debug("creating module stream.");
		myStream = new SoftwareModuleStream(aStream, aHeaderVersion, encType, aName, aProductName, aVersion, aFileType,
					hardwareVersion, address, processor, aCompressionType, aReserved,
					aFileContentsDescriptor, anInFileName, aPartitionSize, providedUUID);
	}

	/**
	 * Copies every byte of the module stream to outFileName while hashing it with SHA-1, then
	 * writes the module id to a ".uid" file beside it. Exceptions are printed, and the result is
	 * false when writing failed.
	 */
	public boolean WriteOutputFile(){

		try{
			MessageDigest aDigest = MessageDigest.getInstance("SHA-1");
			aDigest.reset();

			BufferedOutputStream aStream = new BufferedOutputStream(new FileOutputStream(outFileName));

			int data;

			data = myStream.read();

			while (data != -1){
				aStream.write(data);

				// The digest covers exactly the bytes written, so it matches the module file's
				// content.
				aDigest.update((byte)data);
				

				
				data = myStream.read();
				outFileSize++;
			}
			
			aStream.close();

			LogFactory.getLog(getClass()).debug("wrote " + outFileSize + " bytes.");
		
			// SHA-1 gives 20 bytes. digest stays null until this line runs.
			digest = aDigest.digest();
			
			// A trailing ".mod" is replaced, e.g. "fw.mod" becomes "fw.uid"; any other name gets
			// ".uid" appended, e.g. "fw.bin" becomes "fw.bin.uid".
			String uidOutputName = outFileName.replaceAll("\\.mod$", "") + ".uid";
			
			Writer output = new BufferedWriter(new FileWriter(new File(uidOutputName)));
			output.write(myStream.getModuleId().toString());
			output.close();

		}catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		} catch (IOException e2) {
			e2.printStackTrace();
			return false;
		} catch (NoSuchAlgorithmException e3) {
			e3.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * Gets the modulestream for the file.
	 * @return the stream for the module
	 */
	public SoftwareModuleStream getModuleStream() {
		return myStream;
	}
	
	/**
	 * Gets the name of the modulefile.
	 * @return the name of the modulefile.
	 */
	public String getOutFileName() {
		return outFileName;
	}
	
	/**
	 * Gets the size of the modulefile.
	 * @return the size of the modulefile.
	 */
	public int getOutFileSize() {
		return outFileSize;
	}
	
	/**
	 * Gets the digest of the modulefile.
	 * @return the digest of the modulefile.
	 */
	public byte[] getDigest() {
		// Null until WriteOutputFile has finished hashing.
		return digest;
	}
}

/*
 * Checks the required names, exits the process if the input file is missing, then opens a buffered
 * stream over it. That stream and the header fields go into a new SoftwareModuleStream.
 */
package com.zalsalin.softwareupdate.creator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.LogFactory;

public class ProxySoftwareModuleFile {
	private String inFileName; 
	private String outFileName;
	byte[] digest;

public ProxySoftwareModuleFile(String anInFileName, String anOutFileName,
				String aHeaderVersion, String encType, String aName, String aProductName,
				String aVersion, String aFileType, String dependency, String address,
				String processor, String aCompressionType, String aReserved,
				String aFileContentsDescriptor,
				String aPartitionSize) throws FileNotFoundException {

	// A null input, module or product name throws IllegalArgumentException before any file is
	// touched.
	Validate.notNull(anInFileName, "input file name is NULL");
	Validate.notNull(aName, "module name is NULL");
	Validate.notNull(aProductName, "product name is NULL");

	inFileName = anInFileName;

	outFileName = anOutFileName;

	File inputFile = new File(inFileName);

	// A missing input ends the whole process with status 1 instead of throwing.
	if(!inputFile.exists()) {
		LogFactory.getLog(getClass()).error(inFileName + "does not exist.");
		System.exit(1);
	}

	if(outFileName == "") {
		LogFactory.getLog(getClass()).error("invalid output file name:" + outFileName);
	}

	BufferedInputStream aStream = new BufferedInputStream(new FileInputStream(inFileName));
	LogFactory.getLog(getClass()).debug("creating module stream.");
	// The input file name is passed both as the opened stream and as a name argument.
	new SoftwareModuleStream(aStream, aHeaderVersion, encType, aName, aProductName, aVersion, aFileType,
				dependency, address, processor, aCompressionType, aReserved,
				aFileContentsDescriptor, anInFileName, aPartitionSize);
}
}

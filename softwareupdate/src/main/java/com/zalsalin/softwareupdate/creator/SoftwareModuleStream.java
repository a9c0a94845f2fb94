/*
 * Wraps a module's payload in a stream that yields, in order, a binary header, the payload bytes
 * and a 4-byte checksum, so a caller can read the whole module image through plain read() calls.
 * The constructor does all the preparation. It measures the input and picks a module id, reusing
 * an id from the history held by CreatorMain when an unencrypted file's SHA-1 digest matches. It
 * then builds the header into an in-memory buffer: the 126-byte layout when the header version is
 * "2", the shorter layout otherwise. For AES, the payload is first encrypted through
 * SoftwareUpdateProxy into a temporary file, and that file's length replaces the size recorded in
 * the header; read() then serves header, data and checksum using shared counters and running
 * checksums.
 */
package com.zalsalin.softwareupdate.creator;

import com.cinea.softwareupdate.SoftwareUpdateProxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

import org.apache.commons.logging.LogFactory;

public final class SoftwareModuleStream extends InputStream {
	
	/**
	 * Byte count of the version 2 header: 122 bytes of fields followed by their 4-byte CRC32; the
	 * value is also written as the header's first byte.
	 */
	public static final int HEADER_LENGTH = 126;

	public static final String HEADER_VERSION = "2";
	public static final String DEFAULT_ENCRYPTION_TYPE= "none";
	public static final String DEFAULT_VERSION = "0.0.0.0";
	public static final String DEFAULT_FILETYPE = "0";
	public static final String DEFAULT_START_ADDRESS = "0x00000000";
	public static final String DEFAULT_COMPRESSION_TYPE = "none";
	public static final String DEFAULT_PARTITION_SIZE = "0x0000";
	public static final String DEFAULT_RESERVED_FIELD = "0x0000";
	
	private InputStream inputStream;
	/**
	 * Holds the complete header once the constructor returns; outputStream writes into it and
	 * read() replays it.
	 */
	private ByteArrayOutputStream byteOutputStream;
	private DataInputStream headerInputStream;
	private DataOutputStream outputStream;
    private BufferedInputStream encryptedDataStream;
    private File tempFile;
	private String encryptionType = DEFAULT_ENCRYPTION_TYPE;
	/**
	 * Only "AES" sets this; any other type string leaves it false, so read() takes data directly
	 * from the original input.
	 */
	private boolean isEncrypted = false;
	
	private String name = "name";
	private String productName = "product";
	/**
	 * Payload length taken from available() on the input; after encryption it becomes the
	 * ciphertext length. It bounds how many data bytes read() returns and is the size recorded in
	 * the header.
	 */
	private int inFileSize;
	private String headerVersion = HEADER_VERSION;
	private String version = DEFAULT_VERSION;
	private String fileType = DEFAULT_FILETYPE;
	private String hardwareVersion = "";
	private String startAddress = DEFAULT_START_ADDRESS;
	private String destinationProcessor = "0";
	private String compressionType = DEFAULT_COMPRESSION_TYPE;
	private String partitionSize = DEFAULT_PARTITION_SIZE;
	private String reserved = DEFAULT_RESERVED_FIELD;
	private UpdateUUID moduleId;
	
	private String fileContentsDescriptor = "0";
	
	/**
	 * Sum of the unsigned data bytes, used as the trailing checksum only when the header version
	 * is not "2".
	 */
	private int fileChecksum = 0;
	private CRC32 dataCRC = new CRC32();
	/**
	 * Data bytes already returned by read(); checksumReadCount below indexes the 4 trailing
	 * checksum bytes.
	 */
	private int dataReadCount = 0;
	private int checksumReadCount = 0;

	private String inFileName;
	
	/**
	 * Delegates with no provided UUID, so a changed module gets an id built from its file type.
	 */
	public SoftwareModuleStream(InputStream inStream, String aHeaderVersion, String encType,
			String aName, String aProductName, String aVersion, String aFileType,
			String aHardwareVersion, String address, String processor, String aCompressionType,
			String aReserved, String aFileContentsDescriptor,  String inFileName, String aPartitionSize){
	    
        this(inStream, aHeaderVersion, encType, 
            aName, aProductName, aVersion, aFileType, 
            aHardwareVersion, address, processor, 
            aCompressionType, aReserved, aFileContentsDescriptor, 
            inFileName, aPartitionSize, null);
	}

	public SoftwareModuleStream(InputStream inStream, String aHeaderVersion, String encType,
            String aName, String aProductName, String aVersion, String aFileType,
            String aHardwareVersion, String address, String processor, String aCompressionType,
            String aReserved, String aFileContentsDescriptor,  String inFileName, String aPartitionSize,
            String providedUUID){
	    
		headerVersion = aHeaderVersion;
		encryptionType = encType;
		if( encryptionType.equals(DEFAULT_ENCRYPTION_TYPE) ){
			isEncrypted = false;
		}else if( encryptionType.equals("AES") ){
			isEncrypted = true;
		}
		
		name = aName;
		productName = aProductName;
		
		version = aVersion;

		fileType = aFileType;
		
		hardwareVersion = aHardwareVersion;
		
		startAddress = address;
		
		destinationProcessor = processor;
		
		compressionType = aCompressionType;
		
		reserved = aReserved;
		
		fileContentsDescriptor = aFileContentsDescriptor;

		this.inFileName = inFileName;
		
		partitionSize = aPartitionSize;
		
		inputStream = inStream;
		byteOutputStream = new ByteArrayOutputStream();
		outputStream = new DataOutputStream(byteOutputStream);

		try {
			// The available count is taken as the payload size, so the input must report its full
			// length before any byte is read.
			inFileSize = inputStream.available();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        if( inFileName.compareTo("") != 0 ){

            moduleId = null;
		    byte[] digestBytes = calculateInputFileDigest();
		    // Digest bytes are widened to unsigned values, e.g. byte -1 becomes 255, the form the
		    // history lookup and ModuleHistoryItem take.
		    int[] digestInts = new int[digestBytes.length];
		    for( int i = 0; i < digestInts.length; i++){
		        digestInts[i] = (digestBytes[i] & 0xff);
		    }

            // Reuse the previous UUID when the module content is unchanged
            UpdateUUID previousUuid = CreatorMain.findUUID(name, digestInts);

            // Encrypted modules never reuse an id, so each encrypted build gets a new id that is
            // recorded in the history.
            if (previousUuid != null && !isEncrypted ){
                moduleId = previousUuid;
                LogFactory.getLog(CreatorMain.class).info("Module " + name + " has not changed from previous release");
            }else{
                if( providedUUID != null ){
                    moduleId = new UpdateUUID(providedUUID);
                }else{
                    moduleId = new UpdateUUID(Integer.valueOf(fileType).intValue());
                }
                ModuleHistoryItem anItem = new ModuleHistoryItem();
                anItem.setDigest(digestInts);
                anItem.setName(name);
                anItem.setUuid(moduleId);
                CreatorMain.addModuleHistoryItem(anItem);
                LogFactory.getLog(CreatorMain.class).info("Module " + name + " has changed from previous release");
            }

        }else{
		    // Without a source file name, no digest or history is involved.
		    moduleId = new UpdateUUID(Integer.valueOf(fileType).intValue());                
        }
		// Header generation must follow id selection, since the version 2 header and the
		// encryption step both use moduleId.
		generateModule();
	}
	
	/**
	 * Reads exactly inFileSize bytes from a separate stream opened on inFileName, so the
	 * constructor's input stream is not consumed. Returns an empty array if the file is missing,
	 * SHA-1 is unavailable or reading fails.
	 */
	private byte[] calculateInputFileDigest(){
	    
	    BufferedInputStream aStream = null;
	    try {
	        aStream = new BufferedInputStream(new FileInputStream(inFileName));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return new byte[0];
        }
        
        MessageDigest aDigest = null;
        
        try {
            
            aDigest = MessageDigest.getInstance("SHA-1");
            aDigest.reset();
            
            for( int i = 0; i < inFileSize; i++){
                aDigest.update( (byte)aStream.read() );
            }
            aStream.close();
            
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return new byte[0];
        } catch (IOException e) {
            LogFactory.getLog(CreatorMain.class).error("File changed while creating a log");
            e.printStackTrace();
            return new byte[0];
        }

        return aDigest.digest();
	}
	
	private boolean generateModule(){

		// Any header version other than "2" selects the older layout.
		if( !HEADER_VERSION.equals(headerVersion) ){
			writeVersion1Module();
		}else{
			writeVersion2Module();
		}

		return true;
	}
	
	private boolean writeVersion1Module(){
		// Counts 16 bytes of fixed fields plus each name and its zero terminator, but not the
		// trailing checksum byte; names "prod" and "mod" give 25, while 26 bytes are written.
		int headerLength = 16 + productName.length() + 1
		                   + name.length() + 1;
		try {
			outputStream.writeByte(headerLength);
			outputStream.writeByte(0);
			
			for (int i = 0; i < productName.length(); i++) {
				outputStream.writeByte(productName.charAt(i));
			}
			outputStream.writeByte(0);
			
			if( version.length() >= 7 ){
				outputStream.writeByte(Integer.valueOf(version.substring(6,7)).byteValue());
				outputStream.writeByte(Integer.valueOf(version.substring(4,5)).byteValue());
				outputStream.writeByte(Integer.valueOf(version.substring(2,3)).byteValue());
				outputStream.writeByte(Integer.valueOf(version.substring(0,1)).byteValue());
			}else{
				outputStream.writeInt(0);
			}
			
			// Only the first character of the processor and of the descriptor is used, each read
			// as one decimal digit.
			outputStream.writeByte(Integer.valueOf(destinationProcessor.substring(0,1)).byteValue());
			outputStream.writeByte(Integer.valueOf(fileContentsDescriptor.substring(0,1)).byteValue());
			
			for (int i = 0; i < name.length(); i++) {
				outputStream.writeByte(name.charAt(i));
			}
			outputStream.writeByte(0);
			
			// The recorded size includes the 4 checksum bytes that read() appends after the data.
			int tempFileSize = inFileSize + 4;
			outputStream.writeInt(tempFileSize);
			
			outputStream.writeInt(hex2Int(startAddress));
			
			// Adds every header byte so far, wrapping as a byte, and stores the complement, e.g. a
			// sum of 0x10 gives 0xEF.
			byte headerChecksum = 0;
			byte[] tempBuf = byteOutputStream.toByteArray();
			for (int i = 0; i < byteOutputStream.size(); i++) {
				headerChecksum += tempBuf[i];
			}
			headerChecksum = (byte) (~headerChecksum);
			outputStream.writeByte(headerChecksum);
			
			outputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	private boolean writeVersion2Module(){
		try {
			
			// Encrypt the input into a temporary file
			if( encryptionType.equals("AES") ){
			    encryptStream();
			}
			
			// 1
			outputStream.writeByte(HEADER_LENGTH);
			// 2
			outputStream.writeByte(2);
			// 3
			int i;
			// Names are cut at 32 characters, and the padding loop runs only for shorter ones, so
			// the field is always exactly 32 bytes; each char contributes its low 8 bits.
			for (i = 0; i < productName.length() && i < 32; i++) {
				outputStream.writeByte(productName.charAt(i));
			}
			for( i = 0; i < 32 - productName.length(); i++){
				outputStream.writeByte(0);
			}
			// 35
			outputStream.writeByte(Integer.valueOf(destinationProcessor).byteValue());
			// 36
			outputStream.writeByte(Integer.valueOf(fileType).byteValue());
			// 37
			if( compressionType.equals(DEFAULT_COMPRESSION_TYPE) ){
				outputStream.writeByte(0);
			}else if( compressionType.equals("ZIP") ){
				outputStream.writeByte(1);
			}else{
				LogFactory.getLog(getClass()).error("unknown compression type:  " + compressionType);
				outputStream.writeByte(0);
			}
			// 38
			if( encryptionType.equals(DEFAULT_ENCRYPTION_TYPE) ){
				outputStream.writeByte(0);
			}else if( encryptionType.equals("AES") ){
				outputStream.writeByte(1);
			}else{
				LogFactory.getLog(getClass()).error("unknown encryption type:  " + encryptionType);
				outputStream.writeByte(0);
			}

			// 39
			byte[] uuidArray = moduleId.toByteArray();
			// Writes only the first 16 bytes of the id's byte form.
			for (i = 0; i < 16; i++) {
				outputStream.writeByte(uuidArray[i]);
			}
			// 55
			outputStream.writeInt(inFileSize);
			// 59
			outputStream.writeLong(hex2Long(startAddress));
			// 67
			for (i = 0; i < name.length() && i < 32; i++) {
				outputStream.writeByte(name.charAt(i));
			}
			for ( i = 0; i < 32 - name.length(); i++) {
				outputStream.writeByte(0);
			}
			// 99
			for (i = 0; i < version.length() && i < 16; i++) {
				outputStream.writeByte(version.charAt(i));
			}
			for ( i = 0; i < 16 - version.length(); i++) {
				outputStream.writeByte(0);
			}
			// 115
			outputStream.writeInt(hex2Int(partitionSize));
			// 119
			outputStream.writeInt(hex2Int(reserved));
			// 123
			CRC32 headerCRC = new CRC32();
			// The CRC32 covers the 122 bytes written so far; its low 32 bits complete the 126-byte
			// header.
			headerCRC.update(byteOutputStream.toByteArray());
			outputStream.writeInt((int)headerCRC.getValue());
			
			outputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	private void encryptStream(){
	    
	    // At most 256 bytes are read per call into 300-byte buffers, leaving 44 bytes of room for
	    // a chunk's encrypted output to exceed its input.
	    final int   buffLength = 300;
	    final int   chunkSize = 256;
        byte[]      plainTextArray = new byte[buffLength];
        byte[]      encryptedArray = new byte[buffLength];
        int outPos = 0;
        int numRead = 0;
        int outputLength = 0;
        
        // The proxy calls keep a fixed order: createModule for this id, encrypt for each chunk,
        // encryptFinal for the remaining output, then closeModule.
        SoftwareUpdateProxy.getInstance().createModule(false, moduleId.toString());
        BufferedInputStream inStream = new BufferedInputStream(inputStream);
	    
	    try {
            // The temp file is named after the module id and removed at JVM exit; the ciphertext
            // stays there until read() consumes it.
            tempFile = File.createTempFile(moduleId.toString(), ".tmp");
            tempFile.deleteOnExit();

            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
            
            while(numRead != -1){
                numRead = inStream.read(plainTextArray, 0, chunkSize);
                if( numRead != -1){
                    outputLength = SoftwareUpdateProxy.getInstance().encrypt(plainTextArray, numRead, encryptedArray);
                    out.write(encryptedArray, 0, outputLength);
                    outPos += outputLength;
                }
            }
            outputLength = SoftwareUpdateProxy.getInstance().encryptFinal(encryptedArray);
            out.write(encryptedArray, 0, outputLength);
            outPos += outputLength;
            
            // Total ciphertext bytes, including the final block, so the header and read() both use
            // the encrypted length.
            inFileSize = outPos;
            
            out.close();
            SoftwareUpdateProxy.getInstance().closeModule();
            
            // Reopened for reading so read() serves ciphertext instead of the original input.
            encryptedDataStream = new BufferedInputStream(new FileInputStream(tempFile));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	public int read() throws IOException{
		// The header is snapshotted on the first call; by then the constructor has finished and
		// closed the header writer.
		if( headerInputStream == null ){
			headerInputStream = new DataInputStream(new ByteArrayInputStream(byteOutputStream.toByteArray()));
		}
		
		if( headerInputStream.available() > 0 ){
			return headerInputStream.readUnsignedByte();
		}else if( dataReadCount < inFileSize ){
		    int c;
		    if( isEncrypted ){
		        c = encryptedDataStream.read();
		    }else{
		        c = inputStream.read();
		    }
		    
			// Both checksums cover payload bytes only, not the header.
			fileChecksum += c;
			dataCRC.update((byte)c);
			dataReadCount++;
			return c;
		}else{

			byte[] checksumArray;
			// The checksum comes out big-endian: a CRC of 0x1234ABCD is returned as 0x12, 0x34,
			// 0xAB, 0xCD, after which every call returns -1. The full stream is header, inFileSize
			// data bytes, then these 4 bytes.
			if( headerVersion.equals(HEADER_VERSION) ){
				checksumArray = intToByteArray((int)dataCRC.getValue());
			}else{
				checksumArray = intToByteArray(fileChecksum);
			}
			if( checksumReadCount < 4 ){
				return checksumArray[checksumReadCount++] & 0xff;
			}else{
				return -1;
			}
		}
	}

	/**
	 * Big-endian: 0x0102030405060708 yields bytes 1 through 8 in order; the unsigned shifts keep
	 * sign bits from spreading.
	 */
	public byte[] longToByteArray(long longVal)
	{
		byte[] byteArray = new byte[8];
		byteArray[7] = (byte) longVal;
		byteArray[6] = (byte) (longVal >>>= 8);
		byteArray[5] = (byte) (longVal >>>= 8);
		byteArray[4] = (byte) (longVal >>>= 8);
		byteArray[3] = (byte) (longVal >>>= 8);
		byteArray[2] = (byte) (longVal >>>= 8);
		byteArray[1] = (byte) (longVal >>>= 8);
		byteArray[0] = (byte) (longVal >>>= 8);
		return byteArray;
	}

	/**
	 * Same big-endian order for 4 bytes; read() uses it for the trailing checksum.
	 */
	private byte[] intToByteArray(int intVal)
	{
		byte[] byteArray = new byte[4];
		byteArray[3] = (byte) (intVal);
		byteArray[2] = (byte) (intVal >>>= 8);
		byteArray[1] = (byte) (intVal >>>= 8);
		byteArray[0] = (byte) (intVal >>>= 8);
		return byteArray;
	}
	
    /**
     * Lowercases, removes every "0x", then adds each digit times 16 to the power of its position
     * from the right, e.g. "0x1A" gives 10 + 1*16 = 26. Int arithmetic wraps, so eight digits keep
     * their 32-bit pattern: "0xFFFFFFFF" gives -1.
     */
    public static int hex2Int(String s) {  
        int i, j, value = 0;  
          
        String HEX_DIGITS = "0123456789abcdef";
          
        s = s.toLowerCase();  
        s = s.replaceAll("0x", ""); 
          
        i = s.length() - 1;  
        j = 0;  
        while (i >= 0) {  
            value += HEX_DIGITS.indexOf(s.charAt(i)) * (int)(Math.pow(16, j));  
            i--;  
            j++;  
        }
          
        return value;  
    }  
    
    /**
     * Same parsing in long arithmetic; supplies the 8-byte start address in the version 2 header.
     */
    public static long hex2Long(String s) {  
        int   i, j;
        long  value = 0;  
          
        String HEX_DIGITS = "0123456789abcdef";
          
        s = s.toLowerCase();  
        s = s.replaceAll("0x", ""); 
          
        i = s.length() - 1;  
        j = 0;  
        while (i >= 0) {  
            value += (long) HEX_DIGITS.indexOf(s.charAt(i)) * (long)(Math.pow(16, j));  
            i--;  
            j++;  
        }
          
        return value;  
    }  
	/**
	 * Set once the constructor returns, either to an id reused from the history or to a new one.
	 */
	public UpdateUUID getModuleId() {
		return moduleId;
	}

	public String getName() {
		return name;
	}

	public String getProductName() {
		return productName;
	}
	
	public String getVersion() {
		return version;
	}

	public boolean isEncrypted() {
		return isEncrypted;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}
}

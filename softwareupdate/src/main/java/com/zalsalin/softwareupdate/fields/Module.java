/*
 * Holds the descriptive fields of one module as mutable properties. Text fields start empty,
 * numeric fields start as boxed zeros, and headerVersion starts as "2". Each getter returns
 * whatever its setter last stored, with no checking. The named constructor runs the no-argument
 * one before setting the name.
 */
package com.zalsalin.softwareupdate.fields;

public class Module 
{
    /**
     * Because the strings start empty rather than null, reading one before its setter runs gives
     * an empty string.
     */
    private String name = "";
    private String fileSelectorText = "";
    private String productName = "";
    private String fileVersion = "";
    /**
     * These are stored as boxed types. The constructor sets each one to zero, but a setter can
     * store null, and the getter then returns that null.
     */
    private Byte destinationProcessor;
    private Byte fileType;
    private Byte compressionType;
    private Byte encryptionType;
    private Long startAddress;
    private Integer partitionSize;
    /**
     * This default applies to both constructors, and the value is kept as text without being
     * parsed here.
     */
    private String headerVersion = "2";

    public Module()
    {
        super();
        destinationProcessor = new Byte( (byte) 0 );
        fileType = new Byte( (byte) 0 );
        compressionType= new Byte( (byte) 0 );
        encryptionType = new Byte( (byte) 0 );
        startAddress = new Long( 0l );
        partitionSize = new Integer( 0 );
    }
    
    public Module( String moduleName )
    {
        // Calling this() first sets the zero defaults. The name is assigned afterwards, so it
        // replaces the empty default.
        this();
        name = moduleName;
    }
    
    public String getName()
    {
        return name;
    }
    public void setName( String name )
    {
        this.name = name;
    }
    
    public String getFileSelectorText()
    {
        return fileSelectorText;
    }
    public void setFileSelectorText( String text )
    {
        this.fileSelectorText = text;
    }
    
    public void setProductName( String text )
    {
        this.productName = text;
    }
    
    public String getProductName()
    {
        return productName;
    }
    
    public void setFileVersion( String text )
    {
        this.fileVersion = text;
    }
    
    public String getFileVersion()
    {
        return fileVersion;
    }
    
    public Byte getCompressionType()
    {
        return compressionType;
    }
    public void setCompressionType(Byte compressionType)
    {
        this.compressionType = compressionType;
    }
    
    public Byte getDestinationProcessor()
    {
        return destinationProcessor;
    }
    public void setDestinationProcessor( Byte destinationProcessor )
    {
        this.destinationProcessor = destinationProcessor;
    }
    
    public Byte getEncryptionType()
    {
        return encryptionType;
    }
    public void setEncryptionType(Byte encryptionType)
    {
        this.encryptionType = encryptionType;
    }
    
    public Byte getFileType()
    {
        return fileType;
    }
    public void setFileType( Byte fileType )
    {
        this.fileType = fileType;
    }
    
    public Long getStartAddress()
    {
        return startAddress;
    }
    public void setStartAddress( Long startAddress )
    {
        this.startAddress = startAddress;
    }
    
    public Integer getPartitionSize()
    {
        return partitionSize;
    }
    public void setPartitionSize( Integer partitionSize )
    {
        this.partitionSize = partitionSize;
    }
    
    public void setHeaderVersion( String text )
    {
        headerVersion = text;
    }
    
    public String getHeaderVersion()
    {
        return headerVersion;
    }
}

/*
 * Describes one module of an update package: its name, description, version, type, size, file path
 * and encryption flag. All fields are final and are set only by the constructor, which hands the
 * uuid to ModuleInfo.
 */
package com.zalsalin.softwareupdate.update.info;

import java.util.UUID;

/**
 * A module of an update package, unpacked to a file of its own.
 */
public class SoftwareModuleInfo extends ModuleInfo {
  private final String name;
  private final String description;
  private final String version;
  private final String type;
  /**
   * Held as an int, so a size above Integer.MAX_VALUE cannot be represented.
   */
  private final int size;
  private final String filename;
  private final boolean encrypted;

  public SoftwareModuleInfo(String name, String description, String version, String type, int size,
                            String filename, UUID uuid, boolean encrypted) {
    super(uuid);
    this.name = name;
    this.description = description;
    this.version = version;
    this.type = type;
    this.size = size;
    this.filename = filename;
    this.encrypted = encrypted;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getVersion() {
    return version;
  }

  public String getType() {
    return type;
  }

  public int getSize() {
    return size;
  }

  /**
   * The path of the unpacked module file.
   */
  public String getFilename() {
    return filename;
  }

  public boolean isEncrypted() {
    return encrypted;
  }

  @Override
  public String toString() {
    // Description and type are left out of this text, and the uuid is read through the inherited
    // getUUID and placed between version and size.
    return "SoftwareModuleInfo: name='" + name + "', version='" + version + "', uuid='" + getUUID()
            + "', size=" + size + ", encrypted=" + encrypted + ", filename='" + filename + "'";
  }
}

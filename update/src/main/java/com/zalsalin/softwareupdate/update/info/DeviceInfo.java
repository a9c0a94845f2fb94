/*
 * Holds a device's identity and version strings plus optional upgrade data: serial number,
 * thumbprint, last upgrade time, an upgrade flag, installed component UUIDs and extra properties.
 * The short constructor forwards to the full one. It passes a null serial number, thumbprint and
 * last upgrade, sets canUpgrade to true, and supplies an empty set and an empty Properties. The
 * set and Properties kept are the very objects passed in, so changes made to them elsewhere show
 * through the getters.
 */
package com.zalsalin.softwareupdate.update.info;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;

/**
 * DeviceInfo class holds the identification and version data of a device.
 */
public class DeviceInfo {
  private final String device;
  private final String serialNumber;
  private final String protocolVersion;
  private final String hardwareVersion;
  private final String softwareVersion;
  private final String bootloaderVersion;
  private final java.math.BigInteger thumbprint;
  private final java.util.Calendar lastUpgrade;
  private final boolean canUpgrade;
  private final Set<UUID> installedComponents;
  private final Properties deviceProperties;

  public DeviceInfo(String device, String protocolVersion, String hardwareVersion, String softwareVersion,
                    String bootloaderVersion) {
    this(device, null, protocolVersion, hardwareVersion, softwareVersion, bootloaderVersion, null, null, true,
            new HashSet<UUID>(), new Properties());
  }

  /**
   * Only device and the four version strings are checked, and any of them being null throws an
   * IllegalArgumentException with no message; the other reference arguments may be null.
   */
  public DeviceInfo(String device, String serialNumber, String protocolVersion, String hardwareVersion,
                    String softwareVersion, String bootloaderVersion,
                    BigInteger thumbprint, Calendar lastUpgrade, boolean canUpgrade,
                    Set<UUID> installedComponents, Properties deviceProperties) {
    if (null == device || null == protocolVersion || null == hardwareVersion || null == softwareVersion
      || null == bootloaderVersion) {
      throw new IllegalArgumentException();
    }
    this.device = device;
    this.serialNumber = serialNumber;
    this.protocolVersion = protocolVersion;
    this.hardwareVersion = hardwareVersion;
    this.softwareVersion = softwareVersion;
    this.bootloaderVersion = bootloaderVersion;
    this.thumbprint = thumbprint;
    this.lastUpgrade = lastUpgrade;
    this.canUpgrade = canUpgrade;
    this.installedComponents = installedComponents;
    this.deviceProperties = deviceProperties;
  }

  public String getDevice() {
    return device;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public String getProtocolVersion() {
    return protocolVersion;
  }

  public String getHardwareVersion() {
    return hardwareVersion;
  }

  public String getSoftwareVersion() {
    return softwareVersion;
  }

  public String getBootloaderVersion() {
    return bootloaderVersion;
  }

  public BigInteger getThumbprint() {
    return thumbprint;
  }

  public Calendar getLastUpgrade() {
    return lastUpgrade;
  }

  public boolean canUpgrade() {
    return canUpgrade;
  }

  public Set<UUID> getInstalledComponents() {
    return installedComponents;
  }

  /**
   * Returns the stored Properties object itself, typed as a raw Map.
   */
  public Map getDeviceProperties() {
    return deviceProperties;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sb.append("DeviceInfo: ");
    sb.append(" device='").append(device).append('\'');
    sb.append(", serialNumber='").append(serialNumber).append('\'');
    sb.append(", hardwareVersion='").append(hardwareVersion).append('\'');
    sb.append(", softwareVersion='").append(softwareVersion).append('\'');
    sb.append(", bootloaderVersion='").append(bootloaderVersion).append('\'');
    // The thumbprint is printed as Base64 of its two's-complement bytes, so a positive value with
    // its top bit set gains a leading zero byte: 255 becomes bytes 00 FF and prints as AP8=.
    sb.append(", thumbprint='")
            .append(null == thumbprint ? null : new String(Base64.encodeBase64(thumbprint.toByteArray())))
            .append('\'');
    // SimpleDateFormat renders the Calendar's instant in the JVM default time zone, not the
    // calendar's own zone; a null lastUpgrade prints as null.
    sb.append(", lastUpgrade='").append(null != lastUpgrade ? df.format(lastUpgrade.getTime()) : lastUpgrade)
            .append('\'');
    return sb.toString();
  }
}

package com.zalsalin.softwareupdate.update.info;

import java.util.Calendar;
import java.util.Map;

/**
 * UpdatePackageInfo holds the manifest of an update package: its identification and one update
 * configuration per hardware version.
 */
public class UpdatePackageInfo {
  private final String name;
  private final String description;
  private final String version;
  private final String device;
  private final Calendar issueDate;
  private final String id;
  private final Map<String, UpdateConfiguration> updateConfigurations;

  /**
   * For manifests without a package version; getVersion then returns null.
   */
  public UpdatePackageInfo(String name, String description, String device, Calendar issueDate, String id,
                           Map<String, UpdateConfiguration> updateConfigurations) {
    this(name, description, null, device, issueDate, id, updateConfigurations);
  }

  public UpdatePackageInfo(String name, String description, String version, String device, Calendar issueDate,
                           String id, Map<String, UpdateConfiguration> updateConfigurations) {
    this.name = name;
    this.description = description;
    this.version = version;
    this.device = device;
    this.issueDate = issueDate;
    this.id = id;
    this.updateConfigurations = updateConfigurations;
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

  public String getDevice() {
    return device;
  }

  public Calendar getIssueDate() {
    return issueDate;
  }

  public String getId() {
    return id;
  }

  /**
   * @param hardwareVersion the hardware version of the device, the dependency of a configuration
   * @return the configuration for that hardware version, or null if the package has none
   */
  public UpdateConfiguration getUpdateConfiguration(String hardwareVersion) {
    return updateConfigurations.get(hardwareVersion);
  }

  @Override
  public String toString() {
    return "UpdatePackageInfo: name='" + name + "', version='" + version + "', device='" + device + "', id='" + id
            + "', configurations=" + updateConfigurations.keySet();
  }
}

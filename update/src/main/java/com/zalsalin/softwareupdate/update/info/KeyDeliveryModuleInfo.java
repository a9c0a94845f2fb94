/*
 * Pairs a module UUID with the module bytes that the licenses reader builds from one license
 * entry.
 */
package com.zalsalin.softwareupdate.update.info;

import java.util.UUID;

public class KeyDeliveryModuleInfo extends ModuleInfo {
  /**
   * Contains the license module data.
   */
  private final byte[] moduleData;

  public KeyDeliveryModuleInfo(UUID uuid, byte[] moduleData) {
    super(uuid);
    this.moduleData = moduleData;
  }

  public byte[] getModuleData() {
    return moduleData;
  }
}

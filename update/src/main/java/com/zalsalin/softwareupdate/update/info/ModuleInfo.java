/*
 * Abstract base that only gives subclasses a UUID, stored as passed.
 */
package com.zalsalin.softwareupdate.update.info;

import java.util.UUID;

public abstract class ModuleInfo {
  private final UUID uuid;

  public ModuleInfo(UUID uuid) {
    this.uuid = uuid;
  }

  public UUID getUUID() {
    return uuid;
  }
}

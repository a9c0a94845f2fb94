/*
 * Wraps the list of actions to run and scans it once, in the constructor, for UpgradeAction
 * entries that report encrypted modules. When it finds one, it sets the flag and merges that
 * action's module UUIDs into one set, so duplicates collapse. Changes made to the list after
 * construction are not reflected in the flag or the set. A null list fails with a
 * NullPointerException in the loop.
 */
package com.zalsalin.softwareupdate.update.info;

import com.zalsalin.softwareupdate.update.controller.actions.Action;
import com.zalsalin.softwareupdate.update.controller.actions.UpgradeAction;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * UpdateConfiguration class carries the list of actions to be performed.
 */
public class UpdateConfiguration {
  private final List<Action> actions;
  private boolean containsEncryptedModule = false;
  private final Set<UUID> encryptedModuleUUIDs = new HashSet<UUID>();

  public UpdateConfiguration(List<Action> actions) {
    this.actions = actions;

    for (Action action : actions) {
      if (action instanceof UpgradeAction) {
        UpgradeAction upgradeAction = (UpgradeAction) action;
        if (upgradeAction.containsEncryptedModule()) {
          containsEncryptedModule = true;
          encryptedModuleUUIDs.addAll(upgradeAction.getEncryptedModuleUUIDs());
        }
      }
    }
  }

  public List<Action> getActions() {
    return actions;
  }

  public boolean containsEncryptedModule() {
    return containsEncryptedModule;
  }

  public Set<UUID> getEncryptedModuleUUIDs() {
    return encryptedModuleUUIDs;
  }
}

/*
 * Stores strings, string lists and booleans in the user preferences node for a given class's
 * package, so they persist across runs. A list is kept as a length key, prefName + "_len", plus
 * one key per item, prefName + index. loadList reads the items back in index order.
 */
package com.zalsalin.softwareupdate.update.util;

import java.util.ArrayList;
import java.util.prefs.Preferences;

/**
 * Provides simple value, list and flag
 * persisting between app runs via Java Preferences.
 */
public class PreferencesHelper {
    public static final int MAX_LIST_LEN = 6;

    private final Preferences preferences;
    
    public PreferencesHelper(Class cls) {
        preferences = Preferences.userNodeForPackage(cls);
    }

    public String loadValue(String prefName, String defaultValue) {
        return preferences.get(prefName, defaultValue);
    }

    public ArrayList<String> loadList(String prefName) {
        String lenPrefName = prefName + "_len";
        // With no stored length, up to MAX_LIST_LEN (6) indexed keys are tried; missing keys are
        // skipped, so the list can be shorter than len.
        int len = preferences.getInt(lenPrefName, MAX_LIST_LEN);
        ArrayList<String> list = new ArrayList<String>();
        for ( int i = 0; i < len; i++ ) {
            String key = prefName + i;
            String value = preferences.get(key, null);
            if ( value != null )
                list.add(value);
        }
        return list;
    }

    public void saveValue(String prefName, String value) {
        preferences.put(prefName, value);
    }

    public void saveList(String prefName, String list[]) {
        String lenPrefName = prefName + "_len";
        // Items past the new length from an earlier, longer save stay stored but are not read,
        // since loadList stops at the stored length.
        preferences.putInt(lenPrefName, list.length);
        for ( int i = 0; i < list.length; i++ ) {
            preferences.put(prefName + i, list[i]);
        }        
    }

    public void saveList(String prefName, ArrayList<String> list) {
        String[] array = new String[list.size()];
        saveList(prefName, (String[]) list.toArray(array));
    }

    public boolean loadFlag(String prefName) {
        return preferences.getBoolean(prefName, false);
    }

    public void saveFlag(String prefName, boolean value) {
        preferences.putBoolean(prefName, value);
    }
}

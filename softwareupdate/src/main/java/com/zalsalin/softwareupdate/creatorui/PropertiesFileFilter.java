/*
 * Lets a Swing file chooser list directories and files whose path ends in .properties.
 */
package com.zalsalin.softwareupdate.creatorui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class PropertiesFileFilter extends FileFilter {
	public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }

        // Case-sensitive, and the whole path must be longer than the 11-character suffix, so
        // x.properties passes but x.PROPERTIES does not.
        if ((f.toString().length() > (".properties".length())) && (f.toString().substring(f.toString().length()-".properties".length()).compareTo(".properties") == 0)) {
        	return true;
        }
        
        return false;
    }

	public String getDescription() {
		return "Module Properties(*.properties)";
	}
}

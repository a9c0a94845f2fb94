package com.zalsalin.softwareupdate.creatorui;

import java.net.URL;

import javax.swing.ImageIcon;

public class Utilities {
	/**
	 * Prints to stderr and returns null when the resource is missing, so callers must allow a null
	 * icon.
	 */
	public static ImageIcon createImageIcon(String path, String description) {
		// icons are resolved relative to the icon library's images class
		URL imgURL = (imagesClass == null ? (imagesClass = classForName("org.javalobby.icons.png.images")) : imagesClass).getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL, description);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}
	
	/**
	 * Loaded on first use and then reused.
	 */
	static Class imagesClass;

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Rethrown as an unchecked error with the original exception as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}

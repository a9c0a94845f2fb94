package com.zalsalin.softwareupdate.creatorui;

import java.net.URL;

import javax.swing.ImageIcon;

import org.javalobby.icons.png.images;

public class Utilities {
	/**
	 * Prints to stderr and returns null when the resource is missing, so callers must allow a null
	 * icon.
	 */
	public static ImageIcon createImageIcon(String path, String description) {
		// icons are resolved relative to the icon library's images class
		URL imgURL = images.class.getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL, description);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}
}

package org.javalobby.icons.png;

/**
 * Stand-in for the anchor class of the icon library: its icons (blank placeholders here) lie
 * beside it and are loaded with images.class.getResource.
 */
public class images {
}

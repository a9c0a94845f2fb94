/*
 * Shared empty borders for padding the update dialogs, built once and reused by every component
 * that uses them.
 */
package com.zalsalin.softwareupdate.update.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class SoftwareUpdateUIManager
{
	// 12 pix around the sides, 11 below
	public static final Border DEFAULT_EMPTY_BORDER = BorderFactory.createEmptyBorder(12, 12, 11, 12);
	/**
	 * createEmptyBorder takes top, left, bottom, right, so this is 4 pixels on three sides and 3
	 * on the right.
	 */
	public static final Border SMALL_EMPTY_BORDER = BorderFactory.createEmptyBorder(4, 4, 4, 3);
}

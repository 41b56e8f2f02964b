/*
 * Stand-in for the Nokia UI API's DirectUtils (the phone maker's API, served by no registry):
 * hands out a DirectGraphics that draws through MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}

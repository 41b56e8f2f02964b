/*
 * Stand-in for the Nokia UI API's DirectGraphics (the phone maker's API, served by no registry):
 * draws an image flipped or turned with MIDP 2.0 Graphics.drawRegion. Turns are counter-clockwise
 * degrees, FLIP_HORIZONTAL mirrors left and right and FLIP_VERTICAL top and bottom.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;

	private Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform;
		switch (manipulation) {
		case FLIP_HORIZONTAL:
			transform = Sprite.TRANS_MIRROR;
			break;
		case FLIP_VERTICAL:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 90:
			transform = Sprite.TRANS_ROT270;
			break;
		case 180:
			transform = Sprite.TRANS_ROT180;
			break;
		case 270:
			transform = Sprite.TRANS_ROT90;
			break;
		// A manipulation that combines a flip with a turn is drawn unturned here, unlike the Nokia
		// API, which applies the combination.
		default:
			transform = Sprite.TRANS_NONE;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}

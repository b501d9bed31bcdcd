/*
 * Map canvas that paints the map first and then has the main screen draw its overlay on top of it.
 */
package com.talrino.navizon;

import javax.microedition.lcdui.Graphics;

import unnamed.MapCanvas;

final class OverlayCanvas extends MapCanvas {

	private final MapController owner;
	
	
	OverlayCanvas(MapController controller) {
		this.owner = controller;
	}

	
	public final void paint(Graphics g) {
		super.paint(g);
		owner.controller.paintOverlay(this, g);
	}
}

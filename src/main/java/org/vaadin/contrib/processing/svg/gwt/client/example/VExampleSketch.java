package org.vaadin.contrib.processing.svg.gwt.client.example;

import org.vaadin.contrib.processing.svg.gwt.client.ui.VProcessingSVG;

/**
 * Example sketch: a circle and a trail that follow the mouse.
 */
public class VExampleSketch extends VProcessingSVG {

	@Override
	public void setup() {
		size(400, 300);
		// No loop: a frame is drawn when the mouse moves, so a still click stays on one circle
		doLoop = false;
		strokeWeight(2);
		background(230);
	}

	@Override
	public void mouseMoved() {
		redraw();
	}

	@Override
	public void draw() {
		stroke(0);
		line(pmouseX, pmouseY, mouseX, mouseY);
		fill(255, 153, 0, 160);
		ellipse(mouseX, mouseY, 20, 20);
		fill(0, 0, 0, 255);
		text("frame " + frameCount, 10, 20);
	}
}

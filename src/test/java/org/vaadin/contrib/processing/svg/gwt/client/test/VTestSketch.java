/*
 * Draws one test case per page load, chosen by the "case" parameter read once when the widget is
 * created. setup fixes the size and frame rate and picks the loop and clear flags for the case,
 * and draw branches on the same name. Each input hook writes a text at (0, 0), so the browser test
 * can read from the svg's texts which hooks ran and in what order.
 */
package org.vaadin.contrib.processing.svg.gwt.client.test;

import org.vaadin.contrib.processing.svg.gwt.client.ui.VProcessingSVG;
import org.vaadin.gwtgraphics.client.Image;

import com.google.gwt.user.client.Window;

/**
 * Test sketch: draws the case that the page's parameter "case" names, and shows each input hook
 * that runs as a text.
 */
public class VTestSketch extends VProcessingSVG {

	private final String test = Window.Location.getParameter("case");

	private boolean is(String name) {
		return name.equals(test);
	}

	private void show(String s) {
		text(s, 0, 0);
	}

	@Override
	public void setup() {
		size(320, 240);
		frameRate(50);
		// Only loop and trail redraw continuously; every other case draws once.
		doLoop = is("loop") || is("trail");
		// keep and trail skip clearing so earlier frames stay on the canvas.
		doClear = !is("keep") && !is("trail");
	}

	@Override
	public void draw() {
		if (is("input")) {
			show("ready");
		} else if (is("loop")) {
			ellipse(mouseX, mouseY, 5, 5);
			show("" + frameCount);
		} else if (is("trail")) {
			point(frameCount, 1);
		} else if (is("canvas")) {
			background(100);
			rect(1, 1, 2, 2);
			clear();
			show(getWidth() + "x" + getHeight() + " " + frameCount);
		} else if (is("shapes")) {
			ellipse(10, 20, 30, 40);
			circle(50, 60, 5);
			point(70, 80);
			rect(10, 10, 20, 30);
			// The rect mode field is set directly; each following rect uses it, and the browser
			// test lists the resulting rects.
			curRectMode = 10;
			rect(10, 10, 50, 30);
			curRectMode = 1;
			rect(50, 50, 10, 5);
			curRectMode = 88888880;
			rect(50, 50, 20, 10);
			// Prints what rect returns for a zero-size rect; the test expects "null" and no drawn
			// element.
			show("" + rect(1, 1, 0, 0));
			line(1, 2, 3, 4);
			triangle(0, 0, 10, 0, 10, 10);
			quad(0, 0, 10, 0, 10, 10, 0, 10);
			textFont("Courier", 20);
			text("hi", 5, 6);
		} else if (is("free")) {
			// Every type gets the same five vertices, so the paths differ only by type.
			int[] types = { 2, 7, 8, 6, 5, 3, 9, 4 };
			for (int type : types) {
				beginShape(type);
				vertex(0, 0);
				vertex(10, 0);
				vertex(10, 10);
				vertex(0, 10);
				vertex(0, 20);
				endShape();
			}
			beginShape();
			vertex(1, 1);
			bezierVertex(2, 3, 4, 5, 6, 7);
			endShape();
			// Draws the same curve once with tightness 0 and once with tightness 1.
			for (int tightness = 0; tightness < 2; tightness++) {
				curveTightness(tightness);
				beginShape();
				curveVertex(0, 0);
				curveVertex(10, 0);
				curveVertex(20, 10);
				curveVertex(30, 10);
				endShape();
			}
		} else if (is("style")) {
			noStroke();
			noFill();
			rect(0, 0, 1, 1);
			line(0, 0, 1, 1);
			stroke(255, 0, 0);
			strokeWeight(3);
			fill(0, 0, 255);
			rect(0, 0, 1, 1);
			fill("rgba(0,255,0,0.25)");
			stroke("rgba(1,2,3,0.75)");
			rect(0, 0, 1, 1);
			fill("blue");
			stroke("red");
			rect(0, 0, 1, 1);
		} else if (is("translate") || is("keep")) {
			rect(1, 1, 5, 5);
			translate(10, 20);
			scale(2, 3);
			rect(1, 1, 5, 5);
			circle(0, 0, 5);
			beginShape();
			vertex(1, 1);
			bezierVertex(2, 3, 4, 5, 6, 7);
			endShape();
		} else if (is("background")) {
			background("rgba(1,2,3,0.5)");
			rect(1, 1, 5, 5);
			background(new Image(0, 0, 10, 10, "a.png"));
			// A second background image; the test expects only this one to remain.
			background(new Image(0, 0, 20, 20, "b.png"));
		} else if (is("colour")) {
			show(color(0, 128));
			show(color(0));
			// HSBtoRGB's array is printed as "r,g,b" through join.
			show(join(HSBtoRGB(0, 255, 128)));
			show(join(HSBtoRGB(0, 255, 255)));
			// Set directly, like the rect mode; the test expects color(0, 255, 128) under it to
			// give rgb(128,0,0).
			curColorMode = 2;
			show(color(0, 255, 128));
			fill(color(0, 128));
			circle(5, 5, 5);
		} else if (is("time")) {
			show(millis() + " " + second() + " " + minute() + " " + hour() + " " + day() + " "
					+ month() + " " + year());
		} else if (is("math")) {
			// All results go into one text so the test compares a single string.
			show(round(degrees(-PI_HALF)) + " " + constrain(5, 10, 0) + " " + constrain(20, 10, 0)
					+ " " + constrain(5f, 10f, 0f) + " " + round(2.5f) + " " + round(-2.5f) + " "
					+ map(5, 0, 10, 100, 200) + " " + norm(5, 0, 10) + " " + lerp(10, 20, 1.5f)
					+ " " + min(1, 2, 3) + min(2, 3, 1) + min(2, 1, 3) + min(3, 2, 1) + " "
					+ max(3, 1, 2) + max(2, 1, 3) + max(1, 3, 2) + max(1, 2, 3) + " "
					+ min(2f, 1f, 3f) + max(1f, 3f, 2f) + " " + abs(-4) + " " + abs(-1.5f));
		}
	}

	private static final float PI_HALF = (float) Math.PI / 2;

	private static String join(int[] rgb) {
		return rgb[0] + "," + rgb[1] + "," + rgb[2];
	}

	@Override
	public void mouseMoved() {
		// Shows the current and the previous mouse position, such as "moved 70 70 60 70" after a
		// 10-pixel drag.
		show("moved " + mouseX + " " + mouseY + " " + pmouseX + " " + pmouseY);
	}

	@Override
	public void mouseDragged() {
		show("dragged " + mouseX + " " + mouseY);
	}

	@Override
	public void mousePressed() {
		show("pressed " + mouseButton);
	}

	@Override
	public void mouseReleased() {
		show("released");
	}

	@Override
	public void mouseClicked() {
		show("clicked " + mouseButton);
	}

	@Override
	public void keyPressed() {
		// key is cast to int so the test compares codes, such as 65 and 13 in the browser test.
		show("keyPressed " + (int) key);
	}

	@Override
	public void keyReleased() {
		show("keyReleased " + (int) key);
	}

	@Override
	public void keyTyped() {
		show("keyTyped " + (int) key);
	}
}

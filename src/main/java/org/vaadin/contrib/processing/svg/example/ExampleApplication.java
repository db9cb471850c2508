/*
 * Builds a main window with the example sketch and a label below it. One listener is registered
 * for the six mouse event names and overwrites the label with each event it receives, so the label
 * shows the latest mouse event that reached the server.
 */
package org.vaadin.contrib.processing.svg.example;

import java.util.Arrays;

import org.vaadin.contrib.processing.svg.ProcessingSVG;
import org.vaadin.contrib.processing.svg.ProcessingSVG.ProcessingEvent;
import org.vaadin.contrib.processing.svg.ProcessingSVG.ProcessingListener;

import com.vaadin.Application;
import com.vaadin.ui.Label;
import com.vaadin.ui.Window;

/**
 * Example application: one sketch, and the last mouse event that reached the server.
 */
@SuppressWarnings("serial")
public class ExampleApplication extends Application {

	@Override
	public void init() {
		Window main = new Window("ProcessingSVG example");
		setMainWindow(main);

		final Label last = new Label("Move, click or turn the wheel over the sketch.");
		ProcessingSVG sketch = new ExampleSketch();
		ProcessingListener show = new ProcessingListener() {
			public void processingEvent(ProcessingEvent event) {
				Object value = event.getValue();
				// Array values such as the {x, y} of a press go through Arrays.toString, so the
				// label reads like "mousePress [60, 70]" rather than an array's identity string.
				last.setValue(event.getName() + " "
						+ (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
			}
		};
		for (String event : new String[] { "mouseClick", "mousePress", "mouseRelease", "mouseEnter",
				"mouseLeave", "mouseWheel" }) {
			sketch.addListener(event, show);
		}
		main.addComponent(sketch);
		main.addComponent(last);
	}
}

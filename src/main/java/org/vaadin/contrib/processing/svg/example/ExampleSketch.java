package org.vaadin.contrib.processing.svg.example;

import org.vaadin.contrib.processing.svg.ProcessingSVG;
import org.vaadin.contrib.processing.svg.gwt.client.example.VExampleSketch;

import com.vaadin.ui.ClientWidget;

/**
 * Server side of the example sketch.
 */
@SuppressWarnings("serial")
@ClientWidget(VExampleSketch.class)
public class ExampleSketch extends ProcessingSVG {
}

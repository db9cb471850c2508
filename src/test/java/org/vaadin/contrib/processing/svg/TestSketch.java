package org.vaadin.contrib.processing.svg;

import java.util.Map;

import org.vaadin.contrib.processing.svg.gwt.client.test.VTestSketch;

import com.vaadin.ui.ClientWidget;

/**
 * Server side of the test sketch; notes the name of each variable that arrives.
 */
@SuppressWarnings("serial")
@ClientWidget(VTestSketch.class)
public class TestSketch extends ProcessingSVG {

	@Override
	public void changeVariables(Object source, Map<String, Object> variables) {
		ProcessingSVGBrowserTest.VARIABLES.addAll(variables.keySet());
		super.changeVariables(source, variables);
	}
}

/*
 * Tests ProcessingSVG without a browser. paint hands paintContent a dynamic proxy PaintTarget that
 * records each call as method name plus arguments, and changeVariables is fed a plain map.
 */
package org.vaadin.contrib.processing.svg;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.vaadin.contrib.processing.svg.ProcessingSVG.ProcessingEvent;
import org.vaadin.contrib.processing.svg.ProcessingSVG.ProcessingListener;

import com.vaadin.terminal.PaintTarget;

/**
 * The server side of the event protocol.
 */
public class ProcessingSVGTest {

	private final ProcessingSVG sketch = new ProcessingSVG();
	private final List<ProcessingEvent> heard = new ArrayList<ProcessingEvent>();
	private final ProcessingListener listener = e -> heard.add(e);

	private List<String> paint() throws Exception {
		List<String> calls = new ArrayList<String>();
		// The proxy returns null for every call; the recorded list starts at startTag, so the base
		// paintContent adds nothing to the target here.
		sketch.paintContent((PaintTarget) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PaintTarget.class }, (proxy, method, args) -> {
					calls.add(method.getName() + Arrays.toString(args));
					return null;
				}));
		return calls;
	}

	@Test
	public void paintsFlagsForListenedEventsOnly() throws Exception {
		assertEquals(asList("startTag[processing]", "endTag[processing]"), paint());
		sketch.addListener("mouseClick", listener);
		sketch.addListener("keyRelease", listener);
		// Adding the same listener twice still paints one flag, because paintContent only checks
		// that the list is non-empty.
		sketch.addListener("keyRelease", listener);
		assertEquals(asList("startTag[processing]", "addAttribute[mouseClickListened, true]",
				"addAttribute[keyReleaseListened, true]", "endTag[processing]"), paint());
		// Removing mouseClick's only listener leaves an empty list, which paints no flag.
		sketch.removeListener("mouseClick", listener);
		assertEquals(asList("startTag[processing]", "addAttribute[keyReleaseListened, true]", "endTag[processing]"),
				paint());
	}

	@Test
	public void handsVariablesOnToTheListenersOfTheirEvent() {
		Object[] press = { 3, 4 };
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("clickVariable", true);
		variables.put("mousePressVariable", press);
		variables.put("keyPressVariable", "A");
		sketch.addListener("mousePress", listener);
		sketch.addListener("keyPress", listener);
		sketch.addListener("mouseWheel", listener);
		// clickVariable has no listener and mouseWheel has no variable, so only two events fire,
		// in the order of ProcessingSVG's EVENTS.
		sketch.changeVariables(this, variables);
		assertEquals(2, heard.size());
		assertEquals("mousePress", heard.get(0).getName());
		// The value is handed on as the same object, not a copy.
		assertSame(press, heard.get(0).getValue());
		assertSame(sketch, heard.get(0).getSource());
		assertEquals("keyPress A", heard.get(1).getName() + " " + heard.get(1).getValue());
		sketch.removeListener("mousePress", listener);
		// With mousePress no longer listened to, only keyPress fires, bringing the count to 3.
		sketch.changeVariables(this, variables);
		assertEquals(3, heard.size());
		assertEquals("keyPress", heard.get(2).getName());
	}
}

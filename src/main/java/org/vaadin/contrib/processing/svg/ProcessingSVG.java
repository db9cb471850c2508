package org.vaadin.contrib.processing.svg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.vaadin.contrib.processing.svg.gwt.client.ui.VProcessingSVG;

import com.vaadin.terminal.PaintException;
import com.vaadin.terminal.PaintTarget;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.ClientWidget;
import com.vaadin.ui.Component;

/**
 * Server side component of {@link VProcessingSVG}. A sketch gets a subclass of its own, annotated
 * with {@code @ClientWidget} naming the sketch's client class. Listeners added by event name tell
 * the widget which events to send back.
 */
@SuppressWarnings("serial")
@ClientWidget(VProcessingSVG.class)
public class ProcessingSVG extends AbstractComponent {

	/** Names of the events the widget can send. */
	private static final String[] EVENTS = { "mouseClick", "mousePress", "mouseRelease", "mouseEnter",
			"mouseLeave", "mouseWheel", "keyPress", "keyRelease" };

	/** Variables the widget sends the events in, in the order of EVENTS. */
	private static final String[] VARIABLES = { "clickVariable", "mousePressVariable",
			"mouseReleaseVariable", "mouseEnterVariable", "mouseLeaveVariable", "mouseWheelVariable",
			"keyPressVariable", "keyReleaseVariable" };

	private final Map<String, List<ProcessingListener>> listeners = new HashMap<String, List<ProcessingListener>>();

	/**
	 * Adds a listener for one of the widget's events.
	 * 
	 * @param event
	 *            mouseClick, mousePress, mouseRelease, mouseEnter, mouseLeave, mouseWheel, keyPress
	 *            or keyRelease
	 * @param listener
	 *            the listener to call
	 */
	public void addListener(String event, ProcessingListener listener) {
		List<ProcessingListener> list = listeners.get(event);
		if (list == null) {
			list = new ArrayList<ProcessingListener>();
			listeners.put(event, list);
		}
		list.add(listener);
		requestRepaint();
	}

	/**
	 * Removes a listener added with {@link #addListener(String, ProcessingListener)}.
	 * 
	 * @param event
	 *            the event's name
	 * @param listener
	 *            the listener to remove
	 */
	public void removeListener(String event, ProcessingListener listener) {
		List<ProcessingListener> list = listeners.get(event);
		if (list != null) {
			list.remove(listener);
		}
		requestRepaint();
	}

	@Override
	public void paintContent(PaintTarget target) throws PaintException {
		super.paintContent(target);
		target.startTag("processing");
		for (String event : EVENTS) {
			List<ProcessingListener> list = listeners.get(event);
			if (list != null && !list.isEmpty()) {
				target.addAttribute(event + "Listened", "true");
			}
		}
		target.endTag("processing");
	}

	@Override
	public void changeVariables(Object source, Map<String, Object> variables) {
		super.changeVariables(source, variables);
		for (int i = 0; i < EVENTS.length; i++) {
			List<ProcessingListener> list = listeners.get(EVENTS[i]);
			if (list != null && variables.containsKey(VARIABLES[i])) {
				ProcessingEvent event = new ProcessingEvent(this, EVENTS[i], variables.get(VARIABLES[i]));
				for (ProcessingListener listener : new ArrayList<ProcessingListener>(list)) {
					listener.processingEvent(event);
				}
			}
		}
	}

	/**
	 * An event the widget sent.
	 */
	public static class ProcessingEvent extends Component.Event {

		private final String name;
		private final Object value;

		/**
		 * @param source
		 *            the component the event came from
		 * @param name
		 *            the event's name
		 * @param value
		 *            the value the widget sent
		 */
		public ProcessingEvent(Component source, String name, Object value) {
			super(source);
			this.name = name;
			this.value = value;
		}

		/**
		 * @return the event's name, such as mousePress
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the value the widget sent: true, {x, y}, {north, deltaY} or the key
		 */
		public Object getValue() {
			return value;
		}
	}

	/**
	 * Listener for the widget's events.
	 */
	public interface ProcessingListener extends Serializable {

		/**
		 * Called for each event of the names the listener was added for.
		 * 
		 * @param event
		 *            the event
		 */
		void processingEvent(ProcessingEvent event);
	}
}

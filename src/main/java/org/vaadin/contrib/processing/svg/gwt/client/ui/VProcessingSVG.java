package org.vaadin.contrib.processing.svg.gwt.client.ui;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.vaadin.terminal.gwt.client.ApplicationConnection;
import com.vaadin.terminal.gwt.client.Paintable;
import com.vaadin.terminal.gwt.client.UIDL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.vaadin.gwtgraphics.client.DrawingArea;
import org.vaadin.gwtgraphics.client.Image;
import org.vaadin.gwtgraphics.client.Line;
import org.vaadin.gwtgraphics.client.Shape;
import org.vaadin.gwtgraphics.client.VectorObject;
import org.vaadin.gwtgraphics.client.shape.Circle;
import org.vaadin.gwtgraphics.client.shape.Ellipse;
import org.vaadin.gwtgraphics.client.shape.Path;
import org.vaadin.gwtgraphics.client.shape.Rectangle;
import org.vaadin.gwtgraphics.client.shape.Text;
import org.vaadin.gwtgraphics.client.shape.path.LineTo;
import org.vaadin.gwtgraphics.client.shape.path.MoveTo;
import org.vaadin.gwtgraphics.client.shape.path.PathStep;

/**
 * Client widget that draws Processing-style sketches as vector objects on a DrawingArea. Every
 * drawing call adds a new object to the canvas and to objects, and only clear() removes them.
 * Events reach the server only when the last update asked for them.
 */
public class VProcessingSVG extends Composite implements Paintable, MouseMoveHandler, ClickHandler, MouseDownHandler,
		MouseOutHandler, MouseUpHandler, MouseWheelHandler, MouseOverHandler {

	public static final String CLASSNAME = "i-VProcessingSVG";

	/** Reference to the server connection object. */
	private ApplicationConnection client;
	/** Holds the uidl id for identifying client-server connection. */
	private String uidlId;
	/** Holds canvas. **/
	private DrawingArea canvas;

	public int width = 300; // default canvas
	public int height = 300; // size

	public int mouseX; // current mouseX position of pointer
	public int mouseY;// current mouseY position of pointer

	public int pmouseX; // Previous x/y position fo pointer
	public int pmouseY;

	public int mouseButton; // Set to LEFT, Right, Middle when mouse button
							// pressed
	public char key; // This will hold the key pressed
	public int keyCode; // This holds key for special keys

	/**
	 * Raised by redraw() before each draw().
	 */
	public int frameCount = 0; // Number of frames since sketch started
	protected String strokeStyle; // Filling and outlining style
	protected String fillStyle;
	protected int strokeWeight = 1;
	protected boolean doStroke = false; // Should we draw borders around shapes
										// or not.
	protected boolean doFill = false;
	/**
	 * Divisor that maps alpha arguments onto the 0-1 opacity scale.
	 */
	protected int opacityRange = 255; // To map alpha channel into 0-1 scale
	protected float curFillOpacity = 1f;
	protected float curStrokeOpacity = 1f;

	/**
	 * Set by the first loop() call so later calls start no second interval.
	 */
	protected boolean loopStarted = false; // Indicate that canvas has started
											// looping
	protected boolean hasBackground = false;
	public boolean doLoop = true;
	/**
	 * Holds the ID returned by setInterval.
	 */
	private int looping = 0; // Number from setInterval
	protected int curRectMode = 0;
	protected String curBackground = "rgba(204,204,204,1)";
	protected Image curBackgroundImage = null;
	/**
	 * Used as milliseconds between redraws.
	 */
	protected int curFrameRate = 1000;
	protected int curShape = 2; // current shape being drawn (POLYGON)
	protected int curShapeCount = 0;

	// Color ranges
	private int redRange = 255;
	private int greenRange = 255;
	private int blueRange = 255;

	// Transformations
	protected float transX = 0;
	protected float transY = 0;
	protected float scaleXFactor = 1;
	protected float scaleYFactor = 1;

	/**
	 * True while a path opened by vertex() still awaits endShape().
	 */
	private boolean pathOpen = false;

	protected boolean mousePressed = false;
	protected boolean keyPressed = false;

	// Path finding attributes
	protected float firstX;
	protected float firstY;
	protected float secondX;
	protected float secondY;
	protected float prevX;
	protected float prevY;

	protected int curColorMode = 1;
	protected int curTextSize = 12;
	protected String curTextFont = "Arial";

	/**
	 * Sliding window of curveVertex points, holding up to four.
	 */
	protected List<Point> curvePoints = new ArrayList<Point>();
	protected float curTightness = 0f;

	/**
	 * When true, redraw() removes all objects each frame, and translate/scale affect only later
	 * shapes.
	 */
	public boolean doClear = true;
	protected Path path = null; // Current active path
	/**
	 * Every drawn object in drawing order; background, translate and scale walk this list.
	 */
	protected ArrayList<VectorObject> objects = new ArrayList<VectorObject>();

	// Listeners
	protected boolean mouseClickListened = false;
	protected boolean mousePressListened = false;
	protected boolean mouseReleaseListened = false;
	protected boolean mouseEnterListened = false;
	protected boolean mouseLeaveListened = false;
	protected boolean mouseWheelListened = false;
	protected boolean keyPressListened = false;
	protected boolean keyReleaseListened = false;

	public VProcessingSVG() {
		canvas = new DrawingArea(width, height);

		/* Register handlers in widget */
		// Mouse handles
		canvas.addMouseMoveHandler(this);
		canvas.addClickHandler(this);
		// Right-button presses reach onMouseDown; the contextmenu listener below suppresses the
		// browser menu for them.
		canvas.addMouseDownHandler(this);
		canvas.addMouseOutHandler(this);
		canvas.addMouseUpHandler(this);
		canvas.addMouseWheelHandler(this);
		canvas.addMouseOverHandler(this);

		// Context menu and keyboard handling use native JavaScript
		addContextMenuEventListener(canvas.getElement());
		// The key handlers set key and keyPressed before calling the hooks, so the hooks see the
		// new key.
		addKeyEventListeners(this);

		// All composites must call initWidget() in their constructors.
		initWidget(canvas);

		// CSS class-names
		setStyleName(CLASSNAME);
	}

	/**
	 * Use javascript to attach browser based (contextmenu) event listener to
	 * div element
	 * 
	 * @param el
	 *            div element
	 */
	private static native void addContextMenuEventListener(
			final com.google.gwt.user.client.Element el) /*-{
		el.addEventListener("contextmenu", function handleContextMenu(evt) {
			if (evt.preventDefault) {
				evt.preventDefault();
			}
		}, false);
	}-*/;

	/**
	 * Use Javascript to attach keyboard based event listeners
	 * 
	 * @param pjs
	 *            Instance receiving the key events
	 */
	private static native void addKeyEventListeners(final VProcessingSVG pjs) /*-{
		$doc.onkeydown = function handleKeyPress(evt) {

			evt = evt || window.event;
			// Set several runtime properties
			pjs.@org.vaadin.contrib.processing.svg.gwt.client.ui.VProcessingSVG::key = evt.keyCode
			pjs.@org.vaadin.contrib.processing.svg.gwt.client.ui.VProcessingSVG::keyPressed = true;
			pjs.@org.vaadin.contrib.processing.svg.gwt.client.ui.VProcessingSVG::onKeyPress()();

			// Check that is it not a special char (keyCode equals to char in
			// this case)
			if (evt.keyCode < 31 || evt.keyCode > 12 && evt.keyCode < 41
					|| evt.keyCode >= 112) {
				pjs.@org.vaadin.contrib.processing.svg.gwt.client.ui.VProcessingSVG::key = evt.charCode
				pjs.@org.vaadin.contrib.processing.svg.gwt.client.ui.VProcessingSVG::keyTyped()();
			}
		}

		// On Key release event handler
		$doc.onkeyup = function(evt) {

			// Disable runtime property keyPressed
			pjs.@org.vaadin.contrib.processing.svg.gwt.client.ui.VProcessingSVG::keyPressed = false;

			pjs.@org.vaadin.contrib.processing.svg.gwt.client.ui.VProcessingSVG::onKeyRelease()();
		}

	}-*/;

	/*
	 * Server-to-Client connection
	 * 
	 * @see com.vaadin.terminal.gwt.client.Paintable#updateFromUIDL(com.vaadin.terminal
	 * .gwt.client.UIDL, com.vaadin.terminal.gwt.client.ApplicationConnection)
	 */
	public void updateFromUIDL(UIDL uidl, ApplicationConnection client) {

		// Save reference to server connection object.
		this.client = client;
		uidlId = uidl.getId();

		/**
		 * Catch events which user wants to listen. No need to send events for
		 * throwing them away
		 */
		Iterator it = uidl.getChildIterator();
		while (it.hasNext()) {
			UIDL u = (UIDL) it.next();

			// Flags are rebuilt from each "processing" child, so a missing attribute turns
			// listening off. Without such a child, the flags keep their earlier values.
			if (u.getTag().equals("processing")) {

				mouseClickListened = u.getStringAttribute("mouseClickListened") != null;
				mousePressListened = u.getStringAttribute("mousePressListened") != null;
				mouseReleaseListened = u.getStringAttribute("mouseReleaseListened") != null;
				mouseEnterListened = u.getStringAttribute("mouseEnterListened") != null;
				mouseLeaveListened = u.getStringAttribute("mouseLeaveListened") != null;
				mouseWheelListened = u.getStringAttribute("mouseWheelListened") != null;
				keyPressListened = u.getStringAttribute("keyPressListened") != null;
				keyReleaseListened = u.getStringAttribute("keyReleaseListened") != null;
			}

		}

		// Runs on every server update, so setup() runs each time too.
		initCanvas();
	}

	public void initCanvas() {
		// Black stroke and white fill are reset before setup(), so setup() can override them.
		stroke(0);
		fill(255);
		setup();

		// Start drawing indefinitely
		if (!doLoop) {
			redraw();
		} else {
			loop();
		}
	}

	/*
	 * Register mouseClicked-Listener: Catch mouseClicked and forward event to
	 * User.
	 */
	public void onClick(ClickEvent event) {

		mouseClicked();

		// Nothing is sent unless the last server update asked for this event. The sketch hook
		// above runs either way.
		if (mouseClickListened) {
			// The last argument true sends the change to the server at once.
			client.updateVariable(uidlId, "clickVariable", true, true);
		}
	}

	/*
	 * Register mouseMoved-Listener: Catch mouseMoved and forward event to User.
	 */
	public void onMouseMove(MouseMoveEvent event) {

		// The old position is saved before the overwrite, so pmouseX/pmouseY lag one move behind.
		pmouseX = mouseX;
		pmouseY = mouseY;

		// clientX is relative to the viewport and getAbsoluteLeft to the document, so the scroll
		// offset is added back. clientX 150, canvas left 100 and scrollLeft 20 give mouseX 70.
		mouseX = event.getClientX() - canvas.getAbsoluteLeft() + Window.getScrollLeft();
		mouseY = event.getClientY() - canvas.getAbsoluteTop() + Window.getScrollTop();

		mouseMoved();
		if (mousePressed) {
			mouseDragged();
		}
	}

	/*
	 * Register mousePressed-Listener: Catch mousePressed and forward event to
	 * User.
	 */
	public void onMouseDown(MouseDownEvent event) {

		mousePressed = true;

		// Buttons other than these three leave mouseButton at its previous value.
		switch (event.getNativeEvent().getButton()) {
		case NativeEvent.BUTTON_LEFT:
			mouseButton = 88888869;
			break;
		case NativeEvent.BUTTON_MIDDLE:
			mouseButton = 88888880;
			break;
		case NativeEvent.BUTTON_RIGHT:
			mouseButton = 88888871;
			break;
		}
		mousePressed();

		// Sends mouseX/mouseY from the last move event; a press does not update them.
		if (mousePressListened) {
			client.updateVariable(uidlId, "mousePressVariable",
					new Object[] { mouseX, mouseY }, true);
		}
	}

	/*
	 * Register mouseLeave-Listener: Catch mouseLeave and forward event to User.
	 */
	public void onMouseOut(MouseOutEvent event) {
		if (mouseLeaveListened) {
			client.updateVariable(uidlId, "mouseLeaveVariable", true, true);
		}
	}

	/*
	 * Register mouseEnter-Listener: Catch mouseEnter and forward event to User.
	 */
	public void onMouseOver(MouseOverEvent event) {
		if (mouseEnterListened) {
			client.updateVariable(uidlId, "mouseEnterVariable", true, true);
		}
	}

	/*
	 * Register mouseReleased-Listener: Catch mouseReleased and forward event to
	 * User.
	 */
	public void onMouseUp(MouseUpEvent event) {

		mousePressed = false;

		mouseReleased();

		if (mouseReleaseListened) {
			client.updateVariable(uidlId, "mouseReleaseVariable", new Object[] {
					mouseX, mouseY }, true);
		}
	}

	/*
	 * Register mouseWheel-Listener: Catch mouseWheel and forward event to User.
	 */
	public void onMouseWheel(MouseWheelEvent event) {
		if (mouseWheelListened) {
			// The direction is true when the wheel moves north; the raw deltaY is sent with it.
			client.updateVariable(uidlId, "mouseWheelVariable", new Object[] {
					event.isNorth(), event.getDeltaY() }, true);
		}
	}

	/*
	 * Register keypressed-Listener: Catch keypressed and forward event to User.
	 */
	public void onKeyPress() {
		// Native key handlers can fire while the widget is not in the DOM. Both the server call
		// and the sketch hook are skipped then.
		if (!isAttached()) {
			return;
		}
		// Forward only if the server listens to key presses
		if (keyPressListened) {
			// Send variable to server
			client.updateVariable(uidlId, "keyPressVariable", ("" + key), true);
		}
		keyPressed();
	}

	/*
	 * Register keyReleased-Listener: Catch keyReleased and forward event to
	 * User.
	 */
	public void onKeyRelease() {
		// Same guard as onKeyPress.
		if (!isAttached()) {
			return;
		}
		// Forward only if the server listens to key releases
		if (keyReleaseListened) {
			client.updateVariable(uidlId, "keyReleaseVariable", true, true);
		}
		keyReleased();
	}

	/**
	 * @return DrawingArea canvas
	 */
	public DrawingArea getCanvas() {
		return canvas;
	}

	/**
	 * Set canvas
	 * 
	 * @param canvas
	 */
	public void setCanvas(DrawingArea canvas) {
		this.canvas = canvas;
	}

	/**
	 * Setup canvas. This method is called every time the component is updated
	 * from the server, before drawing starts
	 */
	public void setup() {
	}

	/**
	 * Draw. Actual drawing is handled in this function
	 */
	public void draw() {
	}

	/**
	 * Event handler for mouse movement. This code is executed every time mouse
	 * moved
	 */
	public void mouseMoved() {
	}

	/**
	 * Event handler for mouse dragged
	 */
	public void mouseDragged() {
	}

	/**
	 * Event handler for mouse pressed
	 */
	public void mousePressed() {
	}

	/**
	 * Event handler for mouse clicked
	 */
	public void mouseClicked() {
	}

	/**
	 * Event handler for mouse released
	 */
	public void mouseReleased() {
	}

	/**
	 * Event handler for key pressed
	 */
	public void keyPressed() {
	}

	/**
	 * Event handler for key released
	 */
	public void keyReleased() {
	}

	/**
	 * Event handler for key typed
	 */
	public void keyTyped() {
	}

	/**
	 * Redraw frame.
	 */
	public void redraw() {
		// The order matters: clear, then background, then draw. frameCount rises before draw(), so
		// the first draw() sees 1.
		if (doClear) {
			clear();
		}
		if (hasBackground) {
			background();
		}
		frameCount++;
		draw();
	}

	/**
	 * Start the drawing loop
	 */
	public void loop() {

		// Repeated updates call loop() again; this guard keeps a single interval per instance.
		if (loopStarted) {
			return;
		}
		// curFrameRate is passed as the interval in milliseconds.
		looping = setInterval(this, curFrameRate);
		loopStarted = true;
	}

	/**
	 * Helper for looping (Uses Javascript)
	 * 
	 * @param inst
	 *            Instance
	 * @param frameRate
	 *            Interval between frames in milliseconds
	 * @return Loop ID of started loop
	 */
	private static native int setInterval(final VProcessingSVG inst,
			int frameRate) /*-{
        return $wnd.setInterval(function(){inst.@org.vaadin.contrib.processing.svg.gwt.client.ui.VProcessingSVG::redraw()();}, frameRate);
	}-*/;

	/**
	 * Stops the drawing loop when the widget leaves the page.
	 */
	@Override
	protected void onUnload() {
		clearInterval(looping);
		loopStarted = false;
	}

	/**
	 * Starts the drawing loop again when the widget, once set up, comes back to the page.
	 */
	@Override
	protected void onLoad() {
		if (doLoop && client != null) {
			loop();
		}
	}

	/**
	 * Helper for stopping the loop (Uses Javascript)
	 * 
	 * @param looping
	 *            ID of interval loop
	 */
	private static native void clearInterval(int looping) /*-{
		$wnd.clearInterval(looping);
	}-*/;

	/**
	 * Set background on canvas
	 */
	public void background() {
		// The image is added on top, so every drawn object is brought to front again in drawing
		// order.
		if (curBackgroundImage != null) {
			canvas.add(curBackgroundImage);

			// Raise children to front
			for (VectorObject o : objects) {

				if (!o.equals(curBackgroundImage)) {
					canvas.bringToFront(o);
				}
			}
		}

	}

	/**
	 * Set background for canvas based on defined image
	 * 
	 * @param newBackgroundImage
	 */
	public void background(Image newBackgroundImage) {
		// The previous image is removed first, so at most one background image is on the canvas.
		if (curBackgroundImage != null) {
			canvas.remove(curBackgroundImage);
		}
		curBackgroundImage = newBackgroundImage;
		background();
	}

	/**
	 * Set background for canvas based on gray-scale
	 * 
	 * @param gray
	 */
	public void background(int gray) {
		// Sets CSS on the element, not a vector object, so clear() does not remove it.
		curBackground = "rgb(" + gray + "," + gray + "," + gray + ")";
		// Set style of canvas
		if (curBackground != null) {
			canvas.getElement().getStyle().setProperty("background",
					curBackground);
		}
	}

	/**
	 * Draw background for canvas based on string value
	 * 
	 * @param colorString
	 */
	public void background(String colorString) {

		// Convert alpha-channel definition into css compatible always opaque
		// version
		if (colorString != null && colorString.indexOf("rgba") != -1) {
			// A null string passes through and leaves the style unchanged.
			colorString = colorString.replace("rgba(", "rgb(").replaceFirst(",[^,]*\\)", ")");
		}

		curBackground = colorString;

		// Set style of canvas
		if (curBackground != null) {
			canvas.getElement().getStyle().setProperty("background",
					curBackground);
		}
	}

	/**
	 * Draw an ellipse using the current scale and translation
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @return Ellipse object
	 */
	public Ellipse ellipse(float x, float y, float width, float height) {
		// Translation is added after scaling and the result truncated toward zero. x = 10 with
		// scaleXFactor 2 and transX 5 gives 25. Sizes go through abs, so a negative scale gives no
		// negative size.
		Ellipse e = new Ellipse((int) (x * scaleXFactor + transX),
				(int) (y * scaleYFactor + transY), abs((int) (width * scaleXFactor)),
				abs((int) (height * scaleYFactor)));
		e.setStrokeWidth(strokeWeight);

		if (doStroke) {
			e.setStrokeColor(strokeStyle);
			e.setStrokeOpacity(curStrokeOpacity);
		} else {
			e.setStrokeOpacity(0.0);
		}

		if (doFill) {
			e.setFillColor(fillStyle);
			e.setFillOpacity(curFillOpacity);
		} else {
			// Without fill the shape keeps a fill with opacity 0, so its interior is transparent.
			e.setFillOpacity(0.0);
		}
		canvas.add(e);

		objects.add(e);

		return e;
	}

	/**
	 * Draw circle on canvas
	 * 
	 * @param x
	 * @param y
	 * @param radius
	 * @return Circle object
	 */
	public Circle circle(float x, float y, float radius) {
		// The radius uses the smaller scale factor so the shape stays round. Radius 5 with scales
		// 2 and 3 gives 10.
		Circle c = new Circle((int) (x * scaleXFactor + transX), (int) (y
				* scaleYFactor + transY), (int) (radius * (scaleXFactor < scaleYFactor ? scaleXFactor
				: scaleYFactor)));
		c.setStrokeWidth(strokeWeight);

		if (doStroke) {
			c.setStrokeColor(strokeStyle);
			c.setStrokeOpacity(curStrokeOpacity);
		} else {
			c.setStrokeOpacity(0.0);
		}

		if (doFill) {
			c.setFillColor(fillStyle);
			c.setFillOpacity(curFillOpacity);
		} else {
			c.setFillOpacity(0.0);
		}

		canvas.add(c);

		objects.add(c);

		return c;
	}

	/**
	 * Draw rectangle according to the current rect mode
	 */
	public Rectangle rect(float x, float y, float width, float height) {

		// Returns null only when both sizes are 0, and callers must allow for that. A single zero
		// size still draws.
		if (width == 0 && height == 0) {
			return null;
		}

		// CORNERS
		if (curRectMode == 10) {
			// CORNERS: width/height arrive as the opposite corner. (10,10,50,30) becomes a 40x20
			// box at 10,10.
			width -= x;
			height -= y;
		}

		// RADIUS
		if (curRectMode == 1) {
			// RADIUS: the doubling must run before the centring step below. (50,50,10,5) becomes
			// 20x10 at 40,45.
			width *= 2;
			height *= 2;
		}

		// CENTER or RADIUS
		if (curRectMode == 88888880 || curRectMode == 1) {
			x -= width / 2;
			y -= height / 2;
		}

		// Negative sizes are made positive; x,y stays the top-left corner.
		Rectangle r = new Rectangle((int) (x * scaleXFactor + transX), (int) (y
				* scaleYFactor + transY), abs((int) (width * scaleXFactor)), abs((int) (height * scaleYFactor)));
		r.setStrokeWidth(strokeWeight);

		if (doStroke) {
			r.setStrokeColor(strokeStyle);
			r.setStrokeOpacity(curStrokeOpacity);
		} else {
			r.setStrokeOpacity(0.0);
		}

		if (doFill) {
			r.setFillColor(fillStyle);
			r.setFillOpacity(curFillOpacity);
		} else {
			r.setFillOpacity(0.0);
		}

		canvas.add(r);

		objects.add(r);

		return r;
	}

	/**
	 * Draw quad
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param x3
	 * @param y3
	 * @param x4
	 * @param y4
	 * @return Path-object
	 */
	public Path quad(float x1, float y1, float x2, float y2, float x3,
			float y3, float x4, float y4) {

		// beginShape() resets the shape counter, so a shape being built with vertex() is cut off.
		// The quad then starts its own closed path.
		beginShape();
		vertex(x1, y1);
		vertex(x2, y2);
		vertex(x3, y3);
		vertex(x4, y4);

		return endShape(true);
	}

	/**
	 * Draw triangle
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param x3
	 * @param y3
	 * @return Path object
	 */
	public Path triangle(float x1, float y1, float x2, float y2, float x3,
			float y3) {

		// Same as quad: any shape in progress is cut off and a closed three-vertex path is drawn.
		beginShape();
		vertex(x1, y1);
		vertex(x2, y2);
		vertex(x3, y3);

		return endShape(true);
	}

	/**
	 * Draw line on screen. Return line object in case widget would like to add
	 * listener.
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return Line object
	 */
	public Line line(float x1, float y1, float x2, float y2) {

		Line l = new Line((int) (x1 * scaleXFactor + transX), (int) (y1
				* scaleYFactor + transY), (int) (x2 * scaleXFactor + transX),
				(int) (y2 * scaleYFactor + transY));

		// Without stroke the line gets no colour or width settings here, only stroke opacity 0;
		// lines have no fill.
		if (doStroke) {
			l.setStrokeWidth(strokeWeight);
			l.setStrokeColor(strokeStyle);
			l.setStrokeOpacity(curStrokeOpacity);
		} else {
			l.setStrokeOpacity(0.0);
		}
		canvas.add(l);

		objects.add(l);

		return l;
	}

	/**
	 * Add text on screen. Return text object in case widget would like to add
	 * listener.
	 * 
	 * @param content
	 * @param x
	 * @param y
	 * @return Text object
	 */
	public Text text(String content, float x, float y) {
		// Font family and size are read once here; later textFont() calls leave existing text
		// unchanged.
		Text t = new Text((int) x, (int) y, content);
		t.setFontFamily(curTextFont);
		t.setFontSize(curTextSize);

		if (doStroke) {
			t.setStrokeColor(strokeStyle);
			t.setStrokeOpacity(curStrokeOpacity);
		} else {
			t.setStrokeOpacity(0.0);
		}
		if (doFill) {

			t.setFillColor(fillStyle);
			t.setFillOpacity(curFillOpacity);
		} else {
			t.setFillOpacity(0.0);
		}
		canvas.add(t);

		objects.add(t);

		return t;
	}

	/**
	 * Select a font that has been loaded for use
	 * 
	 * @param which
	 *            Font name
	 */
	public void textFont(String which) {
		curTextFont = which;
	}

	/**
	 * Select a font that has been loaded for use to be used in future text()
	 * 
	 * @param which
	 *            Font name
	 * @param size
	 *            Size of the font in pixels
	 */
	public void textFont(String which, int size) {
		curTextFont = which;
		curTextSize = size;
	}

	/**
	 * Set fill flag to true.
	 */
	public void fill() {
		doFill = true;
	}

	/**
	 * Set fill flag to true and set fill register
	 * 
	 * @param colorString
	 */
	public void fill(String colorString) {
		doFill = true;
		this.fillStyle = colorString;
		// Opacity changes only when the string carries a parsable rgba alpha; otherwise the
		// previous fill opacity stays.
		Float value = parseOpacityFromRGBAFunction(colorString);
		if (value != null) {
			curFillOpacity = value;
		}
	}

	/**
	 * Set fill flag to true and set fill-rgb value based on gray-scale
	 * 
	 * @param gray
	 */
	public void fill(int gray) {
		doFill = true;
		// curFillOpacity is left unchanged, so an earlier alpha still applies.
		fillStyle = "rgb(" + gray + "," + gray + "," + gray + ")";
	}

	/**
	 * Set fill flag to true and set fill-rgb value based on 3 colours
	 * 
	 * @param red
	 * @param green
	 * @param blue
	 */
	public void fill(int red, int green, int blue) {
		doFill = true;
		fillStyle = "rgb(" + red + "," + green + "," + blue + ")";
	}

	/**
	 * Set fill flag to true and set fill-rgb value based on 3 colours plus
	 * alpha-channel value
	 * 
	 * @param red
	 * @param green
	 * @param blue
	 * @param alpha
	 */
	public void fill(int red, int green, int blue, int alpha) {
		// Colour and opacity are kept apart: alpha 128 gives 128 / 255 ≈ 0.502 fill opacity.
		doFill = true;
		fillStyle = "rgb(" + red + "," + green + "," + blue + ")";
		// Remap alpha-value
		curFillOpacity = (float) alpha / opacityRange;
	}

	/**
	 * Disable filling function
	 */
	public void noFill() {
		doFill = false;
	}

	/**
	 * Enable stroke.
	 */
	public void stroke() {
		doStroke = true;
	}

	/**
	 * Set stroke style to custom value
	 * 
	 * @param colorString
	 *            Custom style
	 */
	public void stroke(String colorString) {
		doStroke = true;
		this.strokeStyle = colorString;

		Float value = parseOpacityFromRGBAFunction(colorString);
		if (value != null) {
			curStrokeOpacity = value;
		}
	}

	/**
	 * Set stroke color based on grayscale value
	 * 
	 * @param gray
	 *            Grayscale
	 */
	public void stroke(int gray) {
		doStroke = true;
		strokeStyle = "rgb(" + gray + "," + gray + "," + gray + ")";
	}

	/**
	 * Set stroke color based on 3 colors
	 * 
	 * @param red
	 *            Red channel (0-255)
	 * @param green
	 *            Green channel (0-255)
	 * @param blue
	 *            Blue channel (0-255)
	 */
	public void stroke(int red, int green, int blue) {
		doStroke = true;
		strokeStyle = "rgb(" + red + "," + green + "," + blue + ")";
	}

	/**
	 * Set stroke color based on 4 colors (3 colors + alpha-channel)
	 * 
	 * @param red
	 *            Red channel (0-255)
	 * @param green
	 *            Green channel (0-255)
	 * @param blue
	 *            Blue channel (0-255)
	 * @param alpha
	 *            Alpha channel, remapped to 0-1 by opacityRange
	 */
	public void stroke(int red, int green, int blue, int alpha) {
		doStroke = true;
		strokeStyle = "rgb(" + red + "," + green + "," + blue + ")";
		// alpha 128 gives 128 / 255 ≈ 0.502 stroke opacity.
		curStrokeOpacity = (float) alpha / opacityRange;
	}

	/**
	 * Disable stroke flag to false
	 */
	public void noStroke() {
		doStroke = false;
	}

	/**
	 * Set stroke width
	 * 
	 * @param strokeWeight
	 *            Stroke weigth in pixels
	 */
	public void strokeWeight(int strokeWeight) {
		this.strokeWeight = strokeWeight;
	}

	/**
	 * Get the number of milliseconds that have elapsed since the beginning of
	 * the most recent second during which the program is executing. The
	 * resolution is based on the maximum precision of the system.
	 * 
	 * @return Milliseconds since last second when running
	 */
	public int millis() {
		// Milliseconds within the current second, 0 to 999: at 12:00:05.347 this returns 347.
		return millis(this.getElement());
	}

	/**
	 * Helper function for grabbing date-related info from system
	 * 
	 * @param g
	 *            GWT-element
	 * @return Number of milliseconds since last second when running
	 */
	private static native int millis(
			final com.google.gwt.user.client.Element g) /*-{
		var n = new Date();
		return parseInt(n.getTime()
				- new Date(n.getFullYear(), n.getMonth(), n.getDate(),
						n.getHours(), n.getMinutes(), n.getSeconds(), 0)
						.getTime());
	}-*/;

	/**
	 * Get system time: Second (0-60)
	 * 
	 * @return
	 */
	public int second() {
		return second(this.getElement());
	}

	/**
	 * Helper that gets system time: Second (0-60)
	 * 
	 * @param g
	 * @return
	 */
	private static native int second(final com.google.gwt.user.client.Element g) /*-{
		return new Date().getSeconds();
	}-*/;

	/**
	 * Get system time: Minute (0-60)
	 * 
	 * @return
	 */
	public int minute() {
		return minute(this.getElement());
	}

	/**
	 * Helper that gets system time: Minute (0-60)
	 * 
	 * @param g
	 * @return
	 */
	private static native int minute(final com.google.gwt.user.client.Element g) /*-{
		return new Date().getMinutes();
	}-*/;

	/**
	 * Get system time: Hour (0-24)
	 * 
	 * @return
	 */
	public int hour() {
		return hour(this.getElement());
	}

	/**
	 * Helper that gets system time: Hour (0-24)
	 * 
	 * @param g
	 * @return
	 */
	private static native int hour(final com.google.gwt.user.client.Element g) /*-{
		return new Date().getHours();
	}-*/;

	/**
	 * Get system date: Day (1-31)
	 * 
	 * @return
	 */
	public int day() {
		return day(this.getElement());
	}

	/**
	 * Helper that gets system date: Day (1-31)
	 * 
	 * @param g
	 * @return
	 */
	private static native int day(final com.google.gwt.user.client.Element g) /*-{
		return new Date().getDate();
	}-*/;

	/**
	 * Get system date: Month (1-12)
	 * 
	 * @return
	 */
	public int month() {
		// JavaScript months start at 0; the helper adds 1 so January is 1.
		return month(this.getElement());
	}

	/**
	 * Helper that gets system date: Month (1-12)
	 * 
	 * @param g
	 * @return
	 */
	private static native int month(final com.google.gwt.user.client.Element g) /*-{
		return new Date().getMonth() + 1;
	}-*/;

	/**
	 * Get system date: Year
	 * 
	 * @return
	 */
	public int year() {
		return year(this.getElement());
	}

	/**
	 * Helper that gets system date: Year
	 * 
	 * @param g
	 * @return
	 */
	private static native int year(final com.google.gwt.user.client.Element g) /*-{
		return new Date().getFullYear();
	}-*/;

	// Math
	/**
	 * Returns the absolute value of a float number
	 * 
	 * @param value
	 *            Number to get abs value from
	 * @return abs of number
	 */
	public static final float abs(float value) {
		return value < 0f ? -value : value;
	}

	/**
	 * Returns the absolute value of an int number
	 * 
	 * @param value
	 *            Number to get abs value from
	 * @return abs of number
	 */
	public static final int abs(int value) {
		// abs(Integer.MIN_VALUE) stays negative because its negation overflows.
		return value < 0 ? -value : value;
	}

	/**
	 * Returns the square of a number
	 * 
	 * @param value
	 *            Number to get square value from
	 * @return Square of number
	 */
	public static final float sq(float value) {
		return value * value;
	}

	/**
	 * Returns the square root of a number
	 * 
	 * @param value
	 *            Number to get square root value from
	 * @return Square root of number
	 */
	public static final float sqrt(float value) {
		// A negative value gives NaN.
		return (float) Math.sqrt(value);
	}

	/**
	 * Calculates the natural logarithm (the base-e logarithm) of a number.
	 * 
	 * @param value
	 *            Value
	 * @return Value of natural logarithm
	 */
	public static final float log(float value) {
		// 0 gives negative infinity and a negative value gives NaN.
		return (float) Math.log(value);
	}

	/**
	 * Returns Euler's number e (2.71828...) raised to the power of the value
	 * parameter.
	 * 
	 * @param value
	 *            Value
	 * @return Euler's number e (2.71828...) raised to the power of the value
	 *         parameter
	 */
	public static final float exp(float value) {
		return (float) Math.exp(value);
	}

	/**
	 * Calculates the value of a number raised to a power.
	 * 
	 * @param number
	 *            Number
	 * @param exponent
	 *            Exponent
	 * @return Number raised to a power
	 */
	public static final float pow(float number, float exponent) {
		return (float) Math.pow(number, exponent);
	}

	/**
	 * Determines the largest value in a sequence of integers
	 * 
	 * @param a
	 *            Value first
	 * @param b
	 *            Value second
	 * @return Max value between a and b
	 */
	public static final int max(int a, int b) {
		return (a > b) ? a : b;
	}

	/**
	 * Determines the largest value in a sequence of floating point numbers
	 * 
	 * @param a
	 *            Value first
	 * @param b
	 *            Value second
	 * @return Max value between a and b
	 */
	public static final float max(float a, float b) {
		return (a > b) ? a : b;
	}

	/**
	 * Determines the largest value in a sequence of integers
	 * 
	 * @param a
	 *            Value first
	 * @param b
	 *            Value second
	 * @param c
	 *            Value third
	 * @return Max value between a, b and c
	 */
	public static final int max(int a, int b, int c) {
		return (a > b) ? ((a > c) ? a : c) : ((b > c) ? b : c);
	}

	/**
	 * Determines the largest value in a sequence of floating point numbers
	 * 
	 * @param a
	 *            Value first
	 * @param b
	 *            Value second
	 * @param c
	 *            value third
	 * @return Max value between a, b and c
	 */
	public static final float max(float a, float b, float c) {
		return (a > b) ? ((a > c) ? a : c) : ((b > c) ? b : c);
	}

	/**
	 * Determines the smallest value in a sequence of integers
	 * 
	 * @param a
	 *            Value first
	 * @param b
	 *            Value second
	 * @return Min value between a and b
	 */
	public static final int min(int a, int b) {
		return (a < b) ? a : b;
	}

	/**
	 * Determines the smallest value in a sequence of floating point numbers
	 * 
	 * @param a
	 *            Value first
	 * @param b
	 *            Value second
	 * @return Min value between a and b
	 */
	public static final float min(float a, float b) {
		return (a < b) ? a : b;
	}

	/**
	 * Determines the smallest value in a sequence of integers
	 * 
	 * @param a
	 *            Value first
	 * @param b
	 *            Value second
	 * @param c
	 *            Value third
	 * @return Min value between a, b and c
	 */
	public static final int min(int a, int b, int c) {
		return (a < b) ? ((a < c) ? a : c) : ((b < c) ? b : c);
	}

	/**
	 * Determines the smallest value in a sequence of floating point numbers
	 * 
	 * @param a
	 *            Value first
	 * @param b
	 *            Value second
	 * @param c
	 *            value third
	 * @return Min value between a, b and c
	 */
	public static final float min(float a, float b, float c) {
		return (a < b) ? ((a < c) ? a : c) : ((b < c) ? b : c);
	}

	/**
	 * Constrains a value to not exceed a maximum and minimum value.
	 * 
	 * @param value
	 *            Value
	 * @param low
	 *            Value recommended to define the minimum return value
	 * @param high
	 *            Value recommended to define the maximum return value
	 * @return Constrained value
	 */
	public static final int constrain(int value, int low, int high) {
		// When low > high, values below low give low and all others give high.
		return (value < low) ? low : ((value > high) ? high : value);
	}

	/**
	 * Constrains a value to not exceed a maximum and minimum value.
	 * 
	 * @param value
	 *            Value
	 * @param low
	 *            Value recommended to define the minimum return value
	 * @param high
	 *            Value recommended to define the maximum return value
	 * @return Constrained value
	 */
	public static final float constrain(float value, float low, float high) {
		return (value < low) ? low : ((value > high) ? high : value);
	}

	/**
	 * Calculates the sine of an angle. This function expects the values of the
	 * angle parameter to be provided in radians (values from 0 to PI*2).
	 * 
	 * @param value
	 *            Value in radians
	 * @return Float
	 */
	public static final float sin(float value) {
		return (float) Math.sin(value);
	}

	/**
	 * Calculates the cosine of an angle. This function expects the values of
	 * the angle parameter to be provided in radians (values from 0 to PI*2).
	 * 
	 * @param value
	 *            Value in radians
	 * @return Float
	 */
	public static final float cos(float value) {
		return (float) Math.cos(value);
	}

	/**
	 * Calculates the ratio of the sine and cosine of an angle. This function
	 * expects the values of the angle parameter to be provided in radians
	 * (values from 0 to PI*2). Values are returned in the range infinity to
	 * -infinity.
	 * 
	 * @param value
	 *            Value in radians
	 * @return Float
	 */
	public static final float tan(float value) {
		return (float) Math.tan(value);
	}

	/**
	 * The inverse of sin(), returns the arc sine of a value. The result is
	 * given in radians.
	 * 
	 * @param value
	 *            Value
	 * @return Float
	 */
	public static final float asin(float value) {
		return (float) Math.asin(value);
	}

	/**
	 * The inverse of cos(), returns the arc cosine of a value. The result is
	 * given in radians.
	 * 
	 * @param value
	 *            Value
	 * @return Float
	 */
	public static final float acos(float value) {
		return (float) Math.acos(value);
	}

	/**
	 * The inverse of tan(), returns the arc tangent of a value. The result is
	 * given in radians.
	 * 
	 * @param value
	 *            Value
	 * @return Float
	 */
	public static final float atan(float value) {
		return (float) Math.atan(value);
	}

	/**
	 * Calculates the angle (in radians) from a specified point to the
	 * coordinate origin as measured from the positive x-axis. Values are
	 * returned as a float in the range from PI to -PI. The atan2() function is
	 * most often used for orienting geometry to the position of the cursor. Note
	 * that the y-coordinate is the first parameter and the x-coordinate is the
	 * second parameter.
	 * 
	 * @param y
	 *            Y-axis value
	 * @param x
	 *            X-axis value
	 * @return Float between PI and -PI
	 */
	public static final float atan2(float y, float x) {
		return (float) Math.atan2(y, x);
	}

	/**
	 * Converts a radian measurement to its correspondent value in degrees.
	 * Radians and degrees are two ways of measuring the same thing. There are
	 * 360 degrees in a circle and 2*PI radians in a circle. For example, 90° =
	 * PI/2 = 1.5707964. Negative results are shifted into the range 0-360.
	 * 
	 * @param radians
	 *            Value in radians
	 * @return Degrees from radians
	 */
	public static final float degrees(float radians) {
		float degree = radians * 180 / (float) Math.PI;

		// Negative angles are shifted into 0-360: -PI/2 gives -90, then 270.
		if (degree < 0) {
			degree = 360 + degree;
		}

		return degree;
	}

	/**
	 * Converts a degree measurement to its correspondent value in radians.
	 * Radians and degrees are two ways of measuring the same thing. There are
	 * 360 degrees in a circle and 2*PI radians in a circle. For example, 90° =
	 * PI/2 = 1.5707964.
	 * 
	 * @param degrees
	 *            Value in degrees
	 * @return Radians from degrees
	 */
	public static final float radians(float degrees) {
		return degrees / 180 * (float) Math.PI;
	}

	/**
	 * Calculates the closest int value that is greater than or equal to the
	 * value of the parameter. For example, ceil(9.03) returns the value 10.
	 * 
	 * @param value
	 *            Value
	 * @return Next integer
	 */
	public static final int ceil(float value) {
		// The cast saturates: results beyond the int range become Integer.MAX_VALUE or
		// Integer.MIN_VALUE.
		return (int) (Math.ceil(value));
	}

	/**
	 * Calculates the closest int value that is less than or equal to the value
	 * of the parameter. For example, floor(9.87) returns the value 9.
	 * 
	 * @param value
	 *            Value
	 * @return Previous integer
	 */
	public static final int floor(float value) {
		return (int) Math.floor(value);
	}

	/**
	 * Calculates the integer closest to the n parameter. For example, round(133.8) 
	 * returns the value 134.
	 * 
	 * @param value
	 *            Value
	 * @return Closest integer
	 */
	public static final int round(float value) {
		// Halves round up: 2.5 gives 3 and -2.5 gives -2.
		return Math.round(value);
	}

	/**
	 * Calculates the magnitude (or length) of a vector. A vector is a direction
	 * in space commonly used in computer graphics and linear algebra. Because it
	 * has no "start" position, the magnitude of a vector can be thought of as
	 * the distance from the coordinate 0,0 to its x,y value. Therefore,
	 * mag(x,y) is equivalent to dist(0, 0, x, y).
	 * 
	 * @param x
	 *            X-component value
	 * @param y
	 *            y-component value
	 * @return Magnitude (or gradient) from vector
	 */
	public static final float mag(float x, float y) {
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Calculates the magnitude (or length) of a vector. A vector is a direction
	 * in space commonly used in computer graphics and linear algebra. Because it
	 * has no "start" position, the magnitude of a vector can be thought of as
	 * the distance from the coordinate 0,0,0 to its x,y,z value.
	 * 
	 * @param x
	 *            X-component value
	 * @param y
	 *            y-component value
	 * @param z
	 *            z-component value
	 * @return Magnitude (or gradient) from vector
	 */
	public static final float mag(float x, float y, float z) {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	/**
	 * Calculates the distance between two points.
	 * 
	 * @param x1
	 *            X-component for first point
	 * @param y1
	 *            Y-component for first point
	 * @param x2
	 *            X-component for second point
	 * @param y2
	 *            Y-component for second point
	 * @return Distance in pixels between two points
	 */
	public static final float dist(float x1, float y1, float x2, float y2) {
		return sqrt(sq(x2 - x1) + sq(y2 - y1));
	}

	/**
	 * Calculates the distance between two points in three dimensions. This is
	 * the three dimensional equivalent to the Pythagorean theorem.
	 * 
	 * @param x1
	 *            X-component for first point
	 * @param y1
	 *            Y-component for first point
	 * @param z1
	 *            Z-component for first point
	 * @param x2
	 *            X-component for second point
	 * @param y2
	 *            Y-component for second point
	 * @param z2
	 *            Z-component for second point
	 * @return Distance in pixels between two points
	 */
	public static final float dist(float x1, float y1, float z1, float x2,
			float y2, float z2) {
		return sqrt(sq(x2 - x1) + sq(y2 - y1) + sq(z2 - z1));
	}

	/**
	 * Calculates a number between two numbers at a specific increment. The amt
	 * parameter is the amount to interpolate between the two values where 0.0
	 * equal to the first point, 0.1 is very near the first point, 0.5 is
	 * half-way in between, etc. The lerp function is convenient for creating
	 * motion along a straight path and for drawing dotted lines.
	 * 
	 * @param start
	 *            First value
	 * @param stop
	 *            Last value
	 * @param amount
	 *            Floating difference between the two values
	 * @return Float
	 */
	public static final float lerp(float start, float stop, float amount) {
		// amount outside 0-1 extrapolates: lerp(10, 20, 1.5) is 25.
		return start + (stop - start) * amount;
	}

	/**
	 * Normalizes a number from another range into a value between 0 and 1.
	 * Identical to map(value, low, high, 0, 1);
	 * 
	 * @param value
	 *            Value
	 * @param start
	 *            Float
	 * @param stop
	 *            Float
	 * @return Float
	 */
	public static final float norm(float value, float start, float stop) {
		// start == stop divides by zero and gives infinity or NaN.
		return (value - start) / (stop - start);
	}

	/**
	 * Re-maps a number from one range to another. Numbers outside of the range
	 * are not clamped.
	 * 
	 * @param value
	 *            Value
	 * @param start1
	 *            Float
	 * @param stop1
	 *            Float
	 * @param start2
	 *            Float
	 * @param stop2
	 *            Float
	 * @return Float
	 */
	public static final float map(float value, float start1, float stop1,
			float start2, float stop2) {
		// map(5, 0, 10, 100, 200) is 150. start1 == stop1 divides by zero.
		return start2 + (stop2 - start2) * ((value - start1) / (stop1 - start1));
	}

	/**
	 * Re-maps a number from one range to another. Numbers outside of the range
	 * are not clamped.
	 * 
	 * @param value
	 *            Value
	 * @param start1
	 *            Start value
	 * @param stop1
	 *            Last value
	 * @param start2
	 *            Second start value
	 * @param stop2
	 *            Second last value
	 * @return Double
	 */
	public static final double map(double value, double start1, double stop1,
			double start2, double stop2) {
		return start2 + (stop2 - start2)
				* ((value - start1) / (stop1 - start1));
	}

	/**
	 * Generate a random value
	 * 
	 * @param low
	 *            Minimum range
	 * @param high
	 *            Maximum range
	 * @return Float
	 */
	public final float random(float low, float high) {
		// The result lies in [low, high), since Math.random() is below 1.
		return low + (float) Math.random() * (high - low);
	}

	/**
	 * Generate a random value
	 * 
	 * @param high
	 *            Maximum range
	 * @return Float
	 */
	public final float random(float high) {
		// The result lies in [0, high).
		return (float) Math.random() * high;
	}

	/**
	 * Clear canvas
	 */
	public void clear() {
		// Empties objects as well, so later translate/scale calls skip the removed shapes. The
		// image reference is dropped because canvas.clear() removed it too.
		canvas.clear();

		objects.clear();

		curBackgroundImage = null;
	}

	/**
	 * Set frame interval. Modification affects only in next loop() start
	 * 
	 * @param fps
	 */
	public void frameRate(int fps) {
		// The value is stored unchanged and used as milliseconds between frames: 1000 means one
		// redraw per second.
		this.curFrameRate = fps;
	}

	/**
	 * set the window size
	 * 
	 * @param w
	 *            Width in pixels
	 * @param h
	 *            Height in pixels
	 */
	public void size(int w, int h) {
		// Updates both the fields and the DrawingArea; getWidth()/getHeight() read the
		// DrawingArea.
		this.width = w;
		this.height = h;

		// Set canvas size
		canvas.setWidth(w);
		canvas.setHeight(h);
	}

	/**
	 * Get width of canvas
	 * 
	 * @return width of canvas
	 */
	public int getWidth() {
		return canvas.getWidth();
	}

	/**
	 * Get height of canvas
	 * 
	 * @return Height of canvas
	 */
	public int getHeight() {
		return canvas.getHeight();
	}

	/**
	 * Converts a gray-scale value to a color string based on current colour
	 * mode. Calls color(gray, gray, gray, opacityRange)
	 * 
	 * @param gray
	 *            Gray-scale value
	 * @return RGB-encoded string
	 */
	public String color(int gray) {
		// Default alpha channel to full opacity
		return color(gray, gray, gray, opacityRange);
	}

	/**
	 * Converts a gray-scale value to a color string based on current colour
	 * mode. Calls color(gray, gray, gray, alpha)
	 * 
	 * @param gray
	 *            Gray-scale value
	 * @param alpha
	 *            Alpha-channel value
	 * @return RGB-encoded string with alpha-channel
	 */
	public String color(int gray, int alpha) {
		return color(gray, gray, gray, alpha);
	}

	/**
	 * Converts values to a color string based on current colour mode.
	 * Calls color(v1, v2, v3, opacityRange)
	 * 
	 * @param v1
	 *            (red or hue) Red channel or hue (depends from mode). Range
	 *            0-255 for rgb and range 0-360 for HSB
	 * @param v2
	 *            (green or saturation) Green channel or saturation (depends on
	 *            mode) Range 0-255 for rgb and 0-100 for HSB
	 * @param v3
	 *            (blue or brightness) Blue channel or brightness (depends on
	 *            mode)Range 0-255 for rgb and 0-100 for HSB
	 * @return RGB-encoded string
	 */
	public String color(int v1, int v2, int v3) {
		// Default alpha channel to full opacity
		return color(v1, v2, v3, opacityRange);
	}

	/**
	 * Converts values to a color string based on current colour mode.
	 * 
	 * @param v1
	 *            (red or hue) Red channel or hue (depends from mode). Range
	 *            0-255 for rgb and range 0-360 for HSB
	 * @param v2
	 *            (green or saturation) Green channel or saturation (depends on
	 *            mode) Range 0-255 for rgb and 0-100 for HSB
	 * @param v3
	 *            (blue or brightness) Blue channel or brightness (depends on
	 *            mode)Range 0-255 for rgb and 0-100 for HSB
	 * @param alpha
	 *            (alpha) opacity Range 0-255
	 * @return RGB-encoded string with alpha-channel
	 */
	public String color(int v1, int v2, int v3, int alpha) {
		// Remap alpha to 0-1 scale
		float a = (float) alpha / opacityRange;

		// Do color convertion if needed (HSB mode)
		if (curColorMode == 2) {
			int[] rgb = HSBtoRGB(v1, v2, v3);
			v1 = rgb[0];
			v2 = rgb[1];
			v3 = rgb[2];
		}

		// Return encoded rgb-string
		if (a == 1) {
			return rgb(v1, v2, v3);
		} else {
			return rgba(v1, v2, v3, a);
		}
	}

	/**
	 * Helper that presents RGBA method in Javascript
	 * 
	 * @param red
	 * @param green
	 * @param blue
	 * @param alpha
	 * @return
	 */
	private native String rgba(int red, int green, int blue, float alpha)/*-{
		return "rgba(" + red + "," + green + "," + blue + "," + alpha + ")";
	}-*/;

	/**
	 * Helper that presents RGB method in Javascript
	 * 
	 * @param red
	 * @param green
	 * @param blue
	 * @return
	 */
	private native String rgb(int red, int green, int blue)/*-{
		return "rgb(" + red + "," + green + "," + blue + ")";
	}-*/;

	/**
	 * Utility function for parsing opacity value from RGBA-function represented
	 * as string
	 * 
	 * @param colorString
	 *            Color string
	 */
	private Float parseOpacityFromRGBAFunction(String colorString) {

		if (colorString == null || colorString.length() == 0) {
			return null;
		}

		// Only all-lowercase or all-uppercase "rgba" is recognised. Alpha is the text between the
		// last comma and the last ')': "rgba(0,0,0,0.25)" gives 0.25.
		if (colorString.indexOf("rgba") != -1
				|| colorString.indexOf("RGBA") != -1) {
			// Take the last argument of the function
			String extractValue = colorString.substring(
					colorString.lastIndexOf(",") + 1,
					colorString.lastIndexOf(")")).trim();

			// An unparsable alpha yields null, so callers keep their previous opacity.
			try {
				return Float.parseFloat(extractValue);
			} catch (NumberFormatException e) {
			}
		}

		return null;
	}

	/**
	 * Converts HSB values to an RGB Integer array
	 * 
	 * @param hueValue
	 *            Hue value from 0 to 360
	 * @param saturationValue
	 *            Saturation value from 0 to 100
	 * @param brightnessValue
	 *            Brightness value from 0 to 100
	 * @return RGB Int array
	 */
	public int[] HSBtoRGB(int hueValue, int saturationValue, int brightnessValue) {

		// Remap values to percentage scale (0-100)
		float hue = (float) hueValue / redRange * 360;
		float saturation = (float) saturationValue / greenRange * 100;
		float brightness = (float) brightnessValue / blueRange * 100;

		// Init rgb color values
		int v = Math.round((brightness / 100) * 255);
		int r = v;
		int g = v;
		int b = v;

		// Calculate
		if (saturation != 0) {
			int h = (int) hue % 360;
			int rFac = h % 60;
			int p = Math.round((brightness * (100 - saturation)) / (100 * 100)
					* 255);
			int q = Math.round((brightness * (6000 - saturation * rFac))
					/ (100 * 6000) * 255);
			int t = Math.round((brightness * (6000 - saturation * (60 - rFac)))
					/ (100 * 6000) * 255);

			switch ((int) Math.floor(h / 60)) {
			case 0:
				r = v;
				g = t;
				b = p;
				break;
			case 1:
				r = q;
				g = v;
				b = p;
				break;
			case 2:
				r = p;
				g = v;
				b = t;
				break;
			case 3:
				r = p;
				g = q;
				b = v;
				break;
			case 4:
				r = t;
				g = p;
				b = v;
				break;
			case 5:
				r = v;
				g = p;
				b = q;
				break;
			default:
				r = (int) hue;
				g = (int) saturation;
				b = (int) brightness;
				break;
			}
		}

		return new int[] { r, g, b };
	}

	/**
	 * Begin a shape
	 */
	public void beginShape() {
		beginShape(2);
	}

	/**
	 * Begin a shape. Overloading method
	 * 
	 * @param type
	 *            Type of shape
	 */
	public void beginShape(int type) {
		curShape = type;
		// Resetting the count makes the next vertex open a new path. An earlier path stays on the
		// canvas as it is.
		curShapeCount = 0;

		// Clear any old data
		curvePoints.clear();
	}

	/**
	 * End a shape and return VectorObject (Path). Call endShape(false)
	 * 
	 * @see beginShape, endShape(boolean)
	 * @return VectorObject (Path)
	 */
	public Path endShape() {
		return endShape(false);
	}

	/**
	 * End a shape and return VectorObject (Path)
	 * 
	 * @see beginShape, endShape
	 * @param doClose
	 *            Close the path or not
	 * @return VectorObject (Path)
	 */
	public Path endShape(boolean doClose) {

		// Automatically stop last shape (curShapeCount is set to 0
		// beginShape())
		if (curShapeCount != 0) {

			// Closing/finalizing the shape is needed only in some of the cases
			// (if we are trying to fill it or it is specifically said to close)
			if (doClose || doFill) {
				// The closing line goes back to the stored start point. It uses the scale and
				// translation current now, not those in force when the shape began.
				if (path != null) {
					path.lineTo((int) (firstX * scaleXFactor + transX),
							(int) (firstY * scaleYFactor + transY));
				}
			}

			if (path != null) {
				if (doFill) {
					path.setFillColor(fillStyle);
					path.setFillOpacity(curFillOpacity);
				} else {
					path.setFillOpacity(0.0);
				}

				if (doStroke) {
					path.setStrokeColor(strokeStyle);
					path.setStrokeOpacity(curStrokeOpacity);
				} else {
					path.setStrokeOpacity(0.0);
				}

				if (doClose) {
					path.close();
				}
			}

			// Both markers are reset, so a later endShape() without new vertices only returns
			// path.
			curShapeCount = 0;
			pathOpen = false;
		}

		// Reached when a path is still marked open but curShapeCount was already 0. It styles and
		// closes the path without drawing a line back to the start.
		if (pathOpen) {
			if (path != null) {
				if (doFill) {
					path.setFillColor(fillStyle);
					path.setFillOpacity(curFillOpacity);
				} else {
					path.setFillOpacity(0.0);
				}

				if (doStroke) {
					path.setStrokeColor(strokeStyle);
					path.setStrokeOpacity(curStrokeOpacity);
				} else {
					path.setStrokeOpacity(0.0);
				}

				if (doClose) {
					path.close();
				}
			}

			curShapeCount = 0;
			pathOpen = false;

		}

		// Return closed path
		return path;
	}

	/**
	 * Start a new path Method will create a path and add it to canvas
	 */
	public Path beginPath() {
		// The path starts at the stored this.firstX/this.firstY, so callers set those first. Every
		// path goes into canvas and objects at once, before any vertex is joined.
		path = new Path((int) (firstX * scaleXFactor + transX),
				(int) (firstY * scaleYFactor + transY));
		path.setStrokeWidth(strokeWeight);

		canvas.add(path);

		objects.add(path);

		return path;
	}

	/**
	 * All shapes are constructed by connecting a series of vertices. vertex()
	 * is used to specify the vertex coordinates for points, lines, triangles,
	 * quads, and polygons and is used exclusively within the beginShape() and
	 * endShape() function.
	 * 
	 * @see beginShape, endShape
	 * @param firstX
	 *            X-component in pixels
	 * @param firstY
	 *            Y-component in pixels
	 * @return Path object
	 */
	public Path vertex(float firstX, float firstY) {

		// Shape type 7 draws single points
		if (curShapeCount == 0 && curShape != 7) {
			// Parameters shadow the fields here: firstX/firstY mean the new vertex, while
			// this.firstX/this.firstY hold the stored start point used to close the path. For any
			// type but 7, the first vertex records its position and opens a new path there.
			pathOpen = true;

			this.firstX = firstX;
			this.firstY = firstY;

			beginPath();
		} else {
			// Type 7 draws a dot per vertex and returns before vertexEnd. So curShapeCount stays 0
			// and no path is ever created for it.
			if (curShape == 7) {
				point(firstX, firstY);

				return path;
			}
			else if (curShape != 3 || curShapeCount != 2) {
				path.lineTo((int) (firstX * scaleXFactor + transX),
						(int) (firstY * scaleYFactor + transY));
			}

			// Save previous vertices for next lap
			if (curShape == 9) {

				// For type 9, once two vertices are counted the next one closes the current path.
				// A new path is then begun from the previous vertex. firstX/firstY then trail one
				// vertex behind prevX/prevY.
				if (curShapeCount == 2) {
					// Close this path
					endShape(true);

					// endShape cleared pathOpen; it is raised again because the new path is still
					// being built.
					pathOpen = true;

					beginPath();
					path.moveTo((int) (prevX * scaleXFactor + transX),
							(int) (prevY * scaleYFactor + transY));

					path.lineTo((int) (firstX * scaleXFactor + transX),
							(int) (firstY * scaleYFactor + transY));

					// The count restarts at 1 and vertexEnd makes it 2, so this branch fires again
					// on the next vertex.
					curShapeCount = 1;
				}

				this.firstX = prevX;
				this.firstY = prevY;

			}

			// Connect the ends
			if (curShape == 4 && curShapeCount == 2) {

				// Close this path
				endShape(true);

				// Type 4 restarts from this.firstX/this.firstY, which it never updates after the
				// first vertex. So every later path begins at that first vertex.
				pathOpen = true;

				beginPath();

				// Connect the end of a path to the begin
				path.moveTo((int) (this.firstX * scaleXFactor + transX),
						(int) (this.firstY * scaleYFactor + transY));
				path.lineTo((int) (firstX * scaleXFactor + transX),
						(int) (firstY * scaleYFactor + transY));

				curShapeCount = 1;
			}

			if (curShape == 3 && curShapeCount == 3) {
				path.lineTo((int) (prevX * scaleXFactor + transX),
						(int) (prevY * scaleYFactor + transY));

				// Close this path
				endShape(true);

				pathOpen = true;

				beginPath();
				path.moveTo((int) (prevX * scaleXFactor + transX),
						(int) (prevY * scaleYFactor + transY));

				path.lineTo((int) (firstX * scaleXFactor + transX),
						(int) (firstY * scaleYFactor + transY));

				curShapeCount = 1;

			}

			// For type 3, firstX/firstY end up two vertices and secondX/secondY one vertex behind
			// the newest. They feed the closing line and the next beginPath.
			if (curShape == 3) {
				// Save previous vertices for next lap
				this.firstX = secondX;
				this.firstY = secondY;

				this.secondX = prevX;
				this.secondY = prevY;
			}
		}

		// vertexEnd must run last: the branches above still need the old prevX/prevY.
		vertexEnd(firstX, firstY);

		return path;
	}

	/**
	 * Specifies vertex coordinates for Bezier curves. Each call to
	 * bezierVertex() defines the position of two control points and one anchor
	 * point of a Bezier curve, adding a new segment to a line or shape. The
	 * first time bezierVertex() is used within a beginShape() call, it must be
	 * prefaced with a call to vertex() to set the first anchor point. This
	 * function must be used between beginShape() and endShape() and only when
	 * there is no MODE parameter specified to beginShape().
	 * 
	 * @param firstX
	 *            X-component for first control point
	 * @param firstY
	 *            Y-component for first control point
	 * @param secondX
	 *            X-component for second control point
	 * @param secondY
	 *            Y-component for second control point
	 * @param thirdX
	 *            X-component for anchor point
	 * @param thirdY
	 *            Y-component for anchor point
	 * @return Path object
	 */
	public Path bezierVertex(float firstX, float firstY, float secondX,
			float secondY, float thirdX, float thirdY) {
		// With no vertex before it, this opens a path at the first control point and draws no
		// curve.
		if (curShapeCount == 0 && curShape != 7) {
			pathOpen = true;

			this.firstX = firstX;
			this.firstY = firstY;

			beginPath();
		} else {
			// Type 7 draws only the first control point, as a dot.
			if (curShape == 7) {
				point(firstX, firstY);

				return path;
			} else {

		        path.curveTo((int) (firstX * scaleXFactor + transX), (int) (firstY * scaleYFactor + transY),
		        		(int) (secondX * scaleXFactor + transX), (int) (secondY * scaleYFactor + transY),
		        		(int) (thirdX * scaleXFactor + transX), (int) (thirdY * scaleYFactor + transY));
		    }

		}

		vertexEnd(firstX, firstY);

		return path;

	}

	/**
	 * Specifies vertex coordinates for curves. This function may only be used
	 * between beginShape() and endShape() and only when there is no MODE
	 * parameter specified to beginShape().
	 * 
	 * 
	 * @param x
	 *            X-component in pixels
	 * @param y
	 *            Y-component in pixels
	 * @return Path object
	 */
	public Path curveVertex(float x, float y) {

		// Only prints a warning; the point is still used.
		if (curShape != 2) {
			System.out
					.println("You must use beginShape() or beginShape(POLYGON) before curveVertex()");
		}

		// The first three points are only collected. From the fourth on, each call draws one
		// segment from window point 1 to point 2 and then drops point 0. So the window holds three
		// points between calls: four points give one segment, five give two.
		if (curvePoints.size() < 3) {
			curvePoints.add(new Point(x, y));
		} else {

			float a1 = (1 - curTightness);

			curvePoints.add(new Point(x, y));

			Point mid = curvePoints.get(1);
			// Control points follow cp1 = p1 + (1 - tightness) * (p2 - p0) / 6 and cp2 = p2 + (1 -
			// tightness) * (p1 - p3) / 6. With tightness 0 and points (0,0), (10,0), (20,10),
			// (30,10): cp1 = (13.33, 1.67), cp2 = (16.67, 8.33), and the segment ends at (20,10).
			Point cp1 = new Point(mid.getX() + ((a1 * curvePoints.get(2).getX())
					- (a1 * curvePoints.get(0).getX())) / 6, mid.getY()
					+ ((a1 * curvePoints.get(2).getY()) - (a1
					* curvePoints.get(0).getY()))
					/ 6);
			Point cp2 = new Point(curvePoints.get(2).getX()
					+ ((a1 * curvePoints.get(1).getX()) - (a1 * curvePoints.get(3).getX())) / 6,
					curvePoints.get(2).getY() + ((a1 * curvePoints.get(1).getY())
							- (a1 * curvePoints.get(3).getY())) / 6);
			Point last = new Point(curvePoints.get(2).getX(), curvePoints.get(2)
					.getY());

			// Do not add new path, if it is already open
			if (!pathOpen) {
				// The first segment opens a path at p1. Later ones force curShapeCount to 1, so
				// bezierVertex appends a curve instead of opening a new path.
				vertex(mid.getX(), mid.getY());
			} else {
				curShapeCount = 1;
			}

			bezierVertex(cp1.getX(), cp1.getY(), cp2.getX(), cp2.getY(),
					last.getX(), last
					.getY());

			// Cleanup
			curvePoints.remove(0);
		}

		return path;
	}

	/**
	 * Sets the tension amount for curves. Defined inside the draw() function,
	 * curveTightness() sets the amount that curves fit the points set by
	 * curveVertex(). A value of zero means the curve is linear. A negative
	 * number flattens the curve and a positive number makes it loop back on
	 * itself.
	 * 
	 * @param tightness
	 *            Coefficient of curvature. See curveTightness example
	 */
	public void curveTightness(float tightness) {
		curTightness = tightness;
	}

	/**
	 * Helper that cleans vertex method code
	 * 
	 * @param x
	 *            X-component
	 * @param y
	 *            Y-component
	 */
	private void vertexEnd(float x, float y) {
		// Records the vertex as the previous one and counts it. Types 8, 6 and 5 close
		// automatically after 2, 3 and 4 vertices. endShape then resets the count, so the next
		// vertex opens a new path.
		prevX = x;
		prevY = y;

		curShapeCount++;

		// Connect the ends
		if ((curShape == 8 && curShapeCount == 2)
				|| (curShape == 6 && curShapeCount == 3)
				|| (curShape == 5 && curShapeCount == 4)) {
			// Close this path
			endShape(true);
		}
	}

	/**
	 * Draws a point on screen
	 * 
	 * @param x
	 *            X-component
	 * @param y
	 *            Y-component
	 * @return Circle object
	 */
	public Circle point(float x, float y) {

		return circle(x, y, 1);
	}

	/**
	 * The system variable mouseX always contains the current horizontal
	 * coordinate of the mouse.
	 * 
	 * @return
	 */
	public int getMouseX() {
		return mouseX;
	}

	/**
	 * The system variable mouseY always contains the current vertical
	 * coordinate of the mouse.
	 * 
	 * @return
	 */
	public int getMouseY() {
		return mouseY;
	}

	/**
	 * The system variable pmouseX contains the horizontal coordinate of the
	 * mouse before the latest mouse move.
	 * 
	 * @return
	 */
	public int getPMouseX() {
		return pmouseX;
	}

	/**
	 * The system variable pmouseY contains the vertical coordinate of the
	 * mouse before the latest mouse move.
	 * 
	 * @return
	 */
	public int getPMouseY() {
		return pmouseY;
	}

	/**
	 * The system variable mouseButton always contains the value of the most
	 * recently pressed mouse button. Use this variable (with the constants LEFT,
	 * RIGHT, and MIDDLE) to detect which button has been pressed.
	 * 
	 * @return Mouse button pressed
	 */
	public int getMouseButton() {
		return mouseButton;
	}

	/**
	 * The system variable key always contains the value of the most recent key
	 * on the keyboard that was used.
	 * 
	 * @return The key code of the latest key
	 */
	public int getKey() {
		// key is a char and is returned as its numeric code.
		return key;
	}

	/**
	 * Specifies an amount to displace objects within the display window. The x
	 * parameter specifies left/right translation, the y parameter specifies
	 * up/down translation. Note: Existing objects are moved only when doClear
	 * is false.
	 * 
	 * @param x
	 *            Left/right translation
	 * @param y
	 *            Up/down translation
	 */
	public void translate(float x, float y) {
		// Replaces rather than adds: calling translate(10,0) twice still draws new shapes 10
		// pixels right.
		transX = x;
		transY = y;

		// Not compatible with doClear
		if (!doClear) {
			// With doClear false, existing objects are shifted by the new offset on every call.
			for (VectorObject o : objects) {

				if (o instanceof Shape) {
					Shape s = (Shape) o;

					s.setX(s.getX() + (int) transX);
					s.setY(s.getY() + (int) transY);
				} else if (o instanceof Line) {
					Line l = (Line) o;

					l.setX1(l.getX1() + (int) transX);
					l.setX2(l.getX2() + (int) transX);
					l.setY1(l.getY1() + (int) transY);
					l.setY2(l.getY2() + (int) transY);

				} else if (o instanceof Path) {
					Path p = (Path) o;

					p.setX(p.getX() + (int) transX);
					p.setY(p.getY() + (int) transY);

				}
			}
		}
	}

	/**
	 * Indicates if the mouse is pressed or not. The value of the system
	 * variable mousePressed is true if the mouse button is pressed or vice
	 * verse.
	 * 
	 * @return True if the mouse button is pressed or false if not
	 */
	public boolean isMousePressed() {
		return mousePressed;
	}

	/**
	 * Sets the scale factors used for subsequently drawn shapes. Scale values
	 * are specified as decimal percentages. Note: Existing objects are scaled
	 * only when doClear is false.
	 * 
	 * @param scaleX
	 *            float preercentages (Value of 1.0 is 100%, values 0 - 1.0 decrease
	 *            the size.)
	 * @param scaleY
	 *            float preercentages (Value of 1.0 is 100%, values 0 - 1.0 decrease
	 *            the size.)
	 */
	public void scale(float scaleX, float scaleY) {
		// Replaces the previous factors; new shapes use them when created.
		scaleXFactor = scaleX;
		scaleYFactor = scaleY;

		// Not compatible with doClear
		if (!doClear) {
			for (VectorObject o : objects) {

				if (o instanceof Shape) {
					Shape s = (Shape) o;

					if (s instanceof Rectangle) {
						Rectangle r = (Rectangle) s;
						// Existing rectangles are resized on each call. scale(2,2) twice makes
						// them four times as large while new shapes are only doubled.
						r.setWidth((int) (r.getWidth() * scaleXFactor));
						r.setHeight((int) (r.getHeight() * scaleYFactor));
					} else if (s instanceof Circle) {
						Circle c = (Circle) s;
						// Cannot scale both axis
						// separately
						c.setRadius((int) (c.getRadius() * (scaleXFactor < scaleYFactor?scaleXFactor:scaleYFactor)));
					} else if (s instanceof Ellipse) {
						Ellipse e = (Ellipse) s;
						e.setRadiusX((int) (e.getRadiusX() * scaleXFactor));
						e.setRadiusY((int) (e.getRadiusY() * scaleYFactor));
					} else if (o instanceof Path) {
						Path p = (Path) o;

						for (int i = 0; i < p.getStepCount(); i++) {
							PathStep step = p.getStep(i);

							if (step instanceof LineTo) {
								LineTo ls = (LineTo) step;

								p.setStep(i, new LineTo(ls.isRelativeCoords(),
										(int) (ls.getX() * scaleXFactor),
										(int) (ls.getY() * scaleYFactor)));
							} else if (step instanceof MoveTo) {
								// Skip first item
								if (i != 0) {
									MoveTo ms = (MoveTo) step;

									p.setStep(i, new MoveTo(ms
											.isRelativeCoords(), (int) (ms
											.getX() * scaleXFactor), (int) (ms
											.getY() * scaleYFactor)));
								}
							}
						}
					}
				} else if (o instanceof Line) {
					Line l = (Line) o;

					l.setX2((int) (l.getX2() * scaleXFactor));
					l.setY2((int) (l.getY2() * scaleYFactor));
				}
			}
		}
	}
	
	/**
	 * Non-static inner class, so every instance keeps a reference to the enclosing widget. No
	 * setters exist, so coordinates stay as built.
	 */
	public class Point {
		float x;
        float y;

        /**
         * @param pX
         * @param pY
         */
        public Point(float pX, float pY) {
                this.x = pX;
                this.y = pY;
        }

        /**
         * @return the x
         */
        public float getX() {
                return x;
        }
        
        /**
         * @return the y
         */
        public float getY() {
                return y;
        }
	}
}

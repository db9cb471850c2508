/*
 * Starts Jetty on a loopback port with Vaadin's servlet serving App, then drives the test sketch
 * in headless Chromium. Each test calls open, which clears the shared lists, loads a fresh
 * application for one case, waits for the first draw and returns the svg. Assertions read the
 * drawn elements through shapes, which runs a script in the page, and read server-side listener
 * calls from EVENTS and VARIABLES. The server and browser are shared by all tests and stopped once
 * at the end.
 */
package org.vaadin.contrib.processing.svg;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.interactions.WheelInput;
import org.openqa.selenium.support.ui.WebDriverWait;

import com.vaadin.Application;
import com.vaadin.terminal.ParameterHandler;
import com.vaadin.terminal.gwt.server.ApplicationServlet;
import com.vaadin.ui.Window;

/**
 * Serves the test sketch through Vaadin's servlet and drives it in headless Chromium.
 */
public class ProcessingSVGBrowserTest {

	/**
	 * Listeners append here on the servlet's threads while the test thread reads it, so the list
	 * is synchronized.
	 */
	static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Filled by TestSketch.changeVariables with the name of each variable the widget sent.
	 */
	static final List<String> VARIABLES = Collections.synchronizedList(new ArrayList<String>());

	private static Server server;
	private static ChromeDriver driver;

	/** The test application: one test sketch, listened to for the events the page names. */
	@SuppressWarnings("serial")
	public static class App extends Application {
		@Override
		public void init() {
			final Window main = new Window();
			setMainWindow(main);
			final ProcessingSVG sketch = new TestSketch();
			main.addComponent(sketch);
			main.addParameterHandler(new ParameterHandler() {
				public void handleParameters(Map<String, String[]> parameters) {
					// "listen" is a comma-separated list of event names; an empty value splits
					// into one empty name, and a listener under that name is never flagged to the
					// widget.
					if (parameters.containsKey("listen")) {
						for (String event : parameters.get("listen")[0].split(",")) {
							sketch.addListener(event, e -> EVENTS.add(e.getName() + " "
									+ (e.getValue() instanceof Object[] ? asList((Object[]) e.getValue()) : e.getValue())));
						}
					}
					if (parameters.containsKey("remove")) {
						// Clicking the sketch removes it from the window; used to check that the
						// draw loop stops once the widget is gone.
						sketch.addListener("mouseClick", e -> main.removeComponent(sketch));
					}
				}
			});
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the OS pick a free port; open later reads the real port from
		// server.getURI().
		server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder servlet = context.addServlet(ApplicationServlet.class, "/*");
		servlet.setInitParameter("application", App.class.getName());
		servlet.setInitParameter("widgetset", "org.vaadin.contrib.processing.svg.gwt.ProcessingSVGWidgetset");
		server.setHandler(context);
		server.start();
		System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
		ChromeOptions options = new ChromeOptions().setBinary("/usr/bin/chromium");
		// A new temporary profile directory per run keeps state from earlier runs out of the
		// browser.
		options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
				"--disable-background-networking", "--disable-component-update", "--disable-sync",
				"--window-size=800,600", "--user-data-dir=" + Files.createTempDirectory("chromium"));
		driver = new ChromeDriver(options);
	}

	@AfterClass
	public static void stop() throws Exception {
		driver.quit();
		server.stop();
	}

	/** Opens a new application on the case, listened to for the events named, once it has drawn. */
	private static WebElement open(String test, String listen) {
		// Cleared before loading so entries from a previous case cannot leak into this one's
		// assertions.
		EVENTS.clear();
		VARIABLES.clear();
		// restartApplication makes Vaadin start a new App, so listeners added for an earlier case
		// are not kept; VTestSketch reads "case" and the parameter handler reads "listen".
		driver.get("http://localhost:" + server.getURI().getPort() + "/?restartApplication&case=" + test
				+ "&listen=" + listen);
		// Waits up to 30 seconds for at least one drawn element, so the sketch has run its first
		// draw before a test reads anything.
		new WebDriverWait(driver, Duration.ofSeconds(30)).until(d -> !shapes("").isEmpty());
		return driver.findElement(By.cssSelector(".i-VProcessingSVG svg"));
	}

	/** Each drawn element: its tag, the attributes named that it has, and its text. */
	@SuppressWarnings("unchecked")
	private static List<String> shapes(String attributes) {
		// For each child of the svg except defs, builds "tag name=value … text", listing only the
		// attributes from the space-separated argument that the element has, in the argument's
		// order; an empty argument gives just tag and text.
		return (List<String>) driver.executeScript("return Array.from(document.querySelectorAll("
				+ "'.i-VProcessingSVG svg > :not(defs)'), e => [e.tagName].concat(arguments[0].split(' ')"
				+ ".filter(n => e.hasAttribute(n)).map(n => n + '=' + e.getAttribute(n).trim()), e.textContent)"
				+ ".join(' ').trim())", attributes);
	}

	private static String text(int index) {
		// An entry for a text element reads "text 12"; dropping its first five characters leaves
		// the text itself, "12".
		return shapes("").get(index).substring(5);
	}

	private static String texts() {
		// Joins all entries with "|" and drops each "text " prefix, so a case that only shows
		// texts reads like "ready|moved 60 70 0 0".
		return String.join("|", shapes("")).replace("text ", "");
	}

	@Test
	public void hostCreatesTheWidgetAndDrawLoopRuns() throws Exception {
		WebElement svg = open("loop", "");
		assertEquals("i-VProcessingSVG", svg.findElement(By.xpath("..")).getAttribute("class"));
		// Follows from size(320, 240) in the sketch's setup.
		assertEquals("320 240", svg.getAttribute("width") + " " + svg.getAttribute("height"));
		assertEquals("ellipse rx=5 ry=5", shapes("rx ry").get(0));
		// Entry 0 is the ellipse and entry 1 the frame counter; after 300 ms of looping the
		// counter must have grown.
		int first = Integer.parseInt(text(1));
		Thread.sleep(300);
		assertTrue(Integer.parseInt(text(1)) > first);
	}

	@Test
	public void loopStopsWhenTheWidgetIsRemoved() throws Exception {
		WebElement svg = open("loop", "&remove");
		// Keeps a reference in the page so the svg can still be read after the widget leaves the
		// document.
		driver.executeScript("window.kept = arguments[0]", svg);
		svg.click();
		new WebDriverWait(driver, Duration.ofSeconds(10)).until(d -> shapes("").isEmpty());
		String frame = (String) driver.executeScript("return kept.lastChild.textContent");
		Thread.sleep(300);
		// The counter in the detached svg must not change over 300 ms, which shows the loop
		// stopped with the widget.
		assertEquals(frame, driver.executeScript("return kept.lastChild.textContent"));
	}

	@Test
	public void mouseEventsReachServerListenersAndUnlistenedOnesAreNotSent() throws Exception {
		WebElement svg = open("input", "mouseClick,mousePress,mouseRelease,mouseEnter,mouseLeave,mouseWheel");
		// Offsets are from the element's centre: for the 320 by 240 svg, 160 − 100 = 60 and 120 −
		// 50 = 70, the position shown as "moved 60 70". The final move to y = 270 leaves the
		// 240-high svg, which produces mouseLeave.
		new Actions(driver, Duration.ZERO).moveToElement(svg, -100, -50).sendKeys("a").click()
				.scrollFromOrigin(WheelInput.ScrollOrigin.fromElement(svg), 0, -100).moveByOffset(0, 200).perform();
		// Leaves time for the events' round trip to the server.
		Thread.sleep(500);
		assertEquals("ready|moved 60 70 0 0|keyPressed 65|keyReleased 65|pressed 88888869|released|clicked 88888869",
				texts());
		// Only the listened events appear, in the order they happened, each with the value the
		// widget sent.
		assertEquals(asList("mouseEnter true", "mousePress [60, 70]", "mouseRelease [60, 70]", "mouseClick true",
				"mouseWheel [true, -3]", "mouseLeave true"), EVENTS);
		// The sketch still ran its key hooks above, but no key variable may reach the server
		// because no key event was listened to; the message shows what did arrive.
		assertTrue(VARIABLES.toString(), !VARIABLES.contains("keyPressVariable")
				&& !VARIABLES.contains("keyReleaseVariable"));
	}

	@Test
	public void inputHooksRunOnceAndKeyEventsReachServer() throws Exception {
		WebElement svg = open("input", "keyPress,keyRelease");
		// Press at (60, 70), drag 10 to the right, release, move 10 more, right-click, then type
		// "a" and Enter.
		new Actions(driver, Duration.ZERO).moveToElement(svg, -100, -50).clickAndHold().moveByOffset(10, 0).release()
				.moveByOffset(10, 0).contextClick().sendKeys("a").sendKeys(Keys.ENTER).perform();
		Thread.sleep(500);
		// Each hook runs once per gesture: the drag shows both moved and dragged, and the
		// right-click shows its own button value.
		assertEquals("ready|moved 60 70 0 0|pressed 88888869|moved 70 70 60 70|dragged 70 70|released"
				+ "|clicked 88888869|moved 80 70 70 70|pressed 88888871|released"
				+ "|keyPressed 65|keyReleased 65|keyPressed 13|keyTyped 0|keyReleased 0", texts());
		assertEquals(asList("keyPress A", "keyRelease true", "keyPress \r", "keyRelease true"), EVENTS);
	}

	@Test
	public void colourConversionsKeepFractions() {
		open("colour", "");
		// Alpha 128 comes out as 128 / 255 = 0.5019607843137255, not rounded.
		assertEquals("rgba(0,0,0,0.5019607843137255)|rgb(0,0,0)|128,0,0|255,0,0|rgb(128,0,0)|circle", texts());
		// Entries 0 to 4 are the shown texts, so entry 5 is the circle filled with that colour.
		assertEquals("circle fill-opacity=0.5019607843137255", shapes("fill-opacity").get(5));
	}

	@Test
	public void shapes() {
		open("shapes", "");
		// The expected list holds no element for rect(1, 1, 0, 0), and the value it returns shows
		// as the text "null".
		assertEquals(asList("ellipse cx=10 cy=20 rx=30 ry=40", "circle cx=50 cy=60 r=5", "circle cx=70 cy=80 r=1",
				"rect x=10 y=10 width=20 height=30", "rect x=10 y=10 width=40 height=20",
				"rect x=40 y=45 width=20 height=10", "rect x=40 y=45 width=20 height=10", "text x=0 y=0 font-family=Arial font-size=12 null",
				"line x1=1 y1=2 x2=3 y2=4", "path d=M0 0 L10 0 L10 10 L0 0 z",
				"path d=M0 0 L10 0 L10 10 L0 10 L0 0 z", "text x=5 y=6 font-family=Courier font-size=20 hi"),
				shapes("cx cy r rx ry x y width height x1 y1 x2 y2 d font-family font-size"));
	}

	@Test
	public void freeFormShapes() {
		open("free", "");
		// One group per entry of the sketch's types array, in order, then the Bézier path and the
		// two curve paths.
		assertEquals("path d=M0 0 L10 0 L10 10 L0 10 L0 20 L0 0|circle r=1|circle r=1|circle r=1|circle r=1|circle r=1"
				// 8: lines
				+ "|path d=M0 0 L10 0 L0 0 z|path d=M10 10 L0 10 L10 10 z|path d=M0 20 L0 20"
				// 6: triangles
				+ "|path d=M0 0 L10 0 L10 10 L0 0 z|path d=M0 10 L0 20 L0 10"
				// 5: quads
				+ "|path d=M0 0 L10 0 L10 10 L0 10 L0 0 z|path d=M0 20 L0 20"
				// 3
				+ "|path d=M0 0 L10 0 L0 10 L10 10 L0 0 z|path d=M0 0 M10 10 L0 10 L10 10"
				// 9
				+ "|path d=M0 0 L10 0 L10 10 L0 0 z|path d=M0 0 M10 0 L10 10 L0 10 L10 0 z"
				+ "|path d=M10 0 M10 10 L0 10 L0 20 L10 10 z|path d=M10 10 M0 10 L0 20 L0 10"
				// 4
				+ "|path d=M0 0 L10 0 L10 10 L0 0 z|path d=M0 0 M0 0 L10 10 L0 10 L0 0 z"
				+ "|path d=M0 0 M0 0 L0 10 L0 20 L0 0 z|path d=M0 0 M0 0 L0 20 L0 0"
				// bezierVertex, then curveVertex with tightness 0 and 1
				+ "|path d=M1 1 C2 3 4 5 6 7 L1 1|path d=M10 0 C13 1 16 8 20 10 L10 0|path d=M10 0 C10 0 20 10 20 10 L10 0",
				String.join("|", shapes("d r")));
	}

	@Test
	public void fillAndStrokeStyles() {
		open("style", "");
		assertEquals(asList("rect fill-opacity=0 stroke=black stroke-opacity=0 stroke-width=1",
				"line stroke=black stroke-opacity=0 stroke-width=1",
				"rect fill=rgb(0,0,255) fill-opacity=1 stroke=rgb(255,0,0) stroke-opacity=1 stroke-width=3",
				"rect fill=rgba(0,255,0,0.25) fill-opacity=0.25 stroke=rgba(1,2,3,0.75) stroke-opacity=0.75 stroke-width=3",
				"rect fill=blue fill-opacity=0.25 stroke=red stroke-opacity=0.75 stroke-width=3"),
				shapes("fill fill-opacity stroke stroke-opacity stroke-width").stream()
						.map(r -> r.replace("fill=white ", "")).collect(Collectors.toList()));
	}

	@Test
	public void translateAndScaleMoveDrawnShapesOnlyWithoutClear() {
		// After translate(10, 20) and scale(2, 3), rect(1, 1, 5, 5) gives x = 10 + 2·1 = 12, y =
		// 20 + 3·1 = 23, width 2·5 = 10 and height 3·5 = 15.
		List<String> moved = asList("rect x=12 y=23 width=10 height=15", "circle cx=10 cy=20 r=10",
				"path d=M12 23 C14 29 18 35 22 41 L12 23");
		open("translate", "");
		assertEquals(asList("rect x=1 y=1 width=5 height=5", moved.get(0), moved.get(1), moved.get(2)),
				shapes("x y width height cx cy r d"));
		open("keep", "");
		// Without clearing, the first rect, drawn before translate, ends at 11, 21 with size 10 by
		// 15: its corner shifted by (10, 20) but not scaled, its size scaled by (2, 3).
		assertEquals(asList("rect x=11 y=21 width=10 height=15", moved.get(0), moved.get(1), moved.get(2)),
				shapes("x y width height cx cy r d"));
	}

	@Test
	public void backgroundColourIsOpaqueAndOneImageStays() {
		open("background", "");
		// Of the two background images only the later, b.png at width 20, is expected to remain,
		// with the rect drawn before it.
		assertEquals(asList("image width=20 href=b.png", "rect width=5"), shapes("width href"));
		// The colour given with alpha 0.5 shows in the canvas style as opaque rgb(1, 2, 3).
		assertTrue(canvasStyle().contains("background: rgb(1, 2, 3);"));
	}

	private static String canvasStyle() {
		return driver.findElement(By.className("i-VProcessingSVG")).getAttribute("style");
	}

	@Test
	public void canvasSizeClearAndLoop() throws Exception {
		open("canvas", "");
		Thread.sleep(300);
		// The canvas case does not loop, so after 300 ms the counter still reads 1, and clear()
		// has removed the background rect, leaving only the text.
		assertEquals("320x240 1", texts());
		assertTrue(canvasStyle().contains("background: rgb(100, 100, 100);"));
		open("loop", "");
		int first = Integer.parseInt(text(1));
		Thread.sleep(1000);
		int frames = Integer.parseInt(text(1)) - first;
		assertTrue("frames in a second at 50 ms: " + frames, frames >= 5 && frames <= 30);
		// With clearing, each loop frame leaves only the ellipse and the counter.
		assertEquals(2, shapes("").size());
		open("trail", "");
		Thread.sleep(300);
		assertTrue(shapes("cx").size() > 3);
		// Trail does not clear, so points pile up; the first was drawn at x = frameCount = 1.
		assertEquals("circle cx=1", shapes("cx").get(0));
	}

	@Test
	public void timeAgreesWithTheBrowserClock() {
		open("time", "");
		String[] shown = texts().split(" ");
		String[] now = ((String) driver.executeScript("var d = new Date(); return [d.getSeconds(), d.getMinutes(),"
				+ " d.getHours(), d.getDate(), d.getMonth() + 1, d.getFullYear()].join(' ')")).split(" ");
		int millis = Integer.parseInt(shown[0]);
		assertTrue(millis >= 0 && millis < 1000);
		// Adding 60 before the modulo handles a minute wrap: now 2 and shown 58 give (2 − 58 + 60)
		// % 60 = 4.
		int seconds = (Integer.parseInt(now[0]) - Integer.parseInt(shown[1]) + 60) % 60;
		assertTrue(seconds < 5);
		// Compares hour, day, month and year: entries 3 to 6 of the shown text against 2 to 5 of
		// the browser's clock.
		assertEquals(asList(now).subList(2, 6), asList(shown).subList(3, 7));
	}

	@Test
	public void mathHelpers() {
		open("math", "");
		// For example map(5, 0, 10, 100, 200) = 150, norm(5, 0, 10) = 0.5, lerp(10, 20, 1.5) = 25,
		// and the four min calls concatenate to "1111".
		assertEquals("270 10 0 10 3 -2 150 0.5 25 1111 3333 13 4 1.5", texts());
	}
}

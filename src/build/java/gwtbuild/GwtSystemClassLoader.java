package gwtbuild;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Build code, not part of the product: the system class loader under which the GWT 2.3 compiler
 * runs on JDK 9 and later. GWT finds module sources only through URLClassLoaders, so this one
 * holds java.class.path; and GWT's JRE index reads the jar that holds java/lang/Object.class, so
 * that name is answered with the entry of the jar that the property gwtbuild.jre names.
 */
public class GwtSystemClassLoader extends URLClassLoader {

	private static final String OBJECT = "java/lang/Object.class";

	private final URL object;

	/**
	 * Called by the JVM when started with -Djava.system.class.loader.
	 * 
	 * @param parent
	 *            the JVM's application class loader
	 */
	public GwtSystemClassLoader(ClassLoader parent) throws MalformedURLException {
		super(classPath(), parent);
		object = new URL("jar:" + new File(System.getProperty("gwtbuild.jre")).toURI() + "!/" + OBJECT);
	}

	private static URL[] classPath() throws MalformedURLException {
		String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[paths.length];
		for (int i = 0; i < paths.length; i++) {
			urls[i] = new File(paths[i]).toURI().toURL();
		}
		return urls;
	}

	@Override
	public URL getResource(String name) {
		return OBJECT.equals(name) ? object : super.getResource(name);
	}
}

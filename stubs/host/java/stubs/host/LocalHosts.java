// Stands in for the phone's network: Android's own HTTP stack (com.android.okhttp inside android-all, as on a device)
// for every http/https URL of the JVM, and the "DNS" that sends some hosts to a replacement server on this machine:
// a host ending in a routed suffix goes to http://127.0.0.1:<port>/<host><path-and-query>, the port read from the
// system property named for that suffix on each call (so servers can move). Routes are kept in system properties
// (stubs.route.<suffix> = <port property>) so that every Robolectric sandbox of the JVM shares them with the one
// factory the JVM can have. See /work/shared/build/FACEBOOK.md §1.
package stubs.host;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;

public class LocalHosts
{
	private static final String ROUTE = "stubs.route.";
	private static final String INSTALLED = "stubs.host.installed";

	/** Sends hosts ending in hostSuffix to 127.0.0.1 on the port held by the system property portProperty. */
	public static void route(String hostSuffix, String portProperty)
	{
		System.setProperty(ROUTE + hostSuffix.toLowerCase(Locale.ROOT), portProperty);
	}

	/** Installs the JVM-wide handler once (URL.setURLStreamHandlerFactory can be called only once per JVM). */
	public static void install()
	{
		if (System.getProperties().putIfAbsent(INSTALLED, "true") != null)
			return;
		final URLStreamHandler handler = new Handler();
		URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) || "https".equals(protocol) ? handler : null);
	}

	private static class Handler extends URLStreamHandler
	{
		@Override
		protected URLConnection openConnection(URL url) throws IOException
		{
			String spec = url.toString();
			String host = url.getHost().toLowerCase(Locale.ROOT);
			for (String name : System.getProperties().stringPropertyNames())
			{
				if (name.startsWith(ROUTE) && host.endsWith(name.substring(ROUTE.length())))
					spec = "http://127.0.0.1:" + System.getProperty(System.getProperty(name)) + "/" + host + url.getFile();
			}
			// Android's handlers of the sandbox that is asking (its threads carry the sandbox class loader)
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null)
				loader = LocalHosts.class.getClassLoader();
			try
			{
				String name = spec.startsWith("https:") ? "com.android.okhttp.HttpsHandler" : "com.android.okhttp.HttpHandler";
				URLStreamHandler android = (URLStreamHandler) Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
				return new URL(null, spec, android).openConnection();
			}
			catch (ReflectiveOperationException e)
			{
				throw new IOException(e);
			}
		}
	}
}

// JVM-wide https routing for JustMyPick's tests and local runs: a URLStreamHandlerFactory whose
// https handler sends requests for the public hosts the local stand-in server answers to
// http://127.0.0.1:PORT/<host>/<path>?<query>, and hands every other https URL to the JDK's own
// https handler. The app's code stays unchanged; it still opens https URLs.
package com.pridatec.savvykin.stubs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Locale;

public final class HttpsRouting {
    /** System property set once the factory is in place, so a second install (any class loader) is a no-op. */
    public static final String INSTALLED_PROPERTY = "justmypick.stub.routing";

    private HttpsRouting() {}

    /** Routes to the server whose port is in the "justmypick.stub.port" system property. */
    public static void install() {
        synchronized (LocalServer.LOCK) {
            if (System.getProperty(INSTALLED_PROPERTY) != null) return;
            final URL jdkHttps;
            try {
                // Made before the factory exists, so it carries the JDK's https handler. A URL
                // parsed against it as context inherits that handler, with no reflection.
                jdkHttps = new URL("https://localhost/");
            } catch (MalformedURLException impossible) {
                throw new IllegalStateException(impossible);
            }
            try {
                URL.setURLStreamHandlerFactory(new Factory(jdkHttps));
            } catch (Error alreadySet) {
                throw new IllegalStateException("Another URLStreamHandlerFactory is already installed in this JVM, "
                        + "so https requests cannot be routed to the local stand-in server.", alreadySet);
            }
            System.setProperty(INSTALLED_PROPERTY, "installed");
        }
    }

    /** Records the port to route to, then installs the routing (if not installed yet). */
    public static void install(int port) {
        System.setProperty(LocalServer.PORT_PROPERTY, String.valueOf(port));
        install();
    }

    /** True when an https URL for this host is answered by the local stand-in server. */
    public static boolean routes(String host) {
        return host != null && PublicServices.HOSTS.contains(host.toLowerCase(Locale.ROOT));
    }

    private static final class Factory implements URLStreamHandlerFactory {
        private final URL jdkHttps;

        Factory(URL jdkHttps) { this.jdkHttps = jdkHttps; }

        @Override public URLStreamHandler createURLStreamHandler(String protocol) {
            // Only https is taken over; every other scheme keeps the JDK's handler.
            return "https".equalsIgnoreCase(protocol) ? new Handler(jdkHttps) : null;
        }
    }

    private static final class Handler extends URLStreamHandler {
        private final URL jdkHttps;

        Handler(URL jdkHttps) { this.jdkHttps = jdkHttps; }

        @Override protected URLConnection openConnection(URL url) throws IOException { return openConnection(url, null); }

        @Override protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            String port = System.getProperty(LocalServer.PORT_PROPERTY);
            if (port != null && routes(url.getHost())) {
                String file = url.getFile().startsWith("/") ? url.getFile() : "/" + url.getFile();
                URL local = new URL("http", "127.0.0.1", Integer.parseInt(port), "/" + url.getHost().toLowerCase(Locale.ROOT) + file);
                return local.openConnection(Proxy.NO_PROXY);
            }
            URL real = new URL(jdkHttps, url.toExternalForm());
            return proxy == null ? real.openConnection() : real.openConnection(proxy);
        }

        @Override protected int getDefaultPort() { return 443; }
    }
}

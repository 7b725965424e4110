package ru.zenrenix.httpstub;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.osmdroid.http.HttpClientFactory;

/**
 * Host side only (the start and the tests, not the app): stands in for the network path to the
 * outside servers. Every http and https URL opened in this JVM goes to http://127.0.0.1:PORT with
 * the same path and query (the stand-in is {@link WebServices}); the original host travels in the
 * X-Original-Host header; so do the map's tile downloads, made by osmdroid's own Apache HttpClient
 * (its HttpClientFactory), not through URL. The URL factory can be set once per JVM and Robolectric
 * loads this class once per sandbox, so the state lives in system properties; install again to
 * change the port.
 */
public final class Redirect {
    private static final String PORT = "ru.zenrenix.httpstub.port";
    /** Made before the factory is set, so it keeps the JDK's own http handler. */
    private static final URL BASE;

    static {
        try {
            BASE = new URL("http://127.0.0.1/");
        } catch (MalformedURLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Redirect() {}

    public static void install(int port) {
        synchronized (URL.class) {
            boolean first = System.getProperty(PORT) == null;
            System.setProperty(PORT, String.valueOf(port));
            if (first)
                URL.setURLStreamHandlerFactory(p -> p.equals("http") || p.equals("https") ? new Handler() : null);
        }
        HttpClientFactory.setFactoryInstance(() -> {
            DefaultHttpClient client = new DefaultHttpClient() {
                @Override
                protected HttpRoutePlanner createHttpRoutePlanner() {
                    return (target, request, context) -> new HttpRoute(new HttpHost("127.0.0.1", Integer.parseInt(System.getProperty(PORT))));
                }
            };
            client.addRequestInterceptor((request, context) -> request.setHeader("X-Original-Host", request.getFirstHeader("Host").getValue()));
            return client;
        });
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, Proxy.NO_PROXY);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            // Same protocol as BASE, so the new URL takes BASE's (JDK) handler, not this one.
            URL to = new URL(BASE, "http://127.0.0.1:" + System.getProperty(PORT) + u.getFile());
            URLConnection c = to.openConnection(Proxy.NO_PROXY);
            c.setRequestProperty("X-Original-Host", u.getHost());
            return c;
        }
    }
}

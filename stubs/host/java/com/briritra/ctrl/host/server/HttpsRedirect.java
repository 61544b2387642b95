/*
 * Stand-in, not app code: a setting of the run that sends the app's fixed https URLs to the local
 * stand-in server (http://127.0.0.1:<port><path>, the original host in the X-Stand-In-Host
 * header). The JVM finds it as a URLStreamHandlerProvider (META-INF/services in the test
 * resources), so it holds from the first https URL of every test and host run. A host with no
 * stand-in, or any host while no server runs, fails like a host that does not resolve
 * (UnknownHostException); auth.sdk-vendor.example is never answered. The JVM loads this class once
 * while Robolectric loads the servers again in each sandbox: so the port and hosts live in system
 * properties, read on every request.
 */
package com.briritra.ctrl.host.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.net.spi.URLStreamHandlerProvider;
import java.util.Arrays;
import java.util.Collection;

public final class HttpsRedirect extends URLStreamHandlerProvider {

    static final String HOST_HEADER = "X-Stand-In-Host";

    private static final String PORT = "popoff.stand-ins.port";
    private static final String HOSTS = "popoff.stand-ins.hosts";

    static void publish(int port, Collection<String> hosts) {
        System.setProperty(HOSTS, String.join(",", hosts));
        System.setProperty(PORT, String.valueOf(port));
    }

    static void withdraw() {
        System.clearProperty(PORT);
        System.clearProperty(HOSTS);
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "https".equals(protocol) ? new Handler() : null;
    }

    private static final class Handler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            final String port = System.getProperty(PORT);
            if (port == null || !Arrays.asList(System.getProperty(HOSTS, "").split(",")).contains(url.getHost())) {
                return new Unreachable(url);
            }
            final URLConnection connection = new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile())
                    .openConnection(Proxy.NO_PROXY);
            connection.setRequestProperty(HOST_HEADER, url.getHost());
            return connection;
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }

    private static final class Unreachable extends HttpURLConnection {

        Unreachable(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            throw new UnknownHostException(url.getHost());
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return null;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            connect();
            return null;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}

// Stand-in for the network in tests and the start: starts the stub server, sends every non-loopback http(s) URL to it, seeds conf.txt.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric gives every sandbox its own class loader, while URL's handler factory and the server's sockets are one per JVM:
 * the ports and the "installed" mark therefore live in System properties, and a second sandbox reuses the first one's server
 * and factory.
 */
public class StubEnv {
    static final String HTTP_PORT = "stubserver.httpPort", WS_PORT = "stubserver.wsPort", INSTALLED = "stubserver.urlFactory";

    /** Starts the server (once per JVM), installs the network stand-in and writes the config to the app's conf.txt */
    public static synchronized void setUp() throws Exception {
        startServer();
        installNetwork();
        writeConfig(RuntimeEnvironment.getApplication().getFilesDir());
    }

    /** Starts the server unless one runs in this JVM; its data come from -Dstubserver.data or stubs/server/data */
    public static synchronized void startServer() throws Exception {
        if (System.getProperty(HTTP_PORT) != null) return;
        StubServer s = StubServer.start(new File(System.getProperty("stubserver.data", "stubs/server/data")));
        System.setProperty(WS_PORT, "" + s.wsPort());
        System.setProperty(HTTP_PORT, "" + s.httpPort());
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + System.getProperty(HTTP_PORT);
    }

    /** The app's config JSON, as usage?cmd=android serves it */
    public static String config() throws IOException {
        return get("/usage?cmd=android");
    }

    public static void writeConfig(File filesDir) throws IOException {
        filesDir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(filesDir, "conf.txt"));
        try {
            out.write(config().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /** GET straight from the server (path with query, e.g. "/_stub?cmd=expireSessions"); the body as text */
    public static String get(String pathAndQuery) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl() + pathAndQuery).openConnection(Proxy.NO_PROXY);
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; in != null && (n = in.read(b)) > 0; ) bo.write(b, 0, n);
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Installs the URL handler factory once per JVM */
    public static synchronized void installNetwork() {
        if (System.getProperty(INSTALLED) != null) return;
        try {
            URL.setURLStreamHandlerFactory(new Net());
        } catch (Error e) {
            throw new IllegalStateException("another URLStreamHandlerFactory is installed", e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(INSTALLED, "true");
    }

    /** http and https: loopback hosts go through the JDK's own handlers, every other host to the server with X-Original-Host */
    static class Net implements URLStreamHandlerFactory {
        // made before the factory is installed, so they carry the JDK's handlers; URL(context, spec) reuses them
        final URL http, https;

        Net() throws Exception {
            http = new URL("http://127.0.0.1/");
            https = new URL("https://127.0.0.1/");
        }

        public URLStreamHandler createURLStreamHandler(final String protocol) {
            if (!"http".equals(protocol) && !"https".equals(protocol)) return null;
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return open(u);
                }

                @Override
                protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                    return open(u);
                }

                @Override
                protected int getDefaultPort() {
                    return "https".equals(protocol) ? 443 : 80;
                }
            };
        }

        /** Android's HttpURLConnection takes a POST body without setDoOutput(true) (UrlReader.tradeRest relies on it); the JDK's needs it */
        URLConnection open(URL u) throws IOException {
            String host = u.getHost();
            URLConnection c;
            if (isLoopback(host)) {
                String hp = u.getPort() < 0 ? host : host + ":" + u.getPort();
                c = new URL("https".equals(u.getProtocol()) ? https : http, u.getProtocol() + "://" + hp + uriSafe(u.getFile())).openConnection(Proxy.NO_PROXY);
            } else {
                c = new URL(http, baseUrl() + uriSafe(u.getFile())).openConnection(Proxy.NO_PROXY);
                c.setRequestProperty(StubServer.HOST_HEADER, host.toLowerCase());
            }
            c.setDoOutput(true);
            return c;
        }

        static boolean isLoopback(String host) {
            if (host.equals("localhost")) return true;
            if (!host.matches("[0-9.]+|\\[?[0-9a-fA-F:]+\\]?")) return false;
            try {
                return InetAddress.getByName(host).isLoopbackAddress();
            } catch (Exception e) {
                return false;
            }
        }

        /** Percent-encodes what an HTTP request line can't carry (e.g. raw JSON in a query); everything else stays as written */
        static String uriSafe(String file) {
            if (file.length() == 0) return "/";
            StringBuilder sb = new StringBuilder();
            byte[] b = file.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < b.length; i++) {
                int c = b[i] & 0xff;
                boolean pct = c == '%' && i + 2 < b.length && isHex(b[i + 1]) && isHex(b[i + 2]);
                if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}[]".indexOf(c) >= 0 || (c == '%' && !pct)) sb.append(String.format("%%%02X", c));
                else sb.append((char) c);
            }
            return sb.toString();
        }

        static boolean isHex(byte c) {
            return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
        }
    }
}

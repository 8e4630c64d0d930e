// Stand-in for the app's remote servers (remote config, privacy policy pages), which cannot be had: a
// small HTTPS server on this machine that serves the files under its data root by path.
package com.brisavel.localserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Settings (system properties, set by pom.xml for tests and the start command): localserver.port,
 * localserver.data (the data root: GET /a/b.json answers the file a/b.json under it, else 404) and
 * javax.net.ssl.trustStore with its password (the self-signed key for localhost, which the test JVM
 * trusts).
 */
public final class LocalServer {
    // JVM-wide, as the server and the tests may run in different class loaders.
    private static final String REPLACED = "localserver.replaced:";

    private LocalServer() {
    }

    /** Starts the server once per JVM (test classes may run in several class loaders). */
    public static void start() {
        synchronized (System.class) {
            if (System.getProperty("localserver.started") != null) return;
            try {
                char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                    keys.load(in, password);
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(keyManagers.getKeyManagers(), null, null);

                Path root = Paths.get(System.getProperty("localserver.data")).toAbsolutePath().normalize();
                int port = Integer.parseInt(System.getProperty("localserver.port"));
                HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", exchange -> {
                    String path = exchange.getRequestURI().getPath();
                    Path file = root.resolve(path.substring(1)).normalize();
                    String replaced = System.getProperty(REPLACED + path);
                    byte[] body = replaced == null ? null : replaced.getBytes(StandardCharsets.UTF_8);
                    if (body == null && file.startsWith(root) && Files.isRegularFile(file)) body = Files.readAllBytes(file);
                    String type = URLConnection.guessContentTypeFromName(path);
                    if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
                    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                    if (body != null) {
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(body);
                        }
                    }
                    exchange.close();
                });
                server.start();
                System.setProperty("localserver.started", "true");
            } catch (Exception e) {
                throw new IllegalStateException("The local server could not start", e);
            }
        }
    }

    /** Test hook only: answers path with body instead of its file (null restores the file). */
    public static void replaceForTest(String path, String body) {
        if (body == null) System.clearProperty(REPLACED + path);
        else System.setProperty(REPLACED + path, body);
    }
}

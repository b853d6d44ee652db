/*
 * Stand-in for the web server at app.streamhub.example (and vod., bare streamhub.example), which
 * can't be had here. It is not that server: it serves what main.java calls, from a site folder.
 *
 *   GET /beta/check_expiration.php  always "expired": the expiry check stays in force.
 *   GET /VB.php?action=NAME         the body of the file NAME in the site folder, else 404.
 *   any other path                  302 to LOCATION when the site's "redirects" file has a line
 *                                   "PATH LOCATION", else the file at PATH in the site folder
 *                                   (with its Content-Length), else 404.
 *
 * It listens with HTTPS on 127.0.0.1:443, with the key store that the build makes with keytool
 * (-Dstub.keystore, password "changeit"). stubs/hosts points the host names at 127.0.0.1.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Path site;
    private HttpsServer server;

    public StandInServer(Path site) {
        this.site = site.toAbsolutePath().normalize();
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        System.out.println("[stand-in] " + exchange.getRequestMethod() + " " + path
                + (query == null ? "" : "?" + query)
                + " DEVICEID=" + exchange.getRequestHeaders().getFirst("DEVICEID"));

        if (path.equals("/beta/check_expiration.php")) {
            send(exchange, 200, "expired".getBytes(StandardCharsets.UTF_8));
            return;
        }

        if (path.equals("/VB.php")) {
            String action = query != null && query.startsWith("action=") ? query.substring(7) : "";
            sendFile(exchange, action.matches("[A-Za-z0-9_]+") ? site.resolve(action) : null);
            return;
        }

        Path redirects = site.resolve("redirects");
        if (Files.isRegularFile(redirects)) {
            for (String line : Files.readAllLines(redirects)) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2 && parts[0].equals(path)) {
                    exchange.getResponseHeaders().set("Location", parts[1]);
                    send(exchange, 302, new byte[0]);
                    return;
                }
            }
        }

        Path file = site.resolve(path.substring(1)).normalize();
        sendFile(exchange, file.startsWith(site) ? file : null);
    }

    private void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, Files.readAllBytes(file));
    }

    private void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

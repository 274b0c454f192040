/*
 * Stand-in for the app's own backend server, which can't be had here: it serves the signed
 * configurations, their resource files and web pages, and takes the sync status, alarms, call log
 * entries and APHIS push registrations. It works from the files beside it (configs/, files/,
 * sign-key.pem) and listens on this machine, where config_url and the configs point.
 *
 * Run: java -cp target/classes backend.BackendServer [port] [folder]   (defaults 8787, stubs/backend)
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {

    /** Method, path, headers and body of a request the server took. */
    public static class Received {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final String body;

        Received(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.headers = new HashMap<>();
            for (String name : exchange.getRequestHeaders().keySet()) {
                headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
            }
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final File folder;
    private final HttpServer server;
    private final PrivateKey signingKey;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());

    public BackendServer(int port, File folder) throws Exception {
        this.folder = folder;
        this.signingKey = readPrivateKey(new File(folder, "sign-key.pem"));
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/config", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveConfig(exchange);
            }
        });
        HttpHandler recording = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                record(exchange);
            }
        };
        server.createContext("/status", recording);
        server.createContext("/api/", recording);
        server.createContext("/aphis/", recording);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        File folder = new File(args.length > 1 ? args[1] : "stubs/backend");
        new BackendServer(port, folder).start();
    }

    public BackendServer start() {
        server.start();
        log("listening on http://localhost:" + getPort());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<Received> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /**
     * GET config_url: the anonymous config, or with token= that token's config; unknown tokens get
     * 403. The body is signed (SHA1withRSA, Base64 in x-amz-meta-signature) and carries an ETag.
     */
    private void serveConfig(HttpExchange exchange) throws IOException {
        received.add(new Received(exchange, ""));
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String token = query.get("token");
        File file = new File(new File(folder, "configs"), token == null ? "anonymous.json" : token + ".json");
        if (token != null && (!token.matches("[A-Za-z0-9_-]+") || !file.isFile())) {
            log("config: token refused (403)");
            send(exchange, 403, new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String eTag = "\"" + hex(digest("SHA-1", body)) + "\"";
        exchange.getResponseHeaders().set("ETag", eTag);
        if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            log("config " + file.getName() + ": not modified (304)");
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signingKey);
            signature.update(body);
            exchange.getResponseHeaders().set("x-amz-meta-signature", Base64.getEncoder().encodeToString(signature.sign()));
        } catch (Exception e) {
            throw new IOException("Signing failed", e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        log("config " + file.getName() + ": 200, ETag " + eTag);
        send(exchange, 200, body);
    }

    /** Status, alarm, call log and APHIS: answers 200 and prints what came. */
    private void record(HttpExchange exchange) throws IOException {
        Received request = new Received(exchange, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        received.add(request);
        String token = request.headers.get("token");
        log(request + (token != null ? " (token header " + token + ")" : ""));
        send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
    }

    /** Resource files and web pages under files/. */
    private void serveFile(HttpExchange exchange) throws IOException {
        received.add(new Received(exchange, ""));
        File root = new File(folder, "files").getCanonicalFile();
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            log("GET " + exchange.getRequestURI().getPath() + ": 404");
            send(exchange, 404, new byte[0]);
            return;
        }
        String type = Files.probeContentType(file.toPath());
        if (file.getName().endsWith(".html")) {
            type = "text/html; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        log("GET " + exchange.getRequestURI() + ": 200");
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                result.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    private static PrivateKey readPrivateKey(File pemFile) throws Exception {
        String pem = new String(Files.readAllBytes(pemFile.toPath()), StandardCharsets.US_ASCII);
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] digest(String algorithm, byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    private static void log(String message) {
        System.out.println("[backend] " + message);
    }
}

/*
 * Stand-in for the storefront API server, which can't be reached here, written from BuyerActivity's
 * calls. An HTTPS server on 127.0.0.1:443 with the certificate in api.market.example.p12 answers
 * GET /api/platform/buyer/storefronts/<code> and GET /api/platform/buyer/storefronts?host=<host>
 * with {"name","code","url"} of the store in stores.tsv that has that code or host, and 404 where
 * none does. The app's JVM reaches it through the hosts file beside it (see the README).
 * Run alone from the project's folder: java stubs/server/storefront/StorefrontStub.java
 */
package storefront;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StorefrontStub {
    public static final String PATH = "/api/platform/buyer/storefronts";
    private static final Path DIR = Path.of("stubs", "server");
    private static final char[] PASSWORD = "storefront".toCharArray();

    private StorefrontStub() {}

    public static void main(String[] args) throws Exception {
        serve(StorefrontStub::lookup);
        System.out.println("storefront API stand-in on https://127.0.0.1:443" + PATH);
    }

    /** Starts an HTTPS server on 127.0.0.1:443 that hands the storefront API's requests to handler. */
    public static HttpsServer serve(HttpHandler handler) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("api.market.example.p12"))) { keys.load(in, PASSWORD); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, handler);
        server.start();
        return server;
    }

    /** Answers a lookup by code (the last path segment) or by the host query parameter from stores.tsv. */
    public static void lookup(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
        String code = path.startsWith(PATH + "/") ? path.substring(PATH.length() + 1) : null;
        String host = query != null && query.startsWith("host=") ? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8) : null;
        for (String line : Files.readAllLines(DIR.resolve("stores.tsv"), StandardCharsets.UTF_8)) {
            String[] store = line.split("\t");
            if (line.startsWith("#") || store.length < 4) continue;
            if (store[0].equals(code) || host != null && Arrays.stream(store[3].split(",")).anyMatch(host::equalsIgnoreCase)) {
                respond(exchange, 200, "{\"name\":" + json(store[1]) + ",\"code\":" + json(store[0]) + ",\"url\":" + json(store[2]) + "}");
                return;
            }
        }
        respond(exchange, 404, "{}");
    }

    public static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static String json(String text) { return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}

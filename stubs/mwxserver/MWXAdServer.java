// Stands in for the MWX ad server (https://PRIMARYHOST/ads/adserver/m/ad) and its tracker URLs, on
// this machine only: HTTPS on a free localhost port with a self-signed key made at start-up by the
// JDK's keytool, which this JVM trusts once started. It answers each ad request from its query and
// counts the tracker hits that reach it.
package mwxserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class MWXAdServer {

    private HttpsServer server;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String lastQuery;
    private volatile String lastBody;

    public static MWXAdServer start() throws Exception {
        char[] pass = "mwxserver".toCharArray();
        Path dir = Files.createTempDirectory("mwxserver");
        Path keyFile = dir.resolve("key.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "mwx", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", keyFile.toString(),
                "-storepass", "mwxserver", "-keypass", "mwxserver").redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + out);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyFile)) {
            keys.load(in, pass);
        }
        Files.delete(keyFile);
        Files.delete(dir);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        MWXAdServer ads = new MWXAdServer();
        ads.server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        ads.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ads.server.createContext("/", ads::handle);
        ads.server.start();

        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "localhost".equals(host));
        return ads;
    }

    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    public String adUrl() {
        return "https://" + host() + "/ads/adserver/m/ad";
    }

    /** Tracker hits of one kind: "imp", "click", "dismiss" or "fail". */
    public int hits(String kind) {
        return hits.getOrDefault(kind, new AtomicInteger()).get();
    }

    public String lastQuery() {
        return lastQuery;
    }

    public String lastBody() {
        return lastBody;
    }

    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.startsWith("/track/")) {
            hits.computeIfAbsent(path.substring(7), k -> new AtomicInteger()).incrementAndGet();
            reply(exchange, 200, "ok");
        } else if (path.equals("/landing")) {
            reply(exchange, 200, "landing");
        } else if (path.equals("/ads/adserver/m/ad")) {
            lastQuery = exchange.getRequestURI().getRawQuery();
            lastBody = body;
            requests.incrementAndGet();
            ad(exchange, parse(lastQuery));
        } else {
            reply(exchange, 404, null);
        }
    }

    private void ad(HttpExchange exchange, Map<String, String> query) throws IOException {
        String unit = query.getOrDefault("id", "");
        String base = "https://" + host();
        Headers headers = exchange.getResponseHeaders();
        if (query.getOrDefault("mwxid", "").isEmpty()) headers.set("X-MWX-DEVICE-ID", "dev-" + requests.get());
        headers.set("X-CreativeId", "creative-" + unit);
        String ad = null;
        if (unit.startsWith("nofill")) {
            // no fill: 204
        } else if (unit.startsWith("cut")) {
            // the connection drops while the body is sent
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html><body>".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        } else if (query.getOrDefault("q", "").contains("fbtoken")) {
            trackers(headers, base);
            headers.set("X-Custom-Event-Class-Name", "com.cyreno.mwx.FacebookInterstitial");
            ad = "{\"bid\":\"bid-" + requests.get() + "\",\"placement\":\"" + unit + "\"}";
        } else {
            boolean rewarded = unit.startsWith("rewarded");
            trackers(headers, base);
            headers.set("X-AdTimeout", "5");
            headers.set("X-Adtype", rewarded ? "rewarded_video" : "html");
            if (rewarded) headers.set("x-rewarded-currencies", "{\"rewards\":[{\"name\":\"Coins\",\"amount\":\"10\"}]}");
            ad = "<html><body><p>MWX test ad " + unit + "</p>"
                    + "<a href=\"#\" onclick=\"mraid.open('" + base + "/landing')\">Open</a>"
                    + (rewarded ? "<script>mraid.call('MWX2Reward', {});</script>" : "") + "</body></html>";
        }
        reply(exchange, ad != null ? 200 : 204, ad);
    }

    private static void trackers(Headers headers, String base) {
        headers.set("X-Imptracker", base + "/track/imp?price=1.25");
        headers.set("X-Clickthrough", base + "/track/click");
        headers.set("X-MWX-Tracker", base + "/track/dismiss");
        headers.set("X-Failurl", base + "/track/fail");
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery != null ? rawQuery.split("&") : new String[0]) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Server stand-in (not the real payment network): a separate JVM serving HTTP on port 80 and HTTPS on
// 443 (payments.example) for the app's host names, which stubs/hosts points at this machine. Its log,
// with every SMS it would send, is target/server.log.
package net.ixralix.mobkiosk.host.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {
    public static final File LOG = new File("target/server.log");
    static final String SEED = "stubs/server-seed.json", KEYS = "target/standin.p12"; // KEYS: made by the pom
    static final char[] PASS = "standin".toCharArray();
    private static volatile Network network;

    private Server() {}

    /** Runs the stand-in until its standard input closes (the JVM that started it ends). */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        network = Network.load(SEED);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYS)) {
            keys.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        InetAddress local = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", Server::serve);
            s.start();
        }
        System.out.println("server stand-in: HTTP on 80, HTTPS on 443, seeded from " + SEED);
        while (System.in.read() >= 0) { }
        System.exit(0);
    }

    private static void serve(HttpExchange x) throws IOException {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":[0-9]+$", "");
        String path = x.getRequestURI().getRawPath(), raw = x.getRequestURI().getRawQuery();
        Map<String, String> q = new LinkedHashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) q.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
        Object answer;
        try {
            if (path.equals("/_standin/reset")) network = Network.load(SEED); // tests start from the seed
            answer = path.startsWith("/_standin/") ? "ok" : network.answer(host, path, q);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace(System.out);
            answer = null;
        }
        byte[] body = answer instanceof byte[] ? (byte[]) answer
                : (answer instanceof String ? (String) answer : answer == null ? "not found" : new Gson().toJson(answer))
                        .getBytes(StandardCharsets.UTF_8);
        String shown = answer instanceof byte[] ? body.length + " bytes" : new String(body, StandardCharsets.UTF_8);
        System.out.println(host + path + (raw == null ? "" : "?" + raw.replaceAll("(pin|new)=[^&]*", "$1=***"))
                + " -> " + (shown.length() > 300 ? shown.substring(0, 300) + "..." : shown));
        x.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Starts the stand-in in its own JVM unless it already answers; it is stopped when this JVM exits. */
    public static synchronized void ensureStarted() {
        if (call("ping")) return;
        try {
            LOG.getParentFile().mkdirs();
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), Server.class.getName())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(LOG)).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            for (int i = 0; i < 300 && p.isAlive() && !call("ping"); i++) Thread.sleep(100);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (!call("ping")) throw new IllegalStateException("the server stand-in did not start, see " + LOG);
    }

    /** Puts the stand-in back to its seed (a path the app never uses). */
    public static void reset() {
        if (!call("reset")) throw new IllegalStateException("the server stand-in does not answer");
    }

    private static boolean call(String what) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://server.example/_standin/" + what).openConnection();
            c.setConnectTimeout(1000);
            return c.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }
}

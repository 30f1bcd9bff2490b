/*
 * A Mac for the tests on 127.0.0.1: it answers /pair, /state and /control with what the test sets,
 * serves the playlists the test gives with the stand-in's segment, and records what it receives.
 */
package io.lannolor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * It implements AutoCloseable so a test can hold it in try-with-resources; close stops the server
 * without waiting.
 */
final class FakeMac implements AutoCloseable {
    final String address;
    /**
     * These collections are written by handler threads from the server's pool while the test reads
     * them on its own thread, hence the concurrent collections. polls keeps the headers of each
     * /state request and controls the parsed body of each /control.
     */
    final List<String> codes = new CopyOnWriteArrayList<>();
    final List<Map<String, List<String>>> polls = new CopyOnWriteArrayList<>();
    final List<JSONObject> controls = new CopyOnWriteArrayList<>();
    final Map<String, String> playlists = new ConcurrentHashMap<>();
    /**
     * The test sets these fields and handler threads read them, hence volatile; a stateStatus
     * other than 200 sends an error body in place of snapshot.
     */
    volatile String snapshot = "{\"revision\":1,\"phase\":\"idle\",\"tv\":{\"session\":\"s1\"}}";
    volatile int stateStatus = 200, controlStatus = 200;
    private final HttpServer server;
    private final byte[] segment;

    FakeMac() throws IOException {
        // The segment is read relative to the working directory, and the constructor throws if the
        // file is absent.
        segment = Files.readAllBytes(Paths.get("stubs/media/seg.ts"));
        // Port 0 lets the system choose a free port; address is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        address = "127.0.0.1:" + server.getAddress().getPort();
    }

    /** A VOD playlist of count segments at path, or a live window starting at sequence first. */
    String stream(String path, int count, int first, boolean live) {
        // The media and discontinuity sequences both start at first. For count 2 and first 5 the
        // playlist lists seg5.ts, then a discontinuity tag, then seg6.ts, each lasting 2 s, and it
        // ends with ENDLIST unless live.
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:"
            + first + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + first + "\n");
        for (int index = first; index < first + count; index++)
            text.append(index > first ? "#EXT-X-DISCONTINUITY\n" : "").append("#EXTINF:2.000,\nseg").append(index).append(".ts\n");
        playlists.put(path, text.append(live ? "" : "#EXT-X-ENDLIST\n").toString());
        return path;
    }

    /** Moves the app's clock on in small steps, with real time for the network, until done. */
    static void until(BooleanSupplier done) {
        // The limit is 20 s of real time, after which the wait fails.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            pass(10);
        }
    }

    static void pass(long ms) {
        // Each 10 ms of app time costs about 3 ms of real sleep, so the network threads can answer
        // meanwhile; ms is rounded up to a multiple of 10, so pass(15) moves the clock by 20 ms.
        for (long step = 0; step < ms; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    JSONObject lastControl() {
        return controls.isEmpty() ? new JSONObject() : controls.get(controls.size() - 1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only the exact token that a successful /pair hands out is accepted.
        boolean authorized = "Bearer token".equals(exchange.getRequestHeaders().getFirst("Authorization"));
        // Headers are recorded before the authorization check, so rejected polls are counted too.
        if (path.equals("/state")) polls.add(exchange.getRequestHeaders());
        try {
            if (path.equals("/pair")) {
                String code = new JSONObject(body).optString("code");
                codes.add(code);
                if (code.equals("123456")) send(exchange, 200, "{\"token\":\"token\"}");
                else send(exchange, 403, "{\"error\":\"配对码不对\"}");
            } else if (!path.startsWith("/stream/") && !authorized) {
                send(exchange, 401, "{\"error\":\"请重新配对\"}");
            } else if (path.equals("/state")) {
                send(exchange, stateStatus, stateStatus == 200 ? snapshot : "{\"error\":\"忙\"}");
            } else if (path.equals("/control")) {
                controls.add(new JSONObject(body));
                send(exchange, controlStatus, controlStatus == 200 ? "{}" : "{\"error\":\"不行\"}");
            } else if (playlists.containsKey(path)) {
                send(exchange, 200, playlists.get(path));
            } else if (path.endsWith(".ts")) {
                exchange.sendResponseHeaders(200, segment.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(segment);
                }
            } else send(exchange, 404, "{}");
        } catch (Exception e) {
            // Any exception while handling, such as a /pair or /control body that is not JSON,
            // answers 500.
            send(exchange, 500, "{}");
        }
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The length given is the UTF-8 byte count, so the Chinese error texts are measured in
        // bytes, not characters.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override public void close() {
        server.stop(0);
    }
}

/*
 * The app's connection to the Mac: plain HTTP/1.1 with JSON bodies to http://<a.b.c.d:port>.
 * POST /pair {"code":"123456"} answers 200 {"token":"…"}, or 403 {"error":"…"} for a wrong code.
 * GET /state with "Authorization: Bearer <token>" answers 200 with a snapshot, or 401 for a token
 * the Mac no longer knows; it is polled 500 ms after each answer and carries X-Clock, X-Playlist
 * and X-Range from the listener and X-Video and X-HDR from VideoSupport. POST /control with the
 * token and a body from MainActivity.control answers 200 {}, or an error status with "error".
 * Requests run one at a time on a worker thread; timing and every listener call happen on the
 * main handler. Each pairing or connection takes a new generation, and an answer whose generation
 * has moved on is dropped, so nothing arrives after cancel.
 */
package io.lannolor.tv;

import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class MacClient {
    interface Listener {
        void paired(String address, String token);
        void rejected(String message);
        /** Called once after 3 s without an answer; the next answer goes to state as usual. */
        void offline();
        /** roundTrip is how long the state request took, in ms. */
        void state(JSONObject body, long roundTrip);
        void controlError(String message);
        String clockSample();
        String currentPlaylist();
        String videoRange();
    }

    private static final Pattern ADDRESS =
        Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(?::(\\d{1,5}))?");
    private static final int PORT = 8765, INTERVAL = 500, RETRY = 1_000, OFFLINE = 3_000;

    private final Handler main;
    private final Listener listener;
    private final VideoSupport support;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "mac");
        thread.setDaemon(true);
        return thread;
    });
    private final Runnable poll = this::poll;
    /** Main thread only, like everything below. */
    private int generation;
    private String address, token;
    /** polling: a state request is in flight; soon: poll again as soon as it answers. */
    private boolean polling, soon, away;
    private long lastAnswer;

    MacClient(Handler main, Listener listener, Display display) {
        this.main = main;
        this.listener = listener;
        support = new VideoSupport(display);
    }

    /**
     * An IPv4 address with an optional port, 8765 when none, in canonical form: " 010.0.0.2 "
     * gives "10.0.0.2:8765". Null for null, empty or anything else.
     */
    static String normalizedAddress(String value) {
        if (value == null) return null;
        Matcher match = ADDRESS.matcher(value.trim());
        if (!match.matches()) return null;
        StringBuilder result = new StringBuilder();
        for (int part = 1; part <= 4; part++) {
            int octet = Integer.parseInt(match.group(part));
            if (octet > 255) return null;
            result.append(octet).append(part < 4 ? "." : ":");
        }
        int port = match.group(5) == null ? PORT : Integer.parseInt(match.group(5));
        return port < 1 || port > 65535 ? null : result.append(port).toString();
    }

    void pair(String address, String code) {
        cancel();
        int current = generation;
        String body = "{\"code\":" + JSONObject.quote(code) + "}";
        worker.execute(() -> {
            Answer answer = request("POST", address, "/pair", null, body, Collections.<String, String>emptyMap());
            String token = answer.body == null ? "" : answer.body.optString("token");
            deliver(current, () -> {
                if (answer.status == 200 && !token.isEmpty()) listener.paired(address, token);
                else if (answer.status < 0) listener.rejected("无法连接 " + address + "，请核对地址");
                else listener.rejected(answer.error("配对码不正确"));
            });
        });
    }

    /** Stops whatever ran before and polls the Mac's state with this token. */
    void connect(String address, String token) {
        cancel();
        this.address = address;
        this.token = token;
        lastAnswer = SystemClock.elapsedRealtime();
        main.post(poll);
    }

    private void poll() {
        if (polling) {
            soon = true;
            return;
        }
        polling = true;
        int current = generation;
        String address = this.address, token = this.token;
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Clock", listener.clockSample());
        headers.put("X-Playlist", listener.currentPlaylist());
        headers.put("X-Range", listener.videoRange());
        worker.execute(() -> {
            headers.put("X-Video", support.videoHeader());
            headers.put("X-HDR", support.hdrHeader());
            long sent = System.nanoTime();
            Answer answer = request("GET", address, "/state", token, null, headers);
            long roundTrip = (System.nanoTime() - sent) / 1_000_000;
            deliver(current, () -> answered(answer, roundTrip));
        });
    }

    private void answered(Answer answer, long roundTrip) {
        polling = false;
        if (answer.status == 401 || answer.status == 403) {
            cancel();
            listener.rejected(answer.error("配对已失效，请重新配对"));
            return;
        }
        long now = SystemClock.elapsedRealtime();
        boolean ok = answer.status == 200 && answer.body != null;
        // Scheduled first: a listener that cancels or reconnects removes it again.
        main.postDelayed(poll, soon ? 0 : ok ? INTERVAL : RETRY);
        soon = false;
        if (ok) {
            lastAnswer = now;
            away = false;
            listener.state(answer.body, roundTrip);
        } else if (!away && now - lastAnswer >= OFFLINE) {
            away = true;
            listener.offline();
        }
    }

    void control(JSONObject body) {
        int current = generation;
        String address = this.address, token = this.token, text = body.toString();
        worker.execute(() -> {
            Answer answer = request("POST", address, "/control", token, text, Collections.<String, String>emptyMap());
            deliver(current, () -> {
                if (answer.status == 200) {
                    main.removeCallbacks(poll);
                    poll();
                } else if (answer.status < 0) listener.controlError("无法连接 Mac");
                else listener.controlError(answer.error("Mac 未能执行这个操作"));
            });
        });
    }

    /** Stops polling and pairing; answers still in flight are dropped. */
    void cancel() {
        generation++;
        main.removeCallbacks(poll);
        polling = soon = away = false;
    }

    void close() {
        cancel();
        worker.shutdownNow();
    }

    private void deliver(int current, Runnable task) {
        main.post(() -> {
            if (current == generation) task.run();
        });
    }

    /** Runs on the worker. A status of -1 means no answer. */
    private Answer request(String method, String address, String path, String token, String body,
                           Map<String, String> headers) {
        Answer answer = new Answer();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + address + path).openConnection();
            connection.setConnectTimeout(3_000);
            connection.setReadTimeout(5_000);
            connection.setRequestMethod(method);
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : read(in);
            answer.status = status;
            try {
                answer.body = new JSONObject(text);
            } catch (JSONException e) {
                answer.body = null;
            }
        } catch (IOException | RuntimeException e) {
            answer.status = -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
        return answer;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = stream.read(buffer)) > 0; ) out.write(buffer, 0, count);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static final class Answer {
        int status;
        JSONObject body;

        String error(String fallback) {
            String text = body == null ? "" : body.optString("error");
            return text.isEmpty() ? fallback : text;
        }
    }
}

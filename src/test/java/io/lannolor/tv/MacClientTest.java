/*
 * Drives MacClient directly against a FakeMac, with a listener that records each callback as a
 * string in calls so tests can assert on both order and count. Callbacks are posted to a
 * main-looper handler, which until() and pass() let run. The header methods return fixed values,
 * so the poll headers can be compared exactly.
 */
package io.lannolor.tv;

import static io.lannolor.tv.FakeMac.pass;
import static io.lannolor.tv.FakeMac.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MacClientTest {
    /**
     * Every listener callback, in the order it arrived.
     */
    private final List<String> calls = new ArrayList<>();
    private FakeMac mac;
    private MacClient client;

    @Before public void start() throws Exception {
        mac = new FakeMac();
        client = new MacClient(new Handler(Looper.getMainLooper()), new MacClient.Listener() {
            @Override public void paired(String address, String token) { calls.add("paired " + address + " " + token); }
            @Override public void rejected(String message) { calls.add("rejected " + message); }
            @Override public void offline() { calls.add("offline"); }
            @Override public void state(JSONObject body, long roundTrip) { calls.add("state " + body.optInt("revision")); }
            @Override public void controlError(String message) { calls.add("controlError " + message); }
            @Override public String clockSample() { return "7:1000:play"; }
            @Override public String currentPlaylist() { return "/stream/ab/index.m3u8"; }
            @Override public String videoRange() { return "sdr"; }
        }, null);
    }

    @After public void stop() {
        client.close();
        mac.close();
    }

    @Test public void normalizedAddressKeepsIpv4WithAPort() {
        // Surrounding spaces are trimmed and a missing port defaults to 8765.
        assertEquals("192.168.1.10:8765", MacClient.normalizedAddress(" 192.168.1.10 "));
        // Leading zeros are dropped from octets and from the port: 010 becomes 10 and 080 becomes
        // 80.
        assertEquals("10.0.0.2:80", MacClient.normalizedAddress("010.0.0.2:080"));
        assertEquals("255.255.255.255:65535", MacClient.normalizedAddress("255.255.255.255:65535"));
        // Rejected inputs: null, empty, an octet above 255, three octets, port 0, port above
        // 65535, an empty port, and a host name.
        for (String wrong : new String[]{null, "", "256.1.1.1", "1.2.3", "1.2.3.4:0", "1.2.3.4:65536", "1.2.3.4:", "mac.local:8765"})
            assertNull(wrong, MacClient.normalizedAddress(wrong));
    }

    @Test public void pairGivesTheTokenOrTheRefusal() {
        client.pair(mac.address, "123456");
        until(() -> calls.contains("paired " + mac.address + " token"));
        client.pair(mac.address, "000000");
        until(() -> calls.contains("rejected 配对码不对"));
        client.pair("127.0.0.1:1", "123456");
        // An unreachable port gives a connection message naming the address, not the refusal
        // message.
        until(() -> calls.contains("rejected 无法连接 127.0.0.1:1，请核对地址"));
        // Only the two codes that reached the FakeMac are recorded; the unreachable attempt adds
        // none.
        assertEquals(List.of("123456", "000000"), mac.codes);
    }

    @Test public void pollsSendTheHeadersAndHandOnEachSnapshot() {
        client.connect(mac.address, "token");
        // Two callbacks for revision 1 show that every poll's snapshot is handed on, even when the
        // revision has not changed.
        until(() -> Collections.frequency(calls, "state 1") == 2);
        Map<String, List<String>> headers = mac.polls.get(0);
        assertEquals("7:1000:play", headers.get("X-Clock").get(0));
        assertEquals("/stream/ab/index.m3u8", headers.get("X-Playlist").get(0));
        assertEquals("sdr", headers.get("X-Range").get(0));
        assertEquals("none", headers.get("X-HDR").get(0));
        assertTrue(headers.containsKey("X-Video"));
    }

    @Test public void aRefusedTokenStopsPolling() {
        client.connect(mac.address, "stale");
        until(() -> calls.contains("rejected 请重新配对"));
        // After a refusal, 2 s pass without any further callback, so polling has stopped.
        pass(2_000);
        assertEquals(List.of("rejected 请重新配对"), calls);
    }

    @Test public void failuresGoOfflineOnceAndTheNextAnswerRecovers() {
        mac.stateStatus = 503;
        client.connect(mac.address, "token");
        until(() -> calls.contains("offline"));
        pass(4_000);
        // Repeated failures over 4 s still produce a single offline callback.
        assertEquals(List.of("offline"), calls);
        mac.stateStatus = 200;
        // The first good answer after failures is delivered as a normal state callback.
        until(() -> calls.contains("state 1"));
    }

    @Test public void controlErrorsReachTheListener() throws Exception {
        client.connect(mac.address, "token");
        until(() -> calls.contains("state 1"));
        mac.controlStatus = 500;
        client.control(new JSONObject().put("action", "play"));
        // A failing control passes the FakeMac's error message to controlError.
        until(() -> calls.contains("controlError 不行"));
        // Reconnecting to an unreachable address sends later controls there, which gives the
        // connection message.
        client.connect("127.0.0.1:1", "token");
        client.control(new JSONObject().put("action", "play"));
        until(() -> calls.contains("controlError 无法连接 Mac"));
    }

    @Test public void nothingArrivesAfterCancel() {
        client.pair(mac.address, "123456");
        // cancel() is called right after pair() and after connect(); neither may deliver any
        // callback afterwards.
        client.cancel();
        client.connect(mac.address, "token");
        pass(20);
        client.cancel();
        pass(2_000);
        assertEquals(List.of(), calls);
    }
}

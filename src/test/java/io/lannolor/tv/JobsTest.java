/*
 * Each test builds MainActivity with Robolectric on a television configuration and optionally
 * seeds a stored pairing first. It then has the FakeMac serve snapshots, presses keys, touches or
 * media-session calls, and asserts on three things: private fields read by reflection, the pair
 * codes, polls and control bodies the FakeMac recorded, and the ExoPlayer's state. show() and
 * sent() make each step wait. show() waits until the app has taken the served snapshot, and sent()
 * waits until a control with a given action has arrived. The FakeMac and the prefs are created
 * before each test, and stop() tears the activity down before closing the FakeMac.
 */
package io.lannolor.tv;

import static android.view.KeyEvent.*;
import static io.lannolor.tv.FakeMac.pass;
import static io.lannolor.tv.FakeMac.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.session.MediaSession;
import android.net.nsd.NsdManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Each job of the app, run through MainActivity as the platform starts it, against a FakeMac. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = TvHost.DeviceSurfaceView.class)
public class JobsTest {
    /**
     * Playlist that start() registers on the FakeMac; ready() snapshots in most tests point at it.
     */
    private static final String STREAM = "/stream/a1/index.m3u8";
    private FakeMac mac;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> app;

    /**
     * The prefs file name must match the one MainActivity reads, because launch() and one test
     * write the pairing there before the activity is built.
     */
    @Before public void start() throws Exception {
        mac = new FakeMac();
        mac.stream(STREAM, 30, 0, false);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("lannolor", Context.MODE_PRIVATE);
    }

    @After public void stop() {
        // Runs the activity to the end of its lifecycle before the FakeMac closes; app stays null
        // if a test never launched.
        if (app != null) app.pause().stop().destroy();
        mac.close();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an AssertionError instead of forcing checked
            // exceptions on every caller.
            throw new AssertionError(e);
        }
    }

    private void launch(boolean paired) {
        // commit() writes synchronously, so the target and token are stored before setup() runs
        // the activity's startup.
        if (paired) prefs.edit().putString("target", mac.address).putString("token", "token").commit();
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * These helpers look the objects up on every call, so a test sees whatever the activity holds
     * now; player() may return null, as the reconnect test expects.
     */
    private TvScreen screen() { return field(app.get(), "screen"); }
    private RemoteControls remote() { return field(screen(), "remote"); }
    private ExoPlayer player() { return field(app.get(), "player"); }

    private void keys(int... codes) {
        for (int code : codes) {
            app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            // Each key is a full down/up pair followed by pass(20), giving the app time to act
            // before the next key.
            pass(20);
        }
    }

    private void type(String text) {
        // Digit key codes are consecutive, so '7' becomes KEYCODE_0 + 7, which is KEYCODE_7; only
        // digits and dots are ever typed.
        for (char c : text.toCharArray()) keys(c == '.' ? KEYCODE_PERIOD : KEYCODE_0 + c - '0');
    }

    /** Serves this snapshot and waits until the app has taken it. */
    private void show(JSONObject snapshot) {
        // Only the revision is compared, so each show() in a test needs a new revision; otherwise
        // it returns at once on the previous snapshot.
        mac.snapshot = snapshot.toString();
        until(() -> {
            JSONObject latest = field(app.get(), "latest");
            return latest != null && latest.optInt("revision") == snapshot.optInt("revision");
        });
    }

    private JSONObject sent(String action) {
        // Any earlier body with the same action satisfies this wait immediately, which is why one
        // test wraps sent() in until() to wait for a newer revision.
        until(() -> mac.controls.stream().anyMatch(body -> body.optString("action").equals(action)));
        // reduce keeps the later element, so the newest matching body is returned; with cancelTv
        // sent at revisions 3 and then 5, this yields revision 5.
        return mac.controls.stream().filter(body -> body.optString("action").equals(action)).reduce((a, b) -> b).get();
    }

    private static JSONObject ready(int revision, String playlist, double position, boolean playing) throws Exception {
        // Builds a ready-phase snapshot 60 s long whose remote object mirrors playing and position
        // and allows seeking; tests switch features off by editing remote afterwards.
        return new JSONObject().put("revision", revision).put("phase", "ready").put("item", "x").put("title", "片")
            .put("playlist", playlist).put("position", position).put("duration", 60).put("playing", playing)
            .put("remote", new JSONObject().put("playing", playing).put("seek", true).put("position", position).put("duration", 60));
    }

    private void play(JSONObject snapshot) {
        launch(true);
        show(snapshot);
        // Returns only once the screen reports a picture, so callers start with playback on
        // screen.
        until(() -> screen().hasPicture());
    }

    @Test public void pairsByCodeWithTheMacThatDiscoveryFound() {
        launch(false);
        // Hands the discovery listener the FakeMac's address; the screen must show that address
        // before the code is typed.
        TvHost.answerDiscovery(app.get().getSystemService(NsdManager.class), mac.address, new ArrayList<>());
        until(() -> mac.address.equals(field(screen(), "address")));
        type("123456");
        until(() -> "准备就绪".equals(field(screen(), "headline")));
        // The code reached the FakeMac exactly once, and the first poll already carries the new
        // token as a Bearer header.
        assertEquals(List.of("123456"), mac.codes);
        assertEquals(mac.address, prefs.getString("target", ""));
        assertEquals("Bearer token", mac.polls.get(0).get("Authorization").get(0));
        assertEquals("token", prefs.getString("token", ""));
    }

    @Test public void pairsByATypedAddress() {
        launch(false);
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        // "999" is not a valid address, so submitting it must leave the entry and show feedback
        // instead of pairing.
        type("999");
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        assertEquals("请核对 IP 地址和端口", field(screen(), "feedback"));
        keys(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER);
        type("127.0.0.1");
        keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        type(mac.address.split(":")[1]);
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        type("123456");
        until(() -> mac.address.equals(prefs.getString("target", "")) && "token".equals(prefs.getString("token", "")));
    }

    @Test public void aStoredPairingResumesAndARefusedTokenBringsBackPairing() {
        // The FakeMac refuses the token "stale", as MacClientTest also shows.
        prefs.edit().putString("target", mac.address).putString("token", "stale").commit();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> "请重新配对".equals(field(screen(), "feedback")));
        assertEquals("Bearer stale", mac.polls.get(0).get("Authorization").get(0));
        assertFalse((boolean) field(screen(), "paired"));
        // After the refusal the token is removed but the target is kept, so pairing reopens with
        // the same address.
        assertFalse(prefs.contains("token"));
        assertEquals(mac.address, prefs.getString("target", ""));
    }

    @Test public void standbyFollowsThePhaseAndItsButtonsReachTheMac() throws Exception {
        launch(true);
        // Session id that the standby buttons must echo back in their control bodies.
        JSONObject tv = new JSONObject().put("session", "s1");
        show(new JSONObject().put("revision", 2).put("phase", "idle").put("tv", tv));
        assertEquals("准备就绪", field(screen(), "headline"));
        keys(KEYCODE_DPAD_CENTER, KEYCODE_BACK);
        // The library control carries the session from the snapshot's tv object.
        assertEquals("s1", sent("library").getString("session"));
        show(new JSONObject().put("revision", 3).put("phase", "loading").put("tv", new JSONObject(tv.toString()).put("cancel", true)));
        assertEquals("正在准备播放", field(screen(), "headline"));
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        // Cancel reports the revision of the snapshot whose button was pressed, here 3.
        assertEquals(3, sent("cancelTv").getInt("revision"));
        show(new JSONObject().put("revision", 4).put("phase", "failed").put("error", "读不了")
            .put("tv", tv.put("cancel", true).put("retry", true)));
        assertEquals("暂时无法播放", field(screen(), "headline"));
        // The snapshot's error text appears as the screen's detail.
        assertEquals("读不了", field(screen(), "detail"));
        keys(KEYCODE_DPAD_CENTER);
        assertEquals(4, sent("retryTv").getInt("revision"));
        show(new JSONObject().put("revision", 5).put("phase", "failed").put("tv", new JSONObject().put("session", "s1").put("retry", true)));
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        // until() is needed because sent() already finds the earlier cancelTv with revision 3 and
        // must wait for the one with revision 5.
        until(() -> sent("cancelTv").optInt("revision") == 5);
    }

    @Test public void theLibraryQueuesAndResumes() throws Exception {
        launch(true);
        show(new JSONObject().put("revision", 2).put("phase", "idle").put("tv", new JSONObject().put("session", "s1")));
        keys(KEYCODE_MENU);
        // The menu key asks the FakeMac for the library; the rows come back inside the next
        // snapshot's library object.
        sent("library");
        JSONObject rows = new JSONObject()
            .put("pending", new JSONArray("[{\"id\":\"a\",\"title\":\"A\"},{\"id\":\"b\",\"title\":\"B\"}]"))
            .put("recent", new JSONArray("[{\"id\":\"c\",\"title\":\"C\",\"duration\":100,\"position\":20}]"));
        show(new JSONObject().put("revision", 3).put("phase", "idle").put("tv", new JSONObject().put("session", "s1")).put("library", rows));
        TvLibrary library = field(screen(), "library");
        // The pending tab holds two rows, so a count of 2 shows the first load opened on pending.
        until(() -> !library.loading && library.count() == 2);
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        // One step down focuses the second pending row, so queuePlay names "b".
        assertEquals("b", sent("queuePlay").getString("id"));
        keys(KEYCODE_MENU);
        until(() -> library.open && !library.loading);
        // Right moves to the recent tab, whose only row "c" is resumed.
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        assertEquals("c", sent("resumeItem").getString("id"));
    }

    @Test public void aReadySnapshotPlaysInStepAndALongPauseParks() throws Exception {
        launch(true);
        // With position 30 s and offset 10, the player should start near 30 − 10 = 20 s, hence the
        // 20_000–20_200 ms window.
        show(ready(2, STREAM, 30, true).put("offset", 10));
        ExoPlayer player = player();
        assertEquals("http://" + mac.address + STREAM, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.getCurrentPosition() >= 20_000 && player.getCurrentPosition() <= 20_200);
        until(() -> player.getPlaybackState() == Player.STATE_READY && player.isPlaying());
        show(ready(3, STREAM, 50, true).put("offset", 10));
        // A new snapshot at 50 s with the same offset moves playback to at least 40 s.
        until(() -> player.getCurrentPosition() >= 40_000);
        until(() -> player.getPlaybackState() == Player.STATE_READY);
        // Sets the Mac's position 700 ms ahead of the player, after adding back the 10 s offset,
        // so the app must speed up to 1.04 to catch up.
        show(ready(4, STREAM, (player.getCurrentPosition() + 700) / 1000.0 + 10, true).put("offset", 10));
        until(() -> player.getPlaybackParameters().speed == 1.04f);
        show(ready(5, STREAM, 45, false).put("offset", 10));
        until(() -> field(app.get(), "parked"));
        // A paused snapshot parks playback: the player goes idle but the same ExoPlayer instance
        // is kept.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertSame(player, player());
    }

    @Test public void transportKeysPauseSeekAndStop() throws Exception {
        play(ready(2, STREAM, 30, true));
        keys(KEYCODE_DPAD_CENTER);
        sent("pause");
        // The panel check closes a panel that may have opened, so the next key acts on the
        // picture.
        if (remote().panel != 0) keys(KEYCODE_BACK);
        keys(KEYCODE_DPAD_RIGHT);
        // Right seeks 10 s from the 30 s position, so the seek is sent as 40 s.
        assertEquals(40.0, sent("seek").getDouble("position"), 0);
        keys(KEYCODE_MEDIA_STOP);
        assertEquals(3, remote().panel);
        // The stop key only opens the confirmation panel (3); no stop control is sent yet.
        assertFalse(mac.controls.stream().anyMatch(body -> body.optString("action").equals("stop")));
        keys(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER);
        sent("stop");
    }

    @Test public void captionsShowAndAChosenModeIsSent() throws Exception {
        JSONObject snapshot = ready(2, STREAM, 30, true).put("subtitleMode", "dual")
            .put("captions", new JSONArray("[{\"start\":0,\"end\":600,\"zh\":\"你好\",\"en\":\"Hello\"}]"));
        snapshot.getJSONObject("remote").put("captions", true);
        play(snapshot);
        CaptionLayer layer = field(screen(), "subtitles");
        until(() -> "你好".equals(field(layer, "zh")) && "Hello".equals(field(layer, "en")));
        keys(KEYCODE_CAPTIONS);
        assertEquals(2, remote().panel);
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        // From panel 2, focused on the current "dual", one step right reaches "zh".
        assertEquals("zh", sent("subtitles").getString("mode"));
    }

    @Test public void qualityAndCodecAreSent() throws Exception {
        JSONObject snapshot = ready(2, STREAM, 30, true);
        // Seeking is off, so the main row has no rewind or forward and the key paths below count
        // from that shorter row.
        snapshot.getJSONObject("remote").put("seek", false).put("qualities", new JSONArray("[\"auto\",\"1080\"]"))
            .put("quality", "auto").put("codec", "hevc");
        play(snapshot);
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        assertEquals("1080", sent("quality").getString("mode"));
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        // Codec is offered as hevc, and the key path picks h264.
        assertEquals("h264", sent("codec").getString("mode"));
    }

    @Test public void aSubtitleWaitCanBeSkippedOrRetried() throws Exception {
        JSONObject snapshot = ready(2, STREAM, 0, false);
        // A waiting remote adds the skip-subtitle-wait choice to the main row.
        snapshot.getJSONObject("remote").put("seek", false).put("waiting", true);
        play(snapshot);
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        sent("skipSubtitleWait");
        // The same snapshot is reused with its revision raised to 3, so that show() waits for it;
        // retry turns the choice into retrySubtitle.
        snapshot.put("revision", 3).getJSONObject("remote").put("retry", true);
        show(snapshot);
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        sent("retrySubtitle");
    }

    @Test public void aLiveItemPlaysAtTheLiveEdge() throws Exception {
        launch(true);
        // mac.stream returns the path of a live stream it now serves, which becomes the snapshot's
        // playlist.
        JSONObject snapshot = ready(2, mac.stream("/stream/c1/index.m3u8", 4, 10, true), 30, true).put("live", true);
        snapshot.getJSONObject("remote").put("seek", false);
        show(snapshot);
        until(() -> player().isCurrentMediaItemLive());
        assertEquals(4_000, player().getCurrentMediaItem().liveConfiguration.targetOffsetMs);
    }

    @Test public void aSeekOnTheMacPausesThenMountsTheNewPlaylist() throws Exception {
        play(ready(2, STREAM, 30, true));
        ExoPlayer player = player();
        show(ready(3, STREAM, 30, true).put("phase", "loading").put("seeking", true));
        // While the Mac is seeking, the app reports no current playlist and stops playing instead
        // of playing stale video.
        assertEquals("", app.get().currentPlaylist());
        assertFalse(player.getPlayWhenReady());
        show(ready(4, mac.stream("/stream/b2/index.m3u8", 30, 0, false), 40, true));
        // The new playlist is mounted on the same player, starting at or after the 40 s position.
        assertSame(player, player());
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/stream/b2/index.m3u8"));
        assertTrue(player.getCurrentPosition() >= 40_000);
    }

    @Test public void theMacGoingAwayShowsReconnectingAndItsReturnResumes() throws Exception {
        play(ready(2, STREAM, 30, true));
        mac.stateStatus = 503;
        // A 503 on state polls must both show the reconnecting headline and release the player.
        until(() -> "正在重新连接".equals(field(screen(), "headline")) && player() == null);
        mac.stateStatus = 200;
        until(() -> screen().hasPicture());
    }

    @Test public void backTwiceDuringVideoLeaves() throws Exception {
        play(ready(2, STREAM, 30, true));
        if (remote().panel != 0) keys(KEYCODE_BACK);
        keys(KEYCODE_BACK);
        // The first back only arms leaving; the second finishes the activity.
        assertFalse(app.get().isFinishing());
        keys(KEYCODE_BACK);
        assertTrue(app.get().isFinishing());
    }

    @Test public void backTwiceInStandbyDropsThePairing() throws Exception {
        launch(true);
        show(new JSONObject().put("revision", 2).put("phase", "idle"));
        keys(KEYCODE_BACK, KEYCODE_BACK);
        assertFalse(prefs.contains("token"));
        assertFalse((boolean) field(screen(), "paired"));
        // Dropping the pairing starts discovery again, with exactly one listener for the service
        // type.
        assertEquals(1, shadowOf(app.get().getSystemService(NsdManager.class)).getDiscoveryListeners("_lannolor._tcp").size());
    }

    @Test public void aDiscoveryThatFailedToStartCanStartAgain() {
        launch(false);
        NsdManager nsd = app.get().getSystemService(NsdManager.class);
        // Fails the first discovery start, then calls start() again; the shadow keeps both
        // listeners, hence the count of 2.
        shadowOf(nsd).getDiscoveryListeners("_lannolor._tcp").get(0).onStartDiscoveryFailed("_lannolor._tcp", NsdManager.FAILURE_INTERNAL_ERROR);
        pass(20);
        ((Discovery) field(app.get(), "discovery")).start();
        assertEquals(2, shadowOf(nsd).getDiscoveryListeners("_lannolor._tcp").size());
    }

    @Test public void mediaKeysReachTheMacThroughTheSession() throws Exception {
        play(ready(2, STREAM, 30, true));
        // What the system's media keys call; Robolectric's controllers don't reach the session.
        MediaSession.Callback keys = field(field(field(app.get(), "session"), "mCallback"), "mCallback");
        keys.onPause();
        sent("pause");
        keys.onPlay();
        sent("play");
        keys.onSeekTo(12_000);
        // onSeekTo takes milliseconds, and the control is sent in seconds: 12_000 ms becomes 12.0.
        assertEquals(12.0, sent("seek").getDouble("position"), 0);
    }

    @Test public void pollsCarryTheCapabilityAndClockHeaders() throws Exception {
        play(ready(2, STREAM, 30, true));
        // X-Clock has the form revision:number:state; here that is revision 2 while playing.
        until(() -> mac.polls.stream().anyMatch(headers -> headers.get("X-Clock").get(0).matches("2:\\d+:play")));
        var headers = mac.polls.get(mac.polls.size() - 1);
        assertEquals(STREAM, headers.get("X-Playlist").get(0));
        assertEquals("unknown", headers.get("X-Range").get(0));
        assertEquals("none", headers.get("X-HDR").get(0));
        assertTrue(headers.containsKey("X-Video"));
    }

    @Test public void touchingTheKeypadEntersDigits() {
        launch(false);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            app.get().dispatchTouchEvent(MotionEvent.obtain(now, now, action, 620, 130, 0));
        assertEquals("1", field(screen(), "code"));
    }
}

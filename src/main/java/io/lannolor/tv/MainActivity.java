/*
 * Runs the TV side of a Mac-driven player. It pairs through discovery or a stored token, then
 * receives state snapshots through the MacClient.Listener callbacks and keeps one ExoPlayer in
 * step with the Mac's playlist, position and play flag. The state method is the hub. It builds a
 * new player (prepare), swaps the source on the current one (mount), corrects drift by seeking or
 * by nudging speed, parks a long-paused player behind a captured still frame, or tears playback
 * down into a standby screen. TvScreen actions return through control, which tags each one with
 * the latest revision before sending it to the Mac.
 */
package io.lannolor.tv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity
    implements TvScreen.Actions, MacClient.Listener {
    private final Handler main = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private SurfaceView surface;
    private ImageView still;
    private TvScreen screen;
    private SharedPreferences prefs;
    private Discovery discovery;
    private MacClient mac;
    private ExoPlayer player;
    /**
     * Replaced with a fresh reference for every player, so the frame listener of an old player
     * only writes into its own reference; null when no player exists.
     */
    private AtomicReference<Format> videoFrame;
    private boolean decoderFailed;
    /**
     * An empty playlist means no active source. It is also cleared on purpose while the Mac seeks,
     * and handlers check it to tell a transition from normal playback.
     */
    private String target, playlist = "";
    /**
     * retryAfter is an elapsedRealtime deadline set after a player error. While it is nonzero,
     * clock samples and captions are suppressed until mount resets it to 0.
     */
    private JSONObject latest; private long lastSeek, pausedSince, pausedPosition, retryAfter;
    /**
     * wasPlaying is the play flag of the previous state. parked means the player was stopped after
     * a long pause and a still frame covers it. copying means a PixelCopy request is pending.
     */
    private boolean wasPlaying, parked, copying;
    /**
     * Bumped by every capture and every drop; delayed callbacks compare their saved value against
     * it and give up when it has moved on.
     */
    private int pictureGeneration;
    private final CaptionTrack captions = new CaptionTrack();
    private final Runnable captionTick = this::refreshCaptions;
    /**
     * Last player position used for caption lookup, held through buffering and parking so the
     * caption does not vanish.
     */
    private long frozenFramePosition = C.TIME_UNSET;
    private float aspectRatio = 16f / 9f;
    private MediaSession session;
    /**
     * Values last pushed to the MediaSession; -1 means nothing has been pushed yet.
     */
    private int mediaRevision = -1; private boolean mediaPlaying, mediaSeekable;

    @Override protected void onCreate(@Nullable Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("lannolor", MODE_PRIVATE);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(this);
        screen = new TvScreen(this, this);
        // Children stack in add order: the video surface at the bottom, the still image over it to
        // hide the surface while it is stopped or changing source, and TvScreen on top holding
        // focus.
        root.addView(surface, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        still = new ImageView(this);
        still.setScaleType(ImageView.ScaleType.FIT_CENTER);
        still.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        still.setVisibility(View.INVISIBLE);
        root.addView(still, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        root.addView(screen, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Refits only on a real size change, so relayouts caused by fitVideo's own
        // setLayoutParams, which leave root's size alone, do not refit again.
        root.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, orr, ob) -> {
            if ((r - l) != (orr - ol) || (b - t) != (ob - ot)) fitVideo();
        });
        setContentView(root);
        screen.requestFocus();
        // Activity.getDisplay exists from API 30, so older devices use the WindowManager path
        // instead.
        mac = new MacClient(main, this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? ApiModelHelper.defaultDisplay(this) : getWindowManager().getDefaultDisplay());
        discovery = new Discovery((NsdManager) getSystemService(Context.NSD_SERVICE), main, screen);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override protected void onStart() {
        super.onStart();
        target = prefs.getString("target", "");
        String token = prefs.getString("token", "");
        // A missing token or an address that does not normalize falls back to pairing with
        // discovery; otherwise the stored pairing is reused.
        if (MacClient.normalizedAddress(target) == null || token.isEmpty()) {
            screen.showPair(target, "");
            discovery.start();
        } else {
            screen.standby(target, "正在连接 Mac", "正在恢复上次的配对");
            mac.connect(target, token);
        }
    }

    /**
     * Everything tied to playback is torn down here and rebuilt by onStart. The client is only
     * cancelled, and it is closed for good in onDestroy.
     */
    @Override protected void onStop() {
        screen.disconnectLibrary();
        discovery.stop();
        mac.cancel();
        releaseVideo();
        super.onStop();
    }

    @Override protected void onDestroy() { mac.close(); super.onDestroy(); }

    /**
     * Letterboxes the surface to the current aspect ratio. For example, root 1920x1080 at 2.39
     * gives width min(1920, 2581)=1920 and height min(1080, 803)=803.
     */
    private void fitVideo() {
        int availableWidth = root.getWidth(), availableHeight = root.getHeight();
        if (availableWidth <= 0 || availableHeight <= 0) return;
        int width = Math.min(availableWidth, Math.round(availableHeight * aspectRatio));
        int height = Math.min(availableHeight, Math.round(availableWidth / aspectRatio));
        surface.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    @Override public void pair(String address, String code) {
        // The target is remembered here so that the later paired or rejected screens can show it.
        discovery.stop(); target = address; mac.pair(address, code);
    }

    @Override public void paired(String address, String token) {
        prefs.edit().putString("token", token).putString("target", address).apply();
        screen.standby(address, "已连接 Mac", "正在同步播放状态");
        mac.connect(address, token);
    }

    @Override public void leave() { finish(); }
    @Override public void controlError(String message) { screen.failed(message); }

    /**
     * Returns "revision:positionMs:phase", or an empty string unless a non-live item is playing
     * normally. The player position is shifted back onto the Mac timeline by adding the offset:
     * offset 10.5 s with the player at 3000 ms gives 13500.
     */
    @Override public String clockSample() {
        if (latest == null || player == null || parked || retryAfter != 0
            || !latest.optBoolean("playing") || latest.optBoolean("live")
            || !player.getPlayWhenReady()) return "";
        int playbackState = player.getPlaybackState();
        String phase = playbackState == Player.STATE_BUFFERING ? "buffer"
            : playbackState == Player.STATE_ENDED ? "end"
            : playbackState == Player.STATE_READY && player.isPlaying() ? "play" : "";
        return phase.isEmpty() ? "" : latest.optInt("revision") + ":"
            + (millis(latest, "offset") + player.getCurrentPosition()) + ":" + phase;
    }

    /**
     * Does nothing until a state carrying remote or tv has arrived. A state without revision makes
     * getInt throw, which is reported as an error.
     */
    @Override public void control(String action, long position) {
        if (latest == null || (!latest.has("remote") && !latest.has("tv"))) return;
        try {
            JSONObject body = new JSONObject().put("playlist", playlist)
                .put("revision", latest.getInt("revision"));
            JSONObject tv = latest.optJSONObject("tv");
            if (tv != null) body.put("session", tv.optString("session"));
            // Turns an action such as "queuePlay:ID" into action "queuePlay" with id "ID",
            // splitting at the first colon.
            boolean queued = action.startsWith("queuePlay:") || action.startsWith("resumeItem:");
            if (queued) {
                int split = action.indexOf(':');
                body.put("id", action.substring(split + 1));
                action = action.substring(0, split);
            } else if (action.equals("h264") || action.equals("codecAuto")) {
                body.put("mode", action.equals("h264") ? "h264" : "auto"); action = "codec";
            } else if (action.equals("auto") || action.matches("[0-9]{3,4}")) {
                body.put("mode", action); action = "quality";
            }
            // Compares against the action name as rewritten by the branches above; a matching
            // subtitle mode becomes a subtitles request.
            for (String mode : RemoteControls.MODES) if (mode.equals(action)) {
                body.put("mode", mode); action = "subtitles"; break;
            }
            // Milliseconds are converted to seconds for the body, so 90500 becomes 90.5.
            if ("seek".equals(action)) body.put("position", position / 1000.0);
            mac.control(body.put("action", action));
        } catch (JSONException ignored) { controlError("请更新 Mac 上的 LannoLor"); }
    }

    /**
     * Resetting the cache keeps it in step with the fact that no session exists.
     */
    private void releaseSession() {
        if (session == null) return;
        session.setCallback(null); session.release(); session = null; mediaRevision = -1;
    }

    /**
     * Pushes the remote transport, the quality options and the detected picture to the screen,
     * then mirrors play state into a MediaSession for system media keys. Remote data counts as
     * present only with a remote object and a revision of 0 or more.
     */
    private void updateTransport(JSONObject body) {
        JSONObject remote = body.optJSONObject("remote");
        int revision = body.optInt("revision", -1);
        boolean present = remote != null && revision >= 0, playing = present && remote.optBoolean("playing");
        boolean seekable = present && remote.optBoolean("seek");
        long position = present ? millis(remote, "position") : 0;
        screen.transport(body.optString("item", playlist), revision, present, playing, seekable,
            present && remote.optBoolean("captions"), present && remote.optBoolean("waiting"),
            present && remote.optBoolean("retry"), body.optString("subtitleMode", "off"), position,
            present ? millis(remote, "duration") : 0);
        ArrayList<String> qualities = new ArrayList<>();
        JSONArray values = present ? remote.optJSONArray("qualities") : null;
        if (values != null) for (int index = 0; index < values.length(); index++) qualities.add(values.optString(index));
        String codec = present ? remote.optString("codec") : "";
        // The codec entry is a toggle: when the current codec is h264 it offers codecAuto, and
        // otherwise it offers h264, matching the mapping in control.
        if (!codec.isEmpty()) qualities.add("h264".equals(codec) ? "codecAuto" : "h264");
        Format frame = videoFrame == null ? null : videoFrame.get();
        VideoSize rendered = player == null ? VideoSize.UNKNOWN : player.getVideoSize();
        int pictureWidth = rendered.width, pictureHeight = rendered.height;
        // Falls back to the last frame format when the player has not reported a size yet, as
        // VideoSize.UNKNOWN has zero dimensions.
        if ((pictureWidth <= 0 || pictureHeight <= 0) && frame != null) { pictureWidth = frame.width; pictureHeight = frame.height; }
        StreamQuality picture = StreamQuality.picture(pictureWidth, pictureHeight, rangeOf(frame));
        screen.capabilities(body, qualities, present ? remote.optString("quality") : "", picture, codec);
        // Without remote data the session is dropped, so media keys do not act on a stale
        // transport.
        if (!present) { releaseSession(); return; }
        if (session == null) {
            session = new MediaSession(this, "LannoLor");
            session.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { control("play", 0); }
                @Override public void onPause() { control("pause", 0); }
                @Override public void onSeekTo(long position) { if (mediaSeekable) control("seek", position); }
                @Override public void onFastForward() { screen.playbackKey(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 0); }
                @Override public void onRewind() { screen.playbackKey(KeyEvent.KEYCODE_MEDIA_REWIND, 0); }
                @Override public void onStop() { screen.playbackKey(KeyEvent.KEYCODE_MEDIA_STOP, 0); }
            }, main);
            session.setActive(true);
        } else if (mediaRevision == revision && mediaPlaying == playing && mediaSeekable == seekable) return;
        mediaRevision = revision; mediaPlaying = playing; mediaSeekable = seekable;
        // Seek, fast forward and rewind are advertised only when seekable, and onSeekTo checks the
        // same flag.
        long actions = PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY
            | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP
            | (seekable ? PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_FAST_FORWARD
                | PlaybackState.ACTION_REWIND : 0);
        int state = body.optBoolean("seeking") ? PlaybackState.STATE_BUFFERING
            : playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        // Speed is 1 only while playing and not seeking, so the system's extrapolated position
        // stands still otherwise.
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(actions)
            .setState(state, position, playing && !body.optBoolean("seeking") ? 1 : 0).build());
    }

    /**
     * Uses the rejection path with an empty message to drop the token, then looks for Macs again.
     */
    @Override public void disconnect() { rejected(""); discovery.start(); }

    /**
     * The token is removed but the target is kept, so the pairing screen opens with the old
     * address.
     */
    @Override public void rejected(String message) {
        mac.cancel();
        prefs.edit().remove("token").apply();
        releaseVideo();
        screen.showPair(target, message);
    }

    /**
     * Keeps the stored pairing and only clears playback and shows the reconnecting standby.
     */
    @Override public void offline() {
        screen.disconnectLibrary();
        releaseVideo();
        screen.standby(target, "正在重新连接", "请检查 Mac 上的 LannoLor 是否打开，以及两台设备的网络连接");
    }

    @Override public String currentPlaylist() { return playlist; }

    /**
     * Yields "unknown" when there is no format or no color info.
     */
    private static String rangeOf(@Nullable Format format) {
        return format == null || format.colorInfo == null ? "unknown"
            : VideoSupport.range(format.colorInfo.colorTransfer);
    }

    /**
     * "failed" wins after a classified decoder failure until releaseVideo clears the flag.
     */
    @Override public String videoRange() {
        if (decoderFailed) return "failed";
        AtomicReference<Format> frame = videoFrame;
        return rangeOf(frame == null ? null : frame.get());
    }

    private void dropPicture() {
        // Bumping the generation cancels any pending copy result and any delayed stop or drop tied
        // to the old picture.
        pictureGeneration++;
        copying = false;
        still.setImageDrawable(null);
        still.setVisibility(View.INVISIBLE);
    }

    private void retainPicture() { // Captures the current frame, scaled down to at most 1280x720.
        // PixelCopy from a SurfaceView needs API 24. A copy is also skipped while one is pending,
        // while a still is already shown, or when the surface is invalid. Example: a 3840x2160
        // surface scales by 1/3 to 1280x720, and smaller surfaces keep scale 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || copying
            || still.getDrawable() != null || !surface.getHolder().getSurface().isValid()) return;
        int sourceWidth = surface.getWidth(), sourceHeight = surface.getHeight();
        if (sourceWidth <= 0 || sourceHeight <= 0) return;
        float scale = Math.min(1f, Math.min(1280f / sourceWidth, 720f / sourceHeight));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(sourceWidth * scale)),
            Math.max(1, Math.round(sourceHeight * scale)), Bitmap.Config.ARGB_8888);
        int generation = ++pictureGeneration;
        copying = true;
        try {
            PixelCopy.request(surface, bitmap, result -> {
                // A stale result leaves copying alone, because a newer capture or drop now owns
                // that flag.
                if (generation != pictureGeneration) return;
                copying = false;
                if (result != PixelCopy.SUCCESS) return;
                still.setImageBitmap(bitmap);
                still.setVisibility(View.VISIBLE);
                // Stops the player 50 ms after the still is shown, and only if it is still parked
                // or mid-seek, so the captured frame already covers the surface when it clears.
                still.postOnAnimationDelayed(() -> {
                    if (generation == pictureGeneration && player != null && (parked || playlist.isEmpty())) player.stop();
                }, 50);
            }, main);
        } catch (IllegalArgumentException ignored) {
            // PixelCopy.request rejects a surface that is no longer usable; the capture is simply
            // abandoned.
            copying = false;
        }
    }

    /**
     * Resets all per-stream state. The player field is nulled before release, so listener
     * callbacks arriving during release fail their player == current checks.
     */
    private void releaseVideo() {
        dropPicture();
        releaseSession();
        screen.resetTransport();
        playlist = "";
        videoFrame = null;
        decoderFailed = false;
        latest = null;
        pausedSince = 0;
        parked = false;
        clearCaptions();
        if (player != null) { ExoPlayer old = player; player = null; old.release(); }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Builds a fresh player whose buffer starts playback after 400 ms of media and resumes after
     * 900 ms following a rebuffer, holding 4 to 20 s.
     */
    private void prepare(String playlist, long position, boolean live) {
        releaseVideo();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.playlist = playlist;
        retryAfter = 0;
        screen.standby(target, "正在缓冲", "正在接收 Mac 发送的视频");
        ExoPlayer current = new ExoPlayer.Builder(this)
            .setLoadControl(new DefaultLoadControl.Builder()
                .setBufferDurationsMs(4_000, 20_000, 400, 900).build()).build();
        player = current;
        current.setVideoSurfaceView(surface);
        AtomicReference<Format> frame = new AtomicReference<>();
        videoFrame = frame;
        current.setVideoFrameMetadataListener((time, release, format, mediaFormat) -> frame.set(format));
        current.addListener(new Player.Listener() {
            @Override public void onRenderedFirstFrame() {
                // After the first frame of a new source, the still is removed 32 ms later if
                // nothing bumped the generation and no new seek or park began, so the surface can
                // draw before it is uncovered.
                if (player == current && !parked && !MainActivity.this.playlist.isEmpty()) {
                    int generation = pictureGeneration;
                    if (copying || still.getDrawable() != null)
                        still.postOnAnimationDelayed(() -> {
                            if (generation == pictureGeneration && !parked && !MainActivity.this.playlist.isEmpty()) dropPicture();
                        }, 32);
                }
            }

            @Override public void onVideoSizeChanged(VideoSize size) {
                if (player == current && size.height > 0 && size.width > 0) {
                    // Includes pixel aspect: 1440x1080 at pixel ratio 4/3 gives 1440*1.333/1080,
                    // about 1.78.
                    aspectRatio = size.width * size.pixelWidthHeightRatio / size.height;
                    fitVideo();
                }
            }

            @Override public void onPlaybackStateChanged(int state) {
                // Ignored during a Mac seek, so the buffering screen does not flash over the
                // retained still.
                if (player != current || latest == null || latest.optBoolean("seeking")) return;
                if (state != Player.STATE_IDLE) screen.buffering(state == Player.STATE_BUFFERING);
                if (state == Player.STATE_READY || state == Player.STATE_ENDED) showNowPlaying(latest);
                refreshCaptions();
            }

            @Override public void onPlayerError(PlaybackException error) {
                if (player != current || (latest != null && latest.optBoolean("seeking"))) return;
                frame.set(null);
                // Only ExoPlaybackException carries renderer type and format, which the
                // decoder-failure classification needs.
                boolean exoPlaybackError = error instanceof ExoPlaybackException;
                if (exoPlaybackError) {
                    ExoPlaybackException exoError = (ExoPlaybackException) error;
                    Format rendererFormat = exoError.rendererFormat;
                    decoderFailed = exoError.type == ExoPlaybackException.TYPE_RENDERER
                        && rendererFormat != null && VideoSupport.decoderFailed(error.errorCode,
                        rendererFormat.sampleMimeType, rangeOf(rendererFormat));
                }
                // Same-source states arriving within 2.5 s are ignored in state; after that, the
                // nonzero value forces a full prepare.
                retryAfter = SystemClock.elapsedRealtime() + 2500;
                clearCaptions();
                // A source error while a picture is already on screen just shows buffering over
                // it; any other error switches to the retry standby.
                if (!screen.hasPicture() || !exoPlaybackError
                    || ((ExoPlaybackException) error).type != ExoPlaybackException.TYPE_SOURCE)
                    screen.standby(target, "正在重试播放", "接收视频失败，正在重新连接 Mac");
                else screen.buffering(true);
            }
        });
        mount(playlist, position, live);
    }

    /**
     * Reuses the existing player for a new source. Live items start at the default position and
     * aim 4 s behind the live edge; others start at the given position with speed pinned to 1 for
     * live adjustment. Requires player to be non-null.
     */
    private void mount(String playlist, long position, boolean live) {
        this.playlist = playlist;
        pausedSince = 0;
        retryAfter = 0;
        parked = false;
        MediaItem.LiveConfiguration.Builder tuning = new MediaItem.LiveConfiguration.Builder();
        if (live) tuning.setTargetOffsetMs(4_000);
        else tuning.setMinPlaybackSpeed(1).setMaxPlaybackSpeed(1);
        MediaItem item = new MediaItem.Builder().setUri("http://" + target + playlist)
            .setLiveConfiguration(tuning.build()).build();
        // Counts as a seek, so drift correction in state waits before seeking again.
        lastSeek = SystemClock.elapsedRealtime();
        player.setMediaItem(item, live ? C.TIME_UNSET : position);
        player.prepare(); wasPlaying = false;
    }

    /**
     * Converts seconds to milliseconds; a missing key gives 0, and 12.5 gives 12500.
     */
    private static long millis(JSONObject body, String key) {
        return Math.round(body.optDouble(key, 0) * 1_000.0);
    }

    private void showNowPlaying(JSONObject body) {
        JSONObject remote = body.optJSONObject("remote");
        // The paused flag comes from remote when present; title, position and duration always come
        // from the top level.
        JSONObject selected = remote == null ? body : remote;
        screen.playing(body.optString("title", ""), !selected.optBoolean("playing"),
            body.optBoolean("live"), millis(body, "position"), millis(body, "duration"));
    }

    private void clearCaptions() {
        captions.clear();
        frozenFramePosition = C.TIME_UNSET;
        main.removeCallbacks(captionTick);
        screen.caption(null, false);
    }

    /**
     * Reschedules itself every 75 ms while the player is ready and set to play; removing the
     * callback first keeps at most one tick pending. While buffering or parked, the frozen
     * position is kept so the caption stays up.
     */
    private void refreshCaptions() {
        main.removeCallbacks(captionTick);
        if (player == null || captions.isEmpty() || retryAfter != 0) {
            screen.caption(null, false); return;
        }
        int state = player.getPlaybackState();
        if (!parked && state == Player.STATE_READY) frozenFramePosition = player.getCurrentPosition();
        else if (!parked && state != Player.STATE_BUFFERING) frozenFramePosition = C.TIME_UNSET;
        screen.caption(frozenFramePosition == C.TIME_UNSET ? null : captions.at(frozenFramePosition), true);
        if (parked || state != Player.STATE_READY || !player.getPlayWhenReady()) return;
        main.postDelayed(captionTick, 75);
    }

    /**
     * roundTrip adds half its value, at most 200 ms, to a playing position: 120 adds 60, and 600
     * adds 200.
     */
    @Override public void state(JSONObject body, long roundTrip) {
        String phase = body.optString("phase"), playlist = body.optString("playlist", "");
        boolean seek = player != null && screen.hasPicture() && latest != null
            && !body.optString("item").isEmpty() && body.optString("item").equals(latest.optString("item"));
        // The Mac is seeking within the same item. Playback pauses behind a captured still, and
        // playlist is emptied so first-frame and ready handlers treat this as a transition.
        if (seek && phase.equals("loading") && body.optBoolean("seeking")) {
            latest = body;
            if (!MainActivity.this.playlist.isEmpty()) {
                MainActivity.this.playlist = "";
                player.pause();
                retainPicture();
                clearCaptions();
            }
            updateTransport(body); showNowPlaying(body); screen.changingRange();
            return;
        } else if (phase.equals("ready") && playlist.matches("/stream/[0-9a-f]+/index\\.m3u8")) {
            long received = SystemClock.elapsedRealtime();
            boolean play = body.optBoolean("playing"), live = body.optBoolean("live");
            // Moves onto the player timeline by subtracting the offset, clamped at 0: position
            // 95.0 with offset 90.0 gives 5000.
            long position = Math.max(0, millis(body, "position") - millis(body, "offset"));
            if (play) position += Math.min(200, roundTrip / 2);
            boolean sameSource = playlist.equals(MainActivity.this.playlist);
            if (sameSource && retryAfter > received) return;
            // A new playlist for the same non-live item, with a working decoder, is swapped into
            // the current player behind a still. A new source, a missing player or a pending error
            // rebuilds the player instead.
            if (!sameSource && seek && !live && !decoderFailed) {
                latest = body; screen.changingRange(); player.pause();
                retainPicture(); clearCaptions(); videoFrame.set(null);
                mount(playlist, position, false); showNowPlaying(body);
            } else if (!sameSource || player == null || retryAfter != 0) prepare(playlist, position, live);
            boolean changed = latest != null && latest.optInt("revision") != body.optInt("revision");
            latest = body; updateTransport(body); captions.replace(body);
            // A parked player stays parked while the Mac remains paused at the same position.
            // Otherwise it seeks and prepares again, because stop released its media.
            if (parked) {
                boolean sameStoppedFrame = !play && pausedPosition == position;
                if (sameStoppedFrame) { refreshCaptions(); return; }
                parked = false;
                if (live) player.seekToDefaultPosition();
                else player.seekTo(position);
                player.prepare(); lastSeek = received;
            }
            int renderState = player.getPlaybackState();
            boolean renderable = renderState == Player.STATE_READY || renderState == Player.STATE_ENDED;
            if (live) {
                // On resume, a live stream jumps back to the live edge.
                if (renderable && play && !wasPlaying) player.seekToDefaultPosition();
            } else {
                float speed = 1;
                JSONObject transport = body.optJSONObject("remote");
                // When the remote reports leading, no correction is made and speed returns to 1.
                if (renderable && play && transport != null && transport.optBoolean("leading")) {
                    if (player.getPlaybackParameters().speed != 1) player.setPlaybackSpeed(1);
                } else if (renderable) {
                    // Positive drift means the player is behind. Example: playing with drift 300
                    // leads to no seek and speed 1.04. Drift -1000 with the last seek 2 s ago
                    // seeks, because more than 1400 ms have passed.
                    long drift = position - player.getCurrentPosition();
                    // The player ended while the Mac position is earlier, so it must seek back.
                    boolean finished = play && renderState == Player.STATE_ENDED && drift < 0;
                    boolean drifted = Math.abs(drift) > (play ? 850 : 100);
                    boolean needsSeek = finished
                        || drifted && (changed || play != wasPlaying || received - lastSeek > 1_400);
                    if (needsSeek) {
                        player.seekTo(position);
                        lastSeek = received;
                    }
                    if (play && !needsSeek && Math.abs(drift) > 110) speed = drift > 0 ? 1.04f : .96f;
                    if (player.getPlaybackParameters().speed != speed) player.setPlaybackSpeed(speed);
                }
            }
            if (player.getPlayWhenReady() != play) player.setPlayWhenReady(play);
            wasPlaying = play;
            if (renderable) showNowPlaying(body);
            // Parks only after paused states report the same position for more than 3 s. For
            // example, paused at 5000 at t=0 and again at t=3100 parks. A pending copy defers the
            // stop to its callback.
            if (!play && renderable) {
                if (pausedSince != 0 && pausedPosition == position) {
                    if (received - pausedSince > 3_000) {
                        frozenFramePosition = player.getCurrentPosition();
                        parked = true; pausedSince = 0; retainPicture();
                        if (!copying) player.stop();
                    }
                } else { pausedSince = received; pausedPosition = position; }
            } else pausedSince = 0;
            refreshCaptions(); return;
        }
        // Any other phase, or a playlist not matching the stream pattern, clears playback and
        // shows the standby for that phase.
        if (player != null) releaseVideo();
        switch (phase) {
            case "idle" -> screen.standby(target, "准备就绪", body.has("tv")
                ? "从片单继续观看，或在 Mac 上添加视频" : "在 Mac 上打开视频，电视就会同步播放");
            case "loading" -> screen.standby(target, "正在准备播放", "Mac 正在处理视频");
            default -> screen.standby(target, "暂时无法播放", body.optString("error", "请在 Mac 上重试"));
        }
        // latest is kept so that control still works from the standby screen.
        latest = body; screen.standbyControls(body);
    }
}

/*
 * The model behind the playback bar: what the Mac reports about the item, which panel is open,
 * which button has focus and the pending seek preview. Panels are 0 hidden, 1 the main row, 2 the
 * subtitle modes, 3 the stop confirmation, 4 the timeline and 5 the quality options. It neither
 * draws nor sends: TvScreen sends the actions that select and toggle return, and TransportBar
 * draws choices with label.
 */
package io.lannolor.tv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class RemoteControls {
    /** The subtitle modes CaptionTrack knows, in the order the subtitle panel shows them. */
    static final String[] MODES = {"dual", "zh", "en", "off"};
    private static final long STEP = 10_000;

    boolean available, playing, seekable, captions, waiting, retry, library;
    String mode, quality, codec;
    /** Milliseconds; a preview of -1 means no pending seek. */
    long position, duration, preview;
    int panel, focus;
    List<String> qualityOptions;
    StreamQuality stream;
    private String item;
    /** When the key that step is moving with went down. */
    private long heldSince;

    RemoteControls() {
        reset();
    }

    void reset() {
        available = playing = seekable = captions = waiting = retry = library = false;
        mode = "off";
        quality = codec = item = "";
        position = duration = 0;
        preview = -1;
        panel = focus = 0;
        qualityOptions = new ArrayList<>();
        stream = StreamQuality.picture(0, 0, "unknown");
    }

    /**
     * A pending preview is dropped when the item changes or the stream stops being seekable or
     * available.
     */
    void update(String item, int revision, boolean available, boolean playing, boolean seekable,
                boolean captions, boolean waiting, boolean retry, String mode, long position, long duration) {
        if (!item.equals(this.item) || !seekable || !available) preview = -1;
        this.item = item;
        this.available = available;
        this.playing = playing;
        this.seekable = seekable;
        this.captions = captions;
        this.waiting = waiting;
        this.retry = retry;
        this.mode = mode;
        this.position = position;
        this.duration = duration;
        keepFocus();
    }

    void capabilities(boolean library, List<String> qualities, String quality, StreamQuality stream, String codec) {
        this.library = library;
        qualityOptions = new ArrayList<>(qualities);
        this.quality = quality;
        this.stream = stream;
        this.codec = codec;
        keepFocus();
    }

    private void keepFocus() {
        focus = Math.max(0, Math.min(focus, choices().size() - 1));
    }

    /** The ids the open panel shows, in screen order. */
    List<String> choices() {
        if (panel == 2) return Arrays.asList(MODES);
        if (panel == 3) return Arrays.asList("stop", "cancel");
        if (panel == 5) return qualityOptions;
        List<String> row = new ArrayList<>();
        if (seekable) row.add("rewind");
        row.add(toggle());
        if (seekable) row.add("forward");
        if (waiting && !retry) row.add("skipSubtitleWait");
        if (retry) row.add("retrySubtitle");
        if (captions) row.add("subtitles");
        if (!qualityOptions.isEmpty()) row.add("quality");
        if (library) row.add("library");
        if (seekable) row.add("restart");
        row.add("confirm");
        return row;
    }

    private void open(int panel, String id) {
        this.panel = panel;
        focus = Math.max(0, choices().indexOf(id));
    }

    void menu() {
        open(1, toggle());
    }

    void closePanel() {
        panel = 0;
        preview = -1;
    }

    void timeline() {
        panel = 4;
    }

    void subtitles() {
        open(2, mode);
    }

    void confirmStop() {
        open(3, "cancel");
    }

    /** Back from an options panel to the main row, on the button that opened it. */
    void parent() {
        open(1, panel == 2 ? "subtitles" : panel == 3 ? "confirm" : "quality");
    }

    void move(int direction) {
        focus += direction;
        keepFocus();
    }

    String toggle() {
        return playing ? "pause" : "play";
    }

    /** Returns the action to send, or null when the choice only opened or closed a panel. */
    String select() {
        String id = choices().get(focus);
        if (panel == 3 && id.equals("cancel")) {
            parent();
            return null;
        }
        if (panel == 2 || panel == 3 || panel == 5) return id;
        switch (id) {
            case "subtitles": subtitles(); return null;
            case "quality": open(5, quality); return null;
            case "confirm": confirmStop(); return null;
            default: return id;
        }
    }

    /**
     * Moves the preview by 10 s a press. While a key is held the step grows with how long it has
     * been held: 30 s after a second, 60 s after three.
     */
    void step(int direction, int repeat, long now) {
        if (repeat == 0) heldSince = now;
        long held = now - heldSince;
        long step = repeat == 0 || held < 1_000 ? STEP : held < 3_000 ? 3 * STEP : 6 * STEP;
        long from = preview < 0 ? position : preview;
        preview = Math.max(0, Math.min(duration, from + direction * step));
    }

    String label(String id) {
        switch (id) {
            case "rewind": return "后退 10 秒";
            case "play": return "播放";
            case "pause": return "暂停";
            case "forward": return "前进 10 秒";
            case "skipSubtitleWait": return "跳过等待";
            case "retrySubtitle": return "重新翻译";
            case "subtitles": return "字幕";
            case "quality": return "画质";
            case "library": return "收藏与播放记录";
            case "restart": return "从头播放";
            case "confirm": return "停止播放";
            case "dual": return "双语";
            case "zh": return "中文";
            case "en": return "英文";
            case "off": return "关闭";
            case "stop": return "停止";
            case "cancel": return "继续播放";
            case "auto": return "自动";
            case "h264": return "H.264";
            case "codecAuto": return "自动编码";
            default: return id.matches("[0-9]+") ? id + "p" : id;
        }
    }

    /** The subtitles button's second line. */
    String modeLabel() {
        return "字幕 · " + label(mode);
    }
}

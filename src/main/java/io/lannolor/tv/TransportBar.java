/*
 * Draws a playback overlay onto a Canvas in a fixed 960 by 540 layout. draw is the only entry
 * point: it chooses the position and duration to show, paints a gradient scrim and a progress
 * rail, and then draws one of four bottom rows. Those rows are a seek-adjust readout, a read-only
 * status line, an options panel, or the main button row built by mainRow. Every helper shares one
 * TextPaint and one Path. Each helper sets the paint's style, colour and size before it draws and
 * never relies on what the last call left behind.
 */
package io.lannolor.tv;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

final class TransportBar {
    static final int TOP = 326;
    static final int LEFT = 48;
    static final int RIGHT = 912;
    static final int QUALITY_RADIUS = 47;
    static final int RAIL = 438;
    static final int CAPTION_LIFT = 100;
    private static final int FG = 0xfffafbfc;
    private static final int MUTED = 0xffd3d6da;
    private static final int DARK = 0xff121417;
    private static final int TRACK = 0x57ffffff;
    private static final int SOFT = 0x24ffffff;
    static final int ROW = 482;
    private static final int TITLE = 18;
    private static final int LABEL = 16, TIME = 15, NUMERAL = 11;
    /**
     * Leftmost button centre, 47 + 24 = 71. It is shared by rewind and by play or pause when the
     * stream cannot seek.
     */
    private static final int FIRST = QUALITY_RADIUS + 24;
    private static final int LAST = 889;
    private static final int SPACE = 56;
    private static final int FOCUS = 23;
    private static final int EXTRA = 24;
    private static final int INFO = 227;
    /**
     * Single paint reused by every helper, so fill, stroke and text reset its style, colour, size,
     * typeface and alignment on each use.
     */
    private final TextPaint ink = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
    private final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    /**
     * Scratch path, rewound before each shape so earlier icons never leak into the next drawPath.
     */
    private final Path path = new Path();
    private final Shader scrim = new LinearGradient(0, TOP, 0, TOP + 214,
            new int[]{0x0004060a, 0x3204060a, 0x9904060a, 0xe304060a},
            new float[]{0f, .25f, .56f, 1f}, Shader.TileMode.CLAMP);
    /**
     * Separate caches for elapsed and total time, so updating one never forces the other to be
     * formatted again.
     */
    private final Stamp current = new Stamp(), total = new Stamp();

    private void fill(int color) {ink.setStyle(Paint.Style.FILL); ink.setColor(color);}
    private void stroke(int color, float width) {ink.setColor(color);
        ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(width);
        ink.setStrokeCap(Paint.Cap.ROUND); ink.setStrokeJoin(Paint.Join.ROUND);}

    private void text(Canvas c, String text, float x, float y, int size, int color, Paint.Align align, int maxWidth) {
        fill(color); ink.setTextSize(size); ink.setTextAlign(align);
        ink.setTypeface(size == TIME ? Typeface.DEFAULT : MEDIUM);
        // Centres the glyphs on y rather than placing the baseline there. Ascent is negative, so
        // with ascent -14 and descent 4 the baseline becomes y + 5.
        float baseline = y - (ink.ascent() + ink.descent()) / 2f;
        c.drawText(TextUtils.ellipsize(text, ink, maxWidth, TextUtils.TruncateAt.END).toString(), x, baseline, ink);
    }

    /**
     * Draws a circular skip arrow with a "10" inside. sign -1 mirrors the arc and arrowhead
     * horizontally, giving the rewind form from the same geometry.
     */
    private void skip(Canvas c, int x, int sign, int color) {
        c.save(); c.translate(x, ROW + 1); c.scale(sign, 1f); stroke(color, 1.9f);
        // The arc starts at -26 degrees and sweeps 302, leaving a gap near the top where the
        // arrowhead from the next line sits.
        c.drawArc(-11, -11, 11, 11, -26, 302, false, ink);
        path.rewind(); path.moveTo(-2, -15); path.lineTo(2, -11); path.lineTo(-2, -7); c.drawPath(path, ink); c.restore();
        text(c, "10", x, ROW + 2, NUMERAL, color, Paint.Align.CENTER, 20);
    }

    /**
     * Draws two bars when pause is true, otherwise a triangle with rounded corners made from
     * quadratic curves.
     */
    private void play(Canvas c, int x, int color, boolean pause) {
        fill(color);
        if (pause) {
            c.drawRoundRect(x - 7, ROW - 9, x - 2, ROW + 9, 1.5f, 1.5f, ink);
            c.drawRoundRect(x + 2, ROW - 9, x + 7, ROW + 9, 1.5f, 1.5f, ink);
        } else {
            path.rewind(); path.moveTo(x - 6, ROW - 8); path.quadTo(x - 6, ROW - 11, x - 3.5f, ROW - 9.5f);
            path.lineTo(x + 10, ROW - 1.5f); path.quadTo(x + 12, ROW, x + 10, ROW + 1.5f);
            path.lineTo(x - 3.5f, ROW + 9.5f); path.quadTo(x - 6, ROW + 11, x - 6, ROW + 8);
            path.close(); c.drawPath(path, ink);
        }
    }

    /**
     * Draws the outline icon for a utility id. Ids without a case draw nothing. confirm switches
     * the paint back to fill for a solid square.
     */
    private void utility(Canvas c, String id, int x, int color) {
        stroke(color, 2f);
        switch (id) {
            case "subtitles":
                c.drawRoundRect(x - 12, ROW - 9, x + 12, ROW + 9, 3, 3, ink);
                c.drawLine(x - 7, ROW - 1, x - 4, ROW - 1, ink);
                c.drawLine(x + 1, ROW - 1, x + 7, ROW - 1, ink);
                c.drawLine(x - 7, ROW + 4, x + 7, ROW + 4, ink); break;
            case "library":
                for (int i = 0; i < 3; i++) {
                    int y = ROW - 7 + i * 7; c.drawLine(x - 5, y, x + 11, y, ink);
                    c.drawLine(x - 11, y, x - 10, y, ink);
                } break;
            case "restart":
                c.drawArc(x - 10, ROW - 10, x + 10, ROW + 10, 180, 308, false, ink);
                path.rewind(); path.moveTo(x - 10, ROW - 7); path.lineTo(x - 10, ROW); path.lineTo(x - 3, ROW);
                c.drawPath(path, ink); break;
            case "confirm":
                fill(color); c.drawRoundRect(x - 8, ROW - 8, x + 8, ROW + 8, 2, 2, ink); break;
        }
    }

    /**
     * A focused badge gets a full pill 94 wide with dark text. An unfocused one gets an outline
     * sized to the text, with half-width = textWidth / 2 + 7 capped at 45. A 40-pixel label gives
     * half 27, so a box 54 wide.
     */
    private void quality(Canvas c, int x, String label, boolean focused) {
        if (focused) {
            fill(FG);
            c.drawRoundRect(x - QUALITY_RADIUS, ROW - 23, x + QUALITY_RADIUS, ROW + 23, 23, 23, ink);
        } else {
            // Size and typeface are set here only so measureText matches what text() will draw at
            // size 14.
            ink.setTextSize(14); ink.setTypeface(MEDIUM);
            float half = Math.min(QUALITY_RADIUS - 2, ink.measureText(label) / 2f + 7);
            stroke(FG, 1.5f);
            c.drawRoundRect(x - half, ROW - 12, x + half, ROW + 12, 5, 5, ink);
        }
        text(c, label, x, ROW, 14, focused ? DARK : FG, Paint.Align.CENTER, 84);
    }

    /**
     * Pill button centred on center. When selected, it draws a check mark left of centre and
     * shifts the label 10 to the right to clear it.
     */
    private void chip(Canvas c, int center, int width, String text, boolean focused, boolean selected) {
        fill(focused ? FG : SOFT);
        c.drawRoundRect(center - width / 2f, ROW - 23, center + width / 2f, ROW + 23, 23, 23, ink);
        int color = focused ? DARK : FG;
        if (selected) {
            stroke(color, 2f); path.rewind(); path.moveTo(center - 48, ROW);
            path.lineTo(center - 44, ROW + 4); path.lineTo(center - 36, ROW - 5); c.drawPath(path, ink);
        }
        text(c, text, selected ? center + 10 : center, ROW, LABEL, color, Paint.Align.CENTER, width - 16);
    }

    private void options(Canvas c, RemoteControls model, List<String> choices) {
        // The quality panel splits 872 pixels evenly, so choices must be non-empty here. With 4
        // choices the slot is 218, the first centre is 48 + 109 = 157, and its chip is drawn at
        // 153 with width 210. A short bar under the chip marks the active quality.
        if (model.panel == 5) {
            int slot = 872 / choices.size();
            for (int i = 0; i < choices.size(); i++) {
                String quality = choices.get(i);
                int x = LEFT + slot * i + slot / 2;
                chip(c, x - 4, slot - 8, model.label(quality), i == model.focus, false);
                if (quality.equals(model.quality)) {
                    fill(i == model.focus ? DARK : FG);
                    c.drawRoundRect(x - 15, ROW + 14, x + 7, ROW + 16, 1, 1, ink);
                }
            }
            return;
        }
        boolean exit = model.panel == 3;
        text(c, exit ? "停止 Mac 和电视上的播放？" : "字幕", LEFT, ROW, TITLE, FG,
                Paint.Align.LEFT, exit ? 500 : 180);
        int width = exit ? 152 : 148;
        for (int i = 0; i < choices.size(); i++) {
            String value = choices.get(i);
            // Chips are packed against the right edge. For the exit panel with width 152 and two
            // choices, the centres are 912 - 304 + 76 + 6 = 690 and 842.
            int center = RIGHT - (choices.size() - i) * width + width / 2 + 6;
            chip(c, center, width - 12, model.label(value), i == model.focus,
                    value.equals(model.mode));
        }
    }

    /**
     * Fixed x centre of each control id. Any other id throws IllegalArgumentException, so callers
     * may only pass ids from this list.
     */
    static int xFor(String id, boolean seekable) {
        switch (id) {
            case "rewind": return FIRST;
            case "forward": return 183;
            case "play": case "pause": return seekable ? 127 : FIRST;
            case "library": return 777;
            case "retrySubtitle": return 539;
            case "subtitles": return 617;
            case "quality": return 697;
            case "confirm": return LAST;
            case "restart": return 833;
            case "skipSubtitleWait": return 449;
            default: throw new IllegalArgumentException(id);
        }
    }

    /**
     * Draws each button at its xFor slot, then fits the title and status text between limit and
     * the nearest button to the right of it.
     */
    private void mainRow(Canvas c, RemoteControls model, List<String> choices, String title, String caption, String status) {
        // The text block starts at INFO after the skip and play buttons when seekable, and at 119
        // after the lone play button otherwise.
        int limit = model.seekable ? INFO : 119;
        int right = RIGHT;
        String label = caption;
        for (int i = 0; i < choices.size(); i++) {
            String id = choices.get(i);
            int x = xFor(id, model.seekable);
            boolean focused = i == model.focus;
            boolean notice = id.equals("retrySubtitle") || id.equals("skipSubtitleWait");
            // Shrinks the text area to end before the leftmost button past limit. Notice chips are
            // 80 wide, so they need 56 of clearance, other buttons 40. A subtitles button at 617
            // gives a right edge of 577, and retrySubtitle at 539 gives 483.
            if (x > limit) right = Math.min(right, x - (notice ? LABEL + 40 : LABEL + 24));
            if (notice) {
                chip(c, x, 80, model.label(id), focused, false);
            } else if (id.equals("quality")) {
                quality(c, x, model.stream.badge, focused);
                // The caption takes priority. Only when it is empty does the focused button's
                // label appear in the second line.
                if (focused && label.isEmpty()) label = model.label(id);
            } else {
                if (focused) {fill(FG); c.drawCircle(x, ROW, FOCUS, ink);}
                int color = focused ? DARK : FG;
                switch (id) {
                    case "rewind": case "forward": skip(c, x, id.equals("rewind") ? -1 : 1, color); break;
                    case "play": case "pause": play(c, x, color, id.equals("pause")); break;
                    default:
                        utility(c, id, x, color);
                        if (focused && label.isEmpty()) label = id.equals("subtitles") ? model.modeLabel() : model.label(id);
                }
            }
        }
        // The stream badge is appended to the status only when there are no quality options and
        // the stream detail is non-empty.
        String meta = model.qualityOptions.isEmpty() && !model.stream.detail.isEmpty()
                ? status + "   ·   " + model.stream.badge : status;
        int width = right - limit;
        text(c, title, limit, ROW - 11, TITLE, FG, Paint.Align.LEFT, width);
        text(c, label.isEmpty() ? meta : meta + "   ·   " + label, limit, ROW + 12,
                TIME, MUTED, Paint.Align.LEFT, width);
    }

    void draw(Canvas c, RemoteControls model, String title, String caption, boolean live,
              long position, long duration) {
        // Seek-adjust view is used while panel 4 is open or a preview position is pending (preview
        // >= 0). A preview overrides the model's position.
        boolean adjust = model.panel == 4 || model.preview >= 0;
        if (model.preview >= 0) position = model.preview; else if (model.available) position = model.position;
        if (model.available) duration = model.duration;

        // With the shader set, the gradient supplies the colours and FG's opaque alpha leaves it
        // unchanged. Clearing the shader afterwards lets later fills use plain colours.
        fill(FG); ink.setShader(scrim); c.drawRect(0, TOP, 960, 540, ink); ink.setShader(null);

        String now = current.at(position);
        // Without a positive duration, the end label reads "live" for a live item and is a
        // placeholder otherwise.
        String end = duration > 0 ? total.at(duration) : live ? "直播" : "--:--";

        if (duration > 0) {
            // The fraction is clamped to 0 to 1 so the knob stays on the rail. Position 30000 with
            // duration 120000 gives 0.25, so the knob sits at 48 + 0.25 × 864 = 264.
            float fraction = Math.min(1f, Math.max(0f, position / (float) duration));
            float knob = LEFT + fraction * (RIGHT - LEFT);
            stroke(TRACK, adjust ? 5 : 3);
            c.drawLine(LEFT, RAIL, RIGHT, RAIL, ink);
            ink.setColor(FG); c.drawLine(LEFT, RAIL, knob, RAIL, ink);
            fill(FG); c.drawCircle(knob, RAIL, adjust ? 8 : 4, ink);
        }

        if (adjust) {
            text(c, now, LEFT, ROW, TITLE, FG, Paint.Align.LEFT, 120);
            text(c, end, RIGHT, ROW, TITLE, MUTED, Paint.Align.RIGHT, 120);
            if (model.preview >= 0) {
                // Signed offset of the preview from the real position, rounded to whole seconds.
                // Preview 75000 against 60000 gives 15, shown as "+15". Negative values carry
                // their own minus sign.
                long seconds = Math.round((model.preview - model.position) / 1000d);
                text(c, (seconds > 0 ? "+" : "") + seconds + " 秒", 480, ROW, TITLE,
                        FG, Paint.Align.CENTER, 280);
            }
            return;
        }

        // When the model is unavailable, only the title, status and end time are shown, with no
        // interactive buttons.
        if (!model.available) {
            text(c, title, LEFT, ROW - 11, TITLE, FG, Paint.Align.LEFT, 780);
            String status = model.stream.detail.isEmpty() ? "在 Mac 上控制播放"
                    : model.stream.badge + "   ·   在 Mac 上控制播放";
            text(c, status, LEFT, ROW + 12, TIME, MUTED, Paint.Align.LEFT, 640);
            text(c, end, RIGHT, ROW, LABEL, FG, Paint.Align.RIGHT, 120);
            return;
        }

        List<String> choices = model.choices();
        if (model.panel == 2 || model.panel == 3 || model.panel == 5) {
            options(c, model, choices);
            return;
        }
        // While a subtitle wait is active and no caption exists, one of two fixed notices is
        // shown, picked by retry.
        String notice = caption.isEmpty() && model.waiting
                ? (model.retry ? "字幕需要重译" : "正在翻译字幕…") : caption;
        mainRow(c, model, choices, title,
                notice.isEmpty() && duration > 0 && position >= duration - 50 ? "已播完" : notice,
                duration > 0 ? now + "  /  " + end : (live ? "直播" : now));
    }
    /**
     * Formats milliseconds as mm:ss, or h:mm:ss from one hour up, and reformats only when the
     * whole second changes. 3725000 gives "1:02:05", 59000 gives "00:59", and negative input
     * clamps to "00:00".
     */
    private static final class Stamp {
        long second = -1; String value;
        String at(long ms) {
            long s = Math.max(0, ms) / 1000;
            if (s != second) {value = String.format(Locale.US, "%s%02d:%02d",
                    s >= 3600 ? (s / 3600) + ":" : "", s / 60 % 60, s % 60); second = s;}
            return value;
        }
    }
}

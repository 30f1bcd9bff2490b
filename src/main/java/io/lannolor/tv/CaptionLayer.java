/*
 * Draws up to two caption blocks, Chinese on top and English below, centred on x = 480 over a
 * translucent rounded plate. update compares the incoming cue with the last texts and rebuilds
 * only the block whose text changed. Each block builds its layout, ink bounds and both a paired
 * and a single placement once. update then recomputes the plate from the placements that the dual
 * flag selects. draw uses only that stored state, and it draws nothing until update has included
 * at least one block, because the plate's half width starts at zero.
 */
package io.lannolor.tv;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

final class CaptionLayer {
    /**
     * PAD is the margin the plate keeps around each block's ink, and it also shortens the vertical
     * room above the anchor in Placement.
     */
    private static final int PAD = 12;
    private static final int GAP = 7;

    // Each text change builds its layout once; every frame reuses it.
    private final Paint plate = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Panel panel = new Panel();
    private Block top;
    private Block bottom;
    private String zh = "";
    private String en = "";
    private boolean dual;

    CaptionLayer() {
        plate.setColor(0xb3000000);
    }

    /**
     * Returns true only when a text or the dual flag changed, so an unchanged cue costs nothing. A
     * null cue empties both texts and drops both blocks. A change of dual alone keeps both blocks
     * and only recomputes the plate.
     */
    boolean update(CaptionTrack.Cue value) {
        final String nextZh = value == null ? "" : value.zh;
        final String nextEn = value == null ? "" : value.en;
        final boolean nextDual = value != null && value.dual;
        if (zh.equals(nextZh) &&
                en.equals(nextEn) &&
                dual == nextDual) return false;
        dual = nextDual;
        if (!zh.equals(nextZh)) {
            zh = nextZh;
            top = zh.isEmpty() ? null : new Block(zh, true);
        }
        if (!en.equals(nextEn)) {
            en = nextEn;
            bottom = en.isEmpty() ? null : new Block(en, false);
        }
        // The plate spans the measured glyph extent of both blocks.
        panel.reset();
        if (top != null) panel.include(dual ? top.paired : top.single);
        if (bottom != null) panel.include(dual ? bottom.paired : bottom.single);
        return true;
    }

    // Text that wraps to too many lines is shrunk one step toward a size that
    // fits about four lines, never below 7 px.
    static int nextSize(int size, int lines) {
        // A size stays fixed at 3 lines or fewer, at 4 lines once it is 16 or less, or at 7.
        // Otherwise it jumps to about size*4/lines, capped at 16 and at size-1. For example, 22 px
        // on 6 lines gives 88/6 = 14, so the next try is 14 px.
        if (lines <= 3 || lines <= 4 && size <= 16 || size <= 7) return size;
        return Math.max(7, Math.min(size - 1, Math.min(16, size * 4 / lines)));
    }

    /**
     * Starts at 22 px bold for Chinese or 18 px for English and re-measures at width 800 until
     * nextSize keeps the size. The loop ends because each step lowers the size and stops at 7.
     */
    private static StaticLayout layout(String text, boolean chinese) {
        final TextPaint paint = new TextPaint(
                Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(chinese ? 0xffffffff : 0xfff1f3f6);
        paint.setTypeface(chinese ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        int size = chinese ? 22 : 18;
        while (true) {
            paint.setTextSize(size);
            final StaticLayout measured = new StaticLayout(text, paint, 800,
                    Layout.Alignment.ALIGN_CENTER, 1f, 1f, false);
            final int next = nextSize(size, measured.getLineCount());
            if (next == size) return measured;
            size = next;
        }
    }

    /**
     * A union of glyph ink boxes in layout coordinates. It starts inverted at the infinities, so
     * the first include sets all four edges and a set with no ink shows right <= left.
     */
    static final class InkBounds {
        float left = Float.POSITIVE_INFINITY;
        float upper = Float.POSITIVE_INFINITY;
        float right = Float.NEGATIVE_INFINITY;
        float lower = Float.NEGATIVE_INFINITY;

        void include(float offsetX, int baseline, int glyphLeft,
                     int glyphTop, int glyphRight, int glyphBottom) {
            left = Math.min(left, glyphLeft + offsetX);
            right = Math.max(right, glyphRight + offsetX);
            upper = Math.min(upper, baseline + glyphTop);
            lower = Math.max(lower, baseline + glyphBottom);
        }
    }

    static final class Placement {
        final float scale;
        final float anchor;
        final float centerX;
        final float edge;
        final float upper;
        final float lower;
        final float halfWidth;

        /**
         * A Chinese block, or any block outside dual mode, rests its lowest ink on the anchor. In
         * dual mode English hangs its top ink from 439, just below the Chinese anchor at 432.
         * Scale never exceeds 1 and shrinks so the ink fits 800 wide and fits the room: from the
         * anchor up to 118 + PAD, or down to 501 for English. For example, single ink 60 tall gets
         * room 487 - 118 - 12 = 357, so scale is 1, upper is 427 and lower is 487.
         */
        Placement(boolean dual, boolean chinese, InkBounds bounds) {
            final boolean english = dual && !chinese;
            anchor = dual ? (english ? 439f : 432f) : 487f;
            edge = english ? bounds.upper : bounds.lower;
            centerX = (bounds.left + bounds.right) / 2f;
            final float room = english ?
                    (501f - anchor) :
                    (anchor - 118f - PAD);
            // For example, ink 1000 wide gives 800/1000, a scale of 0.8, unless the height needs a
            // smaller one.
            scale = Math.min(1f, Math.min(800f / (bounds.right - bounds.left),
                    room / (bounds.lower - bounds.upper)));
            halfWidth = (bounds.right - bounds.left) * scale / 2f;
            // These are the scaled ink edges in canvas coordinates that Panel pads to size the
            // plate.
            upper = anchor + (bounds.upper - edge) * scale;
            lower = anchor + (bounds.lower - edge) * scale;
        }
    }

    private static final class Block {
        final StaticLayout lines;
        final Placement paired;
        final Placement single;

        Block(String text, boolean chinese) {
            lines = layout(text, chinese);
            final InkBounds bounds = new InkBounds();
            final Rect glyphs = new Rect();
            // Each line's ink comes from getTextBounds over its visible range, shifted by the
            // line's left edge and baseline into layout coordinates.
            for (int line = 0; line < lines.getLineCount(); line++) {
                final int start = lines.getLineStart(line);
                final int end = lines.getLineVisibleEnd(line);
                // The visible end drops trailing whitespace, so a line of blanks has no range and
                // is skipped.
                if (end <= start) continue;
                lines.getPaint().getTextBounds(text, start, end, glyphs);
                if (!glyphs.isEmpty()) {
                    bounds.include(lines.getLineLeft(line),
                            lines.getLineBaseline(line), glyphs.left,
                            glyphs.top, glyphs.right, glyphs.bottom);
                }
            }
            if (bounds.right <= bounds.left || bounds.lower <= bounds.upper) {
                // No measurable glyphs: fall back to the widest line and the
                // full layout height.
                int width = 0;
                for (int line = 0; line < lines.getLineCount(); line++) {
                    width = Math.max(width, (int) Math.ceil(lines.getLineMax(line)));
                }
                // Centres the widest line in the 800 px layout and spans 0 to the layout height.
                // Math.max keeps the box at least 1 px wide.
                bounds.include((800f - width) / 2f, 0, 0, 0,
                        Math.max(1, width), lines.getHeight());
            }
            paired = new Placement(true, chinese, bounds);
            single = new Placement(false, chinese, bounds);
        }
    }

    static final class Panel {
        float halfWidth;
        float upper;
        float lower;

        /**
         * Must run before the includes for a new cue, or the old extent would linger.
         */
        void reset() {
            halfWidth = 0f;
            upper = Float.POSITIVE_INFINITY;
            lower = Float.NEGATIVE_INFINITY;
        }

        void include(Placement text) {
            halfWidth = Math.max(halfWidth, text.halfWidth + PAD);
            upper = Math.min(upper, text.upper - PAD);
            lower = Math.max(lower, text.lower + PAD);
        }
    }

    /**
     * The transforms act on points in reverse order. First the ink centre and anchored edge move
     * to the origin, then the block is scaled, then it is placed at (480, anchor). save and
     * restore keep this out of the next block's drawing.
     */
    private void drawBlock(Canvas canvas, Block block) {
        if (block == null) return;
        final Placement place = dual ? block.paired : block.single;
        canvas.save();
        canvas.translate(480f, place.anchor);
        canvas.scale(place.scale, place.scale);
        canvas.translate(-place.centerX, -place.edge);
        block.lines.draw(canvas);
        canvas.restore();
    }

    void draw(Canvas canvas) {
        if (panel.halfWidth <= 0f) return;
        canvas.drawRoundRect(480f - panel.halfWidth, panel.upper,
                480f + panel.halfWidth, panel.lower, 6f, 6f, plate);
        drawBlock(canvas, top);
        drawBlock(canvas, bottom);
    }
}

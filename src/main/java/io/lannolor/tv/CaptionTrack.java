/*
 * Keeps caption lines parsed from a status JSON object and reports the Chinese and English text
 * showing at a playback position. replace rebuilds both lists from the "captions" array, filtered
 * by subtitle mode. It also sets the offset added to every query and the dual flag. at picks the
 * current line from each list and returns one cached Cue while nothing changes, so repeated calls
 * for the same text return the same object. clear resets everything, including the cached cue.
 */
package io.lannolor.tv;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class CaptionTrack {
    /**
     * If the next line begins within this many ms of the earlier line's end, the earlier text
     * stays on screen through the gap.
     */
    private static final long MAX_GAP_MS = 200;

    private long offset;
    private boolean dual;
    private final ArrayList<Line> chinese = new ArrayList<>();
    private final ArrayList<Line> english = new ArrayList<>();
    private Cue shown;

    void clear() {
        chinese.clear();
        english.clear();
        offset = 0;
        dual = false;
        shown = null;
    }

    /**
     * Non-strings become empty. Runs of whitespace collapse to one space.
     */
    private static String text(Object value) {
        return value instanceof String ? ((String) value).trim().replaceAll("\\s+", " ") : "";
    }

    /**
     * A missing or empty array, or mode "off", clears all state. Mode "en" drops Chinese and "zh"
     * drops English; any other mode keeps both. The offset is read in seconds, so 1.5 becomes 1500
     * ms.
     */
    void replace(JSONObject status) {
        chinese.clear();
        english.clear();
        final JSONArray cues = status.optJSONArray("captions");
        final String mode = status.optString("subtitleMode", "dual");
        if (cues == null || cues.length() == 0 || mode.equals("off")) {
            clear();
            return;
        }
        offset = Math.round(status.optDouble("offset", 0) * 1000);
        for (int i = 0; i < cues.length(); i++) {
            final JSONObject cue = cues.optJSONObject(i);
            if (cue == null) continue;
            final double startSec = cue.optDouble("start", Double.NaN);
            final double endSec = cue.optDouble("end", Double.NaN);
            // Written as a negated range so NaN values are skipped as well.
            if (!(startSec >= 0 && endSec > startSec &&
                    endSec < Double.POSITIVE_INFINITY)) continue;
            final long start = Math.round(startSec * 1000);
            final long end = Math.round(endSec * 1000);
            // Rounding can collapse very short spans. For example, 1.0001 s and 1.0004 s both
            // round to 1000 ms, so the cue is dropped.
            if (end <= start) continue;
            final String zh = text(cue.opt("zh"));
            final String en = text(cue.opt("en"));
            if (!mode.equals("en") && !zh.isEmpty()) chinese.add(new Line(start, end, zh));
            if (!mode.equals("zh") && !en.isEmpty()) english.add(new Line(start, end, en));
        }
        // Dual applies only in "dual" mode. subtitleDual overrides it; its default is true only
        // when both lists have lines.
        dual = mode.equals("dual") && status.optBoolean(
                "subtitleDual", !chinese.isEmpty() && !english.isEmpty());
    }

    boolean isEmpty() {
        return chinese.isEmpty() && english.isEmpty();
    }

    /**
     * A single pass finds three things: the covering line (start <= t < end), the line that ended
     * most recently, and the earliest upcoming start. With none covering, the ended line is kept
     * only across a short gap. For example, a line ending at 5000 still shows at 5100 if the next
     * starts at 5150, but not if it starts at 5300. After the last line nothing is upcoming, so
     * the result is "".
     */
    private static String lineAt(ArrayList<Line> lines, long adjusted) {
        Line active = null;
        Line previous = null;
        long nextStart = Long.MAX_VALUE;
        for (int i = 0; i < lines.size(); i++) {
            final Line line = lines.get(i);
            if (line.start > adjusted) {
                nextStart = Math.min(nextStart, line.start);
            } else if (line.end > adjusted) {
                // Among overlapping lines, the latest starting one wins.
                if (active == null || line.start >= active.start) active = line;
            } else if (previous == null || line.end > previous.end ||
                    line.end == previous.end &&
                    line.start >= previous.start) {
                previous = line;
            }
        }
        if (active != null) return active.text;
        return previous != null && nextStart != Long.MAX_VALUE &&
                nextStart - previous.end <= MAX_GAP_MS ? previous.text : "";
    }

    Cue at(long positionMs) {
        final long adjusted = offset + positionMs;
        final String zh = lineAt(chinese, adjusted);
        final String en = lineAt(english, adjusted);
        // Returns null rather than a Cue when neither language has text.
        if (zh.isEmpty() && en.isEmpty()) return null;
        if (shown == null || dual != shown.dual ||
                !zh.equals(shown.zh) || !en.equals(shown.en)) {
            shown = new Cue(zh, en, dual);
        }
        return shown;
    }

    static final class Cue {
        final String zh;
        final String en;
        final boolean dual;

        Cue(String zh, String en, boolean dual) {
            this.zh = zh;
            this.en = en;
            this.dual = dual;
        }
    }

    private static final class Line {
        final long start;
        final long end;
        final String text;

        Line(long start, long end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }
}

/*
 * Keeps the library's list state: tab 0 reads the reply's "pending" array, tab 1 its "recent"
 * array, plus a focus index and a window of PAGE visible rows. request marks a load in flight, and
 * accept installs a reply only while one is pending. move, tab and start drive the focus and the
 * window. select turns the focused row into a command string and resets everything through close.
 */
package io.lannolor.tv;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure pagination/state model for the library. */
final class TvLibrary {
    static final int PAGE = 5;
    boolean open, loading;
    int tab, index;
    private JSONArray pending, recent;

    /**
     * Opening from closed first clears old rows, so a fresh open starts at tab 0 index 0. A repeat
     * request while open keeps the rows so the reply can restore focus.
     */
    void request() {if (!open) close(); loading = true; open = true;}
    void close() {pending = recent = null; loading = open = false; tab = index = 0;}

    void accept(JSONObject reply) {
        // Late or repeated replies are dropped once loading has been cleared.
        if (!loading || reply == null) return;
        boolean preloaded = pending != null || recent != null;
        JSONObject previous = item(index);
        pending = reply.optJSONArray("pending"); recent = reply.optJSONArray("recent");
        loading = false;
        // The tab is chosen only on a first load: pending if it has rows, otherwise recent.
        if (!preloaded) tab = size(0) > 0 ? 0 : 1;
        // The index is clamped to the new row count, and an empty list gives 0. If the previously
        // focused id reappears, focus moves to it, so id "a" moving from row 3 to row 1 leaves
        // index 1.
        index = Math.max(0, Math.min(index, count() - 1));
        if (previous != null) for (int i = 0; i < count(); i++)
            if (item(i) != null && previous.optString("id").equals(item(i).optString("id"))) {index = i; return;}
    }

    private JSONArray rows(int value) {return value == 0 ? pending : recent;}
    int size(int value) {return rows(value) == null ? 0 : rows(value).length();}
    int count() {return size(tab);}
    void tab(int value) {if (value != tab) {tab = value; index = 0;}}
    void move(int delta) {index = Math.max(0, Math.min(count() - 1, index + delta));}
    /**
     * Keeps focus in the third visible row where possible. With 10 rows, index 6 starts at 4 and
     * index 9 starts at 5. With 3 rows the window starts at 0.
     */
    int start() {return Math.max(0, Math.min(index - 2, count() - PAGE));}
    JSONObject item(int value) {return rows(tab) == null ? null : rows(tab).optJSONObject(value);}

    /**
     * Returns null while loading or when the row lacks an id. Otherwise the prefix depends on the
     * tab, and the library closes.
     */
    String select() {
        if (loading) return null; JSONObject row = item(index);
        if (row == null || row.optString("id").isEmpty()) return null;
        String result = (tab == 0 ? "queuePlay:" : "resumeItem:") + row.optString("id");
        close(); return result;
    }

    private static String time(long seconds) {
        return String.format(Locale.US, "%s%02d:%02d", seconds >= 3600
                ? (seconds / 3600) + ":" : "", seconds / 60 % 60, seconds % 60);
    }

    /**
     * Pending rows without a duration show only their kind, with a default. Other rows show a
     * completed text, or position and duration truncated to whole seconds.
     */
    String description(JSONObject row) {
        if (tab == 0 && !row.has("duration")) return row.optString("kind", "视频");
        String progress = row.optBoolean("complete") ? "已看完 · 重播"
                : time((long) row.optDouble("position", 0)) + "  /  "
                + time((long) row.optDouble("duration", 0));
        return (row.optBoolean("current") ? "本片" : row.optString("kind")) + "    " + progress;
    }
}

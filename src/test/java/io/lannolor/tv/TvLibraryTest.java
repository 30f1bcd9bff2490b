/*
 * Plain JUnit tests of the TvLibrary model, fed JSON built by rows() from pending and recent row
 * fragments. Each accept() follows a request() except where a test checks an answer that arrives
 * without one. The tests check which tab is chosen, how focus survives a reload, the scrolling
 * window, and what select() returns.
 */
package io.lannolor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class TvLibraryTest {
    private static JSONObject rows(String pending, String recent) throws Exception {
        return new JSONObject("{\"pending\":[" + pending + "],\"recent\":[" + recent + "]}");
    }

    private static String ids(String... ids) {
        StringBuilder rows = new StringBuilder();
        // Rows carry only an id, joined by commas, for example {"id":"a"},{"id":"b"}.
        for (String id : ids) rows.append(rows.length() > 0 ? "," : "").append("{\"id\":\"").append(id).append("\"}");
        return rows.toString();
    }

    @Test public void theFirstLoadOpensOnTheTabThatHasRows() throws Exception {
        TvLibrary library = new TvLibrary();
        library.request();
        library.accept(rows("", ids("c")));
        // Pending is empty, so the first load opens on the recent tab (1).
        assertEquals(1, library.tab);
        library.close();
        library.request();
        library.accept(rows(ids("a"), ids("c")));
        assertEquals(0, library.tab);
        library.accept(rows("", ""));
        // An answer accepted without a new request() still leaves the one pending row counted.
        assertEquals(1, library.count());
    }

    @Test public void aReloadKeepsFocusOnTheSameId() throws Exception {
        TvLibrary library = new TvLibrary();
        library.request();
        library.accept(rows(ids("a", "b", "c", "d"), ""));
        library.move(3);
        library.request();
        library.accept(rows(ids("d", "a"), ""));
        // Focus was on "d" at index 3; after the reload, "d" is at index 0 and focus follows it.
        assertEquals(0, library.index);
        library.request();
        library.accept(rows(ids("x"), ""));
        // When the focused id is gone, focus falls back to index 0.
        assertEquals(0, library.index);
    }

    @Test public void theWindowKeepsFocusInTheThirdRow() throws Exception {
        TvLibrary library = new TvLibrary();
        library.request();
        library.accept(rows(ids("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"), ids("a", "b", "c")));
        library.move(6);
        // Focus at index 6 makes the window start at 4, placing it in the third visible row.
        assertEquals(4, library.start());
        library.move(5);
        assertEquals(9, library.index);
        // The move clamps at index 9, and the window stops at 5 instead of moving on.
        assertEquals(5, library.start());
        library.tab(1);
        library.move(2);
        // The three-row recent tab never needs to scroll.
        assertEquals(0, library.start());
    }

    @Test public void selectQueuesOrResumesAndCloses() throws Exception {
        TvLibrary library = new TvLibrary();
        library.request();
        assertNull(library.select());
        library.accept(rows(ids("a") + ",{\"title\":\"no id\"}", ids("c")));
        library.move(1);
        // A row without an id selects nothing.
        assertNull(library.select());
        library.move(-1);
        assertEquals("queuePlay:a", library.select());
        // A successful select closes the library.
        assertFalse(library.open);
        library.request();
        library.accept(rows(ids("a"), ids("c")));
        library.tab(1);
        assertEquals("resumeItem:c", library.select());
    }
}

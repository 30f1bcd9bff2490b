/*
 * Tests CaptionTrack, which is fed a JSON object with subtitleMode, a captions array and optional
 * extra fields and is then asked through at(ms) for the cue shown at a player time, as well as
 * CaptionLayer.nextSize. Each test builds its track through the track helper, so its cue JSON is
 * written inline as text.
 */
package io.lannolor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class CaptionsTest {
    /**
     * extra is spliced in right after the captions array, so it must begin with a comma, as in
     * ",\"offset\":10".
     */
    private static CaptionTrack track(String mode, String cues, String extra) throws Exception {
        CaptionTrack track = new CaptionTrack();
        track.replace(new JSONObject("{\"subtitleMode\":\"" + mode + "\",\"captions\":[" + cues + "]" + extra + "}"));
        return track;
    }

    @Test public void modesPickTheLanguagesAndDual() throws Exception {
        String cue = "{\"start\":1,\"end\":3,\"zh\":\"一\",\"en\":\"one\"}";
        // Cue times are in seconds and at takes milliseconds: 1,500 ms falls inside the cue that
        // runs from 1 to 3 s.
        CaptionTrack.Cue dual = track("dual", cue, "").at(1_500);
        assertEquals("一", dual.zh);
        assertEquals("one", dual.en);
        assertTrue(dual.dual);
        // subtitleDual false turns dual off even in dual mode, and a cue with only zh (further
        // down) is not dual either.
        assertFalse(track("dual", cue, ",\"subtitleDual\":false").at(1_500).dual);
        assertEquals("", track("zh", cue, "").at(1_500).en);
        assertEquals("", track("en", cue, "").at(1_500).zh);
        assertFalse(track("en", cue, "").at(1_500).dual);
        assertTrue(track("off", cue, "").isEmpty());
        assertFalse(track("dual", "{\"start\":1,\"end\":3,\"zh\":\"一\"}", "").at(1_500).dual);
    }

    @Test public void theOffsetMovesThePlayerOntoTheMacTimeline() throws Exception {
        // With offset 10, the cue at 11 to 13 s is found at player time 1.5 s, and nothing is
        // found at 11.5 s.
        CaptionTrack track = track("dual", "{\"start\":11,\"end\":13,\"zh\":\"一\"}", ",\"offset\":10");
        assertEquals("一", track.at(1_500).zh);
        assertNull(track.at(11_500));
    }

    @Test public void shortGapsAreBridgedAndOverlapsShowTheLatest() throws Exception {
        // The 150 ms gap between 5.0 and 5.15 s is bridged: at 5,100 and 5,120 ms the first cue
        // stays and the same object is returned, while a 300 ms gap is not bridged.
        CaptionTrack bridged = track("zh", "{\"start\":0,\"end\":5,\"zh\":\"一\"},{\"start\":5.15,\"end\":8,\"zh\":\"二\"}", "");
        assertEquals("一", bridged.at(5_100).zh);
        assertSame(bridged.at(5_100), bridged.at(5_120));
        assertEquals("二", bridged.at(5_150).zh);
        assertNull(bridged.at(8_000));
        assertNull(track("zh", "{\"start\":0,\"end\":5,\"zh\":\"一\"},{\"start\":5.3,\"end\":8,\"zh\":\"二\"}", "").at(5_100));
        // The shorter, later cue wins while it runs, then the long one shows again.
        CaptionTrack overlapping = track("zh", "{\"start\":0,\"end\":10,\"zh\":\"长\"},{\"start\":2,\"end\":4,\"zh\":\"短\"}", "");
        assertEquals("短", overlapping.at(3_000).zh);
        assertEquals("长", overlapping.at(5_000).zh);
    }

    @Test public void badCuesAreSkippedAndTextIsTidied() throws Exception {
        // A bare number, a negative start, a zero-length cue, a missing start and a 0.3 ms cue are
        // all expected to be dropped; a non-string zh becomes empty and the whitespace in en
        // collapses to "a b".
        CaptionTrack track = track("dual", "1,{\"start\":-1,\"end\":2,\"zh\":\"负\"},{\"start\":3,\"end\":3,\"zh\":\"空\"},"
            + "{\"end\":9,\"zh\":\"缺\"},{\"start\":1.0001,\"end\":1.0004,\"zh\":\"短\"},{\"start\":4,\"end\":6,\"zh\":5,\"en\":\" a \\n  b \"}", "");
        assertNull(track.at(1_000));
        assertNull(track.at(3_000));
        assertEquals("", track.at(5_000).zh);
        assertEquals("a b", track.at(5_000).en);
    }

    @Test public void captionTextShrinksTowardFourLines() {
        // nextSize(size, lines): 3 lines keeps 22, 4 lines at 22 drops to 16, 6 lines to 14, and
        // 40 lines still stops at 7.
        assertEquals(22, CaptionLayer.nextSize(22, 3));
        assertEquals(16, CaptionLayer.nextSize(16, 4));
        assertEquals(16, CaptionLayer.nextSize(22, 4));
        assertEquals(14, CaptionLayer.nextSize(22, 6));
        assertEquals(7, CaptionLayer.nextSize(8, 40));
        assertEquals(7, CaptionLayer.nextSize(7, 40));
    }
}

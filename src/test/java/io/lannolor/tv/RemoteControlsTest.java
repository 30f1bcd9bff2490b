/*
 * Plain JUnit tests, without Robolectric, of the RemoteControls model and of StreamQuality's
 * picture naming. controls() sets up one item "a" at revision 1 in dual subtitle mode, at 5_000 ms
 * of 60_000, and each test then drives the model through its methods and checks the row, panel,
 * focus and preview it reports. The expected step sizes and clamping come from the values
 * controls() passes to update().
 */
package io.lannolor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class RemoteControlsTest {
    private static RemoteControls controls(boolean playing, boolean seekable, boolean captions, boolean waiting, boolean retry) {
        RemoteControls model = new RemoteControls();
        // The last two arguments are the position and duration in ms that the seek preview starts
        // from and stays within.
        model.update("a", 1, true, playing, seekable, captions, waiting, retry, "dual", 5_000, 60_000);
        return model;
    }

    @Test public void streamQualityNamesThePicture() {
        // PQ at 3840×2160 is named 4K HDR; HLG keeps its own name in the badge.
        assertEquals("4K HDR", StreamQuality.picture(3840, 2160, "pq").badge);
        assertEquals("3840×2160 · HDR", StreamQuality.picture(3840, 2160, "pq").detail);
        assertEquals("1080p HLG", StreamQuality.picture(1920, 1080, "hlg").badge);
        assertEquals("1280×720 · SDR", StreamQuality.picture(1280, 720, "sdr").detail);
        assertEquals("480p", StreamQuality.picture(854, 480, "unknown").badge);
        // An unknown range leaves the range out of both the badge and the detail.
        assertEquals("854×480", StreamQuality.picture(854, 480, "unknown").detail);
        assertEquals("画质", StreamQuality.picture(0, 0, "pq").badge);
        // A zero size falls back to the generic badge and an empty detail.
        assertEquals("", StreamQuality.picture(0, 0, "pq").detail);
    }

    @Test public void theMainRowFollowsTheState() {
        RemoteControls seekable = controls(true, true, true, false, false);
        seekable.capabilities(true, List.of("auto", "1080"), "auto", StreamQuality.picture(0, 0, "unknown"), "hevc");
        List<String> row = seekable.choices();
        assertEquals(List.of("rewind", "pause", "forward", "subtitles", "quality", "library", "restart", "confirm"), row);
        // Left to right as TransportBar places them.
        for (int i = 1; i < row.size(); i++)
            assertTrue(row.get(i), TransportBar.xFor(row.get(i - 1), true) < TransportBar.xFor(row.get(i), true));
        assertEquals(List.of("play", "confirm"), controls(false, false, false, false, false).choices());
        // Waiting adds skipSubtitleWait between play and confirm; with retry also set, it becomes
        // retrySubtitle.
        assertEquals(List.of("play", "skipSubtitleWait", "confirm"), controls(false, false, false, true, false).choices());
        assertEquals(List.of("play", "retrySubtitle", "confirm"), controls(false, false, false, true, true).choices());
    }

    @Test public void selectActsOnEachPanel() {
        RemoteControls model = controls(true, false, true, false, false);
        model.capabilities(false, List.of("auto", "1080", "h264"), "1080", StreamQuality.picture(0, 0, "unknown"), "hevc");
        model.menu();
        assertEquals("pause", model.select());
        model.move(1);
        assertNull(model.select());
        assertEquals(2, model.panel);
        // Opening subtitles lands focus on the current mode, "dual".
        assertEquals("dual", model.choices().get(model.focus));
        model.move(1);
        assertEquals("zh", model.select());
        model.parent();
        assertEquals(1, model.panel);
        assertEquals("subtitles", model.choices().get(model.focus));
        model.move(1);
        assertNull(model.select());
        assertEquals(5, model.panel);
        // The quality panel opens focused on index 1, the current "1080" in the list.
        assertEquals(1, model.focus);
        model.move(1);
        model.move(1);
        assertEquals("h264", model.select());
        model.parent();
        assertEquals("quality", model.choices().get(model.focus));
        model.move(1);
        assertNull(model.select());
        // The item after quality opens the stop confirmation, focused on cancel.
        assertEquals(List.of("stop", "cancel"), model.choices());
        assertEquals(1, model.focus);
        assertNull(model.select());
        // Choosing cancel returns null and puts focus back on the main row's confirm.
        assertEquals("confirm", model.choices().get(model.focus));
        model.confirmStop();
        model.move(-1);
        model.move(-1);
        // After confirmStop, two steps left reach stop, and selecting it returns "stop".
        assertEquals("stop", model.select());
        assertEquals("字幕 · 双语", model.modeLabel());
    }

    @Test public void stepGrowsWhileHeldAndStaysInTheItem() {
        RemoteControls model = controls(true, true, false, false, false);
        model.step(-1, 0, 0);
        // A backward step from 5_000 ms is held at the start, giving 0.
        assertEquals(0, model.preview);
        model.closePanel();
        model.step(1, 0, 0);
        model.step(1, 1, 500);
        // Early steps add 10 s each: 5_000 → 15_000 → 25_000.
        assertEquals(25_000, model.preview);
        model.step(1, 2, 1_200);
        // Held longer, the step becomes 30 s: 25_000 → 55_000, still inside the 60 s item.
        assertEquals(55_000, model.preview);
        // Raised first because 115_000 would pass the 60_000 end set by controls().
        model.duration = 600_000;
        model.step(1, 3, 3_200);
        // A longer hold gives 60 s steps: 55_000 → 115_000.
        assertEquals(115_000, model.preview);
        model.step(1, 0, 9_000);
        // With the second argument back at 0, the step is 10 s again: 125_000.
        assertEquals(125_000, model.preview);
    }

    @Test public void updateDropsThePreviewForAnotherItemOrAStreamThatCannotSeek() {
        RemoteControls model = controls(true, true, false, false, false);
        model.step(1, 0, 0);
        model.update("a", 2, true, true, true, false, false, false, "dual", 6_000, 60_000);
        // A newer revision of the same item keeps the preview at 15_000.
        assertEquals(15_000, model.preview);
        model.update("b", 3, true, true, true, false, false, false, "dual", 6_000, 60_000);
        // Another item clears the preview to -1.
        assertEquals(-1, model.preview);
        model.step(1, 0, 0);
        model.update("b", 4, true, true, false, false, false, false, "dual", 6_000, 60_000);
        assertEquals(-1, model.preview);
        // A stream that cannot seek also clears the preview, and the row loses rewind and forward.
        assertEquals(List.of("pause", "confirm"), model.choices());
    }
}

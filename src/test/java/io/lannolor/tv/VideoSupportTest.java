/*
 * Unit tests pin the behaviour of VideoSupport's pure helpers: per-level frame-rate ceilings, the
 * video and HDR header strings, decoder-failure classification, transfer range names, and how Mode
 * picks and formats a best mode. Every test is independent and shares no state; Mode values come
 * from the helper below.
 */
package io.lannolor.tv;

import static android.media.MediaCodecInfo.CodecProfileLevel.*;
import static android.view.Display.HdrCapabilities.HDR_TYPE_HDR10;
import static android.view.Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS;
import static android.view.Display.HdrCapabilities.HDR_TYPE_HLG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VideoSupportTest {
    /**
     * Builds a Mode from one consider call, so mode(0, 0) gives a Mode the header tests treat as
     * unknown.
     */
    private static VideoSupport.Mode mode(int height, int fps) {
        VideoSupport.Mode mode = new VideoSupport.Mode();
        mode.consider(height, fps);
        return mode;
    }

    /**
     * A zero result means the level cannot carry that height at any rate, as with HEVC 4.1 at 2160
     * or AVC 3.1 at 1440.
     */
    @Test public void ceilingMapsLevelsToFrameRates() {
        assertEquals(60, VideoSupport.ceiling(true, HEVCMainTierLevel51, 2160));
        assertEquals(30, VideoSupport.ceiling(true, HEVCMainTierLevel5, 2160));
        assertEquals(0, VideoSupport.ceiling(true, HEVCMainTierLevel41, 2160));
        assertEquals(60, VideoSupport.ceiling(true, HEVCMainTierLevel41, 1080));
        assertEquals(30, VideoSupport.ceiling(false, AVCLevel41, 1080));
        assertEquals(60, VideoSupport.ceiling(false, AVCLevel42, 1080));
        assertEquals(25, VideoSupport.ceiling(false, AVCLevel3, 480));
        assertEquals(0, VideoSupport.ceiling(false, AVCLevel31, 1440));
    }

    /**
     * With the third argument false, an unknown hevc entry is written as "hevc=0"; with it true,
     * that entry is dropped. Unknown avc and screen entries are always left out, and all unknown
     * gives an empty string.
     */
    @Test public void videoHeaderLeavesOutWhatIsUnknown() {
        assertEquals("avc=1080@60,hevc=0,screen=2160@60",
            VideoSupport.videoHeader(mode(1080, 60), mode(0, 0), false, mode(2160, 60)));
        assertEquals("avc=1080@60,screen=2160@60",
            VideoSupport.videoHeader(mode(1080, 60), mode(0, 0), true, mode(2160, 60)));
        assertEquals("hevc=2160@30", VideoSupport.videoHeader(mode(0, 0), mode(2160, 30), true, mode(0, 0)));
        assertEquals("", VideoSupport.videoHeader(mode(0, 0), mode(0, 0), true, mode(0, 0)));
    }

    /**
     * The display refresh caps both rates: 59.94 still allows 60, 50 caps to 30, and 24 gives
     * "none". A zero third argument drops pq, and HDR10+ also counts as pq.
     */
    @Test public void hdrHeaderIsCappedByTheDisplay() {
        int[] both = {HDR_TYPE_HDR10, HDR_TYPE_HLG};
        assertEquals("pq30,hlg60", VideoSupport.hdrHeader(both, 59.94f, 30, 60));
        assertEquals("pq30,hlg30", VideoSupport.hdrHeader(both, 50f, 60, 60));
        assertEquals("none", VideoSupport.hdrHeader(both, 24f, 60, 60));
        assertEquals("none", VideoSupport.hdrHeader(null, 60f, 60, 60));
        assertEquals("pq60", VideoSupport.hdrHeader(new int[]{HDR_TYPE_HDR10_PLUS}, 60f, 60, 60));
        assertEquals("hlg60", VideoSupport.hdrHeader(both, 60f, 0, 60));
    }

    /**
     * Only codes 4001, 4003 and 4005 count, and only with an HEVC mime or a pq or hlg range. A
     * non-video or null mime never counts.
     */
    @Test public void decoderFailuresAreHevcOrHdrDecoderErrors() {
        assertTrue(VideoSupport.decoderFailed(4001, "video/hevc", "sdr"));
        assertTrue(VideoSupport.decoderFailed(4003, "video/avc", "pq"));
        assertTrue(VideoSupport.decoderFailed(4005, "video/avc", "hlg"));
        assertFalse(VideoSupport.decoderFailed(4001, "video/avc", "sdr"));
        assertFalse(VideoSupport.decoderFailed(4002, "video/hevc", "sdr"));
        assertFalse(VideoSupport.decoderFailed(4001, "audio/mp4a-latm", "pq"));
        assertFalse(VideoSupport.decoderFailed(4001, null, "pq"));
    }

    @Test public void rangeNamesTheTransfer() {
        assertEquals("sdr", VideoSupport.range(3));
        assertEquals("sdr", VideoSupport.range(10));
        assertEquals("pq", VideoSupport.range(6));
        assertEquals("hlg", VideoSupport.range(7));
        assertEquals("unknown", VideoSupport.range(1));
    }

    /**
     * Greater height beats a higher rate. A zero-rate mode is ignored. screen takes the shorter
     * side as height and rounds the rate, while 20 Hz yields "0".
     */
    @Test public void modeKeepsTheBestAndMatchesScreens() {
        VideoSupport.Mode best = mode(1080, 60);
        best.consider(2160, 30);
        best.consider(2160, 24);
        best.consider(4320, 0);
        assertEquals("2160@30", best.toString());
        VideoSupport.Mode screen = new VideoSupport.Mode();
        screen.screen(3840, 2160, 59.94f);
        assertEquals("2160@60", screen.toString());
        screen = new VideoSupport.Mode();
        screen.screen(1080, 1920, 23.976f);
        assertEquals("1080@24", screen.toString());
        screen = new VideoSupport.Mode();
        screen.screen(1920, 1080, 20f);
        assertEquals("0", screen.toString());
    }
}

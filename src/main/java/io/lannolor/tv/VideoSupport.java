/*
 * Builds header strings that describe which video streams the device can decode and show, and
 * sorts playback errors into decoder failures. The no-argument videoHeader scans the codec list
 * once, passing each hardware decoder through probe and probeCodec. These turn profile levels into
 * a frame-rate ceiling per resolution with ceiling, confirm it with decoderRate, and keep the best
 * results in the avc and hevc Mode fields and in pq and hlg. The screen part is rebuilt from the
 * Display on every call. hdrHeader reads pq and hlg, so it reports "none" until videoHeader has
 * probed at least once; the static overloads do the formatting from plain values.
 */
package io.lannolor.tv;

import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.view.Display;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;

import java.util.Locale;

final class VideoSupport {
    // TV modes, highest first.
    private static final int[][] SIZES = {{3840, 2160}, {2560, 1440}, {1920, 1080}, {1280, 720}, {854, 480}};
    /**
     * Highest first: decoderRate and Mode.screen both return the first rate that fits, so this
     * order makes them pick the highest one.
     */
    private static final int[] RATES = {60, 50, 30, 25, 24};

    private final Display display;
    private final Mode avc = new Mode();
    private final Mode hevc = new Mode();
    /**
     * Highest frame rate found for 2160-line PQ and HLG decoding, capped at 60 or 30; 0 means none
     * was found. Only probeCodec writes it.
     */
    private int pq;
    private int hlg;
    /**
     * Set only after the whole codec list has been walked; if building the list throws, the next
     * call probes again. A throw from a single codec still lets this become true.
     */
    private boolean probed;
    /**
     * Once set, this is never cleared, so one failed HEVC query hides the hevc field even if a
     * later decoder is probed without error.
     */
    private boolean hevcUnknown;

    VideoSupport(Display display) {
        this.display = display;
    }

    /**
     * Example: avc 1080@60, hevc with height 0 and hevcUnknown false, screen 2160@60 gives
     * "avc=1080@60,hevc=0,screen=2160@60"; with hevcUnknown true it gives
     * "avc=1080@60,screen=2160@60". If nothing is known the result is an empty string.
     */
    static String videoHeader(Mode avc, Mode hevc, boolean hevcUnknown, Mode screen) {
        String value = "";
        if (avc.height > 0) {
            value = "avc=" + avc;
        }
        // An unknown HEVC capability is left out rather than reported as 0.
        if (hevc.height > 0 || !hevcUnknown) {
            value = append(value, "hevc=" + hevc);
        }
        if (screen.height > 0) {
            value = append(value, "screen=" + screen);
        }
        return value;
    }

    String videoHeader() {
        if (!probed) {
            try {
                for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                    try {
                        probe(codec);
                    } catch (RuntimeException ex) {
                        // A throw cannot be tied to a MIME type here, so it marks HEVC unknown
                        // even for an AVC-only codec.
                        hevcUnknown = true;
                    }
                }
                probed = true;
            } catch (RuntimeException ex) {
                hevcUnknown = true;
            }
        }

        // Fresh on every call, so a change in the display's modes shows up without probing the
        // codecs again.
        Mode screen = new Mode();
        try {
            if (display != null && display.isValid()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Every supported mode is fed in and Mode.consider keeps the best one, so the
                    // result is the highest resolution, then the highest rate, over all modes.
                    for (Display.Mode mode : display.getSupportedModes()) {
                        screen.screen(mode.getPhysicalWidth(), mode.getPhysicalHeight(), mode.getRefreshRate());
                    }
                } else {
                    Point size = new Point();
                    display.getRealSize(size);
                    screen.screen(size.x, size.y, display.getRefreshRate());
                }
            }
        } catch (RuntimeException ex) {
            // Screen capabilities are advisory.
        }
        return videoHeader(avc, hevc, hevcUnknown, screen);
    }

    /**
     * The refresh rate comes from the active mode, not the best supported one. From API 34 the HDR
     * types are read per mode, and before that from the display as a whole.
     */
    String hdrHeader() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || display == null) {
            return "none";
        }
        try {
            if (!display.isValid()) {
                return "none";
            }
            Display.Mode mode = display.getMode();
            int[] types;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                types = mode.getSupportedHdrTypes();
            } else {
                types = display.getHdrCapabilities().getSupportedHdrTypes();
            }
            return hdrHeader(types, mode.getRefreshRate(), pq, hlg);
        } catch (RuntimeException ex) {
            return "none";
        }
    }

    static String hdrHeader(int[] types, float refreshRate, int pq, int hlg) {
        // The display rate caps the result: 59.94 gives 60 and 50 gives 30. Anything below 29.9,
        // such as 24, gives "none" whatever the decoder can do.
        int screen = refreshRate >= 59.9f ? 60 : refreshRate >= 29.9f ? 30 : 0;
        if (types == null || screen == 0) {
            return "none";
        }
        boolean hdr10 = false;
        boolean hlgDisplay = false;
        for (int type : types) {
            // An HDR10+ display counts as able to show PQ.
            hdr10 |= type == Display.HdrCapabilities.HDR_TYPE_HDR10
                    || type == Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS;
            hlgDisplay |= type == Display.HdrCapabilities.HDR_TYPE_HLG;
        }

        String value = "";
        if (hdr10 && pq > 0) {
            // Example: HDR10 and HLG types at 60 Hz with pq 30 and hlg 60 give "pq30,hlg60".
            value = "pq" + Math.min(screen, pq);
        }
        if (hlgDisplay && hlg > 0) {
            value = append(value, "hlg" + Math.min(screen, hlg));
        }
        return value.isEmpty() ? "none" : value;
    }

    private void probe(MediaCodecInfo codec) {
        if (codec.isEncoder()) {
            return;
        }
        // From API 29 the codec reports whether it runs in software. Before that, decoders are
        // skipped by their name prefix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!codec.isHardwareAccelerated() || codec.isSoftwareOnly()) {
                return;
            }
        } else {
            String name = codec.getName().toLowerCase(Locale.ROOT);
            if (name.startsWith("omx.google.") || name.startsWith("omx.ffmpeg.")
                    || name.startsWith("c2.android.") || name.startsWith("c2.google.")) {
                return;
            }
        }

        for (String type : codec.getSupportedTypes()) {
            boolean hevc = "video/hevc".equalsIgnoreCase(type);
            if (!hevc && !"video/avc".equalsIgnoreCase(type)) {
                continue;
            }
            try {
                probeCodec(hevc, codec.getCapabilitiesForType(type));
            } catch (RuntimeException ex) {
                // A failed AVC query is dropped without effect; only HEVC failures mark the
                // capability unknown.
                if (hevc) {
                    hevcUnknown = true;
                }
            }
        }
    }

    private void probeCodec(boolean hevcStream, MediaCodecInfo.CodecCapabilities capabilities) {
        int limit = 0;
        int limit10 = 0;
        int limitHdr = 0;
        // For HEVC, Main, Main10 and HDR10 levels are kept apart because Main decides the SDR
        // result and the others decide pq and hlg. For AVC only High and Constrained High count.
        for (MediaCodecInfo.CodecProfileLevel profile : capabilities.profileLevels) {
            if (hevcStream) {
                if (profile.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10) {
                    limit10 = Math.max(limit10, profile.level);
                } else if (profile.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10
                        || profile.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus) {
                    limitHdr = Math.max(limitHdr, profile.level);
                } else if (profile.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain) {
                    limit = Math.max(limit, profile.level);
                }
            } else if (profile.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                    || profile.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh) {
                limit = Math.max(limit, profile.level);
            }
        }

        // A decoder that lists only Main10 or HDR profiles still gets an SDR result from the
        // higher of those levels.
        if (limit == 0) {
            limit = Math.max(limit10, limitHdr);
        }
        if (limit == 0) {
            // An HEVC decoder that lists no profiles at all is unknown, but one that lists only
            // profiles not counted here is simply skipped.
            if (hevcStream && capabilities.profileLevels.length == 0) {
                hevcUnknown = true;
            }
            return;
        }

        MediaCodecInfo.VideoCapabilities video = capabilities.getVideoCapabilities();
        // Sizes are tried highest first and the loop stops at the first one that gives a rate.
        // Example: HEVC Main at level 5 gives a ceiling of 30 at 2160, and if the decoder accepts
        // 3840x2160 at 30, hevc gets 2160@30 and smaller sizes are not tried.
        for (int[] size : SIZES) {
            int height = size[1];
            int rate = ceiling(hevcStream, limit, height);
            if (rate == 0) {
                continue;
            }
            rate = decoderRate(video, size[0], height, rate);
            if (rate == 0) {
                continue;
            }
            if (hevcStream) {
                hevc.consider(height, rate);
            } else {
                avc.consider(height, rate);
            }
            if (hevcStream && height == 2160 && rate >= 30) {
                int screen = rate >= 60 ? 60 : 30;
                // PQ prefers the HDR10 level and falls back to Main10, while HLG does the reverse.
                // Example: rate 60, no HDR10 level and Main10 at level 5 gives ceiling 30, so pq
                // becomes at least 30. If both levels are 0, ceiling returns 0 and nothing rises.
                pq = Math.max(pq, Math.min(screen, ceiling(true, limitHdr > 0 ? limitHdr : limit10, height)));
                hlg = Math.max(hlg, Math.min(screen, ceiling(true, limit10 > 0 ? limit10 : limitHdr, height)));
            }
            return;
        }
    }

    /**
     * Returns the highest entry in RATES that is at or below the ceiling and that the codec
     * accepts for this size, or 0 if none. From API 29, a non-empty list of performance points
     * must also cover the size and rate. Example: a ceiling of 30 tries 30, then 25, then 24.
     */
    private static int decoderRate(MediaCodecInfo.VideoCapabilities video, int width, int height, int ceiling) {
        for (int rate : RATES) {
            if (rate > ceiling || !video.areSizeAndRateSupported(width, height, rate)) {
                continue;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                var points = video.getSupportedPerformancePoints();
                if (points != null && !points.isEmpty()) {
                    var target = new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, rate);
                    boolean covered = false;
                    for (var point : points) {
                        if (point.covers(target)) {
                            covered = true;
                            break;
                        }
                    }
                    if (!covered) {
                        continue;
                    }
                }
            }
            return rate;
        }
        return 0;
    }

    static String range(int colorTransfer) {
        if (colorTransfer == C.COLOR_TRANSFER_SRGB || colorTransfer == C.COLOR_TRANSFER_SDR
                || colorTransfer == C.COLOR_TRANSFER_GAMMA_2_2) {
            return "sdr";
        }
        if (colorTransfer == C.COLOR_TRANSFER_ST2084) {
            return "pq";
        }
        if (colorTransfer == C.COLOR_TRANSFER_HLG) {
            return "hlg";
        }
        return "unknown";
    }

    /**
     * Returns false for any non-video MIME type, and for non-HEVC video that is not PQ or HLG. For
     * example "video/avc" with "sdr" is never a decoder failure, whatever the error code.
     */
    static boolean decoderFailed(int errorCode, String mime, String range) {
        if (mime == null || !mime.startsWith("video/")) {
            return false;
        }
        if (!"video/hevc".equals(mime) && !"pq".equals(range) && !"hlg".equals(range)) {
            return false;
        }
        return errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
                || errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
                || errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED;
    }

    /**
     * Maps a level to the highest frame rate, 60, 30 or 0, at a given height; heights other than
     * 2160, 1440, 1080 and 720 use the last branch. The >= tests rely on each family's level
     * constants rising with the level. Example: AVC level 4.1 at 1080 is at least level 4 but
     * below 4.2, so it gives 30.
     */
    static int ceiling(boolean hevc, int level, int height) {
        if (hevc) {
            if (height == 2160) {
                return level >= MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51 ? 60
                        : level >= MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel5 ? 30 : 0;
            }
            if (height == 1440) {
                return level >= MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel5 ? 60 : 0;
            }
            if (height == 1080) {
                return level >= MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41 ? 60
                        : level >= MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4 ? 30 : 0;
            }
            if (height == 720) {
                return level >= MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4 ? 60
                        : level >= MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel31 ? 30 : 0;
            }
            return level >= MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel31 ? 60
                    : level >= MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel3 ? 30 : 0;
        }

        if (height == 2160) {
            return level >= MediaCodecInfo.CodecProfileLevel.AVCLevel52 ? 60
                    : level >= MediaCodecInfo.CodecProfileLevel.AVCLevel51 ? 30 : 0;
        }
        if (height == 1440) {
            return level >= MediaCodecInfo.CodecProfileLevel.AVCLevel51 ? 60
                    : level >= MediaCodecInfo.CodecProfileLevel.AVCLevel5 ? 30 : 0;
        }
        if (height == 1080) {
            return level >= MediaCodecInfo.CodecProfileLevel.AVCLevel42 ? 60
                    : level >= MediaCodecInfo.CodecProfileLevel.AVCLevel4 ? 30 : 0;
        }
        if (height == 720) {
            return level >= MediaCodecInfo.CodecProfileLevel.AVCLevel32 ? 60
                    : level >= MediaCodecInfo.CodecProfileLevel.AVCLevel31 ? 30 : 0;
        }
        return level >= MediaCodecInfo.CodecProfileLevel.AVCLevel31 ? 60
                : level >= MediaCodecInfo.CodecProfileLevel.AVCLevel3 ? 25 : 0;
    }

    private static String append(String value, String field) {
        return value.isEmpty() ? field : value + "," + field;
    }

    /**
     * The best height and frame rate seen so far; a height of 0 means nothing has been found.
     */
    static final class Mode {
        int height;
        int fps;

        void consider(int height, int fps) {
            // A greater height always wins; at the same height only a higher fps wins, and fps 0
            // is ignored. Example: 1080@60, then 2160@30, then 2160@24 leaves 2160@30.
            if (fps > 0 && (height > this.height || height == this.height && fps > this.fps)) {
                this.height = height;
                this.fps = fps;
            }
        }

        /**
         * Max and min make portrait and landscape sizes match the same entry. The first size that
         * fits is matched to the highest rate within 0.1 of the refresh rate, so 3840x2160 at
         * 59.94 gives 2160@60 and 1920x1080 at 23.976 gives 1080@24. A refresh below 23.9 matches
         * no rate at any size, so nothing is recorded.
         */
        void screen(int width, int height, float refresh) {
            for (int[] size : SIZES) {
                if (Math.max(width, height) < size[0] || Math.min(width, height) < size[1]) {
                    continue;
                }
                for (int rate : RATES) {
                    if (refresh >= rate - 0.1f) {
                        consider(size[1], rate);
                        return;
                    }
                }
            }
        }

        @Override
        public String toString() {
            return height == 0 ? "0" : height + "@" + fps;
        }
    }
}

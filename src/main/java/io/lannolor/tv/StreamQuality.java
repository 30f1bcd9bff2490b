/*
 * Describes the picture that is being shown, for the quality button and the status line. badge
 * is the short form, such as "4K HDR" or "1080p", and detail the long one, such as
 * "1920×1080 · SDR". Without a known size the badge is the button's plain name and detail is
 * empty, which TransportBar reads as "nothing to report".
 */
package io.lannolor.tv;

final class StreamQuality {
    final String badge;
    final String detail;

    private StreamQuality(String badge, String detail) {
        this.badge = badge;
        this.detail = detail;
    }

    /**
     * range is VideoSupport.range's "sdr", "pq", "hlg" or "unknown". For example 3840x2160 with
     * "pq" gives "4K HDR" and "3840×2160 · HDR", and 1280x720 with "unknown" gives "720p" and
     * "1280×720".
     */
    static StreamQuality picture(int width, int height, String range) {
        if (width <= 0 || height <= 0) return new StreamQuality("画质", "");
        String size = height >= 2160 ? "4K" : height >= 1440 ? "1440p" : height >= 1080 ? "1080p"
            : height >= 720 ? "720p" : height + "p";
        String dynamic = "pq".equals(range) ? "HDR" : "hlg".equals(range) ? "HLG"
            : "sdr".equals(range) ? "SDR" : "";
        return new StreamQuality(dynamic.isEmpty() || dynamic.equals("SDR") ? size : size + " " + dynamic,
            width + "×" + height + (dynamic.isEmpty() ? "" : " · " + dynamic));
    }
}

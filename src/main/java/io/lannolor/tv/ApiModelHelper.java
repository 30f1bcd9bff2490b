/*
 * Wraps Activity.getDisplay and the PerformancePoint constructor with no added logic; MainActivity
 * calls defaultDisplay only on API 30 and later.
 */
package io.lannolor.tv;

import android.media.MediaCodecInfo;
import android.view.Display;

/** Isolates newer platform APIs so they are only loaded on devices that provide them. */
final class ApiModelHelper {
    private ApiModelHelper() { }

    static Display defaultDisplay(MainActivity activity) {
        return activity.getDisplay();
    }

    static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int width, int height, int fps) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, fps);
    }
}

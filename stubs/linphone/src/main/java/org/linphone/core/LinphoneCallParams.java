/*
 * Stand-in for the Linphone SDK (stubs/linphone, see README.md): not Linphone's code, only the
 * members that this project calls, doing their work in memory.
 */
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class LinphoneCallParams {
    boolean video;
    boolean lowBandwidth;
    final Map<String, String> headers = new HashMap<>();

    LinphoneCallParams copy() {
        LinphoneCallParams copy = new LinphoneCallParams();
        copy.video = video;
        copy.lowBandwidth = lowBandwidth;
        copy.headers.putAll(headers);
        return copy;
    }

    public boolean getVideoEnabled() {
        return video;
    }

    public void setVideoEnabled(boolean enable) {
        video = enable;
    }

    /** In low-bandwidth mode the engine drops video. */
    public void enableLowBandwidth(boolean enable) {
        lowBandwidth = enable;
    }

    public boolean isLowBandwidthEnabled() {
        return lowBandwidth;
    }

    public String getCustomHeader(String name) {
        return headers.get(name);
    }
}

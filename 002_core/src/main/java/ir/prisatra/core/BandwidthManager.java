/*
 * Lazily created singleton that turns video on in call parameters unless they have low bandwidth
 * enabled.
 */
package ir.prisatra.core;

import android.support.annotation.NonNull;

import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;

/**
 * Video goes into call params only when they are not low bandwidth.
 */
final class BandwidthManager {
    private static BandwidthManager sInstance;

    private BandwidthManager() {
    }

    @NonNull
    static synchronized BandwidthManager getInstance() {
        if (sInstance == null) {
            sInstance = new BandwidthManager();
        }
        return sInstance;
    }

    /**
     * This only ever switches video on. With low bandwidth enabled, the params keep whatever video
     * setting they already had, and lc is not read.
     */
    void updateWithProfileSettings(LinphoneCore lc, LinphoneCallParams params) {
        if (!params.isLowBandwidthEnabled()) {
            params.setVideoEnabled(true);
        }
    }
}

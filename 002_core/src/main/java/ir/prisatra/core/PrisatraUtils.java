/*
 * Static helpers shared by the core code. They cover percent-encoding for text sent over SIP,
 * building a full SIP address on the default account's domain, and picking the current incoming or
 * outgoing call from the core's list. They also judge whether the network is fast enough, keep a
 * per-install device UUID and compute an MD5 hex digest.
 */
package ir.prisatra.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

final class PrisatraUtils {

    private PrisatraUtils() {
    }

    /**
     * UTF-8 percent-encoding, so that SIP user names and message bodies carry any text; null stays
     * null.
     */
    @Nullable
    static String encode(@Nullable String text) {
        try {
            // URLEncoder writes a space as "+", so "hello world" becomes "hello+world"; decode
            // turns "+" back into a space.
            return text == null ? null : URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    static String decode(@Nullable String text) {
        try {
            // URLDecoder throws IllegalArgumentException on a broken % sequence, such as a
            // trailing "%4".
            return text == null ? null : URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** sip:username@domain, on the domain of the default account. */
    @NonNull
    static String getFullAddressFromUsername(@NonNull String username) {
        // Needs a started manager and a default account. The username is inserted as given,
        // without encoding.
        return "sip:" + username + "@" + PrisatraManager.getLc().getDefaultProxyConfig().getDomain();
    }

    @Nullable
    static LinphoneCall findCurrentIncomingCall(@NonNull LinphoneCore lc) {
        // Returns the first call in the core's list that is in IncomingReceived. A call already
        // past that state, such as one in early media, is not found.
        for (LinphoneCall call : lc.getCalls()) {
            if (call.getState() == LinphoneCall.State.IncomingReceived) {
                return call;
            }
        }
        return null;
    }

    @Nullable
    static LinphoneCall findCurrentOutgoingCall(@NonNull LinphoneCore lc) {
        for (LinphoneCall call : lc.getCalls()) {
            LinphoneCall.State state = call.getState();
            // Only the four states before an outgoing call is connected count, and the first match
            // in list order wins.
            if (state == LinphoneCall.State.OutgoingInit || state == LinphoneCall.State.OutgoingProgress
                    || state == LinphoneCall.State.OutgoingRinging || state == LinphoneCall.State.OutgoingEarlyMedia) {
                return call;
            }
        }
        return null;
    }

    /** Connected on Wi-Fi, or on a mobile network of 3G or better. */
    static boolean isHighBandwidthConnection(@NonNull Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Any connected network that is not mobile counts as high bandwidth.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            // These 2G-era and unknown subtypes are low bandwidth. Every other mobile subtype,
            // such as UMTS or LTE, is high.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return true;
        }
    }

    static final class DeviceUUIDUtility {
        private static final String PREFS = "prisatra_device";
        private static final String KEY_UUID = "device_uuid";

        /** A UUID made once and kept in SharedPreferences. */
        @NonNull
        static synchronized UUID getDeviceUUID(@NonNull Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String uuid = prefs.getString(KEY_UUID, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so the next call reads this value.
                prefs.edit().putString(KEY_UUID, uuid).apply();
            }
            return UUID.fromString(uuid);
        }
    }

    static final class HashUtility {

        /** Lowercase hex MD5 of the UTF-8 bytes. */
        @NonNull
        static String getMd5(@NonNull String text) {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
                // BigInteger(1, digest) reads the bytes as a positive number, and %032x pads with
                // zeros. A digest that starts with a zero byte therefore still gives all 32 hex
                // digits.
                return String.format("%032x", new BigInteger(1, digest));
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

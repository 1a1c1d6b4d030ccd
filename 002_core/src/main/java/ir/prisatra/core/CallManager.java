/*
 * Single entry point for placing and controlling calls on the shared Linphone core obtained from
 * PrisatraManager.getLc. Outgoing calls flow from newOutgoingVoiceCall or newOutgoingVideoCall
 * through call, which encodes and normalizes the destination, into inviteAddress, which builds
 * parameters adjusted by BandwidthManager profile settings. Package-private helpers let
 * CallOperationsImpl accept calls and renegotiate video on the core's current call, and lookups
 * map Linphone calls back to the wrappers kept by CallCoreImpl. Microphone, speaker and DTMF
 * settings act on the core as a whole, not on a single call.
 */
package ir.prisatra.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.Version;

public final class CallManager {

    private static final String TAG = CallManager.class.getName();

    private static CallManager sInstance = null;

    private CallManager() {

    }

    @NonNull
    public static synchronized CallManager getInstance() {
        if (sInstance == null) {
            sInstance = new CallManager();
        }
        return sInstance;
    }

    /**
     * Listeners are stored by PrisatraManager; this class only forwards them.
     */
    public void addCallListener(@NonNull CallListener callListener) {
        PrisatraManager.addCallListener(callListener);
    }

    public void removeCallListener(@NonNull CallListener callListener) {
        PrisatraManager.removeCallListener(callListener);
    }

    /**
     * Throws IllegalArgumentException only when the destination cannot be parsed; other failures,
     * such as no network, are only logged.
     */
    public void newOutgoingVoiceCall(@NonNull String destination) throws IllegalArgumentException {
        call(destination, false);
    }

    public void newOutgoingVideoCall(@NonNull String destination) throws IllegalArgumentException {
        call(destination, true);
    }

    public int getTotalCalls() {
        // Counts from the core, not from the CallCoreImpl map, so the two can differ until
        // updateCallsList runs.
        if (PrisatraManager.getLc().getCalls() != null) {
            return PrisatraManager.getLc().getCallsNb();
        } else {
            return 0;
        }
    }

    public void enableMic(boolean enable) {
        // The core's API takes a mute flag, so the argument is inverted: enableMic(true) unmutes.
        PrisatraManager.getLc().muteMic(!enable);
    }

    public boolean isMicEnabled() {
        return !PrisatraManager.getLc().isMicMuted();
    }

    public void enableSpeaker(boolean enable) {
        PrisatraManager.getLc().enableSpeaker(enable);
    }

    public boolean isSpeakerEnabled() {
        return PrisatraManager.getLc().isSpeakerEnabled();
    }

    public boolean isVideoCallCapable() {
        return Version.isVideoCapable();
    }

    public boolean isHDVideoCapable() {
        return Version.isHDVideoCapable();
    }

    public void sendDTMF(char dtmf, boolean isRFC2833Enabled) {
        // Exactly one DTMF method is active: true sends RFC 2833 RTP events and false sends SIP
        // INFO. Both flags are core-wide and stay set for later tones.
        PrisatraManager.getLc().setUseRfc2833ForDtmfs(isRFC2833Enabled);
        PrisatraManager.getLc().setUseSipInfoForDtmfs(!isRFC2833Enabled);
        PrisatraManager.getLc().sendDtmf(dtmf);
    }

    public void playNumPadSound(char key, int duration) {
        // Only plays the tone through the core; nothing here sends it to the remote party.
        PrisatraManager.getLc().playDtmf(key, duration);
    }

    @NonNull
    public List<Call> getCalls() {
        return CallCoreImpl.getCalls();
    }

    @Nullable
    public Call findCall(@NonNull String destination) {
        // Matches the decoded remote user name with exact, case-sensitive equality and returns the
        // first hit in the map's iteration order.
        List<Call> calls = getCalls();
        for (Call call : calls) {
            if (call.getCallInfo().getCallerId().equals(destination)) {
                return call;
            }
        }
        return null;
    }

    @Nullable
    public Call findCurrentIncomingCall() {
        // The Linphone call found by PrisatraUtils is mapped back to its wrapper; the result is
        // null when there is no such call or it was never wrapped.
        LinphoneCall incomingCall = PrisatraUtils.findCurrentIncomingCall(PrisatraManager.getLc());
        return CallCoreImpl.getCall(incomingCall);
    }

    @Nullable
    public Call findCurrentOutgoingCall() {
        LinphoneCall outgoingCall = PrisatraUtils.findCurrentOutgoingCall(PrisatraManager.getLc());
        return CallCoreImpl.getCall(outgoingCall);
    }

    void inviteAddress(LinphoneAddress lAddress, boolean withVideo,
                       boolean lowBandwidth) throws LinphoneCoreException {
        LinphoneCore lc = PrisatraManager.getLc();
        LinphoneCallParams params = lc.createCallParams(null);
        // Profile settings are applied before the video decision so BandwidthManager can turn
        // video off; video is then on only if the caller asked for it and the profile left it on.
        // Example: withVideo true but the profile disabled video gives an audio-only invite.
        bm().updateWithProfileSettings(lc, params);

        if (withVideo && params.getVideoEnabled()) {
            params.setVideoEnabled(true);
        } else {
            params.setVideoEnabled(false);
        }
        // Low bandwidth is only ever switched on here, never explicitly off, so the parameters'
        // default applies otherwise.
        if (lowBandwidth) {
            params.enableLowBandwidth(true);
            Logger.d(TAG, "Low bandwidth enabled in call params");
        }
        lc.inviteAddressWithParams(lAddress, params);
    }

    /**
     * Returns true only when an update is actually sent: the current call must have video off in
     * its own parameters and on after BandwidthManager applies the profile.
     */
    boolean reInviteWithVideo() {
        Logger.w(TAG, "Re inviting video ...");
        LinphoneCore lc = PrisatraManager.getLc();
        LinphoneCall lCall = lc.getCurrentCall();

        if (lCall == null) {
            Logger.e(TAG, "Trying to reInvite with video while not in call: doing nothing");
            return false;
        }
        LinphoneCallParams params = lc.createCallParams(lCall);
        if (params.getVideoEnabled()) {
            Logger.w(TAG, "Re inviting video : this call is already video call");
            return false;
        }
        Logger.w(TAG, "Re inviting video : start inviting");
        bm().updateWithProfileSettings(lc, params);

        if (!params.getVideoEnabled()) {
            Logger.w(TAG, "Re inviting video : can not invite video call , because of low bandwidth");
            return false;
        } else {
            Logger.w(TAG, "Re inviting video : invite video call , bandwidth is ok");
            lc.updateCall(lCall, params);
            return true;
        }
    }

    /**
     * Renegotiates only the core's current call, with parameters refreshed from the bandwidth
     * profile.
     */
    void reInvite() {
        LinphoneCore lc = PrisatraManager.getLc();

        LinphoneCall lCall = lc.getCurrentCall();
        if (lCall == null) {
            Logger.e(TAG, "Trying to reInvite while not in call: doing nothing");
            return;
        }

        LinphoneCallParams params = lc.createCallParams(lCall);
        bm().updateWithProfileSettings(lc, params);
        lc.updateCall(lCall, params);
    }

    void updateCall() {
        LinphoneCore lc = PrisatraManager.getLc();
        LinphoneCall lCall = lc.getCurrentCall();
        if (lCall == null) {
            Logger.e(TAG, "Trying to updateCall while not in call: doing nothing");
            return;
        }
        LinphoneCallParams params = lc.createCallParams(lCall);
        bm().updateWithProfileSettings(lc, params);
        lc.updateCall(lCall, null);
    }

    /**
     * Turns the core's checked exception into a false result, so callers such as
     * CallOperationsImpl.acceptCall get a plain boolean.
     */
    boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
        LinphoneCore lc = PrisatraManager.getLc();
        try {
            lc.acceptCallWithParams(call, params);
            return true;
        } catch (LinphoneCoreException e) {
            Log.i(e, "Accept call failed");
            return false;
        }
    }

    /**
     * Accepts only the core's current call, and only while an incoming invite is pending; a core
     * exception propagates to the caller.
     */
    boolean acceptCallIfIncomingPending() throws LinphoneCoreException {
        LinphoneCore lc = PrisatraManager.getLc();
        if (lc.isInComingInvitePending()) {
            lc.acceptCall(lc.getCurrentCall());
            return true;
        }
        return false;
    }

    /**
     * The destination goes through three steps before parsing: encoding, expansion to a full
     * address, then phone-number normalization by the default proxy when one exists. A call to the
     * account's own identity returns silently with no invite.
     */
    private void call(String destination, boolean withVideo) throws IllegalArgumentException {
        destination = PrisatraUtils.encode(destination);
        Logger.i(TAG, "New outgoing call to : " + destination);
        destination = PrisatraUtils.getFullAddressFromUsername(destination);
        LinphoneProxyConfig lpc = PrisatraManager.getLc().getDefaultProxyConfig();
        if (lpc != null) {
            destination = lpc.normalizePhoneNumber(destination);
        }
        Logger.i(TAG, "Normalized destination : " + destination);
        LinphoneAddress lAddress;
        try {
            lAddress = PrisatraManager.getLc().interpretUrl(destination);
            // If proxy config is not null check if we are trying to call ourself
            if (lpc != null && lAddress.asStringUriOnly().equals(lpc.getIdentity())) {
                return;
            }
        } catch (LinphoneCoreException e) {
            Logger.e(TAG, "Destination is not valid for new outgoing call", e);
            // Becomes the IllegalArgumentException that the public newOutgoing methods declare.
            throw new IllegalArgumentException("Destination is not valid for new outgoing call");
        }
        // Bandwidth is judged from the device connection at dial time and passed on as the
        // low-bandwidth flag.
        boolean isLowBandwidthConnection = !PrisatraUtils.isHighBandwidthConnection(PrisatraManager
                .getInstance().getContext());
        Logger.i("TAG", "Low bandwidth connection is >>" + isLowBandwidthConnection + "<< on call inviting");
        // When the core reports no network, or the invite itself fails, the call is dropped with
        // only a log entry and no exception reaches the caller.
        if (PrisatraManager.getLc().isNetworkReachable()) {
            try {
                CallManager.getInstance().inviteAddress(lAddress, withVideo, isLowBandwidthConnection);
            } catch (LinphoneCoreException e) {
                Logger.e(TAG, "Error on calling", e);
            }
        } else {
            Logger.e(TAG, "Internet is not available.");
        }
    }

    private void enableCamera(LinphoneCall call, boolean enable) {
        if (call != null) {
            call.enableCamera(enable);
        }
    }

    /**
     * Flips the camera state on the core's current call and returns the new state, or false when
     * not in a call.
     */
    private boolean toggleEnableCamera() {
        if (PrisatraManager.getLc().isIncall()) {
            boolean enabled = !PrisatraManager.getLc().getCurrentCall().cameraEnabled();
            enableCamera(PrisatraManager.getLc().getCurrentCall(), enabled);
            return enabled;
        }
        return false;
    }

    private BandwidthManager bm() {
        return BandwidthManager.getInstance();
    }
}

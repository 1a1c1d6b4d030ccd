/*
 * Carries out the CallOperations actions on the LinphoneCall held by its CallCoreImpl, forwarding
 * most of them to the shared core from PrisatraManager.getLc and video renegotiation to
 * CallManager. Each action first checks that the wrapped call is present and, except addVideo,
 * returns false or does nothing when it is missing. Boolean results mostly mean the request was
 * handed to the core, not that the call has already changed state.
 */
package ir.prisatra.core;

import android.support.annotation.NonNull;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCoreException;

class CallOperationsImpl implements CallOperations {

    private static final String TAG = CallOperationsImpl.class.getName();

    private CallCoreImpl callCore;

    CallOperationsImpl(@NonNull CallCoreImpl callCore) {
        this.callCore = callCore;
    }

    @Override
    public boolean terminateCall() {
        if (callCore.getLinphoneCall() != null) {
            PrisatraManager.getLc().terminateCall(callCore.getLinphoneCall());
            return true;
        } else {
            Logger.e(TAG, "Current call is null !");
            return false;
        }
    }

    @Override
    public boolean acceptCall() {
        LinphoneCall call;
        if ((call = callCore.getLinphoneCall()) != null) {
            // Starts from parameters created for this call, then sets low bandwidth from the
            // current connection either way: unlike inviteAddress, a high-bandwidth connection
            // explicitly turns it off.
            LinphoneCallParams params = PrisatraManager.getLc().createCallParams(call);
            boolean isLowBandwidthConnection = !PrisatraUtils.isHighBandwidthConnection(PrisatraManager
                    .getInstance().getContext());
            Logger.i(TAG, "Low bandwidth connection is >>" + isLowBandwidthConnection + "<< on call accepting");
            if (params != null) {
                params.enableLowBandwidth(isLowBandwidthConnection);
            } else {
                Logger.e(TAG, "Could not create call params for call");
            }
            // Short-circuits so acceptCallWithParams is never called with null parameters; a core
            // failure there also yields false.
            return params != null && CallManager.getInstance().acceptCallWithParams(call, params);
        } else {
            return false;
        }
    }

    @Override
    public boolean pauseCall() {
        if (callCore.getLinphoneCall() != null) {
            PrisatraManager.getLc().pauseCall(callCore.getLinphoneCall());
            return true;
        } else {
            Logger.e(TAG, "Current call is null , could not pause the call !");
            return false;
        }
    }

    @Override
    public boolean resumeCall() {
        if (callCore.getLinphoneCall() != null) {
            PrisatraManager.getLc().resumeCall(callCore.getLinphoneCall());
            return true;
        } else {
            Logger.e(TAG, "Current call is null , could not resume the call !");
            return false;
        }
    }

    @Override
    public boolean addVideo() throws NullPointerException {
        LinphoneCall call;
        if ((call = callCore.getLinphoneCall()) != null) {
            // The camera is enabled on this call before asking CallManager, and stays enabled if
            // the re-invite is declined; the re-invite targets the core's current call, which is
            // this call only when it is the current one.
            call.enableCamera(true);
            return CallManager.getInstance().reInviteWithVideo();
        } else {
            // Unlike the other actions, a missing call is reported by exception instead of a false
            // result.
            throw new NullPointerException("Current call is null , could not add video.");
        }
    }

    @Override
    public void acceptCallUpdate(boolean accept) {
        LinphoneCall call = callCore.getLinphoneCall();

        if (call == null) {
            return;
        }

        LinphoneCallParams params = PrisatraManager.getLc().createCallParams(call);
        // Accepting enables video in the answer parameters and on the core with both flags true;
        // declining sends the parameters created for the call without changing them.
        if (accept) {
            params.setVideoEnabled(true);
            PrisatraManager.getLc().enableVideo(true, true);
        }

        try {
            // A failed accept is only logged, so the caller cannot tell it apart from success.
            PrisatraManager.getLc().acceptCallUpdate(call, params);
        } catch (LinphoneCoreException e) {
            Logger.e(TAG, "Could not accept call update", e);
        }
    }

    @Override
    public void startRequestVideo() {
        LinphoneCall call = callCore.getLinphoneCall();
        if (call == null) {
            return;
        }
        // Video is requested only when the remote parameters exist and do not report low
        // bandwidth; otherwise nothing is sent. The null check above keeps addVideo from throwing
        // here, and its result is not passed on.
        if (call.getRemoteParams() != null && !call.getRemoteParams().isLowBandwidthEnabled()) {
            Logger.w(TAG, "Start request video : bandwidth seems good ?");
            addVideo();
        } else {
            Logger.w(TAG, "Start request video : bandwidth maybe is low");
        }
    }

    @Override
    public void cancelRequestVideo() {
        LinphoneCall call = callCore.getLinphoneCall();
        if (call == null) {
            return;
        }
        LinphoneCallParams params = PrisatraManager.getLc().createCallParams(call);
        // Turns video off in parameters created from the call and sends them as an update.
        params.setVideoEnabled(false);
        PrisatraManager.getLc().updateCall(call, params);
    }
}

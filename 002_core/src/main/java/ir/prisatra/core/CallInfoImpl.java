/*
 * Answers every CallInfo query live from the wrapped LinphoneCall, so values change as the call
 * progresses instead of being captured when the wrapper is created. Address parts go through
 * PrisatraUtils.decode, headers come from the remote side's parameters, and attached data is
 * stored on the LinphoneCall itself.
 */
package ir.prisatra.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.linphone.core.Reason;

class CallInfoImpl implements CallInfo {

    private CallCoreImpl callCore;

    CallInfoImpl(@NonNull CallCoreImpl callCore) {
        this.callCore = callCore;
    }

    @Override
    @Nullable
    public String getCallId() {
        // Read through getHeader, so it comes from the remote call parameters and not from local
        // state.
        return getHeader("Call-ID");
    }

    @NonNull
    @Override
    public String getCallerId() {
        // The remote user name is decoded, the reverse of the encoding CallManager.call applies
        // before dialing, so findCall can compare it against a plain destination.
        return PrisatraUtils.decode(callCore.getLinphoneCall().getRemoteAddress().getUserName());
    }

    @Nullable
    @Override
    public String getCallerName() {
        return PrisatraUtils.decode(callCore.getLinphoneCall().getRemoteAddress().getDisplayName());
    }

    @Override
    public int getDuration() {
        return callCore.getLinphoneCall().getDuration();
    }

    @Override
    public int getStatus() {
        return callCore.getLinphoneCall().getState().value();
    }

    @Override
    public int getErrorReason() {
        // Compares against each known Reason in turn; for example Reason.Busy yields 3, while any
        // reason not listed here yields 8 (unknown).
        Reason reason = callCore.getLinphoneCall().getErrorInfo().getReason();
        if (reason == Reason.Declined) {
            return ERROR_REASON_DECLINED;
        } else if (reason == Reason.NotAnswered) {
            return ERROR_REASON_NOT_ANSWERED;
        } else if (reason == Reason.Busy) {
            return ERROR_REASON_BUSY;
        } else if (reason == Reason.IOError) {
            return ERROR_REASON_IO_ERROR;
        } else if (reason == Reason.ServerTimeout) {
            return ERROR_REASON_SERVER_TIME_OUT;
        } else if (reason == Reason.NotFound) {
            return ERROR_REASON_NOT_FOUND;
        } else if (reason == Reason.NoResponse) {
            return ERROR_REASON_NO_RESPONSE;
        } else {
            return ERROR_REASON_UNKNOWN;
        }
    }

    @Override
    public String getHeader(@NonNull String headerName) {
        return callCore.getLinphoneCall().getRemoteParams().getCustomHeader(headerName);
    }

    @Override
    public void setCallData(@Nullable Object obj) {
        // Stored on the LinphoneCall, so the data is shared by everything that reads this call and
        // lasts as long as that call object.
        callCore.getLinphoneCall().setUserData(obj);
    }

    @Override
    public Object getCallData() {
        return callCore.getLinphoneCall().getUserData();
    }

    /**
     * Local video reads the current negotiated parameters, while remote video reads the remote
     * side's parameters.
     */
    @Override
    public boolean isLocalVideoEnabled() {
        if (callCore.getLinphoneCall() != null) {
            return callCore.getLinphoneCall().getCurrentParams().getVideoEnabled();
        }
        return false;
    }

    @Override
    public boolean isRemoteVideoEnabled() {
        if (callCore.getLinphoneCall() != null) {
            return callCore.getLinphoneCall().getRemoteParams().getVideoEnabled();
        }
        return false;
    }
}

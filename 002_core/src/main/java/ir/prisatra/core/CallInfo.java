/*
 * Read-only view of a call's details, with a slot for data the caller attaches, plus the integer
 * codes its status and error-reason getters return.
 */
package ir.prisatra.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface CallInfo {

    /**
     * Status codes run from 0 to 20 in the same order as the CallListener callbacks;
     * CallInfoImpl.getStatus returns the Linphone state's value directly and does not translate it
     * into these names.
     */
    static int STATUS_IDLE = 0;
    static int STATUS_INCOMING_RECEIVED = 1;
    static int STATUS_OUTGOING_INIT = 2;
    static int STATUS_OUTGOING_PROGRESS = 3;
    static int STATUS_OUTGOING_RINGING = 4;
    static int STATUS_OUTGOING_EARLY_MEDIA = 5;
    static int STATUS_CONNECTED = 6;
    static int STATUS_STREAM_RUNNING = 7;
    static int STATUS_PAUSING = 8;
    static int STATUS_PAUSED = 9;
    static int STATUS_RESUMING = 10;
    static int STATUS_REFERRED = 11;
    static int STATUS_ERROR = 12;
    static int STATUS_CALL_END = 13;
    static int STATUS_PAUSED_BY_REMOTE = 14;
    static int STATUS_CALL_UPDATED_BY_REMOTE = 15;
    static int STATUS_CALL_INCOMING_EARLY_MEDIA = 16;
    static int STATUS_CALL_UPDATING = 17;
    static int STATUS_CALL_RELEASED = 18;
    static int STATUS_CALL_EARLY_UPDATED_BY_REMOTE = 19;
    static int STATUS_CALL_EARLY_UPDATING = 20;

    /**
     * Error reason codes start at 1; any reason without its own code is reported as
     * ERROR_REASON_UNKNOWN.
     */
    static int ERROR_REASON_DECLINED = 1;
    static int ERROR_REASON_NOT_ANSWERED = 2;
    static int ERROR_REASON_BUSY = 3;
    static int ERROR_REASON_IO_ERROR = 4;
    static int ERROR_REASON_NOT_FOUND = 5;
    static int ERROR_REASON_NO_RESPONSE = 6;
    static int ERROR_REASON_SERVER_TIME_OUT = 7;
    static int ERROR_REASON_UNKNOWN = 8;

    @Nullable
    String getCallId();

    @NonNull
    String getCallerId();

    @Nullable
    String getCallerName();

    int getDuration();

    int getStatus();

    int getErrorReason();

    String getHeader(@NonNull String headerName);

    @Nullable
    Object getCallData();

    void setCallData(@Nullable Object obj);

    boolean isLocalVideoEnabled();

    boolean isRemoteVideoEnabled();
}

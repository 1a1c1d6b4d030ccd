/*
 * Stand-in for the Linphone SDK (stubs/linphone, see README.md): not Linphone's code, only the
 * members that this project calls, doing their work in memory.
 */
package org.linphone.core;

public class LinphoneCall implements ErrorInfo {
    /** value() is the position in this order. */
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Pausing, Paused, Resuming, Refered, Error, CallEnd, PausedByRemote,
        CallUpdatedByRemote, CallIncomingEarlyMedia, CallUpdating, CallReleased,
        CallEarlyUpdatedByRemote, CallEarlyUpdating;

        public int value() {
            return ordinal();
        }
    }

    final LinphoneCore core;
    private final LinphoneAddress remoteAddress;
    /** The Call-ID of the INVITE, shared by both ends. */
    final String callId;
    LinphoneCall peer;
    LinphoneCallParams params;
    /** The params of an update that the far end has not accepted yet. */
    LinphoneCallParams pendingParams;
    volatile State state = State.Idle;
    Reason reason = Reason.None;
    private long connectedAt;
    private Object userData;
    private boolean cameraEnabled = true;

    LinphoneCall(LinphoneCore core, LinphoneAddress remoteAddress, String callId, LinphoneCallParams params) {
        this.core = core;
        this.remoteAddress = remoteAddress;
        this.callId = callId;
        this.params = params;
    }

    /** Moves to the state at once; the core's listeners hear of it in its next iterate(). */
    void setState(State newState, String message) {
        state = newState;
        if (newState == State.Connected) {
            connectedAt = System.currentTimeMillis();
        } else if (newState == State.CallReleased) {
            core.calls.remove(this);
        }
        core.log("Call with " + remoteAddress + ": " + newState + " (" + message + ")");
        core.fire(l -> l.callState(core, this, newState, message));
    }

    public State getState() {
        return state;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }

    /** Seconds since the call was connected. */
    public int getDuration() {
        return connectedAt == 0 ? 0 : (int) ((System.currentTimeMillis() - connectedAt) / 1000);
    }

    public ErrorInfo getErrorInfo() {
        return this;
    }

    @Override
    public Reason getReason() {
        return reason;
    }

    /** This end's params, with video only where both ends enable it and neither is in low bandwidth. */
    public LinphoneCallParams getCurrentParams() {
        synchronized (LinphoneCore.LOCK) {
            LinphoneCallParams current = params.copy();
            current.video = peer != null && params.video && peer.params.video && !params.lowBandwidth && !peer.params.lowBandwidth;
            current.headers.put("Call-ID", callId);
            return current;
        }
    }

    /** The far end's current params; null when no far end was reached. */
    public LinphoneCallParams getRemoteParams() {
        return peer == null ? null : peer.getCurrentParams();
    }

    public void setUserData(Object data) {
        userData = data;
    }

    public Object getUserData() {
        return userData;
    }

    public void enableCamera(boolean enable) {
        // Here only a flag is stored; in Linphone, enableCamera also starts or stops sending the
        // camera's video in the call.
        cameraEnabled = enable;
    }

    public boolean cameraEnabled() {
        return cameraEnabled;
    }
}

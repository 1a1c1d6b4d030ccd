/*
 * Callback set with one method per call state, in the same order as the STATUS codes in CallInfo;
 * implementations are registered through CallManager.addCallListener and receive the affected
 * Call.
 */
package ir.prisatra.core;

public interface CallListener {

    void onCallIdle(Call call);

    void onCallIncomingReceived(Call call);

    void onCallOutgoingInit(Call call);

    void onCallOutgoingProgress(Call call);

    void onCallOutgoingRinging(Call call);

    void onCallOutgoingEarlyMedia(Call call);

    void onCallConnected(Call call);

    void onCallStreamsRunning(Call call);

    void onCallPausing(Call call);

    void onCallPaused(Call call);

    void onCallResuming(Call call);

    void onCallReferred(Call call);

    void onCallError(Call call);

    void onCallEnd(Call call);

    void onCallPausedByRemote(Call call);

    void onCallUpdatedByRemote(Call call);

    void onCallIncomingEarlyMedia(Call call);

    void onCallUpdating(Call call);

    void onCallReleased(Call call);

    void onCallEarlyUpdatedByRemote(Call call);

    void onCallEarlyUpdating(Call call);
}

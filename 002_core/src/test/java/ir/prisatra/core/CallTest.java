/*
 * Exercises CallManager against a second phone, bob, through the shared test base. Each test
 * starts as alice, registers a recording CallListener, and waits for recorded event names or bob's
 * own state before asserting. The recorder keeps the method names in order, the arguments of each
 * callback, and whether any callback ran off the main thread.
 */
package ir.prisatra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.util.Collections;

import org.junit.Test;
import org.linphone.core.LinphoneCallParams;

/** Calls with the other phone, bob. */
public class CallTest extends SdkTestBase {
    final Recorder calls = new Recorder();
    final CallListener callListener = calls.as(CallListener.class);
    final CallManager manager = CallManager.getInstance();
    Phone bob;

    /** Alice calls bob, who answers. */
    Call connectedCall(boolean video) throws Exception {
        startAsAlice();
        bob = bob();
        manager.addCallListener(callListener);
        if (video) {
            manager.newOutgoingVideoCall("bob");
        } else {
            manager.newOutgoingVoiceCall("bob");
        }
        // bob.call is set once bob's phone sees the incoming call, so it must be non-null before
        // he can accept.
        waitFor(() -> bob.call != null);
        bob.lc.acceptCall(bob.call);
        // Waits for streams running rather than connected, so media is up before the call is
        // returned for assertions.
        waitFor(() -> calls.events.contains("onCallStreamsRunning"));
        return manager.findCall("bob");
    }

    @Test
    public void outgoingVoiceCallRingsAndConnects() throws Exception {
        startAsAlice();
        bob = bob();
        manager.addCallListener(callListener);
        manager.newOutgoingVoiceCall("bob");
        waitFor(() -> calls.events.contains("onCallOutgoingRinging") && bob.call != null);
        // Before bob answers, exactly these three events arrive, in this order.
        assertEquals("[onCallOutgoingInit, onCallOutgoingProgress, onCallOutgoingRinging]", calls.events.toString());
        Call call = manager.findCurrentOutgoingCall();
        assertSame(call, manager.findCall("bob"));
        assertEquals(Collections.singletonList(call), manager.getCalls());
        assertEquals(1, manager.getTotalCalls());
        assertEquals(CallInfo.STATUS_OUTGOING_RINGING, call.getCallInfo().getStatus());

        bob.lc.acceptCall(bob.call);
        waitFor(() -> calls.events.contains("onCallStreamsRunning"));
        // Indexes 3 and 4 are the first events after ringing: connect, then streams running.
        assertEquals("[onCallConnected, onCallStreamsRunning]", calls.events.subList(3, 5).toString());
        // Every callback ran on the main thread, as the manager's dispatch arranges.
        assertFalse(calls.offMainThread);
        assertFalse(call.getCallInfo().isLocalVideoEnabled());

        assertThrows(IllegalArgumentException.class, () -> manager.newOutgoingVoiceCall(""));
        // Calling alice's own name leaves the count at 1, so no second call is added.
        manager.newOutgoingVoiceCall("alice");
        assertEquals(1, manager.getTotalCalls());
    }

    @Test
    public void videoCallRunsWithVideoUnlessBandwidthIsLow() throws Exception {
        CallInfo info = connectedCall(true).getCallInfo();
        assertTrue(info.isLocalVideoEnabled());
        assertTrue(info.isRemoteVideoEnabled());
        manager.findCall("bob").getCallOperations().terminateCall();
        waitFor(() -> manager.getTotalCalls() == 0);

        // A connected EDGE mobile network is judged low bandwidth, so the next video call has to
        // run without local video.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true);
        // Reset so the wait below sees the new incoming call, not the ended one. The events are
        // cleared so that streams running refers to the second call.
        bob.call = null;
        calls.events.clear();
        manager.newOutgoingVideoCall("bob");
        waitFor(() -> bob.call != null);
        bob.lc.acceptCall(bob.call);
        waitFor(() -> calls.events.contains("onCallStreamsRunning"));
        Call call = manager.findCall("bob");
        assertFalse(call.getCallInfo().isLocalVideoEnabled());
        // On the low-bandwidth network, addVideo refuses and returns false.
        assertFalse(call.getCallOperations().addVideo());
    }

    @Test
    public void incomingCallIsAcceptedPausedResumedAndTerminated() throws Exception {
        startAsAlice();
        bob = bob();
        manager.addCallListener(callListener);
        // Bob calls alice directly through his own core, so alice's manager sees an incoming call.
        bob.lc.inviteAddressWithParams(bob.lc.interpretUrl("alice"), bob.lc.createCallParams(null));
        waitFor(() -> calls.events.contains("onCallIncomingReceived"));
        Call call = manager.findCurrentIncomingCall();
        CallInfo info = call.getCallInfo();
        assertEquals("bob", info.getCallerId());
        assertEquals("Bob", info.getCallerName());
        // The call id alice reports is the same Call-ID header that bob's side holds, and
        // getHeader reads it too.
        assertEquals(bob.call.getCurrentParams().getCustomHeader("Call-ID"), info.getCallId());
        assertEquals(info.getCallId(), info.getHeader("Call-ID"));
        info.setCallData("note");
        assertEquals("note", info.getCallData());

        assertTrue(call.getCallOperations().acceptCall());
        waitFor(() -> calls.events.contains("onCallStreamsRunning"));
        // Sleeps just over a second so the reported duration can reach at least 1.
        Thread.sleep(1100);
        assertTrue(info.getDuration() >= 1);

        assertTrue(call.getCallOperations().pauseCall());
        waitFor(() -> calls.events.contains("onCallPaused") && bob.events.contains("PausedByRemote"));
        assertTrue(call.getCallOperations().resumeCall());
        // Resume is confirmed by bob reaching streams running again after he was paused, not just
        // by the first streams-running event.
        waitFor(() -> calls.events.contains("onCallResuming") && bob.events.lastIndexOf("StreamsRunning") > bob.events.indexOf("PausedByRemote"));

        assertTrue(call.getCallOperations().terminateCall());
        waitFor(() -> calls.events.contains("onCallReleased") && bob.events.contains("CallReleased"));
        // onCallEnd comes just before the final onCallReleased.
        assertEquals("onCallEnd", calls.events.get(calls.events.size() - 2));
        assertTrue(manager.getCalls().isEmpty());
    }

    @Test
    public void errorReasonTellsDeclinedAndNotFound() throws Exception {
        startAsAlice();
        bob = bob();
        manager.addCallListener(callListener);
        manager.newOutgoingVoiceCall("bob");
        waitFor(() -> bob.call != null && calls.events.contains("onCallOutgoingRinging"));
        Call call = manager.findCurrentOutgoingCall();
        // Bob ends the call while it still rings on his side, which alice sees as an error with
        // reason declined.
        bob.lc.terminateCall(bob.call);
        waitFor(() -> calls.events.contains("onCallError"));
        assertEquals(CallInfo.ERROR_REASON_DECLINED, call.getCallInfo().getErrorReason());

        manager.removeCallListener(callListener);
        // Events heard so far; after the removal this count must not grow.
        int heard = calls.events.size();
        Recorder other = new Recorder();
        manager.addCallListener(other.as(CallListener.class));
        manager.newOutgoingVoiceCall("nobody");
        waitFor(() -> other.events.contains("onCallReleased"));
        // First argument of the recorded onCallError, which is the call that failed.
        Call notFound = (Call) other.arg("onCallError", 0);
        assertEquals(CallInfo.ERROR_REASON_NOT_FOUND, notFound.getCallInfo().getErrorReason());
        assertEquals(heard, calls.events.size());
        // Once released, the failed call is no longer found by name.
        assertNull(manager.findCall("nobody"));
    }

    /** Bob takes alice's update, with video on his side. */
    void bobAcceptsUpdate() throws Exception {
        // Each change alice makes is a call update that bob must accept. He answers with video on
        // his side every time.
        waitFor(() -> bob.call.getState().name().equals("CallUpdatedByRemote"));
        LinphoneCallParams withVideo = bob.lc.createCallParams(bob.call);
        withVideo.setVideoEnabled(true);
        bob.lc.acceptCallUpdate(bob.call, withVideo);
    }

    @Test
    public void videoIsAddedToAVoiceCallAndDroppedAgain() throws Exception {
        Call call = connectedCall(false);
        CallInfo info = call.getCallInfo();

        // addVideo, cancelRequestVideo and startRequestVideo each send an update, and each is
        // followed by bob accepting it.
        assertTrue(call.getCallOperations().addVideo());
        bobAcceptsUpdate();
        waitFor(() -> info.isLocalVideoEnabled() && info.isRemoteVideoEnabled());

        call.getCallOperations().cancelRequestVideo();
        bobAcceptsUpdate();
        waitFor(() -> !info.isLocalVideoEnabled());

        call.getCallOperations().startRequestVideo();
        bobAcceptsUpdate();
        waitFor(() -> info.isLocalVideoEnabled());

        // The other phone's update, accepted here.
        call.getCallOperations().cancelRequestVideo();
        bobAcceptsUpdate();
        waitFor(() -> !info.isLocalVideoEnabled());
        LinphoneCallParams withVideo = bob.lc.createCallParams(bob.call);
        withVideo.setVideoEnabled(true);
        // Now bob starts the update, which reaches alice as onCallUpdatedByRemote.
        // acceptCallUpdate(true) then takes it with video.
        bob.lc.updateCall(bob.call, withVideo);
        waitFor(() -> calls.events.contains("onCallUpdatedByRemote"));
        call.getCallOperations().acceptCallUpdate(true);
        waitFor(() -> info.isLocalVideoEnabled() && info.isRemoteVideoEnabled());
    }

    @Test
    public void micSpeakerDtmfAndCapabilities() throws Exception {
        connectedCall(false);
        manager.enableMic(false);
        assertFalse(manager.isMicEnabled());
        manager.enableSpeaker(true);
        assertTrue(manager.isSpeakerEnabled());

        manager.sendDTMF('5', true);
        manager.sendDTMF('#', false);
        waitFor(() -> bob.events.contains("dtmf 5") && bob.events.contains("dtmf #"));
        manager.playNumPadSound('1', 100);

        assertTrue(manager.isVideoCallCapable());
        // HD video capability is expected exactly when the runtime reports two or more processors.
        assertEquals(Runtime.getRuntime().availableProcessors() >= 2, manager.isHDVideoCapable());
    }
}

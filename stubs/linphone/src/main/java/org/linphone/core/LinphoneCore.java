/*
 * Stand-in for the Linphone SDK (stubs/linphone, see README.md): not Linphone's code, only the
 * members that this project calls, doing their work in memory.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A SIP phone in memory. Calls change state at once; events queue up and reach the listeners only
 * inside iterate(), in order, on the thread calling it. Safe to call from any thread.
 */
public class LinphoneCore {
    public enum RegistrationState {
        RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
    }

    /** One lock for all cores and servers, as one call or message changes both ends. */
    static final Object LOCK = new Object();

    private final List<LinphoneCoreListener> listeners = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
    private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
    final List<LinphoneCall> calls = new CopyOnWriteArrayList<>();
    private final Map<String, LinphoneChatRoom> chatRooms = new HashMap<>();
    private LinphoneProxyConfig defaultProxyConfig;
    private boolean networkReachable = true;
    private boolean micMuted;
    private boolean speakerEnabled;
    private boolean videoEnabled;
    private boolean rfc2833ForDtmfs = true;
    private int storageIds;

    LinphoneCore(LinphoneCoreListener listener) {
        listeners.add(listener);
    }

    void post(Runnable event) {
        events.add(event);
    }

    void fire(Consumer<LinphoneCoreListener> event) {
        post(() -> listeners.forEach(event));
    }

    void log(String line) {
        LinphoneCoreFactory.instance().log(line);
    }

    int nextStorageId() {
        return ++storageIds;
    }

    /** Hands the queued events to the listeners. */
    public synchronized void iterate() {
        for (Runnable event = events.poll(); event != null; event = events.poll()) {
            event.run();
        }
    }

    public void addListener(LinphoneCoreListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LinphoneCoreListener listener) {
        listeners.remove(listener);
    }

    /** Unregisters and ends the calls. */
    public void destroy() {
        synchronized (LOCK) {
            for (LinphoneCall call : calls) {
                terminateCall(call);
            }
            for (LinphoneProxyConfig cfg : proxyConfigs) {
                unregister(cfg);
            }
        }
    }

    // Accounts

    public void addAuthInfo(LinphoneAuthInfo info) {
        synchronized (LOCK) {
            authInfos.add(info);
        }
    }

    public void removeAuthInfo(LinphoneAuthInfo info) {
        synchronized (LOCK) {
            authInfos.remove(info);
        }
    }

    /**
     * The realm argument is ignored in this stub, unlike Linphone, which also matches it against
     * each stored auth info.
     */
    public LinphoneAuthInfo findAuthInfo(String username, String realm, String domain) {
        synchronized (LOCK) {
            for (LinphoneAuthInfo info : authInfos) {
                if (info.username.equals(username) && (domain == null || domain.equals(info.domain))) {
                    return info;
                }
            }
            return null;
        }
    }

    /**
     * The route argument is ignored in this stub, unlike Linphone, which uses it as the account's
     * outbound route.
     */
    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) throws LinphoneCoreException {
        return new LinphoneProxyConfig(identity, proxy, enableRegister);
    }

    /** The first one added becomes the default; registration starts when it is enabled. */
    public void addProxyConfig(LinphoneProxyConfig cfg) {
        synchronized (LOCK) {
            proxyConfigs.add(cfg);
            if (defaultProxyConfig == null) {
                defaultProxyConfig = cfg;
            }
            if (cfg.registerEnabled) {
                register(cfg);
            }
        }
    }

    public void removeProxyConfig(LinphoneProxyConfig cfg) {
        synchronized (LOCK) {
            proxyConfigs.remove(cfg);
            if (cfg.server != null) {
                unregister(cfg);
                registrationState(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
            }
        }
    }

    public LinphoneProxyConfig[] getProxyConfigList() {
        synchronized (LOCK) {
            return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
        }
    }

    public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxyConfig = cfg;
    }

    public LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public void refreshRegisters() {
        synchronized (LOCK) {
            for (LinphoneProxyConfig cfg : proxyConfigs) {
                if (cfg.registerEnabled) {
                    register(cfg);
                }
            }
        }
    }

    /** Registered accounts turn RegistrationNone when the network goes, and register when it comes back. */
    public void setNetworkReachable(boolean reachable) {
        synchronized (LOCK) {
            if (reachable == networkReachable) {
                return;
            }
            networkReachable = reachable;
            for (LinphoneProxyConfig cfg : proxyConfigs) {
                if (reachable && cfg.registerEnabled) {
                    register(cfg);
                } else if (!reachable && cfg.server != null) {
                    unregister(cfg);
                    registrationState(cfg, RegistrationState.RegistrationNone, "Network unreachable");
                }
            }
        }
    }

    public boolean isNetworkReachable() {
        return networkReachable;
    }

    private void register(LinphoneProxyConfig cfg) {
        registrationState(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
        unregister(cfg);
        SipServer server = SipServer.at(cfg.proxyHostPort);
        LinphoneAddress identity = cfg.getAddress();
        LinphoneAuthInfo auth = findAuthInfo(identity.getUserName(), null, identity.getDomain());
        String failure = !networkReachable ? "Network unreachable"
                : server == null ? "No SIP server at " + cfg.proxyHostPort
                : auth == null || !server.accepts(cfg.key(), auth.password) ? "Unauthorized" : null;
        if (failure != null) {
            registrationState(cfg, RegistrationState.RegistrationFailed, failure);
            return;
        }
        cfg.server = server;
        server.registered.put(cfg.key(), this);
        registrationState(cfg, RegistrationState.RegistrationOk, "Registration successful");
    }

    private void unregister(LinphoneProxyConfig cfg) {
        if (cfg.server != null) {
            cfg.server.registered.remove(cfg.key(), this);
            cfg.server = null;
        }
    }

    private void registrationState(LinphoneProxyConfig cfg, RegistrationState state, String message) {
        log(cfg.getIdentity() + ": " + state + " (" + message + ")");
        fire(l -> l.registrationState(this, cfg, state, message));
    }

    /** The core registered as that address on the server of our default account, if any. */
    LinphoneCore registeredPeer(LinphoneAddress address) {
        SipServer server = defaultProxyConfig == null ? null : defaultProxyConfig.server;
        return server == null ? null : server.registered.get(address.getUserName() + "@" + address.getDomain());
    }

    /** sip:user@domain, with parameters or not, or a bare user on the default account's domain. */
    public LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
        if (url != null && url.matches("[^@:;<>\"\\s]+") && defaultProxyConfig != null) {
            url = "sip:" + url + "@" + defaultProxyConfig.getDomain();
        }
        return LinphoneAddress.parse(url);
    }

    // Calls

    /** Defaults for a new call, or a copy of the call's current params. */
    public LinphoneCallParams createCallParams(LinphoneCall call) {
        if (call != null) {
            return call.getCurrentParams();
        }
        LinphoneCallParams params = new LinphoneCallParams();
        params.video = videoEnabled;
        return params;
    }

    /**
     * OutgoingInit, OutgoingProgress, then OutgoingRinging when the far end has the call as
     * IncomingReceived; with no such registered contact, Error (NotFound) and CallReleased.
     */
    public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) {
        synchronized (LOCK) {
            LinphoneCall call = new LinphoneCall(this, to, UUID.randomUUID().toString(), params.copy());
            calls.add(call);
            call.setState(LinphoneCall.State.OutgoingInit, "Starting outgoing call");
            call.setState(LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
            LinphoneCore far = registeredPeer(to);
            if (far == null) {
                call.reason = Reason.NotFound;
                call.setState(LinphoneCall.State.Error, "Not found");
                call.setState(LinphoneCall.State.CallReleased, "Call released");
                return call;
            }
            LinphoneCall incoming = new LinphoneCall(far, defaultProxyConfig.getAddress(), call.callId, params.copy());
            incoming.peer = call;
            call.peer = incoming;
            far.calls.add(incoming);
            incoming.setState(LinphoneCall.State.IncomingReceived, "Incoming call");
            call.setState(LinphoneCall.State.OutgoingRinging, "Remote ringing");
            return call;
        }
    }

    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        acceptCallWithParams(call, null);
    }

    /** Both ends: Connected, then StreamsRunning. */
    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        synchronized (LOCK) {
            if (call.state != LinphoneCall.State.IncomingReceived) {
                throw new LinphoneCoreException("No incoming call to accept");
            }
            if (params != null) {
                call.params = params.copy();
            }
            for (LinphoneCall end : new LinphoneCall[]{call, call.peer}) {
                end.setState(LinphoneCall.State.Connected, "Connected");
                end.setState(LinphoneCall.State.StreamsRunning, "Streams running");
            }
        }
    }

    /** CallEnd and CallReleased on both ends; an incoming call still ringing is declined. */
    public void terminateCall(LinphoneCall call) {
        synchronized (LOCK) {
            if (!calls.contains(call)) {
                return;
            }
            boolean declined = call.state == LinphoneCall.State.IncomingReceived;
            call.setState(LinphoneCall.State.CallEnd, "Call ended");
            call.setState(LinphoneCall.State.CallReleased, "Call released");
            LinphoneCall peer = call.peer;
            if (peer != null && peer.core.calls.contains(peer)) {
                peer.reason = declined ? Reason.Declined : Reason.None;
                peer.setState(declined ? LinphoneCall.State.Error : LinphoneCall.State.CallEnd, declined ? "Call declined" : "Call ended");
                peer.setState(LinphoneCall.State.CallReleased, "Call released");
            }
        }
    }

    public void pauseCall(LinphoneCall call) {
        synchronized (LOCK) {
            call.setState(LinphoneCall.State.Pausing, "Pausing call");
            call.setState(LinphoneCall.State.Paused, "Call paused");
            call.peer.setState(LinphoneCall.State.PausedByRemote, "Call paused by remote");
        }
    }

    public void resumeCall(LinphoneCall call) {
        synchronized (LOCK) {
            call.setState(LinphoneCall.State.Resuming, "Resuming call");
            call.setState(LinphoneCall.State.StreamsRunning, "Streams running");
            call.peer.setState(LinphoneCall.State.StreamsRunning, "Streams running");
        }
    }

    /** CallUpdating here, CallUpdatedByRemote at the far end, until it accepts; null params: the current ones. */
    public void updateCall(LinphoneCall call, LinphoneCallParams params) {
        synchronized (LOCK) {
            call.pendingParams = params == null ? call.params.copy() : params.copy();
            call.setState(LinphoneCall.State.CallUpdating, "Updating call");
            call.peer.setState(LinphoneCall.State.CallUpdatedByRemote, "Call updated by remote");
        }
    }

    /** Takes the far end's update: both ends run with the params each now gives. */
    public void acceptCallUpdate(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        synchronized (LOCK) {
            if (call.state != LinphoneCall.State.CallUpdatedByRemote) {
                throw new LinphoneCoreException("No call update to accept");
            }
            if (params != null) {
                call.params = params.copy();
            }
            call.peer.params = call.peer.pendingParams;
            call.setState(LinphoneCall.State.StreamsRunning, "Streams running");
            call.peer.setState(LinphoneCall.State.StreamsRunning, "Streams running");
        }
    }

    public LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    /** The first call that is not paused here. */
    public LinphoneCall getCurrentCall() {
        for (LinphoneCall call : calls) {
            if (call.state != LinphoneCall.State.Paused) {
                return call;
            }
        }
        return null;
    }

    public boolean isIncall() {
        return getCurrentCall() != null;
    }

    public boolean isInComingInvitePending() {
        LinphoneCall call = getCurrentCall();
        return call != null && call.state == LinphoneCall.State.IncomingReceived;
    }

    // Media, kept as state: there is no sound or video device here.

    public void muteMic(boolean muted) {
        micMuted = muted;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void enableSpeaker(boolean enable) {
        speakerEnabled = enable;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public void enableVideo(boolean capture, boolean display) {
        videoEnabled = capture || display;
    }

    public void setUseRfc2833ForDtmfs(boolean use) {
        rfc2833ForDtmfs = use;
    }

    public void setUseSipInfoForDtmfs(boolean use) {
        rfc2833ForDtmfs = !use;
    }

    /** Sends the digit on the current call: the far end's listeners get dtmfReceived. */
    public void sendDtmf(char number) {
        synchronized (LOCK) {
            LinphoneCall call = getCurrentCall();
            if (call != null && call.peer != null) {
                LinphoneCall far = call.peer;
                log("DTMF " + number + " sent by " + (rfc2833ForDtmfs ? "RFC 2833" : "SIP INFO"));
                far.core.fire(l -> l.dtmfReceived(far.core, far, number));
            }
        }
    }

    /** Plays the key's tone locally; with no sound device here, only logs it. */
    public void playDtmf(char number, int duration) {
        log("DTMF tone " + number + " for " + duration + " ms");
    }

    // Chat

    /** One room per peer. */
    public LinphoneChatRoom getChatRoom(LinphoneAddress to) {
        synchronized (LOCK) {
            return chatRooms.computeIfAbsent(to.getUserName() + "@" + to.getDomain(), key -> new LinphoneChatRoom(this, to));
        }
    }
}

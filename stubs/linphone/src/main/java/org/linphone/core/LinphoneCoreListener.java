/*
 * Stand-in for the Linphone SDK (stubs/linphone, see README.md): not Linphone's code, only the
 * members that this project calls, doing their work in memory.
 */
package org.linphone.core;

/**
 * Core events; each reaches the listener inside LinphoneCore.iterate(), on the thread calling it.
 */
public interface LinphoneCoreListener {
    /**
     * These have default empty bodies in this stub, while Linphone's listener methods are
     * abstract.
     */
    default void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
    }

    default void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    default void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
    }

    default void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr) {
    }

    default void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
    }
}

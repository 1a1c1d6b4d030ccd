/*
 * Stand-in for the Linphone SDK (stubs/linphone, see README.md): not Linphone's code, only the
 * members that this project calls, doing their work in memory.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class LinphoneChatRoom {
    private final LinphoneCore core;
    private final LinphoneAddress peer;
    private boolean remoteComposing;
    /** The far end's messages received here and not yet marked as read. */
    private final List<LinphoneChatMessage> unread = new ArrayList<>();

    LinphoneChatRoom(LinphoneCore core, LinphoneAddress peer) {
        this.core = core;
        this.peer = peer;
    }

    public LinphoneAddress getPeerAddress() {
        return peer;
    }

    /** From this core's default identity to the peer. */
    public LinphoneChatMessage createLinphoneChatMessage(String text) {
        return new LinphoneChatMessage(core, core.getDefaultProxyConfig().getAddress(), peer, text);
    }

    /**
     * InProgress, then Delivered when the peer is registered (NotDelivered when not); when the peer's
     * core takes it, the message turns DeliveredToUser and the peer's listeners get messageReceived.
     */
    public void sendChatMessage(LinphoneChatMessage message) {
        synchronized (LinphoneCore.LOCK) {
            message.setState(LinphoneChatMessage.State.InProgress);
            LinphoneCore far = core.registeredPeer(peer);
            if (far == null) {
                message.setState(LinphoneChatMessage.State.NotDelivered);
                return;
            }
            message.setState(LinphoneChatMessage.State.Delivered);
            LinphoneChatRoom back = far.getChatRoom(message.getFrom());
            LinphoneChatMessage received = new LinphoneChatMessage(far, message.getFrom(), message.getTo(), message.getText());
            received.time = message.getTime();
            received.headers.putAll(message.headers);
            back.remoteComposing = false;
            back.unread.add(message);
            far.post(() -> message.setState(LinphoneChatMessage.State.DeliveredToUser));
            far.fire(l -> l.messageReceived(far, back, received));
        }
    }

    /** The peer's room for us reports isRemoteComposing() and its listeners get isComposingReceived. */
    public void compose() {
        synchronized (LinphoneCore.LOCK) {
            LinphoneCore far = core.registeredPeer(peer);
            if (far != null) {
                LinphoneChatRoom back = far.getChatRoom(core.getDefaultProxyConfig().getAddress());
                // Here this stays true until a message arrives; in Linphone, remote composing also
                // lapses after a timeout without a refresh.
                back.remoteComposing = true;
                far.fire(l -> l.isComposingReceived(far, back));
            }
        }
    }

    public boolean isRemoteComposing() {
        return remoteComposing;
    }

    /** The unread messages turn Displayed at their sender. */
    public void markAsRead() {
        synchronized (LinphoneCore.LOCK) {
            for (LinphoneChatMessage message : unread) {
                message.setState(LinphoneChatMessage.State.Displayed);
            }
            unread.clear();
        }
    }
}

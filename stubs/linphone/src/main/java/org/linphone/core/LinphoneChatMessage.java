/*
 * Stand-in for the Linphone SDK (stubs/linphone, see README.md): not Linphone's code, only the
 * members that this project calls, doing their work in memory.
 */
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the message, its headers and listener in memory only and takes its storage id from the
 * core's counter, unlike Linphone, which stores chat messages in a database.
 */
public class LinphoneChatMessage {
    public enum State {
        InProgress, Delivered, NotDelivered, DeliveredToUser, Displayed
    }

    public interface LinphoneChatMessageListener {
        void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg, State state);
    }

    private final LinphoneCore core;
    private final LinphoneAddress from;
    private final LinphoneAddress to;
    private final String text;
    long time = System.currentTimeMillis();
    private final int storageId;
    final Map<String, String> headers = new HashMap<>();
    private LinphoneChatMessageListener listener;

    LinphoneChatMessage(LinphoneCore core, LinphoneAddress from, LinphoneAddress to, String text) {
        this.core = core;
        this.from = from;
        this.to = to;
        this.text = text;
        this.storageId = core.nextStorageId();
    }

    /** The listener hears of the new state in the core's next iterate(). */
    void setState(State state) {
        core.log("Message " + storageId + " to " + to + ": " + state);
        core.post(() -> {
            if (listener != null) {
                listener.onLinphoneChatMessageStateChanged(this, state);
            }
        });
    }

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }

    public LinphoneAddress getFrom() {
        return from;
    }

    public LinphoneAddress getTo() {
        return to;
    }

    public int getStorageId() {
        return storageId;
    }

    public void addCustomHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getCustomHeader(String name) {
        return headers.get(name);
    }

    public void setListener(LinphoneChatMessageListener listener) {
        this.listener = listener;
    }
}

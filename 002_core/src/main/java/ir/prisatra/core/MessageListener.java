/*
 * Callbacks for the lifecycle of a chat message, from pending through sent or failed, delivered
 * and read, plus typing notices. They are registered through MessageManager.
 */
package ir.prisatra.core;

import android.support.annotation.NonNull;

public interface MessageListener {
    void onMessagePending(@NonNull Message message);
    /**
     * Unlike the others, the sent and failed callbacks also carry an int id.
     */
    void onMessageSent(@NonNull Message message, int messageId);
    void onMessageFailedToSent(@NonNull Message message, int messageId);
    void onMessageDelivered(@NonNull Message message);
    void onMessageReceived(@NonNull Message message);
    void onMessageReadByUser(@NonNull Message message);
    void onRemoteIsTyping(@NonNull String sipUsername);
}

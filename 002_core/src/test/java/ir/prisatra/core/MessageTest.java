/*
 * Exercises MessageManager against bob's phone. It covers sending with generated message ids,
 * delivery and read states, failures, remote typing, and received messages with percent-encoded
 * text and headers. Each test starts as alice with a recording MessageListener and waits for
 * recorded events or bob's side before asserting.
 */
package ir.prisatra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;

/** Text messages with the other phone, bob. */
public class MessageTest extends SdkTestBase {
    final Recorder messages = new Recorder();
    final MessageListener messageListener = messages.as(MessageListener.class);
    final MessageManager manager = MessageManager.getInstance();
    Phone bob;

    void startWithBob() throws Exception {
        startAsAlice();
        bob = bob();
        manager.addMessageListener(messageListener);
    }

    @Test
    public void textMessageIsSentDeliveredAndRead() throws Exception {
        startWithBob();
        // Only the latest generated id is used, so the message carries the second id, not the
        // first.
        String first = manager.generatePrisatraMessageId();
        String id = manager.generatePrisatraMessageId();
        assertNotEquals(first, id);
        assertTrue(manager.sendTextMessage("bob", "hello"));
        waitFor(() -> messages.events.contains("onMessageDelivered") && bob.message != null);
        // The sender's states arrive in order: pending, sent, then delivered to bob.
        assertEquals("[onMessagePending, onMessageSent, onMessageDelivered]", messages.events.toString());
        Message sent = (Message) messages.arg("onMessageSent", 0);
        assertEquals(id, sent.getPrisatraMessageId());
        assertEquals(bob.message.getCustomHeader("prisatra-message-id"), id);
        // Text travels percent-encoded, so bob's raw text has to be decoded to match.
        assertEquals("hello", PrisatraUtils.decode(bob.message.getText()));
        assertFalse(messages.offMainThread);

        // Bob reading the message comes back to alice as onMessageReadByUser.
        bob.room.markAsRead();
        waitFor(() -> messages.events.contains("onMessageReadByUser"));

        manager.removeMessageListener(messageListener);
        manager.generatePrisatraMessageId();
        manager.sendTextMessage("bob", "again");
        waitFor(() -> bob.events.lastIndexOf("message") == 1);
        // After the removal, alice still holds only the four earlier events: pending, sent,
        // delivered and read.
        assertEquals(4, messages.events.size());
    }

    @Test
    public void sendingFailsWithoutIdForEmptyTextAndForAnUnknownUser() throws Exception {
        startWithBob();
        // Sending with no generated id throws NullPointerException.
        assertThrows(NullPointerException.class, () -> manager.sendTextMessage("bob", "hi"));
        manager.generatePrisatraMessageId();
        // Empty text is refused with false, and the id is used up anyway, so the next send throws
        // again.
        assertFalse(manager.sendTextMessage("bob", ""));
        assertThrows(NullPointerException.class, () -> manager.sendTextMessage("bob", "hi"));

        manager.generatePrisatraMessageId();
        // An unknown user still returns true; the failure comes later as onMessageFailedToSent.
        assertTrue(manager.sendTextMessage("nobody", "hi"));
        waitFor(() -> messages.events.contains("onMessageFailedToSent"));
    }

    @Test
    public void incomingMessageAndTyping() throws Exception {
        startWithBob();
        // Alice's own typing notice reaches bob as composing.
        manager.destinationIsTyping("sip:bob@" + DOMAIN);
        waitFor(() -> bob.events.contains("composing"));

        LinphoneChatRoom room = bob.lc.getChatRoom(bob.lc.interpretUrl("alice"));
        room.compose();
        waitFor(() -> messages.events.contains("onRemoteIsTyping"));
        // The typing callback gets the peer's decoded user name.
        assertEquals("bob", messages.arg("onRemoteIsTyping", 0));
        assertTrue(manager.isDestinationTyping("sip:bob@" + DOMAIN));

        // The text and a custom header are encoded with PrisatraUtils.encode, and the received
        // Message must give back both decoded.
        LinphoneChatMessage chatMessage = room.createLinphoneChatMessage(PrisatraUtils.encode("سلام دنیا"));
        chatMessage.addCustomHeader("prisatra-message-id", "m1");
        chatMessage.addCustomHeader("x-topic", PrisatraUtils.encode("خبر"));
        room.sendChatMessage(chatMessage);
        waitFor(() -> messages.events.contains("onMessageReceived"));
        Message message = (Message) messages.arg("onMessageReceived", 0);
        assertEquals("سلام دنیا", message.getText());
        assertEquals("bob", message.getFrom());
        assertEquals("alice", message.getTo());
        assertEquals("Bob", message.getCallerName());
        assertEquals("m1", message.getPrisatraMessageId());
        assertEquals("خبر", message.getHeader("x-topic"));
        assertEquals(chatMessage.getTime(), message.getTime());
        // Once bob's message arrives, he no longer counts as typing.
        assertFalse(manager.isDestinationTyping("sip:bob@" + DOMAIN));
    }
}

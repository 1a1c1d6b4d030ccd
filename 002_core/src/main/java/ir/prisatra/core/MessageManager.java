/*
 * Sends text messages and typing notices through the core's chat rooms. The caller gets an id from
 * generatePrisatraMessageId, which stores it in a single field on the singleton. The next
 * sendTextMessage attaches that id as a custom header and then clears it. Listener registration is
 * forwarded to PrisatraManager.
 */
package ir.prisatra.core;

import android.content.Context;
import android.support.annotation.NonNull;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

public final class MessageManager {
    private static final String TAG = MessageManager.class.getName();
    private static MessageManager sInstance;

    /**
     * Set as a side effect of every getChatRoom call to the last destination looked up.
     */
    private String sipDestinationUri;
    /**
     * Holds the id from generatePrisatraMessageId until the next sendTextMessage consumes it.
     */
    private String prisatraMessageId;

    private MessageManager() {
    }

    @NonNull
    public static synchronized MessageManager getInstance() {
        if (sInstance == null) {
            sInstance = new MessageManager();
        }
        return sInstance;
    }

    public void addMessageListener(@NonNull MessageListener messageListener) {
        PrisatraManager.addMessageListener(messageListener);

    }

    public void removeMessageListener(@NonNull MessageListener messageListener) {
        PrisatraManager.removeMessageListener(messageListener);
    }

    /**
     * generatePrisatraMessageId() must be called first. The stored id is cleared on both success and
     * failure, so each send needs a fresh id. Returns false when the chat room is null or the
     * encoded text is empty.
     */
    public boolean sendTextMessage(@NonNull String destination, @NonNull String message)
            throws IllegalArgumentException, NullPointerException {
        if (prisatraMessageId == null) {
            throw new NullPointerException("Prisatra message id is null , make sure call generatePrisatraMessageId() before sending a text message.");
        }
        // Both values are encoded before getFullAddressFromUsername, so the full address is built
        // from the encoded user name. Message.getText decodes the text on the receiving side.
        destination = PrisatraUtils.encode(destination);
        message = PrisatraUtils.encode(message);
        destination = PrisatraUtils.getFullAddressFromUsername(destination);
        // This can throw IllegalArgumentException before the id is cleared, in which case the id
        // stays stored.
        org.linphone.core.LinphoneChatRoom chatRoom = getChatRoom(destination);
        if (chatRoom != null && message != null && message.length() > 0) {
            org.linphone.core.LinphoneChatMessage chatMessage = chatRoom.createLinphoneChatMessage(message);
            chatMessage.addCustomHeader("prisatra-message-id", prisatraMessageId);
            // The PrisatraManager singleton receives the message state changes, and
            // MessageListener callbacks presumably come from there.
            chatMessage.setListener(PrisatraManager.getInstance());
            chatRoom.sendChatMessage(chatMessage);
            prisatraMessageId = null;
            return true;
        }
        prisatraMessageId = null;
        return false;
    }


    public void destinationIsTyping(String destination) {
        // The destination is passed as is, without the encoding or full-address step that
        // sendTextMessage applies.
        getChatRoom(destination).compose();
    }

    public boolean isDestinationTyping(String destination) {
        return getChatRoom(destination).isRemoteComposing();
    }

    @NonNull
    public String generatePrisatraMessageId() {
        // The id mixes the current account, the device UUID, three random values and the current
        // time, so two calls in the same millisecond still differ through the random parts.
        String currentAccount = AccountManager.getInstance().getCurrentAccount();

        Context context = Prisatra.getInstance().getContext();
        UUID uuid = PrisatraUtils.DeviceUUIDUtility.getDeviceUUID(context);

        long randomLong = 0L;
        int randomInt = 0;
        double randomDouble = 0.0;
        try {
            // If SHA1PRNG is not available, the random long, int and double stay at 0, and the id
            // then depends only on the account, the UUID and the time.
            SecureRandom secureRandomGenerator = SecureRandom.getInstance("SHA1PRNG");
            byte[] randomBytes = new byte[128];
            secureRandomGenerator.nextBytes(randomBytes);
            int seedByteCount = 5;
            // The second generator is seeded from five bytes taken from the first, and only the
            // second produces the values mixed into the id.
            byte[] seed = secureRandomGenerator.generateSeed(seedByteCount);
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.setSeed(seed);

            randomLong = secureRandom.nextLong();
            randomInt = secureRandom.nextInt();
            randomDouble = secureRandom.nextDouble();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // The MD5 digest is both stored for the next send and returned to the caller.
        return prisatraMessageId = PrisatraUtils.HashUtility.getMd5(currentAccount + randomLong + uuid.toString() + randomInt + System.currentTimeMillis() + randomDouble);
    }


    @NonNull
    private org.linphone.core.LinphoneChatRoom getChatRoom(String destination) throws IllegalArgumentException {
        sipDestinationUri = destination;
        org.linphone.core.LinphoneCore lc = PrisatraManager.getLc();
        org.linphone.core.LinphoneAddress lAddress;
        if (sipDestinationUri == null)
            throw new IllegalArgumentException("Destination username is not valid.");
        try {
            lAddress = lc.interpretUrl(sipDestinationUri);
        } catch (Exception e) {
            throw new IllegalArgumentException("Destination username is not valid.");
        }
        if (lAddress != null) {
            return lc.getChatRoom(lAddress);
        }
        throw new IllegalArgumentException("Destination username is not valid.");
    }

}

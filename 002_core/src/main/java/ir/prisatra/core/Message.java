/*
 * Offers only getters, and each one reads the wrapped message again on every call. Decoding is
 * applied to the text, user names, display name and headers, but not to the time. The TYPE
 * constants are not read by any code in this class.
 */
package ir.prisatra.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Wraps a linphone chat message; text, user names and headers pass through PrisatraUtils.decode,
 * matching the PrisatraUtils.encode applied in MessageManager before sending.
 */
public class Message {
    /**
     * The four type codes are consecutive shorts, 2001 to 2004.
     */
    public static final short TYPE_TEXT = 2001;
    public static final short TYPE_IMAGE = 2002;
    public static final short TYPE_MUSIC = 2003;
    public static final short TYPE_VIDEO = 2004;

    private org.linphone.core.LinphoneChatMessage message;

    public Message(@NonNull org.linphone.core.LinphoneChatMessage message) {
        this.message = message;
    }

    @Nullable
    public String getHeader(@NonNull String headerName) {
        return PrisatraUtils.decode(message.getCustomHeader(headerName));
    }

    @NonNull
    public String getText() {
        return PrisatraUtils.decode(message.getText());
    }

    @NonNull
    public long getTime() {
        return message.getTime();
    }

    @NonNull
    public String getFrom() {
        // Uses the user name of the sender's address, not its display name.
        return PrisatraUtils.decode(message.getFrom().getUserName());
    }

    @NonNull
    public String getTo() {
        return PrisatraUtils.decode(message.getTo().getUserName());
    }

    /**
     * Reads the custom header that MessageManager.sendTextMessage attaches. It is absent unless
     * the sender added it.
     */
    @NonNull
    public String getPrisatraMessageId() {
        return getHeader("prisatra-message-id");
    }

    @Nullable
    public String getCallerName() {
        // Uses the display name of the From address, unlike getFrom, which uses the user name.
        return PrisatraUtils.decode(message.getFrom().getDisplayName());
    }
}

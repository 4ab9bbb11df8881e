/*
 * Both public entry points read the same five string fields, one from a Bundle and one from an
 * XMPP extension element, and pass them to create. create parses the code and user id, builds the
 * sender as a SmallProfile and returns null instead of throwing, so every caller must check for
 * null.
 */
package elvora.com.cracknel.models.pushs;

import android.os.Bundle;

import elvora.com.cracknel.models.SmallProfile;

import org.jivesoftware.smack.packet.DefaultExtensionElement;

/**
 * Builds a PushMessage from a Firebase data bundle or an XMPP push extension (same keys: code,
 * user_id, username, image, text). Null for a missing or unhandled code or a bad user id.
 */
public class PushMessagesFactory {

    public static PushMessage createPushMessage(Bundle data) {
        return create(data.getString("code"), data.getString("user_id"), data.getString("username"),
                data.getString("image"), data.getString("text"));
    }

    public static PushMessage createPushMessage(DefaultExtensionElement extension) {
        return create(extension.getValue("code"), extension.getValue("user_id"), extension.getValue("username"),
                extension.getValue("image"), extension.getValue("text"));
    }

    private static PushMessage create(String code, String userId, String username, String image, String text) {
        try {
            // Integer.parseInt throws NumberFormatException for a null string too, so a missing
            // code ends in the catch and returns null.
            int pushCode = Integer.parseInt(code);
            // Only message and gift codes are built; any other parsed code returns null before the
            // user id is parsed.
            if (pushCode != PushMessage.CODE_MESSAGE && pushCode != PushMessage.CODE_GIFT) return null;
            return new PushMessage(pushCode, new SmallProfile(Integer.parseInt(userId), image, username), text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

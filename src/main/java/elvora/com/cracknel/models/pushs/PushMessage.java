package elvora.com.cracknel.models.pushs;

import android.content.Context;
import android.content.Intent;

import elvora.com.cracknel.R;
import elvora.com.cracknel.activities.DynamicInitialFragmentActivity;
import elvora.com.cracknel.fragments.main.LastThreadsFragment;
import elvora.com.cracknel.fragments.main.PrivateChatFragment;
import elvora.com.cracknel.helpers.UnreadableDataHandler;
import elvora.com.cracknel.models.Conversation;
import elvora.com.cracknel.models.SmallProfile;

import java.io.Serializable;

/**
 * A push from another user: a chat message (code 1) or a gift (code 2), with the sender and text.
 */
public class PushMessage implements Serializable {

    public static final int CODE_MESSAGE = 1;
    public static final int CODE_GIFT = 2;

    private final int code;
    private final SmallProfile sender;
    private final String text;

    public PushMessage(int code, SmallProfile sender, String text) {
        this.code = code;
        this.sender = sender;
        this.text = text;
    }

    /** Marks the sender unread. */
    public void saveBadge() {
        UnreadableDataHandler.markUnread(sender.getUserId());
    }

    public int getPushCode() {
        return code;
    }

    public SmallProfile getSender() {
        return sender;
    }

    /** Opens the chat with the sender as from a push. */
    public Intent createIntent(Context context) {
        return DynamicInitialFragmentActivity.createIntent(context, PrivateChatFragment.class, "AbstractFragment",
                PrivateChatFragment.newInstance(sender, "", true).getArguments());
    }

    public String getPushTitle(Context context) {
        return context.getString(code == CODE_GIFT ? R.string.push_gift_title : R.string.push_message_title,
                sender.getUsername());
    }

    public String getPushBody(Context context) {
        return code == CODE_GIFT ? context.getString(R.string.push_gift_body, sender.getUsername()) : text;
    }

    /** The thread list row for this push. */
    public Object getListObject() {
        return Conversation.fromSmallProfile(sender, text);
    }

    public Class<?> getFragmentClass() {
        return LastThreadsFragment.class;
    }
}

package elvora.com.cracknel.models;

import elvora.com.cracknel.MyApplication;
import elvora.com.cracknel.models.pushs.PushMessage;

import java.io.Serializable;

/** A row of the feed: an event from another user (a gift) with its text. */
public class Feed implements Serializable {

    private SmallProfile profile;
    private String text;

    /** A Feed item for a gift push, null for any other push. */
    public static Feed createFromPush(PushMessage pushMessage) {
        if (pushMessage.getPushCode() != PushMessage.CODE_GIFT) return null;
        Feed feed = new Feed();
        feed.profile = pushMessage.getSender();
        feed.text = pushMessage.getPushBody(MyApplication.getInstance());
        return feed;
    }

    public SmallProfile getProfile() {
        return profile;
    }

    public String getText() {
        return text;
    }
}

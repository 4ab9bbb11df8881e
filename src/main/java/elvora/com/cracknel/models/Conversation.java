package elvora.com.cracknel.models;

import java.io.Serializable;

/** A row of the thread list: the other user and the last message text. */
public class Conversation implements Serializable {

    private SmallProfile profile;
    private String lastMessage;

    public static Conversation fromSmallProfile(SmallProfile profile, String lastMessage) {
        Conversation conversation = new Conversation();
        conversation.profile = profile;
        conversation.lastMessage = lastMessage;
        return conversation;
    }

    public SmallProfile getProfile() {
        return profile;
    }

    public String getLastMessage() {
        return lastMessage;
    }
}

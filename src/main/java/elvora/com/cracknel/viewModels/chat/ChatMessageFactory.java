package elvora.com.cracknel.viewModels.chat;

import android.util.Log;

import elvora.com.cracknel.MyApplication;
import elvora.com.cracknel.factories.UserCompat;
import elvora.com.cracknel.helpers.TimeFormatingTools;
import elvora.com.cracknel.models.ChatMessage;
import elvora.com.cracknel.models.ChatMessageResponse;
import elvora.com.cracknel.models.OldMessage;
import elvora.com.cracknel.models.User;
import elvora.com.cracknel.models.UserImage;

import org.jivesoftware.smack.packet.DefaultExtensionElement;

public class ChatMessageFactory {

    private static final String TAG = "ChatMessageFactory";

    /**
     * Requires a signed-in user. As a side effect it also overwrites that user's coin count with
     * the one from the response.
     */
    public static ChatMessage createMyMessage(String message, ChatMessageResponse chatMessageResponse) {
        User signedInUser = MyApplication.getInstance().getSignedInUser();
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setBody(message);
        chatMessage.setIsMy(true);

        chatMessage.setId(chatMessageResponse.getId());
        chatMessage.setUserId(signedInUser.getUserId());
        chatMessage.setUsername(signedInUser.getUsername());
        chatMessage.setAge(signedInUser.getAge());
        chatMessage.setGender(signedInUser.getGender());
        chatMessage.setImage(UserCompat.getUserMainImage(signedInUser).getPath());
        chatMessage.setImages_count(signedInUser.getImagesCount());


        chatMessage.setTs(chatMessageResponse.getTs());
        signedInUser.setCoins(chatMessageResponse.getCoins());
        return chatMessage;
    }

    /**
     * Built from an XMPP extension. A missing or non-numeric "id" or "images_count" throws
     * NumberFormatException. "ts" must match the pattern given. The user id and age are not set
     * here.
     */
    public static ChatMessage createMyMessage(String message, DefaultExtensionElement extension) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setId(Integer.parseInt(extension.getValue("id")));
        chatMessage.setImages_count(Integer.parseInt(extension.getValue("images_count")));
        chatMessage.setUsername(extension.getValue("username"));
        chatMessage.setImage(extension.getValue("image"));
        chatMessage.setTs(TimeFormatingTools.convertStringToDate(extension.getValue("ts"), "yyyy-MM-dd HH:mm:ss"));
        chatMessage.setGender(extension.getValue("gender"));
        chatMessage.setBody(message);
        return chatMessage;
    }


    /**
     * The result has the same length and order as the input. An empty input gives an empty array.
     */
    public static ChatMessage[] convertOldMessagesToChatMessages(String image, String username, OldMessage[] oldMessages) {
        ChatMessage[] chatMessages = new ChatMessage[oldMessages.length];

        for (int i = 0; i < oldMessages.length; i++)
            chatMessages[i] = convertOldMessageToChatMessage(image, username, oldMessages[i]);

        return chatMessages;
    }

    /**
     * method, used in conversation fragment, just after loading old messages from server history
     * @param image user avatar http path(image[0]["recipient"]), used only when current user is not MY
     * @param username user name could be taken from images[0]["recipient"], used only when current user is not MY
     * @param oldMessage, old message entity, taken from server old messages request
     */
    public static ChatMessage convertOldMessageToChatMessage(String image, String username, OldMessage oldMessage) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setOldMessage(true);    // important flag for diferentiation old messages from usual new messages

        // Only the value 1 marks a message as mine. Anything else is shown as the other user's.
        chatMessage.setIsMy(oldMessage.getIsmy() == 1);



        // auxiliary variables for message from me
        String myName = MyApplication.getInstance().getSignedInUser().getUsername();
        // Read again for every message, and requires a signed-in user.
        UserImage userImage = UserCompat.getUserMainImage(MyApplication.getInstance().getSignedInUser());

        Log.d(TAG, "convertOldMessageToChatMessage: " + "chatMessage.getImage()" + userImage.getPath());
        // Own messages show the thumb, not the path. When the path is null, the thumb falls back
        // to the default picture.
        if (userImage.getPath() == null) userImage.setThumb("/default/images/no-pic.png");

        // select name or image, to be set on chat message
        myName = chatMessage.isMy() ? myName : username;
        // Own messages take the signed-in name and thumb. Others take the username and image
        // passed in.
        String myAvatar = chatMessage.isMy() ? userImage.getThumb() : image;

        chatMessage.setUsername(myName);
        chatMessage.setImage(myAvatar);
        chatMessage.setTs(oldMessage.getTs());
        chatMessage.setBody(oldMessage.getText());
        chatMessage.setId(oldMessage.getId());

        return chatMessage;
    }

}

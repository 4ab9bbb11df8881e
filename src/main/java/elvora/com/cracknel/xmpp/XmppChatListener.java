/*
 * Extends Smack's raw message callback with one that also receives the converted ChatMessage;
 * XmppClient.createChat calls both for every incoming chat message.
 */
package elvora.com.cracknel.xmpp;

import elvora.com.cracknel.models.ChatMessage;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;

/**
 * Gets the messages of an open chat, also as ChatMessage. Returns whether the message was seen.
 */
public interface XmppChatListener extends ChatMessageListener {

    boolean onMessageReceived(Chat chat, ChatMessage chatMessage);
}

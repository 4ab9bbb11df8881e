/*
 * Keeps one app-wide XMPP connection and at most one tracked chat. reconnect builds a new
 * connection on a worker thread, adds a stanza listener for pushes before logging in, and reports
 * the outcome on the main thread. createChat then opens a chat with a user on that connection and
 * hands each message to the listener both raw and as a ChatMessage. The connection field is
 * written on the worker thread and read by main-thread callers, so createChat needs a connection
 * that a successful reconnect has left in place.
 */
package elvora.com.cracknel.xmpp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import elvora.com.cracknel.MyApplication;
import elvora.com.cracknel.R;
import elvora.com.cracknel.fragments.main.PrivateChatFragment;
import elvora.com.cracknel.helpers.PushMessagesDispatcher;
import elvora.com.cracknel.models.User;
import elvora.com.cracknel.viewModels.chat.ChatMessageFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * The signed-in user's XMPP connection: the open chat's live messages, and pushes (non-chat
 * messages with an extension), which go to PushMessagesDispatcher.
 */
public class XmppClient {

    private static final String TAG = "XmppClient";

    /**
     * Created lazily by getInstance; the synchronized getter means concurrent first calls share
     * one instance.
     */
    private static XmppClient instance;

    /**
     * Posts to the main thread; both push handling and the reconnect result go through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first reconnect; each reconnect replaces it, even when the new login then
     * fails.
     */
    private XMPPTCPConnection connection = null;
    private Chat chat = null;

    public interface Listener<T> {
        void onResult(boolean success, T result);
    }

    public static synchronized XmppClient getInstance() {
        if (instance == null) {
            instance = new XmppClient();
        }
        return instance;
    }

    public boolean isConnected() {
        // True only after login has succeeded; a connection that is connected but not
        // authenticated counts as not connected.
        return connection != null && connection.isAuthenticated();
    }

    public Chat createChat(String username, final XmppChatListener listener) {
        // The bare user name becomes a JID on the xmpp_domain resource, for example "bob" followed
        // by "@" and that domain.
        String jid = username + "@" + MyApplication.getInstance().getString(R.string.xmpp_domain);
        ChatManager chatManager = ChatManager.getInstanceFor(connection);
        // Pushes come as normal messages from the same users: they are not chat messages.
        chatManager.setNormalIncluded(false);
        // The listener passed here receives each message raw through processMessage; the listener
        // added below receives it again, converted.
        chat = chatManager.createChat(jid, listener);
        chat.addMessageListener(new ChatMessageListener() {
            @Override
            public void processMessage(Chat chat, Message message) {
                // Null when the message carries no such extension; ChatMessageFactory is called
                // either way.
                DefaultExtensionElement extension = (DefaultExtensionElement) message.getExtension("message", "urn:cracknel:message");
                listener.onMessageReceived(chat, ChatMessageFactory.createMyMessage(message.getBody(), extension));
            }
        });
        return chat;
    }

    public void removeChat() {
        if (chat != null) {
            chat.close();
            chat = null;
        }
    }

    /**
     * Connects and logs in as the signed-in user off the main thread, and reports on the main
     * thread. On success the chat screen is told (its canonical name as action) to open its chat.
     */
    public void reconnect(final Listener<XMPPConnection> listener) {
        // Both are read on the calling thread before the worker starts. If there is no user, the
        // dereference in the builder throws inside the try, and the call is reported as a failed
        // reconnect.
        final Context context = MyApplication.getInstance();
        final User user = MyApplication.getInstance().getSignedInUser();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                            .setServiceName(context.getString(R.string.xmpp_domain))
                            .setHost(context.getString(R.string.xmpp_host))
                            .setPort(context.getResources().getInteger(R.integer.xmpp_port))
                            .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                            .setUsernameAndPassword(user.getUsername(), user.getXmppPassword())
                            .build());
                    // The push listener is added before connect, so stanzas that arrive right
                    // after login are not missed. It runs on a Smack thread, so each push is
                    // posted to the main thread.
                    connection.addAsyncStanzaListener(new StanzaListener() {
                        @Override
                        public void processPacket(final Stanza stanza) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    PushMessagesDispatcher.handlePush(context, stanza);
                                }
                            });
                        }
                    }, new StanzaFilter() {
                        @Override
                        public boolean accept(Stanza stanza) {
                            // Accepts only messages that are not of type chat and carry at least
                            // one extension; chat messages go to the Chat listeners instead.
                            return stanza instanceof Message && ((Message) stanza).getType() != Message.Type.chat
                                    && !stanza.getExtensions().isEmpty();
                        }
                    });
                    // connect() returns the connection, so login runs only after a successful
                    // connect; an exception from either step skips success = true.
                    connection.connect().login();
                    success = true;
                } catch (Exception e) {
                    Log.d(TAG, "reconnect failed", e);
                }
                // Copied into a final local because the anonymous Runnable can only capture
                // effectively final variables.
                final boolean result = success;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            // Sent only on success, and before the listener runs.
                            context.sendBroadcast(new Intent(PrivateChatFragment.class.getCanonicalName()));
                        }
                        // On failure this is either the new, unauthenticated connection or, if the
                        // builder itself threw, the previous one.
                        listener.onResult(result, connection);
                    }
                });
            }
        }).start();
    }
}

/*
 * Pages chat messages for one chat from the local Realm cache and from the server's message RPCs,
 * and reports each page through a Listener. Every page fetched from the server is stored in Realm
 * first, so later offline loads can serve it. Old messages are paged backwards by id from a start
 * id. New messages are polled forward from firstMessageId, which server responses and
 * registerNewMessage keep moving ahead.
 */
package elvora.com.cracknel.dataRetrievers;

import android.content.Context;

import elvora.com.cracknel.connections.volley.VolleyRpcSingleton;
import elvora.com.cracknel.connections.volley.endpoints.EndpointAPI;
import elvora.com.cracknel.connections.volley.requests.RpcRequestBuilder;
import elvora.com.cracknel.database.RealmSingleton;
import elvora.com.cracknel.models.ChatMessage;
import elvora.com.cracknel.models.OldMessage;
import elvora.com.cracknel.models.SmallProfile;
import elvora.com.cracknel.viewModels.chat.ChatMessageFactory;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Arrays;

public class ChatMessagesDataRetriever {
    private VolleyRpcSingleton volleyRpcSingleton = null;
    private EndpointAPI endpointAPI = null;
    private SmallProfile opponent;
    private Listener listener;
    private Context context;
    private final long chatId;

    /**
     * Id of the newest known message, used as the lower bound of the next new-message request. It
     * stays -1 until a non-empty response or a registered message sets it.
     */
    private int firstMessageId = -1;

    public ChatMessagesDataRetriever(Context context, long chatId, SmallProfile opponent, Listener listener) {
        this.context = context;
        this.chatId = chatId;
        this.opponent = opponent;
        this.listener = listener;
        this.volleyRpcSingleton = VolleyRpcSingleton.getInstance();
        this.endpointAPI = (EndpointAPI) volleyRpcSingleton.getAPI();
    }

    private void saveDataToRealm(ChatMessage... messages) {
        Realm realm = RealmSingleton.getInstance();
        for (final ChatMessage message : messages) {
            // Stamping chatId is what lets getArrayFromDb find these rows again, since server
            // messages are filtered by it.
            message.setChatId(chatId);

            // An empty body becomes the gift marker with type "gift" whether or not isMy is set.
            if (message.getBody().equals("") && message.isMy()) {
                message.setBody("🎁🎁");
                message.setType("gift");
            }
            else if (message.getBody().equals("") && !message.isMy()) {
                message.setBody("🎁🎁");
                message.setType("gift");
            }
        }

        realm.beginTransaction();
        // Upserts by primary key, so a page fetched twice replaces the stored rows instead of
        // duplicating them.
        realm.copyToRealmOrUpdate(Arrays.asList(messages));
        realm.commitTransaction();
    }

    public void loadOldMessages(boolean isOnline, int startId, final int limit) {
        if (!isOnline) {
            loadDataFromDatabase(startId, limit);
        } else {
            final ChatMessage[] chatMessages = getArrayFromDb(startId, limit);

            // A full cached page is returned without any network call. With limit 20 and 12 cached
            // rows, the server is asked instead, and only its response (not the 12 cached rows)
            // reaches the listener.
            if (chatMessages.length < limit) {
                RpcRequestBuilder oldMessages = endpointAPI.getOldMessages(opponent.getUserId(), startId, -1, limit);
                volleyRpcSingleton.checkSessionBuildRequestAndAddToQueue(OldMessage[].class, oldMessages,
                        new Response.Listener<OldMessage[]>() {
                            @Override
                            public void onResponse(OldMessage[] response) {
                                ChatMessage[] chatMessages = convertOldMessagesToChatMessages(response);
                                saveDataToRealm(chatMessages);
                                listener.onOldMessagesRetrieved(chatMessages);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                listener.onOldMessagesError(error);
                            }
                        });
            } else {
                listener.onOldMessagesRetrieved(chatMessages);
            }
        }
    }

    private void loadDataFromDatabase(int startId, int limit) {
        listener.onOldMessagesRetrieved(getArrayFromDb(startId, limit));
    }

    /**
     * Selects this chat's messages with id below startId, newest first, and truncates to limit.
     * For example, 35 matches with limit 20 gives the 20 highest ids; 5 matches gives all 5. The
     * array is sized exactly, so toArray fills it in place.
     */
    private ChatMessage[] getArrayFromDb(int startId, int limit) {
     RealmResults<ChatMessage> result = RealmSingleton.getInstance()
             .where(ChatMessage.class)
             .equalTo("chatId", chatId)
             .lessThan("id", startId)
             .findAllSorted("id", Sort.DESCENDING);
        int size = result.size();
        final ChatMessage[] chatMessages = new ChatMessage[(size < limit) ? size : limit];
        return result.subList(0, chatMessages.length).toArray(chatMessages);
    }

    private ChatMessage[] convertOldMessagesToChatMessages(OldMessage[] messages) {
        return ChatMessageFactory
                .convertOldMessagesToChatMessages(opponent.getImage(), opponent.getUsername(), messages);
    }

    public void loadNewMessages(boolean isOnline, final int limit) {
        if (isOnline) {
            RpcRequestBuilder newMessages = endpointAPI.getNewMessages(opponent.getUserId(),
                    firstMessageId,
                    limit);
            VolleyRpcSingleton.getInstance()
                    .checkSessionBuildRequestAndAddToQueue(OldMessage[].class, newMessages,
                            new Response.Listener<OldMessage[]>() {
                                @Override
                                public void onResponse(OldMessage[] response) {
                                    if (response.length != 0) {
                                        // The first element of the response is taken as the newest
                                        // message.
                                        firstMessageId = response[0].getId();
                                    }

                                    ChatMessage[] chatMessages = convertOldMessagesToChatMessages(response);
                                    saveDataToRealm(chatMessages);
                                    listener.onNewMessagesRetrieved(limit, chatMessages);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    listener.onNewMessagesError(error);
                                }
                            });
        }
        else {
            // Integer.MAX_VALUE as startId selects the newest cached page. Offline, it is
            // delivered through onOldMessagesRetrieved, not onNewMessagesRetrieved.
            loadOldMessages(false, Integer.MAX_VALUE, limit);
        }
    }

    /**
     * Used for a message already known locally, such as one just sent, so the next poll asks only
     * for messages after it.
     */
    public void registerNewMessage(ChatMessage chatMessage) {
        saveDataToRealm(chatMessage);
        firstMessageId = chatMessage.getId();
    }

    /**
     * The old-message callbacks fire for both cached and server pages. The new-message callback
     * gets back the limit it was requested with.
     */
    public interface Listener {
        void onOldMessagesRetrieved(ChatMessage[] chatMessages);
        void onOldMessagesError(VolleyError error);
        void onNewMessagesRetrieved(int limit, ChatMessage[] chatMessages);
        void onNewMessagesError(VolleyError error);
        void messagesWasSaved(int limit);
    }
}

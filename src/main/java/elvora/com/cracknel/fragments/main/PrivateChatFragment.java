/*
 * Runs a one-to-one chat screen with a single opponent. It shows the message history in a reversed
 * list, loads history in pages of six through ChatMessagesDataRetriever and sends typed text over
 * a Volley RPC endpoint. It also receives live messages through an XMPP chat listener and switches
 * the input between the soft keyboard and an emoji panel. onCreate must run first: it builds the
 * retriever, and the view setup, connectivity callbacks and incoming messages all use it.
 * onRecyclerViewCreated then builds the views, the adapter and the XMPP chat, and onDestroy
 * detaches the chat and the broadcast receiver. The retriever, the adapter and the keyboardAsInput
 * state are shared across these callbacks.
 */
package elvora.com.cracknel.fragments.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import elvora.com.cracknel.MyApplication;
import elvora.com.cracknel.R;
import elvora.com.cracknel.activities.DynamicInitialFragmentActivity;
import elvora.com.cracknel.activities.GiftSendActivity;
import elvora.com.cracknel.activities.OthersProfileActivity;
import elvora.com.cracknel.activities.evaluation.EvaluationUtils;
import elvora.com.cracknel.adapters.BaseRVAdapter;
import elvora.com.cracknel.adapters.ChatMessagesAdapter;
import elvora.com.cracknel.connections.volley.VolleyRpcSingleton;
import elvora.com.cracknel.connections.volley.endpoints.EndpointAPI;
import elvora.com.cracknel.connections.volley.requests.RpcRequestBuilder;
import elvora.com.cracknel.custom.dialogs.LoaderDialog;
import elvora.com.cracknel.custom.views.NetworkStateView;
import elvora.com.cracknel.custom.views.glide.CircleTransform;
import elvora.com.cracknel.custom.views.glide.GlideImageView;
import elvora.com.cracknel.dataRetrievers.ChatMessagesDataRetriever;
import elvora.com.cracknel.dialogs.CoinsAlertDialog;
import elvora.com.cracknel.dialogs.DialogsPack;
import elvora.com.cracknel.factories.ErrorsFactory;
import elvora.com.cracknel.factories.UserCompat;
import elvora.com.cracknel.fragments.RecyclerViewFragment;
import elvora.com.cracknel.fragments.other.AndroidEmojisFragment;
import elvora.com.cracknel.helpers.General;
import elvora.com.cracknel.helpers.UnreadableDataHandler;
import elvora.com.cracknel.helpers.broadcasts.BroadcastRegistrator;
import elvora.com.cracknel.helpers.broadcasts.ListScreensBroadcastRegistrator;
import elvora.com.cracknel.listeners.EndlessRecyclerOnScrollListener;
import elvora.com.cracknel.models.ChatMessage;
import elvora.com.cracknel.models.ChatMessageResponse;
import elvora.com.cracknel.models.Config;
import elvora.com.cracknel.models.Conversation;
import elvora.com.cracknel.models.GenericResponse;
import elvora.com.cracknel.models.SmallProfile;
import elvora.com.cracknel.models.User;
import elvora.com.cracknel.viewModels.chat.ChatMessageFactory;
import elvora.com.cracknel.xmpp.XmppChatListener;
import elvora.com.cracknel.xmpp.XmppClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.lang.reflect.Type;
import java.util.Objects;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Message;

/**
 * Acts as the listener for list-item actions, emoji input, XMPP messages, text edits and retriever
 * results, so each of those sources calls back into this one fragment.
 */
public class PrivateChatFragment extends RecyclerViewFragment
        implements BaseRVAdapter.OnItemActionsListener, AndroidEmojisFragment.EmojiFragmentListener, XmppChatListener, TextWatcher, ChatMessagesDataRetriever.Listener {
    public static final String KEY_SMALL_PROFILE = "KEY_SMALL_PROFILE";
    public static final String KEY_IS_ONLINE = "KEY_IS_ONLINE";
    public static final String KEY_IS_FROM_HELP = "KEY_IS_FROM_HELP";
    public static final String IS_FROM_PUSH = "KEY_IS_FROM_PUSH";
    public static final int RESULT_CODE_BLOCKED = -3;
    /**
     * Stays true until the retriever first reports old or new messages, and onlineStateChanged
     * reads it so that only a reconnect after a completed load pages in older history.
     */
    private boolean isInitialCall = true;
    private NetworkStateView networkStateView = null;
    private EditText etMessage = null;
    private Chat chat = null;
    private ImageView ivSmiles = null;
    private ImageView ivGifts = null;
    private TextView tvMessagePrice = null;
    private LinearLayout llSend = null;
    /**
     * Has three states: null until the emoji panel is first toggled, true after a hide request
     * (the keyboard should come back), and false while the panel is shown; onBackPressed treats
     * null and false differently.
     */
    private Boolean keyboardAsInput = null;
    private EmojiconsFragment emojiconsFragment = null;
    private ChatMessagesAdapter chatMessagesAdapter = null;
    private SmallProfile mOpponent = null;
    /**
     * Created with no explicit looper, so it posts to the looper of the thread that constructs the
     * fragment; showEmojisBar uses it for a delayed panel transaction.
     */
    private Handler handler = new Handler();
    private GlideImageView ivUserThumbnailLeft;
    private GlideImageView ivUserThumbnailRight;
    private Config config = null;//retrieved from signed in user
    private ChatMessagesDataRetriever chatMessagesDataRetriever = null;
    /**
     * Rebuilds the XMPP chat object whenever a broadcast arrives under this class's canonical
     * name; registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastRegistrator broadcastRegistrator = new BroadcastRegistrator() {
        @Override
        public void onReceive(Context context, Intent intent) {
            createChatInstance();
        }
    };
    /**
     * Set to true in onResume and false in onPause, and returned to the XMPP layer from
     * onMessageReceived.
     */
    private boolean isVisible;
    private boolean isFromHelp;

    /**
     * smallProfile must be non-null and a user must be signed in, because both are read here. The
     * help flag is computed once, by comparing the opponent's id with the signed-in user's support
     * user id, and it is stored with the other arguments. The push flag is stored as a
     * serializable Boolean, which getBoolean can still read back.
     */
    public static PrivateChatFragment newInstance(SmallProfile smallProfile, String emptyTitle, boolean isFromPush) {
        PrivateChatFragment fragment = new PrivateChatFragment();
        Bundle bundle = new Bundle();
        bundle.putString("TITLE_KEY", emptyTitle);
        bundle.putSerializable(KEY_SMALL_PROFILE, smallProfile);
        bundle.putSerializable(IS_FROM_PUSH, isFromPush);
        bundle.putSerializable(KEY_IS_FROM_HELP,
                smallProfile.getUserId() == MyApplication.getInstance().getSignedInUser().getSupportUserId());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered first, and the chat teardown is wrapped in a catch so that
        // a failure there cannot stop super.onDestroy from running.
        broadcastRegistrator.unregister(getLastContext());
        try {
            XmppClient.getInstance().removeChat();
            if (chat != null) {
                chat.removeMessageListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
        // Reverse layout places adapter position 0 at the bottom of the screen, which is why new
        // messages are followed by a scroll to position 0.
        LinearLayoutManager manager = ((LinearLayoutManager) super.getLayoutManager());
        manager.setReverseLayout(true);
        return manager;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    /**
     * Order matters here. isFromHelp and config must be set before the text watcher is attached,
     * because afterTextChanged reads both. The emoji fragment is looked up by tag in the child
     * fragment manager, so it has to come from the layout.
     */
    @Override
    protected void onRecyclerViewCreated(Bundle savedInstanceState) {
        View btnGiftClose = findViewById(R.id.btnGiftClose);
        isFromHelp = getArguments().getBoolean(KEY_IS_FROM_HELP);
        createChat();
        User signedInUser = MyApplication.getInstance().getSignedInUser();
        config = signedInUser.getConfig();
        tvMessagePrice = (TextView) findViewById(R.id.tvMessagePrice);
        // Help chats show a price of 0 and keep it, because afterTextChanged skips repricing when
        // isFromHelp is true.
        tvMessagePrice.setText("" + (isFromHelp ? 0 : config.getMessage_cost()));
        ivSmiles = (ImageView) findViewById(R.id.ivSmiles);
        networkStateView = (NetworkStateView) findViewById(R.id.networkStateView);
        ivGifts = (ImageView) findViewById(R.id.ivGifts);
        // Help chats cannot send gifts, so the gift icon is disabled and tinted with the grey hint
        // color.
        if(isFromHelp){
            ivGifts.setEnabled(false);
            ivGifts.setColorFilter(ContextCompat.getColor(getLastContext(), R.color.greyHintColor), PorterDuff.Mode.SRC_IN);
        }
        etMessage = (EditText) findViewById(R.id.etMessage);
        etMessage.addTextChangedListener(this);
        llSend = (LinearLayout) findViewById(R.id.llSend);
        chatMessagesAdapter = new ChatMessagesAdapter(this);
        emojiconsFragment = ((EmojiconsFragment) getChildFragmentManager().findFragmentByTag(getString(R.string.tag_emoji_fragment)));
        // add images
        ivUserThumbnailLeft = (GlideImageView) findViewById(R.id.ivUserThumbnailLeft);
        ivUserThumbnailRight = (GlideImageView) findViewById(R.id.ivUserThumbnailRight);
        ivUserThumbnailLeft.loadImageFromUrl(UserCompat.getImageDataFullUrl(getSmallProfile().getImage()), new CircleTransform(getLastContext()));
        String userThumbnailPath = UserCompat.getUserMainImage(signedInUser).getThumb();
        ivUserThumbnailRight.loadImageFromUrl(UserCompat.getImageDataFullUrl(userThumbnailPath), new CircleTransform(getLastContext()));
        btnGiftClose.setVisibility(View.GONE);
        // This hide uses a plain transaction without the slide animations, so the panel starts out
        // hidden with no visible motion.
        getChildFragmentManager().beginTransaction().hide(emojiconsFragment).commit();
        // When the endless-scroll listener asks for another page, it calls the fragment's own
        // onLoadMore, which picks between the first page and older history.
        getRecyclerView().addOnScrollListener(new EndlessRecyclerOnScrollListener(getRecyclerView().getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                PrivateChatFragment.this.onLoadMore();
            }
        });
        setAdapter(chatMessagesAdapter);
        registerClickableViews(ivGifts, ivSmiles, llSend);
    }

    /**
     * Reads the opponent once and caches it. If the argument is absent, it finishes the hosting
     * activity and returns null.
     */
    private SmallProfile getSmallProfile() {
        if (mOpponent == null) {
            mOpponent = (SmallProfile) getArguments().getSerializable(KEY_SMALL_PROFILE);
            if (mOpponent == null) getLastActivity().finish();
        }
        return mOpponent;
    }

    private void initUserData() {
        // Builds the chat id by joining the decimal digits of both user ids, so users 12 and 345
        // give 12345; parseLong throws NumberFormatException if the joined digits exceed the long
        // range.
        long chatId = Long.parseLong("" + MyApplication.getInstance().getSignedInUser().getUserId() + "" + getSmallProfile().getUserId());
        chatMessagesDataRetriever = new ChatMessagesDataRetriever(getLastContext(), chatId, getSmallProfile(), this);
    }

    /**
     * With an empty adapter it asks for the newest six messages. Otherwise it asks for six older
     * than the id of the adapter's last item, which the reversed list shows at the top.
     */
    private void onLoadMore() {
        if (chatMessagesAdapter.getItemCount() == 0) {
            chatMessagesDataRetriever.loadNewMessages(MyApplication.getInstance().isConnectedToNetwork(), 6);
        } else {
            chatMessagesDataRetriever.loadOldMessages(MyApplication.getInstance().isConnectedToNetwork(), chatMessagesAdapter.getLastItem().getId(), 6);
        }
    }

    /**
     * Always asks the retriever for the newest six messages with the current online flag. It also
     * pages older history, but only when online and only after a first load has finished.
     */
    @Override
    protected void onlineStateChanged(boolean online) {
        super.onlineStateChanged(online);
        if (networkStateView != null) {
            networkStateView.showView(online);
        }
        chatMessagesDataRetriever.loadNewMessages(online, 6);
        if (online && !isInitialCall) {
            onLoadMore();
        }
    }

    /**
     * Clears the opponent's unread mark, refreshes the badge UI and broadcasts the thread-list
     * update action so that list can redraw.
     */
    private void markMessagesAsRead() {
        UnreadableDataHandler.removeUnreadMark(getSmallProfile().getUserId());
        UnreadableDataHandler.updateConversationBadgesUI(getLastContext());
        Intent intent = new Intent("LastThreadsFragment.list.updated");
        getLastActivity().sendBroadcast(intent);
    }

    @Override
    protected void onViewClicked(View view) {
        super.onViewClicked(view);
        // The three ids handled here are the views passed to registerClickableViews in
        // onRecyclerViewCreated.
        switch (view.getId()) {
            case R.id.ivSmiles:
                toggleSmilesBar();
                break;
            case R.id.ivGifts:
                sendGift();
                break;
            case R.id.llSend:
                sendMessage();
                break;
        }
    }

    private void sendGift() {
        GiftSendActivity.startMe(getLastActivity(), getSmallProfile());
    }

    /**
     * The selected state of ivSmiles serves as the "panel open" flag: showEmojisBar sets it, and
     * onAnimationEnded clears it after a hide.
     */
    private void toggleSmilesBar() {
        if (ivSmiles.isSelected()) {
            hideEmojisBar();
        } else {
            showEmojisBar();
        }
    }

    /**
     * Each animated panel change gets a fresh child transaction with slide-up and slide-down
     * animations.
     */
    private FragmentTransaction beginTransaction() {
        return getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_from_bottom, R.anim.slide_to_down);
    }

    /**
     * Sets keyboardAsInput before hiding, so that when the hide animation ends onAnimationEnded
     * deselects the smiles icon and brings the keyboard back.
     */
    private void hideEmojisBar() {
        keyboardAsInput = true;
        beginTransaction().hide(emojiconsFragment).commit();
    }

    /**
     * Hides the soft keyboard and stops the text field from opening it on focus. The panel
     * transaction is posted 100 ms later, so the keyboard hide request is issued before the panel
     * slides in.
     */
    private void showEmojisBar() {
        keyboardAsInput = false;
        getLastActivity().hideSoftKeyboard();
        General.setShowSoftInputOnFocus(etMessage, false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                beginTransaction().show(emojiconsFragment).commit();
            }
        }, 100);
        ivSmiles.setSelected(true);
    }

    /**
     * Broadcasts the new conversation preview to LastThreadsFragment, then sends a coins-updated
     * broadcast, since sending a paid message changes the balance.
     */
    private void addMessageToConversationsAndUpdateCoins(String message) {
        Conversation conversation = Conversation.fromSmallProfile(getSmallProfile(), message);
        ListScreensBroadcastRegistrator.sendAddBroadcast(getLastContext(), conversation, LastThreadsFragment.class);
        Intent intent = new Intent("ACTION_COINS_UPDATED");
        getLastActivity().sendBroadcast(intent);
    }

    /**
     * Only zero-length text is skipped, so whitespace-only text is still sent. On success the
     * field is cleared and the server response becomes the local message. That message goes to the
     * thread list, the adapter and the retriever, in that order. Failure id -2 opens the coins
     * dialog; any other failure id is mapped to an error text, and a network error shows the
     * cannot-connect dialog.
     */
    private void sendMessageService(final String message) {
        if (message.length() == 0) {
            return;
        }
        RpcRequestBuilder builder = ((EndpointAPI) VolleyRpcSingleton.getInstance().getAPI()).sendMessage(getSmallProfile().getUserId(), message);
        // The anonymous TypeToken subclass keeps the full generic type, so the response can be
        // parsed as GenericResponse of ChatMessageResponse.
        Type responseType = new TypeToken<GenericResponse<ChatMessageResponse>>() {
        }.getType();
        VolleyRpcSingleton.getInstance().checkSessionBuildRequestAndAddToQueue(getLastContext(), responseType, builder, new Response.Listener<GenericResponse<ChatMessageResponse>>() {
            @Override
            public void onResponse(GenericResponse<ChatMessageResponse> response) {
                if (response.isSuccess()) {
                    EvaluationUtils.checkForEvaluation(getLastContext());
                    ChatMessageResponse chatMessageResponse = response.getData();
                    etMessage.setText("");
                    ChatMessage chatMessage = ChatMessageFactory.createMyMessage(message, chatMessageResponse);
                    addMessageToConversationsAndUpdateCoins(message);
                    addMessageToAdapter(chatMessage);
                    chatMessagesDataRetriever.registerNewMessage(chatMessage);
                } else {
                    if (response.getId() == -2) {
                        CoinsAlertDialog.newInstance().show(getFragmentManager(), "CoinsAlertDialog", getString(R.string.not_enough_coins_title));
                    } else {
                        DialogsPack.getSimpleDialog(getLastContext(), ErrorsFactory.getMessageByCode(getLastContext(), response.getId())).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogsPack.getSimpleDialog(getLastContext(), getString(R.string.cant_connect_to_server)).show();
            }
        });
    }

    /**
     * Checks connectivity before building a request; when offline it shows the same cannot-connect
     * dialog that a network error produces.
     */
    private void sendMessage() {
        Log.d("AbstractFragment", "sendMessage: ");
        if (MyApplication.getInstance().isConnectedToNetwork()) {
            sendMessageService(etMessage.getText().toString());
        } else {
            DialogsPack.getSimpleDialog(getLastContext(), getString(R.string.cant_connect_to_server)).show();
        }
    }

    /**
     * The scroll is posted so it runs after the adapter insert has been handled; position 0 is the
     * newest message at the bottom.
     */
    private void addMessageToAdapter(ChatMessage chatMessage) {
        chatMessagesAdapter.addNewMessage(chatMessage);
        getRecyclerView().post(new Runnable() {
            @Override
            public void run() {
                getRecyclerView().smoothScrollToPosition(0);
            }
        });
    }

    /**
     * Does nothing when the external_api resource flag is true. When XMPP is connected, it creates
     * the chat using the opponent's username as the address. Otherwise it shows a loader while
     * reconnecting; that callback only dismisses the loader, so here chat stays null and
     * createChatInstance, run by the broadcast receiver, is the other path that sets it.
     */
    private void createChat() {
        if (getResources().getBoolean(R.bool.external_api)) return;
        if (XmppClient.getInstance().isConnected()) {
            String jidOpponent = getSmallProfile().getUsername();
            chat = XmppClient.getInstance().createChat(jidOpponent, this);
        } else {
            final LoaderDialog loaderDialog = LoaderDialog.show(getLastContext());
            XmppClient.getInstance().reconnect(new XmppClient.Listener<XMPPConnection>() {
                @Override
                public void onResult(boolean success, XMPPConnection connection) {
                    loaderDialog.dismiss();
                }
            });
        }
    }

    private void createChatInstance() {
        String jidOpponent = getSmallProfile().getUsername();
        chat = XmppClient.getInstance().createChat(jidOpponent, this);
    }

    /**
     * Handles three item views: the report button, the message body and the sender thumbnail. Gift
     * images appear in an overlay made of ivUserGift plus btnGiftClose. The overlay URL is the
     * base_url resource followed by the path returned by getGiftPath, and errors from that request
     * are ignored.
     */
    @Override
    public void onActionViewClicked(int actionId, final View view, BaseRVAdapter adapter, final RecyclerView.ViewHolder viewHolder) {
        final String baseUrl = getResources().getString(R.string.base_url);
        View btn = findViewById(R.id.btnGiftClose);
        ImageView imageView = (ImageView) findViewById(R.id.ivUserGift);
        if (view.getId() == R.id.btnMessageReport) {
            final ChatMessage chatMessage = (ChatMessage) adapter.getItem(actionId).getItem();
            // After the user confirms, the report is sent, the row's report button is hidden and a
            // success toast is shown at once, without waiting for the server reply.
            DialogsPack.getSimpleDialog(getLastContext(), getString(R.string.report_msg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    reportMessage(chatMessage.getId());
                    viewHolder.itemView.findViewById(R.id.btnMessageReport).setVisibility(View.GONE);
                    Toast.makeText(getActivity(), R.string.report_msg_success, Toast.LENGTH_LONG).show();

                }
            }, null).show();
        } else if (view.getId() == R.id.tvMessageBody) {
            ChatMessage message = (ChatMessage) adapter.getItem(actionId).getItem();
            if (message.isMy()) {
                if (Objects.equals(message.getType(), "gift") && message.isMy()) {
                    int chatMessageId = message.getId();
                    RpcRequestBuilder builder = ((EndpointAPI) VolleyRpcSingleton.getInstance().getAPI()).getGiftPath(chatMessageId);
                    VolleyRpcSingleton.getInstance().checkSessionBuildRequestAndAddToQueue(getLastContext(), GenericResponse.class, builder, new Response.Listener<GenericResponse>() {
                        @Override
                        public void onResponse(GenericResponse response) {
                            btn.setVisibility(View.VISIBLE);
                            Glide.with(getLastContext()).load(baseUrl + response.path).into(imageView);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
                } else {
                    Glide.with(getLastContext()).load("").into(imageView);
                }
            } else {
                // For incoming messages, tapping the body toggles that row's report button between
                // visible and gone.
                if (viewHolder.itemView.findViewById(R.id.btnMessageReport).getVisibility() == View.VISIBLE) {
                    viewHolder.itemView.findViewById(R.id.btnMessageReport).setVisibility(View.GONE);
                } else {
                    viewHolder.itemView.findViewById(R.id.btnMessageReport).setVisibility(View.VISIBLE);
                }
                if (Objects.equals(message.getType(), "gift") && !message.isMy()) {
                    int chatMessageId = message.getId();
                    RpcRequestBuilder builder = ((EndpointAPI) VolleyRpcSingleton.getInstance().getAPI()).getGiftPath(chatMessageId);
                    VolleyRpcSingleton.getInstance().checkSessionBuildRequestAndAddToQueue(getLastContext(), GenericResponse.class, builder, new Response.Listener<GenericResponse>() {
                        @Override
                        public void onResponse(GenericResponse response) {
                            btn.setVisibility(View.VISIBLE);
                            Glide.with(getLastContext()).load(baseUrl + response.path).into(imageView);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
                }
            }
        } else if (view.getId() == R.id.ivUserThumbnail && ((ChatMessage) adapter.getItem(actionId).getItem()).isIncoming()) {
            if (MyApplication.getInstance().isConnectedToNetwork()) {
                goToUsersProfile(getSmallProfile().getUserId());
            }
        }
        // Set again on every item action; closing hides both the close button and the gift image.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                btn.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends the report without acting on the outcome, since both the success and error listeners
     * are empty.
     */
    private void reportMessage(int messageId) {
        RpcRequestBuilder builder = ((EndpointAPI) VolleyRpcSingleton.getInstance()
                .getAPI())
                .reportMessage(messageId);

        VolleyRpcSingleton.getInstance()
                .checkSessionBuildRequestAndAddToQueue(getLastContext(),
                        GenericResponse.class, builder, new Response.Listener<GenericResponse>() {
                    @Override
                    public void onResponse(GenericResponse response) {}
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {}
                });
    }

    /**
     * Request code 7 matches the profile screen opened in goToUsersProfile; if that screen returns
     * RESULT_OK, the chat activity is finished as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 7:
                if (resultCode == Activity.RESULT_OK) {
                    getLastActivity().finish();
                    break;
                }
        }
    }

    /**
     * Help chats never open a profile. Otherwise the full profile is fetched as a User and the
     * profile screen is started for result with request code 7; fetch errors are ignored.
     */
    private void goToUsersProfile(final int opponentUserId) {
        if (!isFromHelp) {
            RpcRequestBuilder builder =
                    ((EndpointAPI) VolleyRpcSingleton.getInstance().getAPI()).getFullProfile(opponentUserId, false);
            VolleyRpcSingleton.getInstance().checkSessionBuildRequestAndAddToQueue(getLastContext(), User.class, builder,
                    new Response.Listener<User>() {
                        @Override
                        public void onResponse(User user) {
                            OthersProfileActivity.startMeForResult(PrivateChatFragment.this, 7, 0, user);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) { }
                    });
        }
    }

    /**
     * Returning false leaves long clicks unconsumed.
     */
    @Override
    public boolean onItemLongClicked(int actionId, View view, BaseRVAdapter adapter, RecyclerView.ViewHolder viewHolder) {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_private_chat;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.rvChatMessages;
    }

    @Override
    public void onItemSelected(int actionId, View view, BaseRVAdapter adapter, RecyclerView.ViewHolder viewHolder) { }

    @Override
    protected boolean changesActivityTitle() {
        return true;
    }

    /**
     * The adapter and retriever updates are moved to the UI thread with runOnUiThread. The method
     * returns isVisible at once, before that posted work runs.
     */
    @Override
    public boolean onMessageReceived(Chat chat, final ChatMessage chatMessage) {
        getLastActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addMessageToAdapter(chatMessage);
                chatMessagesDataRetriever.registerNewMessage(chatMessage);
            }
        });
        return isVisible;
    }

    @Override
    public void processMessage(Chat chat, Message message) {
        Log.d("AbstractFragment", "processMessage: " + message);
    }

    /**
     * The retriever is built here, before any view exists, because the view setup, connectivity
     * changes and incoming messages all call into it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUserData();
        broadcastRegistrator.register(getLastContext(), PrivateChatFragment.class.getCanonicalName());
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(etMessage);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(etMessage, emojicon);
    }

    /**
     * Runs after either panel animation, but acts only when keyboardAsInput is true, meaning a
     * hide just finished: it then deselects the smiles icon and shows the keyboard.
     */
    @Override
    public void onAnimationEnded() {
        Log.d("AbstractFragment", "onAnimationEnded: ");
        if (keyboardAsInput) {
            ivSmiles.setSelected(false);
            getLastActivity().showSoftKeyboard(etMessage);
        }
    }

    @Override
    public void onAnimationStarted() {
        Log.d("AbstractFragment", "onAnimationStarted: ");
    }

    /**
     * If the screen came from a push and the emoji panel was never toggled, back finishes this
     * activity and opens the thread list with the push flag. If the panel is showing, back hides
     * it instead. Both cases consume the event, and any other case falls through to the default
     * handling.
     */
    @Override
    public boolean onBackPressed() {
        boolean isFromPush = getArguments().getBoolean(IS_FROM_PUSH);
        if(keyboardAsInput == null && isFromPush){
            getLastActivity().finish();
            Bundle bundle = new Bundle();
            bundle.putBoolean(IS_FROM_PUSH, isFromPush);
            DynamicInitialFragmentActivity.startMe(getLastActivity(), LastThreadsFragment.class,
                    "AbstractFragment", bundle);
            return true;
        }
        if (keyboardAsInput != null && !keyboardAsInput) {
            etMessage.clearFocus();
            hideEmojisBar();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The price is one message cost per started block of message_length characters, and empty text
     * shows the cost of one message. For example, 250 characters with a length of 100 and a cost
     * of 5 gives ceil(2.5) = 3, and 3 * 5 = 15. The cast to double keeps the division from
     * truncating before the ceiling is taken.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if(!isFromHelp){
            int messagePrice = s.length() == 0 ? config.getMessage_cost() : (int) Math.ceil((double) s.length() / config.getMessage_length()) * config.getMessage_cost();
            tvMessagePrice.setText("" + messagePrice);
        }
    }

    /**
     * The adapter is only created in onRecyclerViewCreated while the retriever exists from
     * onCreate, so results that arrive earlier are dropped. A successful page also marks the
     * opponent's messages as read.
     */
    @Override
    public void onOldMessagesRetrieved(ChatMessage[] messages) {
        if (chatMessagesAdapter != null) {
            chatMessagesAdapter.addOldMessages(messages);
            markMessagesAsRead();
            isInitialCall = false;
        }
    }

    @Override
    public void onOldMessagesError(VolleyError error) {
    }

    /**
     * New messages use the same adapter insert as old ones. The list scrolls to the bottom only
     * when at least one message arrived, and these messages are not marked as read here.
     */
    @Override
    public void onNewMessagesRetrieved(int limit, ChatMessage[] messages) {
        if (chatMessagesAdapter != null) {
            chatMessagesAdapter.addOldMessages(messages);
            if(messages.length > 0) {
                getRecyclerView().smoothScrollToPosition(0);
            }
            isInitialCall = false;
        }
    }

    @Override
    public void onNewMessagesError(VolleyError error) {
    }

    @Override
    public void messagesWasSaved(int count) {
        Log.d("AbstractFragment", "messagesWasSaved: " + count);
    }
}

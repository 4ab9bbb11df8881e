package elvora.com.cracknel.fragments.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import elvora.com.cracknel.R;
import elvora.com.cracknel.fragments.base.SimpleItemsListFragment;
import elvora.com.cracknel.helpers.UnreadableDataHandler;
import elvora.com.cracknel.helpers.broadcasts.BroadcastRegistrator;
import elvora.com.cracknel.helpers.broadcasts.ListScreensBroadcastRegistrator;
import elvora.com.cracknel.models.Conversation;
import elvora.com.cracknel.models.SmallProfile;
import elvora.com.cracknel.viewModels.SimpleItemViewModel;

/**
 * The thread list: one row per user, the latest conversation on top, unread ones marked. Rows
 * arrive through ListScreensBroadcastRegistrator.
 */
public class LastThreadsFragment extends SimpleItemsListFragment<SimpleItemViewModel<Conversation>> {

    private final ListScreensBroadcastRegistrator itemsReceiver = new ListScreensBroadcastRegistrator() {
        @Override
        public void onItemAdded(Object item) {
            addConversation((Conversation) item);
        }
    };

    /** Unread marks changed: redraw the rows. */
    private final BroadcastRegistrator updateReceiver = new BroadcastRegistrator() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getAdapter().notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemsReceiver.register(getLastContext(), LastThreadsFragment.class);
        updateReceiver.register(getLastContext(), "LastThreadsFragment.list.updated");
    }

    @Override
    public void onDestroy() {
        itemsReceiver.unregister(getLastContext());
        updateReceiver.unregister(getLastContext());
        super.onDestroy();
    }

    private void addConversation(Conversation conversation) {
        int userId = conversation.getProfile().getUserId();
        for (int i = 0; i < getAdapter().getItemCount(); i++) {
            if (getAdapter().getItem(i).getItem().getProfile().getUserId() == userId) {
                getAdapter().removeItem(i);
                break;
            }
        }
        getAdapter().addItem(0, new SimpleItemViewModel<Conversation>(conversation) {
            @Override
            public CharSequence getText(Context context) {
                SmallProfile profile = getItem().getProfile();
                String text = profile.getUsername() + ": " + getItem().getLastMessage();
                return UnreadableDataHandler.isUnread(profile.getUserId()) ? context.getString(R.string.unread_row, text) : text;
            }
        });
    }
}

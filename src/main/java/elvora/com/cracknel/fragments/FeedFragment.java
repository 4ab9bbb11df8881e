/*
 * Shows feed items in a list, newest first. A ListScreensBroadcastRegistrator, registered for
 * FeedFragment in onCreate and unregistered in onDestroy, delivers each new item. Every item is
 * inserted at the top as a view model whose text is the Feed's own text.
 */
package elvora.com.cracknel.fragments;

import android.content.Context;
import android.os.Bundle;

import elvora.com.cracknel.fragments.base.SimpleItemsListFragment;
import elvora.com.cracknel.helpers.broadcasts.ListScreensBroadcastRegistrator;
import elvora.com.cracknel.models.Feed;
import elvora.com.cracknel.viewModels.SimpleItemViewModel;

/** The feed: events from other users (gifts), newest on top, arriving through ListScreensBroadcastRegistrator. */
public class FeedFragment extends SimpleItemsListFragment<SimpleItemViewModel<Feed>> {

    private final ListScreensBroadcastRegistrator itemsReceiver = new ListScreensBroadcastRegistrator() {
        @Override
        public void onItemAdded(Object item) {
            // Position 0 puts the newest item on top; the item must be a Feed, or the cast throws
            // ClassCastException.
            getAdapter().addItem(0, new SimpleItemViewModel<Feed>((Feed) item) {
                @Override
                public CharSequence getText(Context context) {
                    return getItem().getText();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, not only while visible, so items arriving in
        // the background still reach the list.
        itemsReceiver.register(getLastContext(), FeedFragment.class);
    }

    @Override
    public void onDestroy() {
        // Unregistered with the same context used to register.
        itemsReceiver.unregister(getLastContext());
        super.onDestroy();
    }
}

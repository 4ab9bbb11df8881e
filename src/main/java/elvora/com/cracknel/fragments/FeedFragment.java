package elvora.com.cracknel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import elvora.com.cracknel.R;
import elvora.com.cracknel.adapters.BaseRVAdapter;
import elvora.com.cracknel.fragments.base.SimpleItemsListFragment;
import elvora.com.cracknel.helpers.broadcasts.ListScreensBroadcastRegistrator;
import elvora.com.cracknel.models.Feed;
import elvora.com.cracknel.viewModels.SimpleItemViewModel;

/** The feed: events from other users (gifts), newest on top, arriving through ListScreensBroadcastRegistrator. */
public class FeedFragment extends SimpleItemsListFragment<SimpleItemViewModel<Feed>> {

    private final ListScreensBroadcastRegistrator itemsReceiver = new ListScreensBroadcastRegistrator() {
        @Override
        public void onItemAdded(Object item) {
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
        itemsReceiver.register(getLastContext(), FeedFragment.class);
    }

    @Override
    public void onDestroy() {
        itemsReceiver.unregister(getLastContext());
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_buy_products_list;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.rvList;
    }

    @Override
    public void onActionViewClicked(int position, View view, BaseRVAdapter<SimpleItemViewModel.SimpleItemViewHolder, SimpleItemViewModel<Feed>> adapter, SimpleItemViewModel.SimpleItemViewHolder holder) {
    }

    @Override
    public void onItemSelected(int position, View view, BaseRVAdapter<SimpleItemViewModel.SimpleItemViewHolder, SimpleItemViewModel<Feed>> adapter, SimpleItemViewModel.SimpleItemViewHolder holder) {
    }

    @Override
    public boolean onItemLongClicked(int position, View view, BaseRVAdapter<SimpleItemViewModel.SimpleItemViewHolder, SimpleItemViewModel<Feed>> adapter, SimpleItemViewModel.SimpleItemViewHolder holder) {
        return false;
    }
}

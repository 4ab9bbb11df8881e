package elvora.com.cracknel.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import elvora.com.cracknel.R;
import elvora.com.cracknel.adapters.BaseRVAdapter;
import elvora.com.cracknel.fragments.RecyclerViewFragment;
import elvora.com.cracknel.viewModels.SimpleItemViewModel;

import java.util.List;

/**
 * A list of one-line rows (R.id.rvList), one per view model. The adapter lives as long as the fragment, so items
 * added while the view is gone are shown when it comes back.
 */
public abstract class SimpleItemsListFragment<T extends SimpleItemViewModel> extends RecyclerViewFragment
        implements BaseRVAdapter.OnItemActionsListener<SimpleItemViewModel.SimpleItemViewHolder, T> {

    private final BaseRVAdapter<SimpleItemViewModel.SimpleItemViewHolder, T> adapter =
            new BaseRVAdapter<SimpleItemViewModel.SimpleItemViewHolder, T>(this) {
                @Override
                public SimpleItemViewModel.SimpleItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    SimpleItemViewModel.SimpleItemViewHolder holder = new SimpleItemViewModel.SimpleItemViewHolder(
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_row, parent, false));
                    setClickListeners(holder);
                    return holder;
                }

                @Override
                public void onBindViewHolder(SimpleItemViewModel.SimpleItemViewHolder holder, int position) {
                    holder.tvText.setText(getItem(position).getText(holder.itemView.getContext()));
                }
            };

    @Override
    protected void onRecyclerViewCreated(Bundle savedInstanceState) {
        setAdapter(adapter);
        onRootViewCreated(savedInstanceState);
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
    public void onActionViewClicked(int position, View view, BaseRVAdapter<SimpleItemViewModel.SimpleItemViewHolder, T> adapter, SimpleItemViewModel.SimpleItemViewHolder holder) {
    }

    @Override
    public void onItemSelected(int position, View view, BaseRVAdapter<SimpleItemViewModel.SimpleItemViewHolder, T> adapter, SimpleItemViewModel.SimpleItemViewHolder holder) {
    }

    @Override
    public boolean onItemLongClicked(int position, View view, BaseRVAdapter<SimpleItemViewModel.SimpleItemViewHolder, T> adapter, SimpleItemViewModel.SimpleItemViewHolder holder) {
        return false;
    }

    /** Called once the list is set up. */
    protected void onRootViewCreated(Bundle savedInstanceState) {
    }

    public void addItems(List<T> items) {
        adapter.addItems(items);
    }

    protected BaseRVAdapter<SimpleItemViewModel.SimpleItemViewHolder, T> getAdapter() {
        return adapter;
    }
}

/*
 * Base adapter for RecyclerView lists, keeping its view models in a list and sending row taps,
 * long presses and action view clicks to one listener. Subclasses create their holders and call
 * setClickListeners once per holder. The add and remove helpers pair each change to items with the
 * matching notify call, so animations and positions stay in step.
 */
package elvora.com.cracknel.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import elvora.com.cracknel.viewModels.SimpleItemViewModel;

import java.util.ArrayList;
import java.util.List;

/** Holds the view models of a list and reports row taps and action view clicks to its listener. */
public abstract class BaseRVAdapter<VH extends RecyclerView.ViewHolder, VM extends SimpleItemViewModel> extends RecyclerView.Adapter<VH> {
    /**
     * Subclasses changing items directly must make the matching notify call themselves.
     */
    protected final List<VM> items = new ArrayList<>();
    /**
     * Receives every click and long click; it is not null-checked, so a null listener throws on
     * the first tap.
     */
    private final OnItemActionsListener<VH, VM> listener;

    public BaseRVAdapter(OnItemActionsListener<VH, VM> listener) {
        this.listener = listener;
    }

    public VM getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItems(List<VM> newItems) {
        int start = items.size();
        items.addAll(newItems);
        // The range starts at the old size. For example, with 5 items, adding 3 notifies positions
        // 5 to 7.
        notifyItemRangeInserted(start, newItems.size());
    }

    public void addItem(int position, VM item) {
        // Valid positions are 0 to size inclusive; anything else throws IndexOutOfBoundsException
        // before the notify call.
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /** Call once per holder: a row tap goes to onItemSelected, a click on an action view to onActionViewClicked. */
    protected void setClickListeners(final VH holder, View... actionViews) {
        // The position is read at click time, not bind time, so it stays correct after inserts
        // above the row; during a removal it can be RecyclerView.NO_POSITION (-1).
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemSelected(holder.getAdapterPosition(), view, BaseRVAdapter.this, holder);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so no ordinary click follows.
                return listener.onItemLongClicked(holder.getAdapterPosition(), view, BaseRVAdapter.this, holder);
            }
        });
        // Each action view gets its own click listener, which replaces the row click for taps on
        // that view.
        for (View actionView : actionViews) {
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onActionViewClicked(holder.getAdapterPosition(), view, BaseRVAdapter.this, holder);
                }
            });
        }
    }

    /** The position is the row's adapter position. */
    public interface OnItemActionsListener<VH extends RecyclerView.ViewHolder, VM extends SimpleItemViewModel> {
        void onActionViewClicked(int position, View view, BaseRVAdapter<VH, VM> adapter, VH holder);

        void onItemSelected(int position, View view, BaseRVAdapter<VH, VM> adapter, VH holder);

        boolean onItemLongClicked(int position, View view, BaseRVAdapter<VH, VM> adapter, VH holder);
    }
}

/*
 * Holds one model for a RecyclerView row and gives its display text; subclasses override getText,
 * and the nested holder keeps a reference to the row's text view.
 */
package elvora.com.cracknel.viewModels;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import elvora.com.cracknel.R;

/** Wraps one model for a list row. */
public class SimpleItemViewModel<T> {
    private final T item;

    public SimpleItemViewModel(T item) {
        this.item = item;
    }

    public T getItem() {
        return item;
    }

    /** The row text of a simple list. */
    public CharSequence getText(Context context) {
        // The default is the model's toString, or "null" for a null item.
        return String.valueOf(item);
    }

    /** A one-line row (R.layout.item_simple_row). */
    public static class SimpleItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvText;

        public SimpleItemViewHolder(View itemView) {
            super(itemView);
            tvText = itemView.findViewById(R.id.tvText);
        }
    }
}

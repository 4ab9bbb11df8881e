/*
 * Keeps chat messages in descending id order, so the highest id sits at position 0. addNewMessage
 * finds a message's slot by a linear scan and either replaces the row with the same id or inserts
 * a new row, and addOldMessages feeds each older message through the same path. onBindViewHolder
 * aligns own messages to the end and incoming ones to the start, shows a circular thumbnail only
 * for incoming ones, and always hides the report button.
 */
package elvora.com.cracknel.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import elvora.com.cracknel.R;
import elvora.com.cracknel.custom.views.glide.CircleTransform;
import elvora.com.cracknel.custom.views.glide.GlideImageView;
import elvora.com.cracknel.factories.UserCompat;
import elvora.com.cracknel.models.ChatMessage;
import elvora.com.cracknel.viewModels.SimpleItemViewModel;

/**
 * Chat messages ordered by id, newest at position 0; a message with an id already shown replaces
 * that row. Own messages sit on the right in the primary colour, incoming ones on the left with
 * the sender's thumbnail.
 */
public class ChatMessagesAdapter extends BaseRVAdapter<ChatMessagesAdapter.ViewHolder, SimpleItemViewModel<ChatMessage>> {

    /**
     * The raw listener type is accepted and passed on unchecked; the caller must really handle
     * this adapter's holder and view model types.
     */
    @SuppressWarnings("unchecked")
    public ChatMessagesAdapter(OnItemActionsListener listener) {
        super(listener);
    }

    public void addNewMessage(ChatMessage message) {
        int id = message.getId();
        int position = 0;
        // Skips every row with a higher id. For example, with ids [9, 7, 4] and a new id of 5, the
        // scan stops at position 2.
        while (position < items.size() && getItem(position).getItem().getId() > id) {
            position++;
        }
        // An equal id means the message is already shown: with ids [9, 7, 4], a new 7 replaces
        // position 1 and no row is added.
        if (position < items.size() && getItem(position).getItem().getId() == id) {
            items.set(position, new SimpleItemViewModel<>(message));
            notifyItemChanged(position);
        } else {
            // Otherwise it is inserted, so [9, 7, 4] plus 5 becomes [9, 7, 5, 4].
            addItem(position, new SimpleItemViewModel<>(message));
        }
    }

    public void addOldMessages(ChatMessage[] messages) {
        // Each message finds its own slot, so the array's order does not matter and duplicates
        // replace rows rather than repeating.
        for (ChatMessage message : messages) {
            addNewMessage(message);
        }
    }

    /** The oldest message shown. */
    public ChatMessage getLastItem() {
        // Highest position means lowest id; on an empty list this throws
        // IndexOutOfBoundsException.
        return getItem(items.size() - 1).getItem();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message, parent, false));
        // Holders are created once and recycled, so the listeners are set here, not on each bind.
        setClickListeners(holder, holder.tvMessageBody, holder.btnMessageReport, holder.ivUserThumbnail);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatMessage message = getItem(position).getItem();
        Context context = holder.itemView.getContext();
        boolean my = message.isMy();
        ((LinearLayout) holder.itemView).setGravity(my ? Gravity.END : Gravity.START);
        holder.tvMessageBody.setText(message.getBody());
        holder.tvMessageBody.setBackgroundColor(ContextCompat.getColor(context, my ? R.color.messageMyBackground : R.color.messageIncomingBackground));
        holder.tvMessageBody.setTextColor(ContextCompat.getColor(context, my ? R.color.messageMyText : R.color.messageIncomingText));
        holder.btnMessageReport.setVisibility(View.GONE);
        // Visibility is set on every bind because a recycled holder may have shown the other kind
        // of message.
        holder.ivUserThumbnail.setVisibility(my ? View.GONE : View.VISIBLE);
        if (!my) {
            holder.ivUserThumbnail.loadImageFromUrl(UserCompat.getImageDataFullUrl(message.getImage()), new CircleTransform(context));
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvMessageBody;
        final View btnMessageReport;
        final GlideImageView ivUserThumbnail;

        ViewHolder(View itemView) {
            super(itemView);
            tvMessageBody = itemView.findViewById(R.id.tvMessageBody);
            btnMessageReport = itemView.findViewById(R.id.btnMessageReport);
            ivUserThumbnail = itemView.findViewById(R.id.ivUserThumbnail);
        }
    }
}

/*
 * Shows a chat as one list that mixes date headers and messages, laying out messages differently
 * for the current user and for others. getItemViewType picks the row kind from the item's class
 * and the sender id, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills
 * in a header label or a message's text and time. Sent and received rows share one holder class
 * and differ only in layout.
 */
package com.zentara.protesters.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zentara.protesters.R;
import com.zentara.protesters.helper.DateHeader;
import com.zentara.protesters.helper.MessageItem;
import com.zentara.protesters.interfaces.ChatListItem;
import com.zentara.protesters.modals.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_DATE_HEADER = 0;
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;

    /**
     * Items in display order; the adapter inserts no headers itself, so date headers appear only
     * where the list holds them.
     */
    private final List<ChatListItem> chatItems;
    private final String currentUserId;

    public MessageAdapter(List<ChatListItem> chatItems, String currentUserId) {
        this.chatItems = chatItems;
        this.currentUserId = currentUserId;
    }

    @Override
    public int getItemViewType(int position) {
        ChatListItem item = chatItems.get(position);
        if (item instanceof DateHeader) {
            return VIEW_TYPE_DATE_HEADER;
        } else if (item instanceof MessageItem) {
            // A message counts as sent only when its sender equals currentUserId exactly; any
            // other sender is treated as received.
            if (((MessageItem) item).getMessage().getSender().equals(currentUserId)) {
                return VIEW_TYPE_MESSAGE_SENT;
            } else {
                return VIEW_TYPE_MESSAGE_RECEIVED;
            }
        }
        // Any other item kind yields -1, which onCreateViewHolder handles with the
        // received-message layout.
        return -1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_DATE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_date_header, parent, false);
            return new DateHeaderViewHolder(v);
        } else if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_sent, parent, false);
            return new MessageViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_received, parent, false);
            return new MessageViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatListItem item = chatItems.get(position);

        // Branches on the holder class, which follows from the view type chosen for the same
        // position.
        if (holder instanceof DateHeaderViewHolder) {
            ((DateHeaderViewHolder) holder).dateHeaderText.setText(((DateHeader) item).getDateLabel());
        } else if (holder instanceof MessageViewHolder) {
            Message message = ((MessageItem) item).getMessage();
            MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
            messageViewHolder.messageText.setText(message.getText());

            // Formats the millisecond time as a 12-hour clock with an AM/PM marker in the device
            // locale, so 14:05 shows as "02:05 PM" in English. A new formatter is created on every
            // bind.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            messageViewHolder.messageTime.setText(sdf.format(new Date(message.getTime())));
        }
    }

    @Override
    public int getItemCount() {
        return chatItems.size();
    }

    // ViewHolders
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView messageText;
        public TextView messageTime;

        public MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.messageText);
            messageTime = itemView.findViewById(R.id.messageTime);
        }
    }

    /**
     * Holds the single label of a date header row.
     */
    public static class DateHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView dateHeaderText;

        public DateHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            dateHeaderText = itemView.findViewById(R.id.dateHeaderText);
        }
    }
}

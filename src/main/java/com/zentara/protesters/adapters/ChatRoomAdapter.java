/*
 * Shows one row per chat conversation in a RecyclerView, binding each ChatRoomItem's partner name,
 * last message, time and unread badge into an item_message view. Tapping a row opens the Chat
 * screen for that partner, passing the partner's id and name. The list is held by reference and
 * swapped wholesale through updateList.
 */
package com.zentara.protesters.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zentara.protesters.Chat;
import com.zentara.protesters.R;
import com.zentara.protesters.modals.ChatRoomItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ChatRoomAdapter extends RecyclerView.Adapter<ChatRoomAdapter.ChatRoomViewHolder> {

    private final Context context;
    /**
     * Held by reference, not copied; changes made to the caller's list appear only after a notify
     * call such as updateList.
     */
    private List<ChatRoomItem> chatRoomItems;

    public ChatRoomAdapter(Context context, List<ChatRoomItem> chatRoomItems) {
        this.context = context;
        this.chatRoomItems = chatRoomItems;
    }

    @NonNull
    @Override
    public ChatRoomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_message, parent, false);
        return new ChatRoomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatRoomViewHolder holder, int position) {
        ChatRoomItem chatRoomItem = chatRoomItems.get(position);

        holder.name.setText(chatRoomItem.user.developerName);

        holder.lastMessage.setText(chatRoomItem.lastMessage != null ? chatRoomItem.lastMessage : "");
        // Shows a time only when it is positive, in 12-hour form: a message at 14:05 shows as
        // 02:05 PM. A zero time shows an empty label.
        holder.messageTime.setText(chatRoomItem.lastMessageTime > 0
                ? DateFormat.format("hh:mm a", chatRoomItem.lastMessageTime) : "");

        // Rows are reused between positions, so the badge is reset on every bind; a count above
        // zero shows the number, and zero or less hides it.
        holder.unreadCount.setVisibility(View.GONE); // Initialize as gone

        if (chatRoomItem.unreadCount > 0) {
            holder.unreadCount.setVisibility(View.VISIBLE); // Show the view
            holder.unreadCount.setText(String.valueOf(chatRoomItem.unreadCount)); // Set the count
        } else {
            holder.unreadCount.setVisibility(View.GONE); // Hide the view if count is 0
        }

        holder.itemView.setOnClickListener(view -> {
            Intent intent = new Intent(context, Chat.class);
            // Chat reads these extras by the keys userId and name.
            intent.putExtra("userId", chatRoomItem.user.userId); // Pass the receiver's user ID
            intent.putExtra("name", chatRoomItem.user.developerName);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return chatRoomItems.size();
    }

    public void updateList(List<ChatRoomItem> updatedChatRoomItems) {
        // Replaces the list and rebinds every row, with no per-item change animation.
        this.chatRoomItems = updatedChatRoomItems;
        notifyDataSetChanged();
    }

    public static class ChatRoomViewHolder extends RecyclerView.ViewHolder {
        CircleImageView profilePicture;
        TextView name, lastMessage, unreadCount, messageTime;

        public ChatRoomViewHolder(@NonNull View itemView) {
            super(itemView);
            profilePicture = itemView.findViewById(R.id.profile_picture);
            name = itemView.findViewById(R.id.name);
            lastMessage = itemView.findViewById(R.id.last_message);
            unreadCount = itemView.findViewById(R.id.unread_count);
            messageTime = itemView.findViewById(R.id.message_time);
        }
    }
}

/*
 * Lists users by developer name in a RecyclerView and reports a tapped row's user to a
 * caller-supplied listener. The list can be swapped through updateList, which redraws every row.
 */
package com.zentara.protesters.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zentara.protesters.FireBaseUtility.AuthHelper.User;
import com.zentara.protesters.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class UserSelectAdapter extends RecyclerView.Adapter<UserSelectAdapter.UserViewHolder> {

    private final Context context;
    private List<User> users;
    /**
     * The listener is given at construction and cannot be replaced. It is called on each row tap.
     */
    private final OnUserClickListener listener;

    public interface OnUserClickListener {
        void onUserClick(User user);
    }

    public UserSelectAdapter(Context context, List<User> users, OnUserClickListener listener) {
        this.context = context;
        this.users = users;
        this.listener = listener;
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_user_select, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        // The position indexes the current list directly. There are no extra rows, so getItemCount
        // and this lookup always agree.
        User user = users.get(position);

        // Only the name is filled in. The profile picture view is found but not set here.
        holder.name.setText(user.developerName);

        // The lambda captures the user bound at this moment. A recycled row gets a new listener on
        // rebind, so a tap reports the user it currently shows.
        holder.itemView.setOnClickListener(v -> listener.onUserClick(user));
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * The new list replaces the old reference and the whole list is redrawn. Later changes to the
     * caller's list show only after another notify.
     */
    public void updateList(List<User> newUsers) {
        this.users = newUsers;
        notifyDataSetChanged();
    }

    /**
     * Looks up the picture and name views once per holder.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        CircleImageView profilePicture;
        TextView name;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            profilePicture = itemView.findViewById(R.id.profile_picture);
            name = itemView.findViewById(R.id.name);
        }
    }
}

/*
 * Shows the signed-in user's one-to-one chats as a list, newest first, and lets them start a new
 * chat. Loading runs in two steps. fetchAllUsers reads every other user once, then
 * listenForChatRooms attaches a live listener on "Chats" that turns each matching chat key into a
 * ChatRoomItem by looking up the other person in allUsers, so the user fetch must finish before
 * any room can be built. The search box filters the built rooms by name prefix, and the floating
 * button opens a dialog listing users who have no room yet. The live listener is detached in
 * onPause and re-attached in onResume.
 */
package com.zentara.protesters.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.zentara.protesters.Chat;
import com.zentara.protesters.FireBaseUtility.AuthHelper;
import com.zentara.protesters.R;
import com.zentara.protesters.adapters.ChatRoomAdapter;
import com.zentara.protesters.adapters.UserSelectAdapter;
import com.zentara.protesters.modals.ChatRoomItem;
import com.zentara.protesters.utility.LoadingDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ChatRoomFragment extends Fragment {
    RecyclerView recyclerView;
    LottieAnimationView tvNoChats;
    EditText searchEditText;
    TextView clearFilter;
    FirebaseUser currentUser;
    LoadingDialog loadingDialog;
    ChatRoomAdapter chatRoomAdapter;
    FloatingActionButton fabNewChat;
    /**
     * The adapter receives this same list instance. The room listener clears and refills it in
     * place, and the search and dialog code read it as the unfiltered set of rooms.
     */
    List<ChatRoomItem> chatRoomItems = new ArrayList<>();
    /**
     * Buffer reused for search results; it is cleared on every search rather than replaced.
     */
    List<ChatRoomItem> filteredList = new ArrayList<>();
    private Dialog userSelectDialog;
    private UserSelectAdapter userSelectAdapter;
    /**
     * Holds every user except the current one, filled by fetchAllUsers. Room building and the
     * new-chat dialog both draw from it.
     */
    private List<AuthHelper.User> allUsers = new ArrayList<>();
    private List<AuthHelper.User> filteredUsers = new ArrayList<>();
    private DatabaseReference chatsRef;
    private ValueEventListener chatRoomsListener;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True while the current load cycle has not yet stopped the loading dialog. It is set on
     * create and on pull-to-refresh, and the first callback to finish clears it, so stop runs once
     * per cycle.
     */
    private boolean firstChatLoad = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        recyclerView = view.findViewById(R.id.chatroom_recyclerView);
        searchEditText = view.findViewById(R.id.searchEditText);
        clearFilter = view.findViewById(R.id.clearFilter);
        fabNewChat = view.findViewById(R.id.fab_new_chat);
        tvNoChats = view.findViewById(R.id.tvNoChats);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        loadingDialog = new LoadingDialog(getActivity());

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        chatRoomAdapter = new ChatRoomAdapter(getContext(), chatRoomItems);
        recyclerView.setAdapter(chatRoomAdapter);

        // The dialog is stopped later by a Chats or Users callback, not here.
        firstChatLoad = true;
        loadingDialog.showLoading();
        fetchAllUsers();

        searchEditText.addTextChangedListener(new TextWatcher() {
            // beforeTextChanged fires before each edit, so the clear control appears as soon as
            // typing starts; onTextChanged hides it again if the result is empty.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Show the clear option when text is changed
                clearFilter.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field's current text rather than s. An empty box restores the full,
                // unfiltered room list.
                if (searchEditText.getText().toString().isEmpty()) {
                    clearFilter.setVisibility(View.GONE);
                    chatRoomAdapter.updateList(chatRoomItems);
                } else {
                    // Show clear button whenever text is not empty
                    clearFilter.setVisibility(View.VISIBLE);
                    // Perform the search operation when text is typed
                    searchByName(String.valueOf(s).trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No additional implementation needed here
            }
        });

        clearFilter.setOnClickListener(v -> {
            chatRoomAdapter.updateList(chatRoomItems);
            // Setting empty text fires onTextChanged, whose empty branch hides the clear control.
            searchEditText.setText("");
        });

        fabNewChat.setOnClickListener(v -> showUserSelectDialog());

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Re-arming the flag lets the next Users or Chats callback stop the loading
                    // dialog and clear the refresh spinner. Users are read again so newly
                    // registered users can appear.
                    firstChatLoad = true;
                    fetchAllUsers();
                }
            });
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching here stops room updates while the fragment is not visible. The listener object
        // is kept so onResume can re-attach it.
        if (chatsRef != null && chatRoomsListener != null) {
            chatsRef.removeEventListener(chatRoomsListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener stays null until the first user fetch completes, so the first resume does
        // nothing and fetchAllUsers attaches the listener itself. Later resumes rebuild it against
        // the allUsers already in memory without reading users again.
        if (chatRoomsListener != null) {
            listenForChatRooms();
        }
    }

    /**
     * Case-insensitive prefix match on the other person's name over chatRoomItems. For example,
     * "al" matches "Alice" but not "Sal".
     */
    private void searchByName(String searchText) {
        filteredList.clear();

        for (ChatRoomItem chatRoomItem : chatRoomItems) {
            if (chatRoomItem.user.developerName.toLowerCase().startsWith(searchText.toLowerCase())) {
                filteredList.add(chatRoomItem);
            }
        }

        chatRoomAdapter.updateList(filteredList);
    }

    
    private void fetchAllUsers() {
        FirebaseDatabase.getInstance().getReference().child("Users")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        allUsers.clear();
                        for (DataSnapshot ds : snapshot.getChildren()) {
                            AuthHelper.User user = ds.getValue(AuthHelper.User.class);
                            // Skips null entries and the signed-in user, so no one is offered a
                            // chat with themselves.
                            if (user != null && !Objects.equals(user.userId, currentUser.getUid())) {
                                allUsers.add(user);
                            }
                        }
                        // Started only after allUsers is filled, because room building drops any
                        // chat whose other person is not in that list.
                        listenForChatRooms();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // A failed read still ends the load cycle, so the loading dialog and
                        // refresh spinner do not stay up.
                        if (firstChatLoad) {
                            loadingDialog.stop();
                            firstChatLoad = false;
                        }
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    private void listenForChatRooms() {
        if (currentUser == null) return;
        String myUid = currentUser.getUid();
        chatsRef = FirebaseDatabase.getInstance().getReference("Chats");
        // Refresh and onResume both call this method, so the previous listener is removed first to
        // keep at most one live listener from this fragment.
        if (chatRoomsListener != null) {
            chatsRef.removeEventListener(chatRoomsListener);
        }
        chatRoomsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                chatRoomItems.clear();
                List<ChatRoomItem> newList = new ArrayList<>();
                for (DataSnapshot chatSnap : snapshot.getChildren()) {
                    String chatKey = chatSnap.getKey();
                    // Chat keys join two user ids with an underscore. contains is only a substring
                    // test, so the split below decides who the other person is.
                    if (chatKey == null || !chatKey.contains(myUid)) continue;
                    String[] uids = chatKey.split("_");
                    String otherUid = null;
                    // With myUid "abc", both "abc_xyz" and "xyz_abc" give otherUid "xyz". Keys
                    // that do not split into exactly two parts are skipped.
                    if (uids.length == 2) {
                        if (uids[0].equals(myUid)) otherUid = uids[1];
                        else otherUid = uids[0];
                    }
                    if (otherUid == null) continue;
                    // Find user info
                    AuthHelper.User user = null;
                    for (AuthHelper.User u : allUsers) {
                        if (u.userId.equals(otherUid)) {
                            user = u;
                            break;
                        }
                    }
                    // Chats whose other person is not in allUsers are left out.
                    if (user == null) continue;
                    // Get last message and times
                    String lastMessage = "";
                    long lastTime = 0;
                    int unseenCount = 0;
                    boolean hasMessages = false;
                    // lastMessage ends as the text of the last child in snapshot order, while
                    // lastTime keeps the largest time seen. unseenCount counts messages from the
                    // other user whose seen flag is false or missing, so two such messages plus
                    // one of my own give 2.
                    for (DataSnapshot msgSnap : chatSnap.child("messages").getChildren()) {
                        hasMessages = true;
                        lastMessage = msgSnap.child("text").getValue(String.class);
                        Long time = msgSnap.child("time").getValue(Long.class);
                        String sender = msgSnap.child("sender").getValue(String.class);
                        Boolean seen = msgSnap.child("seen").getValue(Boolean.class);
                        if (time != null && (lastTime == 0 || time > lastTime)) {
                            lastTime = time;
                        }
                        if (sender != null && !sender.equals(myUid) && (seen == null || !seen)) {
                            unseenCount++;
                        }
                    }
                    // Only add chat rooms with at least one message
                    if (hasMessages) {
                        newList.add(new ChatRoomItem(user, lastMessage, lastTime, unseenCount));
                    }
                }
                // Update chatRoomItems and refresh UI
                chatRoomItems.clear();
                // Rooms with no timed message keep lastTime 0, so the descending sort below puts
                // them last.
                chatRoomItems.addAll(newList);
                // Sort by lastMessageTime (most recent first)
                chatRoomItems.sort((a, b) -> Long.compare(b.lastMessageTime, a.lastMessageTime));
                chatRoomAdapter.updateList(chatRoomItems);
                if (chatRoomItems.isEmpty()) {
                    tvNoChats.setVisibility(View.VISIBLE);
                } else {
                    tvNoChats.setVisibility(View.GONE);
                }
                // When an activity is attached, the stop is posted to its UI thread; otherwise it
                // is called directly.
                if (firstChatLoad) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> loadingDialog.stop());
                    } else {
                        loadingDialog.stop();
                    }
                    firstChatLoad = false;
                }
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                if (firstChatLoad) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> loadingDialog.stop());
                    } else {
                        loadingDialog.stop();
                    }
                    firstChatLoad = false;
                }
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };
        // A value listener delivers the whole Chats node on attach and on every later change, so
        // each delivery rebuilds the full room list.
        chatsRef.addValueEventListener(chatRoomsListener);
    }

    private void showUserSelectDialog() {
        userSelectDialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        userSelectDialog.setContentView(R.layout.dialog_select_user);

        EditText searchUserEditText = userSelectDialog.findViewById(R.id.searchUserEditText);
        RecyclerView userRecyclerView = userSelectDialog.findViewById(R.id.userRecyclerView);

        // The dialog excludes anyone who already has a room, so a new chat is only offered with
        // users not yet in chatRoomItems.
        filteredUsers.clear();
        // Get set of userIds in chatRoomItems
        Set<String> chatUserIds = new HashSet<>();
        for (ChatRoomItem item : chatRoomItems) {
            chatUserIds.add(item.user.userId);
        }
        // Only add users not in chatRoomItems
        for (AuthHelper.User user : allUsers) {
            if (!chatUserIds.contains(user.userId)) {
                filteredUsers.add(user);
            }
        }

        // Tapping a user opens the Chat screen with that user's id and name as extras, then closes
        // the dialog.
        userSelectAdapter = new UserSelectAdapter(getContext(), filteredUsers, user -> {
            Intent intent = new Intent(getContext(), Chat.class);
            intent.putExtra("userId", user.userId);
            intent.putExtra("name", user.developerName);
            startActivity(intent);
            userSelectDialog.dismiss();
        });
        userRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        userRecyclerView.setAdapter(userSelectAdapter);

        searchUserEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterUserList(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        userSelectDialog.show();
    }

    /**
     * Unlike the room search, this is a case-insensitive substring match over allUsers, and it
     * re-applies the existing-room exclusion. For example, "li" matches "Alice".
     */
    private void filterUserList(String query) {
        List<AuthHelper.User> filtered = new ArrayList<>();
        for (AuthHelper.User user : allUsers) {
            // Exclude users already in chatRoomItems
            boolean isInChatRoom = false;
            for (ChatRoomItem item : chatRoomItems) {
                if (item.user.userId.equals(user.userId)) {
                    isInChatRoom = true;
                    break;
                }
            }
            if (isInChatRoom) continue;
            if (user.developerName.toLowerCase().contains(query.toLowerCase())) {
                filtered.add(user);
            }
        }
        userSelectAdapter.updateList(filtered);
    }
}

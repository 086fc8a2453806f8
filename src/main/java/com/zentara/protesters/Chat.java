/*
 * Shows and sends the messages between the signed-in user and the user named in the intent, using
 * one shared Realtime Database node per pair. onCreate builds the room key, attaches a live
 * listener that calls showMessages on every change, and wires the send button to write new
 * messages under that node; onDestroy removes the listener. showMessages rebuilds chatItems, the
 * list the adapter reads, from scratch, inserting a date header at each change of day and marking
 * incoming unseen messages as seen.
 */
package com.zentara.protesters;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentara.protesters.adapters.MessageAdapter;
import com.zentara.protesters.helper.DateHeader;
import com.zentara.protesters.helper.MessageItem;
import com.zentara.protesters.interfaces.ChatListItem;
import com.zentara.protesters.modals.Message;
import com.zentara.protesters.utility.NetworkChangeReceiver;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Chat extends AppCompatActivity {

    private final List<ChatListItem> chatItems = new ArrayList<>();
    private MessageAdapter messageAdapter;
    private RecyclerView recyclerView;
    private DatabaseReference messagesRef;
    private ValueEventListener messagesListener;
    private String myUid, otherUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        otherUid = getIntent().getStringExtra("userId");
        myUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        TextView chatUser = findViewById(R.id.chatUser);
        chatUser.setText(getIntent().getStringExtra("name"));
        recyclerView = findViewById(R.id.recyclerView);
        EditText messageInput = findViewById(R.id.messageInput);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation at the bottom, next to the input.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        messageAdapter = new MessageAdapter(chatItems, myUid);
        recyclerView.setAdapter(messageAdapter);

        // One room for both sides: the smaller uid first
        String chatKey = myUid.compareTo(otherUid) < 0 ? myUid + "_" + otherUid : otherUid + "_" + myUid;
        // Example: uids "b7" and "a3" give the key "a3_b7" from either side, so both users read
        // and write the same messages node.
        messagesRef = FirebaseDatabase.getInstance().getReference("Chats").child(chatKey).child("messages");
        // Fires once with the current data and again on every change, including the seen flags
        // written by showMessages; the returned listener is kept so onDestroy can remove it.
        messagesListener = messagesRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                showMessages(snapshot);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });

        findViewById(R.id.sendButton).setOnClickListener(v -> {
            // Input that is empty after trimming sends nothing.
            String text = messageInput.getText().toString().trim();
            if (text.isEmpty()) {
                return;
            }
            long time = System.currentTimeMillis();
            // The send time in milliseconds becomes the child key, and seen starts false until the
            // receiver opens the chat.
            messagesRef.child(String.valueOf(time)).setValue(new Message(myUid, otherUid, text, time, false));
            messageInput.setText("");
        });
    }

    private void showMessages(DataSnapshot snapshot) {
        // Rebuilt in full on each update, so headers and items are never duplicated across
        // updates.
        chatItems.clear();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
        String lastDate = null;
        for (DataSnapshot ss : snapshot.getChildren()) {
            Message message = ss.getValue(Message.class);
            if (message == null) {
                continue;
            }
            String date = dateFormat.format(new Date(message.getTime()));
            // lastDate starts null, so the first message always gets a header; later ones get one
            // only when the formatted day differs from the previous message's, which relies on the
            // children arriving in time order.
            if (!date.equals(lastDate)) {
                chatItems.add(new DateHeader(date));
                lastDate = date;
            }
            chatItems.add(new MessageItem(message));
            // Only messages addressed to this user are marked; the write triggers another
            // onDataChange, which finds them seen and writes nothing further.
            if (myUid.equals(message.receiver) && !message.seen) {
                messagesRef.child(ss.getKey()).child("seen").setValue(true);
            }
        }
        messageAdapter.notifyDataSetChanged();
        // Guarded because position -1 is not valid for an empty list.
        if (!chatItems.isEmpty()) {
            recyclerView.scrollToPosition(chatItems.size() - 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the listener would keep firing, and marking messages seen, after the screen
        // is gone.
        messagesRef.removeEventListener(messagesListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        NetworkChangeReceiver.registerReceiver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        NetworkChangeReceiver.unregisterReceiver(this);
    }
}

/*
 * End-to-end Robolectric tests of the notification list, the chat-room list, the new-chat dialog
 * and the Chat screen, all reached from HomeActivity. Each test seeds the in-process database
 * through the inherited helpers and opens a pager page with openTab. It forces a layout so
 * RecyclerView holders exist, then checks the rendered text, visibility and what the app wrote
 * back. Messages sit under Chats/<room>/messages/<time>, with a room key built from both uids in
 * sorted order, so both sides address the same room. Writes made after a screen is open check that
 * its live listeners update the list.
 */
package com.zentara.protesters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.modals.Message;
import com.zentara.protesters.utility.Common;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Set;

public class NotificationChatTest extends AppTestSupport {

    /**
     * The two values are a day apart in local time, so the Chat screen must put two date headers
     * ("05 March 2024", "06 March 2024") between their messages.
     */
    private static final long DAY1 = millis(2024, 3, 5, 9, 15);
    private static final long DAY2 = millis(2024, 3, 6, 18, 40);

    private static long millis(int y, int m, int d, int h, int min) {
        return LocalDateTime.of(y, m, d, h, min).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String key(String a, String b) {
        return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
    }

    /**
     * The timestamp is the node key, so two messages with equal times in one room would overwrite
     * each other; the tests keep every time distinct.
     */
    private static void say(String from, String to, String text, long time, boolean seen) {
        write("Chats/" + key(from, to) + "/messages/" + time, new Message(from, to, text, time, seen));
    }

    /**
     * Robolectric doesn't lay views out on its own, and a RecyclerView binds holders only during
     * layout; idle then runs whatever the layout posted.
     */
    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        idle();
    }

    // HomeActivity -> toolbar "notification" -> SharedChatNotificationFragment's pager at the given page
    private static HomeActivity openTab(int page) {
        return openTab(Robolectric.buildActivity(HomeActivity.class).setup(), page);
    }

    private static HomeActivity openTab(ActivityController<HomeActivity> controller, int page) {
        idle();
        HomeActivity home = controller.get();
        // Drives the toolbar handler directly; the RoboMenuItem carries only the item id, so no
        // real menu has to be inflated.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.notification));
        idle();
        ((ViewPager2) home.findViewById(R.id.viewPager)).setCurrentItem(page, false);
        layout(home.getWindow().getDecorView());
        return home;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /**
     * Re-lays out the whole window on each call so holders show the latest adapter data; the
     * position must fit on the 1920-pixel screen, or no holder exists and this throws.
     */
    private static View item(RecyclerView rv, int position) {
        layout(rv.getRootView());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void notificationsShowNewestFirstAndClearAllEmptiesThem() {
        String me = createUser("me@example.com", "Me", 0);
        write("Users/" + me + "/Notification/1000", new RealtimeDBHelper.Notification("Day 1 Submitted kindly approve",
                "Opened the app", "Old App", "Tester A", DAY1, "a"));
        write("Users/" + me + "/Notification/2000", new RealtimeDBHelper.Notification("Test Report Verified",
                "Thanks for testing", "New App", "Owner B", DAY2, "b"));
        HomeActivity home = openTab(0);

        RecyclerView rv = home.findViewById(R.id.notification_recyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
        View first = item(rv, 0);
        assertEquals("Subject: Test Report Verified", text(first, R.id.tvNotificationTitle));
        assertEquals("Message: Thanks for testing", text(first, R.id.tvNotificationMessage));
        assertEquals("App: New App", text(first, R.id.tvAppName));
        assertEquals("From: Owner B", text(first, R.id.fromTester));
        assertEquals(Common.convertMillisToFormattedDate(DAY2), text(first, R.id.tvNotificationTimestamp));
        assertEquals("Subject: Day 1 Submitted kindly approve", text(item(rv, 1), R.id.tvNotificationTitle));
        assertEquals(View.GONE, home.findViewById(R.id.tvNoNotifications).getVisibility());

        // Clearing must remove the whole Notification node, not just the rows, and bring back the
        // empty-state text.
        home.findViewById(R.id.clearAll).performClick();
        idle();
        assertFalse(read("Users/" + me + "/Notification").exists());
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvNoNotifications).getVisibility());
    }

    @Test
    public void chatRoomsListLastMessageAndUnreadNewestFirstWithSearchAndRefresh() throws Exception {
        String bob = createUser("bob@example.com", "Bob", 0);
        String carol = createUser("carol@example.com", "Carol", 0);
        String me = createUser("me@example.com", "Me", 0);
        HomeActivity home = openTab(1);
        RecyclerView rv = home.findViewById(R.id.chatroom_recyclerView);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvNoChats).getVisibility());

        // Trace: the Bob room holds three unread messages from Bob ("Hi there", "Are you
        // testing?", "Thanks"); my "Yes" doesn't count, so the badge reads 3. In the Carol room
        // the last message is my own "Newest", so there is no badge. Bob-to-Carol isn't my room,
        // which leaves 2 rooms. Carol's room comes first because DAY2 is later than DAY1 + 180000.
        say(bob, me, "Hi there", DAY1, false);
        say(bob, me, "Are you testing?", DAY1 + 60_000, false);
        say(me, bob, "Yes", DAY1 + 120_000, false);
        say(bob, me, "Thanks", DAY1 + 180_000, false);
        say(carol, me, "Old news", DAY1 - 60_000, true);
        say(me, carol, "Newest", DAY2, false);
        say(bob, carol, "Not mine", DAY2 + 60_000, false);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.tvNoChats).getVisibility());
        View first = item(rv, 0);
        assertEquals("Carol", text(first, R.id.name));
        assertEquals("Newest", text(first, R.id.last_message));
        assertEquals(DateFormat.format("hh:mm a", DAY2).toString(), text(first, R.id.message_time));
        assertEquals(View.GONE, first.findViewById(R.id.unread_count).getVisibility());
        View second = item(rv, 1);
        assertEquals("Bob", text(second, R.id.name));
        assertEquals("Thanks", text(second, R.id.last_message));
        assertEquals("3", text(second, R.id.unread_count));

        TextView search = home.findViewById(R.id.searchEditText);
        // "bo" matches "Bob" only if case is ignored, since a case-sensitive match would need
        // "Bo"; setText fires the filter at once.
        search.setText("bo");
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Bob", text(item(rv, 0), R.id.name));
        assertEquals(View.VISIBLE, home.findViewById(R.id.clearFilter).getVisibility());
        home.findViewById(R.id.clearFilter).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.clearFilter).getVisibility());

        // A user who signed up after the list was loaded shows up on swipe to refresh
        String dave = createUser("dave@example.com", "Dave", 0);
        signIn("me@example.com");
        say(dave, me, "Hello from Dave", DAY2 + 120_000, false);
        // The list stays at two rooms until the refresh; a user created after loading appears only
        // once the list is reloaded.
        assertEquals(2, rv.getAdapter().getItemCount());
        swipeDown(home.findViewById(R.id.swipeRefreshLayout));
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Dave", text(item(rv, 0), R.id.name));
        assertFalse(((SwipeRefreshLayout) home.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    // Pulls the list down as a finger would; the spinner's animation runs on drawn frames, which Robolectric
    // doesn't draw by itself: draw a few frames at advancing drawing times until the refresh fires
    private static void swipeDown(View view) throws Exception {
        // Every event shares one timestamp, and the moves go from y 10 to 1500 in 60-pixel steps,
        // far past any pull distance that triggers a refresh.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 1500; y += 60) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1500, 0));
        // mAttachInfo and its mDrawingTime are hidden platform fields, read through reflection.
        // Animations take their time from the drawing time, so advancing it by 16 ms per frame
        // over 60 frames plays about 960 ms of the spinner.
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(view);
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            drawingTime.setLong(info, SystemClock.uptimeMillis() + frame * 16L);
            view.getRootView().draw(canvas);
        }
        idle();
    }

    @Test
    public void newChatListsUsersWithoutARoomSearchesAndOpensChat() {
        String bob = createUser("bob@example.com", "Bob", 0);
        createUser("carol@example.com", "Carol", 0);
        String dave = createUser("dave@example.com", "Dave", 0);
        String me = createUser("me@example.com", "Me", 0);
        say(bob, me, "Hi", DAY1, false);
        HomeActivity home = openTab(1);

        home.findViewById(R.id.fab_new_chat).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView users = dialog.findViewById(R.id.userRecyclerView);
        layout(dialog.getWindow().getDecorView());
        assertEquals(2, users.getAdapter().getItemCount()); // in uid order
        assertEquals(Set.of("Carol", "Dave"), Set.of(text(item(users, 0), R.id.name), text(item(users, 1), R.id.name)));

        ((TextView) dialog.findViewById(R.id.searchUserEditText)).setText("av");
        assertEquals(1, users.getAdapter().getItemCount());
        item(users, 0).performClick();
        idle();
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Chat.class.getName(), intent.getComponent().getClassName());
        assertEquals(dave, intent.getStringExtra("userId"));
        // Robolectric records a started activity but never launches it, so the test builds Chat
        // from the recorded intent.
        Chat chat = Robolectric.buildActivity(Chat.class, intent).setup().get();
        idle();
        assertEquals("Dave", ((TextView) chat.findViewById(R.id.chatUser)).getText().toString());
    }

    @Test
    public void chatShowsDaysAndSidesMarksTheirsSeenSendsAndUpdatesLive() {
        String bob = createUser("bob@example.com", "Bob", 0);
        String me = createUser("me@example.com", "Me", 0);
        say(bob, me, "Morning", DAY1, false);
        say(bob, me, "Any news?", DAY1 + 60_000, false);
        say(me, bob, "Tomorrow", DAY2, false);
        HomeActivity home = openTab(1);
        RecyclerView rooms = home.findViewById(R.id.chatroom_recyclerView);
        item(rooms, 0).performClick();
        Chat chat = Robolectric.buildActivity(Chat.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();

        RecyclerView rv = chat.findViewById(R.id.recyclerView);
        // Five rows: header 05 March, "Morning", "Any news?", header 06 March, "Tomorrow" (three
        // messages plus two headers).
        assertEquals(5, rv.getAdapter().getItemCount());
        assertEquals("05 March 2024", text(item(rv, 0), R.id.dateHeaderText));
        assertEquals("Morning", text(item(rv, 1), R.id.messageText));
        // START marks a received bubble and END a sent one.
        assertEquals(Gravity.START, bubbleGravity(item(rv, 1)));
        assertEquals("06 March 2024", text(item(rv, 3), R.id.dateHeaderText));
        assertEquals("Tomorrow", text(item(rv, 4), R.id.messageText));
        assertEquals(Gravity.END, bubbleGravity(item(rv, 4)));
        String messages = "Chats/" + key(me, bob) + "/messages/";
        assertEquals(true, read(messages + DAY1 + "/seen").getValue());
        assertEquals(true, read(messages + (DAY1 + 60_000) + "/seen").getValue());
        assertEquals(false, read(messages + DAY2 + "/seen").getValue());

        TextView input = chat.findViewById(R.id.messageInput);
        // Whitespace-only input must not be sent, so the message count stays at 3.
        input.setText("   ");
        chat.findViewById(R.id.sendButton).performClick();
        idle();
        assertEquals(3, read(messages).getChildrenCount());
        input.setText("See you");
        chat.findViewById(R.id.sendButton).performClick();
        idle();
        DataSnapshot all = read(messages);
        assertEquals(4, all.getChildrenCount());
        DataSnapshot sent = null;
        // The app picks the new message's key, so the test finds it by its text.
        for (DataSnapshot ss : all.getChildren()) if ("See you".equals(ss.child("text").getValue())) sent = ss;
        assertEquals(me, sent.child("sender").getValue());
        assertEquals(bob, sent.child("receiver").getValue());
        assertEquals(false, sent.child("seen").getValue());
        assertEquals("", input.getText().toString());

        // A time after now sorts after every 2024 message, so it lands last. Arriving while the
        // chat is open, it must be marked seen straight away.
        long later = System.currentTimeMillis() + 1000;
        say(bob, me, "Great", later, false);
        assertEquals("Great", text(item(rv, rv.getAdapter().getItemCount() - 1), R.id.messageText));
        assertEquals(true, read(messages + later + "/seen").getValue());

        // The other side finds the same room and reads what I sent
        signIn("bob@example.com");
        // Bob has one room, so it sits at position 0; for him my "Tomorrow" is received and shows
        // at START.
        HomeActivity bobHome = openTab(1);
        item(bobHome.findViewById(R.id.chatroom_recyclerView), 0).performClick();
        Chat bobChat = Robolectric.buildActivity(Chat.class, shadowOf(bobHome).getNextStartedActivity()).setup().get();
        idle();
        assertEquals(true, read(messages + sent.getKey() + "/seen").getValue());
        RecyclerView bobRv = bobChat.findViewById(R.id.recyclerView);
        assertEquals("Tomorrow", text(item(bobRv, 4), R.id.messageText));
        assertEquals(Gravity.START, bubbleGravity(item(bobRv, 4)));
    }

    @Test
    public void roomListCatchesUpWithWhatIReadInChat() {
        String bob = createUser("bob@example.com", "Bob", 0);
        String me = createUser("me@example.com", "Me", 0);
        say(bob, me, "Ping", DAY1, false);
        say(bob, me, "Ping again", DAY1 + 60_000, false);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = openTab(controller, 1);
        RecyclerView rv = home.findViewById(R.id.chatroom_recyclerView);
        assertEquals("2", text(item(rv, 0), R.id.unread_count));

        // Chat opens over Home, which pauses until the user comes back
        item(rv, 0).performClick();
        // Home is paused and stopped as it would be under Chat. Restarting and resuming it lets
        // the list catch up, whether through its listener or on resume.
        controller.pause().stop();
        ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class, shadowOf(home).getNextStartedActivity()).setup();
        idle();
        // Chat is destroyed so that it no longer marks incoming messages seen. Otherwise "Still
        // there?" would not count as unread 1.
        chat.pause().stop().destroy();
        controller.restart().resume();
        idle();
        assertEquals(View.GONE, item(rv, 0).findViewById(R.id.unread_count).getVisibility());

        say(bob, me, "Still there?", DAY2, false);
        assertEquals("Still there?", text(item(rv, 0), R.id.last_message));
        assertEquals("1", text(item(rv, 0), R.id.unread_count));
    }

    private static int bubbleGravity(View item) {
        // Assumes each message row is a FrameLayout whose first child is the bubble; another
        // layout would make these casts fail.
        return ((FrameLayout.LayoutParams) ((FrameLayout) item).getChildAt(0).getLayoutParams()).gravity;
    }
}

/*
 * One chat partner's row: the other user, the last message's text and time, and how many of that
 * chat's messages are unread.
 */
package com.zentara.protesters.modals;

import com.zentara.protesters.FireBaseUtility.AuthHelper;

public class ChatRoomItem {
    public AuthHelper.User user;
    public String lastMessage;
    public long lastMessageTime;
    public int unreadCount;

    public ChatRoomItem(AuthHelper.User user, String lastMessage, long lastMessageTime, int unreadCount) {
        this.user = user;
        this.lastMessage = lastMessage;
        this.lastMessageTime = lastMessageTime;
        this.unreadCount = unreadCount;
    }
}

/*
 * A chat list entry wrapping one Message, so it can sit in a ChatListItem list beside DateHeader
 * entries.
 */
package com.zentara.protesters.helper;

import com.zentara.protesters.interfaces.ChatListItem;
import com.zentara.protesters.modals.Message;

public class MessageItem implements ChatListItem {
    private Message message;

    public MessageItem(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}

/*
 * A chat list entry that carries only a date label, so it can sit in a ChatListItem list beside
 * MessageItem entries.
 */
package com.zentara.protesters.helper;

import com.zentara.protesters.interfaces.ChatListItem;

public class DateHeader implements ChatListItem {
    private String dateLabel;

    public DateHeader(String dateLabel) {
        this.dateLabel = dateLabel;
    }

    public String getDateLabel() {
        return dateLabel;
    }
}

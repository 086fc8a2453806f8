package com.zentara.protesters.interfaces;

// An entry of a chat's list: a DateHeader or a MessageItem
public interface ChatListItem {
}

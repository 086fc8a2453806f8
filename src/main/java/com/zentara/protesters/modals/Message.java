/*
 * One chat message between two user ids, with its text, time and read flag; the fields are public
 * and three of them also have getters.
 */
package com.zentara.protesters.modals;

public class Message {
    public String sender;
    public String receiver;
    public String text;
    public long time;
    public boolean seen;

    /**
     * Leaves the texts null, the time zero and seen false.
     */
    public Message() {
    }

    public Message(String sender, String receiver, String text, long time, boolean seen) {
        this.sender = sender;
        this.receiver = receiver;
        this.text = text;
        this.time = time;
        this.seen = seen;
    }

    public String getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }
}

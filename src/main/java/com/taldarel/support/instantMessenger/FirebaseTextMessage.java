/*
 * Holds a text chat message in public fields with empty-string defaults; the four-argument
 * constructor fills them and enters the sender in seenBy as true, so a new message counts as seen
 * by its author.
 */
package com.taldarel.support.instantMessenger;

import java.util.HashMap;
import java.util.Map;

public class FirebaseTextMessage {

    public FirebaseTextMessage() {
    }

    public FirebaseTextMessage(String text, String date, String senderId, String senderName) {
        this.text = text;
        this.date = date;
        this.senderId = senderId;
        this.senderName = senderName;
        this.seenBy.put(senderId,true);
    }

    public String date = "";
    public String senderId = "";
    public String senderName = "";
    public String text = "";
    public Map<String, Boolean> seenBy = new HashMap<>();
}

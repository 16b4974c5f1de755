/*
 * Holds a photo chat message in public fields with empty-string defaults; the three-argument
 * constructor sets photoURL to "NOTSET" and enters the sender in seenBy as true, so a new message
 * counts as seen by its author.
 */
package com.taldarel.support.instantMessenger;

import java.util.HashMap;
import java.util.Map;

public class FirebasePhotoMessage {

    public FirebasePhotoMessage() {
    }

    public FirebasePhotoMessage(String date, String senderId, String senderName) {
        this.date = date;
        this.senderId = senderId;
        this.senderName = senderName;
        this.photoURL = "NOTSET";
        this.seenBy.put(senderId,true);
    }

    public String date = "";
    public String senderId = "";
    public String senderName = "";
    public String photoURL = "";
    public Map<String, Boolean> seenBy = new HashMap<>();
}

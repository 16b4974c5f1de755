/*
 * Holds a video chat message in public fields with empty-string defaults; the three-argument
 * constructor fills date and sender and enters the sender in seenBy as true.
 */
package com.taldarel.support.instantMessenger;

import java.util.HashMap;
import java.util.Map;

public class FirebaseVideoMessage {

    public FirebaseVideoMessage() {
    }

    public FirebaseVideoMessage(String date, String senderId, String senderName) {
        this.date = date;
        this.senderId = senderId;
        this.senderName = senderName;
        // Both URLs start as "NOTSET", the string the video view holders compare against to show a
        // loading overlay instead of a thumbnail.
        this.videoURL = "NOTSET";
        this.videoThumbURL = "NOTSET";
        this.seenBy.put(senderId,true);
    }

    public String date = "";
    public String senderId = "";
    public String senderName = "";
    public String videoURL = "";
    public String videoThumbURL = "";
    public Map<String, Boolean> seenBy = new HashMap<>();
}

/*
 * Adapts one chat message to chatkit's IMessage. fromData picks a Gson class by the "type" field
 * and hands the common fields to a private constructor, which converts the date and replays
 * seenBy. addSeenBy then keeps seenByCounterparty in step with the seen map.
 */
package com.taldarel.support.instantMessenger;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.taldarel.support.TimeHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A chat message as shown on screen. Its date is the sender's "date" string, seconds since 1970.
 */
public class ImMessage implements IMessage {

    public String key;
    public String type;
    /**
     * The empty defaults leave the fields that another message type does not set as "" rather than
     * null.
     */
    public String text = "";
    public Date date;
    public Author author;
    public Boolean forGroupChannel;
    public String videoMediaUrl = "";
    public String photoUrl = "";
    /**
     * This stays false until addSeenBy gets an id other than the author's, and it is never reset.
     */
    public Boolean seenByCounterparty = false;
    public Map<String, Boolean> seenBy = new HashMap<>();

    public static class Author implements IUser {
        public String id;
        public String name;

        public Author(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * All three public constructors run this one first and then set their own content field.
     */
    private ImMessage(String key, String type, String date, String senderId, String senderName, Map<String, Boolean> seenBy, Boolean forGroupChannel) {
        this.key = key;
        this.type = type;
        // Long.parseLong throws on a null or non-numeric date. A value such as "1707157800" is
        // taken as seconds and becomes 1707157800000 ms.
        this.date = new TimeHelper().timeSince1970ToDate(Long.parseLong(date));
        this.author = new Author(senderId, senderName);
        this.forGroupChannel = forGroupChannel;
        // This must come after author is set, because addSeenBy compares each id with author.id.
        // The map passed in must not be null.
        for (String id : seenBy.keySet()) {
            addSeenBy(id);
        }
    }

    public ImMessage(String key, FirebaseTextMessage m, Boolean forGroupChannel) {
        this(key, "text", m.date, m.senderId, m.senderName, m.seenBy, forGroupChannel);
        this.text = m.text;
    }

    public ImMessage(String key, FirebasePhotoMessage m, Boolean forGroupChannel) {
        this(key, "photo", m.date, m.senderId, m.senderName, m.seenBy, forGroupChannel);
        this.photoUrl = m.photoURL;
    }

    public ImMessage(String key, FirebaseVideoMessage m, Boolean forGroupChannel) {
        this(key, "video", m.date, m.senderId, m.senderName, m.seenBy, forGroupChannel);
        this.videoMediaUrl = m.videoURL;
    }

    /**
     * Builds the message from published data of type text, photo or video; other types give null.
     */
    public static ImMessage fromData(JsonObject data, Boolean forGroupChannel) {
        Gson gson = new Gson();
        // Both "type" and "key" must be present; get returns null for a missing member and the
        // next call then throws.
        String type = data.get("type").getAsString();
        String key = data.get("key").getAsString();
        if (type.equals("text")) {
            // Gson reads the whole object again into the type's own class to fill that type's
            // fields.
            return new ImMessage(key, gson.fromJson(data, FirebaseTextMessage.class), forGroupChannel);
        } else if (type.equals("photo")) {
            return new ImMessage(key, gson.fromJson(data, FirebasePhotoMessage.class), forGroupChannel);
        } else if (type.equals("video")) {
            return new ImMessage(key, gson.fromJson(data, FirebaseVideoMessage.class), forGroupChannel);
        }
        // Callers get null for any other type and must skip it.
        return null;
    }

    /**
     * Anyone but the sender in seenBy means the other side has seen it.
     */
    public void addSeenBy(String id) {
        // Adding an id that is already present changes nothing.
        seenBy.put(id, true);
        // The sender marking their own message does not count as the other side having seen it.
        if (!id.equals(author.id)) {
            seenByCounterparty = true;
        }
    }

    @Override
    public String getId() {
        // The message key serves as chatkit's id for the message.
        return key;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Author getUser() {
        return author;
    }

    @Override
    public Date getCreatedAt() {
        return date;
    }

    public Boolean getForGroupChannel() {
        return forGroupChannel;
    }

    public String getVideoMediaUrl() {
        return videoMediaUrl;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public Boolean getSeenByCounterparty() {
        return seenByCounterparty;
    }
}

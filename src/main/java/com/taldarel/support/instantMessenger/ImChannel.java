/*
 * Keeps one chat channel's name, enabled flag, last message time and unseen message keys as a row
 * through ImChannelsDbModel, and sends data to Ably channels derived from its id. Both
 * constructors first look up the stored row for the id. The JSON constructor then refreshes name
 * and enabled from the JSON, takes the time and unseen keys from it only when no row was loaded,
 * and saves in either case. Ids containing "g" map to one group Ably channel; ids shaped
 * "t<trainer>c<user>" map to one user channel per number.
 */
package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.taldarel.roomSql.ImChannelsDb;
import com.taldarel.roomSql.PTDDatabase;
import com.taldarel.support.Helper;
import com.taldarel.support.TimeHelper;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.types.ErrorInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImChannel{

    private static final long serialVersionUID = 1L;
    PTDDatabase database;
    public TimeHelper timeHelper = new TimeHelper();
    public String id = "";
    public String name = "";
    public Date lastMessageTime;
    /**
     * Stored as one comma-joined string by saveToFile and split back by loadFromFile, so a key
     * must not contain a comma.
     */
    public ArrayList<String> unseenMessageKeys = new ArrayList<String>();
    public Boolean enabled = true;
    public Boolean initialDataLoaded = false;
    public java.util.Map<String, ImMessage> messagesMap = new HashMap<>();
    public Context mContext;

    /**
     * The name argument is used as the channel id; if no stored row is found, name stays empty and
     * lastMessageTime stays null.
     */
    public ImChannel(Context context, String name) {
        mContext = context;
        database = PTDDatabase.getDatabase(mContext);
        this.id = name;
        loadFromFile();
    }

    public ImChannel(Context context, JSONObject jsonObject) {
        mContext = context;
        database = PTDDatabase.getDatabase(mContext);
        processJSONObject(jsonObject);
    }

    private void processJSONObject(JSONObject chatChannel){
        // optString gives an empty string when channel_id is missing, and the lookup below then
        // runs with that empty id.
        this.id = chatChannel.optString("channel_id");

        // False covers both a missing row and a failed lookup, so either case takes the JSON
        // values.
        if (this.loadFromFile() == false) {
            this.name = chatChannel.optString("name");
            // A missing, empty or non-numeric last_message_time counts as 0, the start of 1970.
            this.lastMessageTime = timeHelper.timeSince1970ToDate(chatChannel.optLong("last_message_time"));
            this.enabled = Helper.stringToBoolean(chatChannel.optString("enabled"));
            // Add unseen messages ids to the list
            JSONArray unSeenMessages;
            try {
                // Expects the keys as JSON array text; a missing field gives an empty string,
                // which fails to parse and leaves the list empty, while the channel is still saved
                // below.
                unSeenMessages = new JSONArray(chatChannel.optString("unread_message_keys"));
                for (int i = 0; i < unSeenMessages.length(); i++) {
                    this.unseenMessageKeys.add(unSeenMessages.optString(i));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            saveToFile();

        } else {
            // With a stored row only name and enabled are refreshed; the stored time and unseen
            // keys win over the JSON.
            this.name = chatChannel.optString("name");
            this.enabled = Helper.stringToBoolean(chatChannel.optString("enabled"));

            saveToFile();
        }
    }

    public String getId(){
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public Date getLastMessageTime() {
        return this.lastMessageTime;
    }

    public void setLastMessageTime(Date lastMessageTime){
        this.lastMessageTime = lastMessageTime;
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(Boolean enabled){
        this.enabled = enabled;
    }

    /**
     * Counts list entries, so a key listed twice counts twice.
     */
    public Integer getUnseenMessageCount(){
        return this.unseenMessageKeys.size();
    }

    public void saveToFile() {
        // Example: keys a1 and b2 are stored as "a1,b2"; an empty list is stored as an empty
        // string.
        String unseenMessageKeysImploded = TextUtils.join(",", this.unseenMessageKeys);
        ImChannelsDb imChannelsDb = new ImChannelsDb(this.id, this.name, this.lastMessageTime, unseenMessageKeysImploded, this.enabled);
        database.ImChannelsDbModel().addImChannel(imChannelsDb);
    }

    public Boolean loadFromFile() {
        try {
            List<ImChannelsDb> imChannels = database.ImChannelsDbModel().getChannel(this.id);
            // No row leaves every field as it was.
            if (imChannels.size() < 1)
                return false;
            ImChannelsDb imChannelsDb = imChannels.get(0);
            this.name = imChannelsDb.name;
            // A null stored time keeps the time already set instead of clearing it.
            if (imChannelsDb.lastMessageTime != null) {
                this.lastMessageTime = imChannelsDb.lastMessageTime;
            }
            this.id = imChannelsDb.id;
            this.enabled = imChannelsDb.enabled;

            // An empty stored string is skipped and the current list kept; "a1,b2" becomes a new
            // mutable list [a1, b2].
            if (imChannelsDb.unseenMessageKeysImploded != null && !imChannelsDb.unseenMessageKeysImploded.equals("")) {
                this.unseenMessageKeys = new ArrayList<>(Arrays.asList(TextUtils.split(imChannelsDb.unseenMessageKeysImploded, ",")));
            }
            return true;
        } catch (Exception e) {
            // Any exception, including one from the query, is logged with the line of its top
            // stack frame and reported as no row.
            Log.e("Exception", "Load channel exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());

            return false;
        }
    }

    public String getFilename() {
        return mContext.getFilesDir() + "/imchannel" + this.id + ".ser";
    }

    public Boolean isGroupChannel() {
        Boolean isGroup = false;
        // Matches g or G anywhere in the id; ids from buildChannelId hold only t, c and digits, so
        // they are never groups.
        if (this.id.toLowerCase().contains("g"))
            isGroup = true;
        return isGroup;
    }

    public static String buildChannelId(Integer userId, Integer trainerId) {
        // Trainer first: buildChannelId(7, 5) returns "t5c7".
        return "t"+Integer.toString(trainerId)+"c"+Integer.toString(userId);
    }

    public String getAblyChannelToSubscribeTo(Integer userId){
        String channelToSubscribeTo = "";

        if (this.isGroupChannel()) {
            // Drops the first character, e.g. "g12" gives group id "12".
            String groupId = this.getId().substring(1);
            channelToSubscribeTo = ImHelper.getGroupChannel(groupId);
        } else {
            // A private channel is received on the subscriber's own user channel, not the
            // counterparty's.
            channelToSubscribeTo = ImHelper.getUserChannel(userId.toString());
        }
        return channelToSubscribeTo;
    }

    public void publishAblyData(AblyRealtime ably, JsonObject data) {
        if (ably != null) {
            // Get all channels to publish to
            ArrayList<String> ablyChannelIds = this.getAblyChannelIdsToPublishTo();

            for (int i=0; i < ablyChannelIds.size(); i++) {
                try {
                    String ablyChannelId = ablyChannelIds.get(i);
                    Channel ablyChannel = ably.channels.get(ablyChannelId);

                    // Writes into the caller's JsonObject itself, so the channel property stays
                    // set after the call.
                    data.addProperty("channel", this.getId());
                    // Failures are caught per Ably channel, so one failure does not stop the rest.
                    ablyChannel.publish("chat", data);
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }

        }
    }

    public void setPresenceOnAblyChannels(AblyRealtime ably, JsonObject data) {
        if (ably != null) {
            // Get all channels to publish to
            ArrayList<String> ablyChannelIds = this.getAblyChannelIdsToPublishTo();

            for (int i=0; i < ablyChannelIds.size(); i++) {
                try {
                    String ablyChannelId = ablyChannelIds.get(i);
                    Channel ablyChannel = ably.channels.get(ablyChannelId);
                    // Both callbacks are empty, so the result of each presence update is ignored.
                    ablyChannel.presence.update(data, new CompletionListener() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(ErrorInfo reason) {

                        }
                    });
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }



        }
    }

    private ArrayList<String> getAblyChannelIdsToPublishTo(){
        ArrayList<String> ids = new ArrayList<>();

        if (this.isGroupChannel()) {
            String groupChannelId = this.getId().substring(1);
            ids.add(ImHelper.getGroupChannel(groupChannelId));
        } else {
            // Example: "t5c7" becomes "5c7" and splits into 5 and 7, so both the trainer's and the
            // user's channels receive the data.
            String[] userIds = this.getId().substring(1).split("c");
            for (int i = 0; i < userIds.length; i++) {
                ids.add(ImHelper.getUserChannel(userIds[i]));
            }
        }

        return ids;
    }
}

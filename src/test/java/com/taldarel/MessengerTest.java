/*
 * Exercises the messenger under Robolectric against a stub app server and a stub realtime relay,
 * with a second Ably client playing user 2 on the far side. up starts both stubs and nulls the
 * static sharedAbly client and the database INSTANCE, so no singleton carries over from an earlier
 * test; down closes the counterpart and stops the stubs. otherSide subscribes the counterpart to
 * channels and collects each chat message and presence payload into got, tagged with where it
 * arrived; received and is search that list. openChat, bubble, rows, text and side drive the UI
 * and read back what it renders, so assertions compare plain strings and gravities.
 */
package com.taldarel;

import static com.taldarel.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.taldarel.roomSql.PTDDatabase;
import com.taldarel.support.FileHelper;
import com.taldarel.support.instantMessenger.ImChannel;
import com.taldarel.support.instantMessenger.ImHelper;
import com.taldarel.support.instantMessenger.ImMessage;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.ChannelState;
import io.ably.lib.types.ClientOptions;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import stubs.appserver.AppServer;
import stubs.relay.RealtimeRelay;

/** H11 unread badge and channel list, M1 chat (text, video, photo, seen ticks, unread clearing), channel and message rules. */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
    /**
     * Attachment directory under the stub app server data; pick builds file URIs from it, and the
     * video test compares uploaded bytes with the file found here.
     */
    private static final String MEDIA = "stubs/data/appserver/media/attachments/";
    private AppServer server;
    private RealtimeRelay relay;
    /**
     * Counterpart client created by otherSide; it stays null in tests that never call it, which is
     * why down checks it before closing.
     */
    private AblyRealtime other;
    /**
     * Every payload the counterpart receives, each stamped with an on property; copy-on-write
     * because library callbacks may append while the test thread streams over the list.
     */
    private final List<JsonObject> got = new CopyOnWriteArrayList<>();

    @Before
    public void up() throws Exception {
        server = startServer();
        relay = RealtimeRelay.start(BuildConfig.REALTIME_PORT);
        // The shared client sits in a static field that outlives a single test in the same JVM, so
        // a leftover one is closed, dropping its connection, before the field is cleared.
        AblyRealtime stale = ReflectionHelpers.getStaticField(ImHelper.class, "sharedAbly");
        if (stale != null) {
            stale.close();
        }
        ReflectionHelpers.setStaticField(ImHelper.class, "sharedAbly", null);
        ReflectionHelpers.setStaticField(PTDDatabase.class, "INSTANCE", null);
    }

    @After
    public void down() throws Exception {
        if (other != null) {
            other.close();
        }
        relay.stop();
        server.stop();
    }

    /**
     * Connects a second client as clientId 2 to the same relay with the binary protocol off; each
     * channel gets a chat listener and a presence listener and must reach attached before the loop
     * moves on, so the subscriptions are live before anything is published.
     */
    private void otherSide(String... channels) throws Exception {
        ClientOptions o = new ClientOptions();
        o.key = BuildConfig.REALTIME_KEY;
        o.clientId = "2";
        // Realtime and REST hosts, and the plain and TLS ports, all point at the relay, so
        // whichever one the library uses reaches the stub.
        o.realtimeHost = o.restHost = BuildConfig.REALTIME_HOST;
        o.port = o.tlsPort = BuildConfig.REALTIME_PORT;
        o.tls = BuildConfig.REALTIME_TLS;
        o.useBinaryProtocol = false;
        other = new AblyRealtime(o);
        for (String name : channels) {
            Channel ch = other.channels.get(name);
            ch.subscribe("chat", m -> add(m.data, name));
            ch.presence.subscribe(p -> add(p.data, "presence " + name));
            waitFor("attach " + name, () -> ch.state == ChannelState.attached);
        }
    }

    /**
     * Parses the payload's string form and tags it with the channel name, or "presence " plus the
     * name for presence data, so predicates can tell which path carried it.
     */
    private void add(Object data, String on) {
        JsonObject o = JsonParser.parseString(data.toString()).getAsJsonObject();
        o.addProperty("on", on);
        got.add(o);
    }

    /**
     * Publishes as user 2 under the chat event name; Gson's lenient parser accepts the
     * single-quoted JSON the tests write.
     */
    private void say(String on, String json) throws Exception {
        other.channels.get(on).publish("chat", JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Waits until some collected payload matches, then returns the first match; got only grows, so
     * that is the earliest one received.
     */
    private JsonObject received(String what, Predicate<JsonObject> p) {
        waitFor(what, () -> got.stream().anyMatch(p));
        return got.stream().filter(p).findFirst().get();
    }

    /**
     * Matches payloads on one channel whose field, read as a string, equals value; e.g.
     * is("user:2", "text", "Hi Tom") finds the text the app sent to the trainer's channel.
     */
    private static Predicate<JsonObject> is(String on, String field, String value) {
        return o -> o.get("on").getAsString().equals(on) && o.has(field) && o.get(field).getAsString().equals(value);
    }

    /**
     * Opens the messenger from home, clicks the given list row and waits until the chat's Ably
     * channel is attached, so the chat is subscribed before a test publishes to it.
     */
    private static ShowMessages openChat(MainActivity home, int row) {
        home.findViewById(R.id.messenger_button_holder).performClick();
        InstantMessengerMain list = next(home, InstantMessengerMain.class);
        ((ListView) list.findViewById(R.id.imChannelsList)).performItemClick(null, row, row);
        ShowMessages chat = next(list, ShowMessages.class);
        waitFor("subscribed", () -> chat.ablyChannel.state == ChannelState.attached);
        return chat;
    }

    /**
     * Renders each adapter row and joins the channel name with its unread count, or - when the
     * count view is hidden; e.g. [Tom Trainer 1, Team Cara 2] means two channels with one and two
     * unread.
     */
    private static String rows(InstantMessengerMain list) {
        ListView lv = list.findViewById(R.id.imChannelsList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            TextView unread = row.findViewById(R.id.imChannelUnread);
            rows.add(((TextView) row.findViewById(R.id.imChannelName)).getText() + " "
                    + (unread.getVisibility() == View.VISIBLE ? unread.getText() : "-"));
        }
        return rows.toString();
    }

    /**
     * Creates and binds a fresh holder for message i instead of reading laid-out children, so the
     * result does not depend on RecyclerView layout and reflects message state at call time.
     */
    private static View bubble(ShowMessages chat, int i) {
        ShowMessages.MessagesAdapter a = chat.adapter;
        MessageHolders.BaseMessageViewHolder<ImMessage> h = a.createViewHolder(chat.messagesList, a.getItemViewType(i));
        a.bindViewHolder(h, i);
        return h.itemView;
    }

    /**
     * Returns - for a hidden view, so assertions can tell a hidden field from an empty one.
     */
    private static String text(View v, int id) {
        TextView t = v.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "-";
    }

    /**
     * Keeps only the horizontal gravity bits of the bubble's LinearLayout; in these tests END
     * marks the user's own message and START the other side's.
     */
    private static int side(View v) {
        return ((LinearLayout) v).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
    }

    /**
     * Clicks an attach button, checks the MIME type of the intent started for result, then returns
     * a MEDIA file URI as an OK result, as if the user had chosen that file.
     */
    private static void pick(ShowMessages chat, int button, String type, String file) {
        chat.findViewById(button).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(type, asked.intent.getType());
        shadowOf(chat).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(MEDIA + file))));
    }

    /**
     * Badge starts at 3 and shows a broadcast count of 25 as 20+. The list shows unread counts per
     * channel and matches the two stored channels. A group channel with no unread keys, prepended
     * to the channels file, shows first with no count.
     */
    @Test
    public void homeBadgeShowsUnreadAndMessengerListsChannelsWithCounts() {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        TextView badge = home.findViewById(R.id.messenger_button_badge);
        // The badge view finds itself by its own id, because findViewById matches the view it is
        // called on.
        assertEquals("3", text(badge, R.id.messenger_button_badge));
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("unread_message_count").putExtra("count", 25));
        waitFor("badge 20+", () -> "20+".equals(badge.getText().toString()));
        home.findViewById(R.id.messenger_button_holder).performClick();
        assertEquals("[Tom Trainer 1, Team Cara 2]", rows(next(home, InstantMessengerMain.class)));
        assertEquals(2, PTDDatabase.getDatabase(home).ImChannelsDbModel().getAllChannels().size());

        FileHelper files = new FileHelper(home);
        // The file holds a JSON array, so dropping its leading [ and prefixing the new object plus
        // a comma puts the new channel at the head of the list.
        files.writeToFile("[{channel_id:'g8',name:'New group',enabled:'1',unread_message_keys:[]},"
                + files.readFromFile("PTD_channels_data.txt").substring(1), "PTD_channels_data.txt");
        assertEquals("[New group -, Tom Trainer 1, Team Cara 2]", rows(Robolectric.buildActivity(InstantMessengerMain.class).setup().get()));
    }

    @Test
    public void chatSendsAndReceivesTextMarksSeenAndClearsUnread() throws Exception {
        otherSide("user:1", "user:2");
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        ShowMessages chat = openChat(home, 0);
        assertEquals("Tom Trainer", chat.getSupportActionBar().getTitle().toString());
        // Opening the chat makes the app enter presence on user:2 with userId 1, and the badge
        // falls from 3 to 2 as that channel's single unread message is cleared.
        received("presence", is("presence user:2", "userId", "1"));
        waitFor("badge drop", () -> "2".equals(((TextView) home.findViewById(R.id.messenger_button_badge)).getText().toString()));

        ((EditText) chat.findViewById(R.id.messageInput)).setText("Hi Tom");
        chat.findViewById(R.id.messageSendButton).performClick();
        // One send reaches both the recipient's user:2 channel and the sender's own user:1
        // channel.
        JsonObject sent = received("text to trainer", is("user:2", "text", "Hi Tom"));
        received("copy to sender", is("user:1", "text", "Hi Tom"));
        assertEquals("t2c1 1 Cara Client", sent.get("channel").getAsString() + " " + sent.get("senderId").getAsString()
                + " " + sent.get("senderName").getAsString());
        // date is in seconds, so it is compared with the current milliseconds divided by 1000 and
        // must fall within a minute.
        assertTrue(Math.abs(sent.get("date").getAsLong() - System.currentTimeMillis() / 1000) < 60);
        View mine = bubble(chat, 0);
        assertEquals(Gravity.END, side(mine));
        assertEquals("Hi Tom", text(mine, R.id.messageText));
        // No check mark yet, since no one else has seen the message.
        assertFalse(text(mine, R.id.messageTime).contains("\u2713"));

        // Reply from user 2 arrives on user 1's own channel and shows on the left with the author
        // line hidden (-).
        say("user:1", "{type:'text',key:'k9',date:'1709280000',senderId:'2',senderName:'Tom Trainer',text:'Fine',channel:'t2c1'}");
        waitFor("answer", () -> chat.messages.size() == 2);
        View theirs = bubble(chat, 1);
        assertEquals(Gravity.START, side(theirs));
        assertEquals("Fine -", text(theirs, R.id.messageText) + " " + text(theirs, R.id.messageTopText));
        // Receiving k9 makes the app post a seen notice to the sender's channel with its own
        // userId and that key.
        JsonObject seen = received("seen notice", is("user:2", "type", "seen"));
        assertEquals("1 [\"k9\"] t2c1", seen.get("userId").getAsString() + " " + seen.get("keys") + " " + seen.get("channel").getAsString());

        // A seen notice for the app's own key adds the check mark, and a rebuilt list shows the
        // trainer channel with no unread count.
        say("user:1", "{type:'seen',userId:'2',keys:['" + sent.get("key").getAsString() + "'],channel:'t2c1'}");
        waitFor("tick", () -> text(bubble(chat, 0), R.id.messageTime).contains("\u2713"));
        assertEquals("[Tom Trainer -, Team Cara 2]", rows(Robolectric.buildActivity(InstantMessengerMain.class).setup().get()));
    }

    @Test
    public void videoAndPhotoShowUploadingThenMediaReachOtherSideAndTick() throws Exception {
        otherSide("user:2");
        ShowMessages chat = openChat(signIn(CLIENT, CLIENT_PASSWORD), 0);
        pick(chat, R.id.messageVideoButton, "video/*", "intro.mp4");
        // The uploading overlay shows while the app first publishes videoURL NOTSET; a second
        // publish then carries the real URL.
        assertEquals(View.VISIBLE, bubble(chat, 0).findViewById(R.id.videoLoadingOverlay).getVisibility());
        received("video NOTSET", is("user:2", "videoURL", "NOTSET"));
        JsonObject video = received("video url", o -> o.has("videoURL") && o.get("videoURL").getAsString().endsWith(".mp4"));
        // Bytes fetched from the published URL must equal the local file, so the upload reached
        // the stub server intact.
        assertArrayEquals(Files.readAllBytes(new File(MEDIA + "intro.mp4").toPath()),
                new URL(video.get("videoURL").getAsString()).openStream().readAllBytes());
        waitFor("video uploaded", () -> bubble(chat, 0).findViewById(R.id.videoLoadingOverlay).getVisibility() == View.GONE);
        View v = bubble(chat, 0);
        assertEquals(Gravity.END, side(v));
        assertEquals(View.VISIBLE, v.findViewById(R.id.videoIconOverlay).getVisibility());
        say("user:1", "{type:'seen',userId:'2',keys:['" + video.get("key").getAsString() + "'],channel:'t2c1'}");
        waitFor("video tick", () -> text(bubble(chat, 0), R.id.messageTime).contains("\u2713"));
        // An incoming video already has a URL, so no overlay shows; clicking the bubble starts an
        // activity whose data is that URL.
        say("user:1", "{type:'video',key:'k8',date:'1709280000',senderId:'2',senderName:'Tom',videoURL:'http://v/a.mp4',channel:'t2c1'}");
        waitFor("their video", () -> chat.messages.size() == 2);
        View theirs = bubble(chat, 1);
        assertEquals(Gravity.START, side(theirs));
        assertEquals(View.GONE, theirs.findViewById(R.id.videoLoadingOverlay).getVisibility());
        theirs.performClick();
        assertEquals("http://v/a.mp4", shadowOf(chat).getNextStartedActivity().getData().toString());

        // Photos follow the same NOTSET-then-URL sequence; the published URL ends in .jpg even
        // though a .png was picked, and the bubble shows a bitmap once it loads.
        pick(chat, R.id.messagePhotoButton, "image/*", "photo1.png");
        assertEquals(View.VISIBLE, bubble(chat, 2).findViewById(R.id.photoLoadingOverlay).getVisibility());
        received("photo NOTSET", is("user:2", "photoURL", "NOTSET"));
        received("photo url", o -> o.has("photoURL") && o.get("photoURL").getAsString().endsWith(".jpg"));
        waitFor("photo shown", () -> ((BitmapDrawable) ((ImageView) bubble(chat, 2).findViewById(R.id.messagePhoto)).getDrawable()).getBitmap() != null);
        assertEquals(View.GONE, bubble(chat, 2).findViewById(R.id.photoLoadingOverlay).getVisibility());
    }

    @Test
    public void groupChatShowsAuthorsAndUsesGroupChannelWhileStoredKeysAndSeenRulesHold() throws Exception {
        otherSide("user:2", "group:7");
        ShowMessages chat = openChat(signIn(CLIENT, CLIENT_PASSWORD), 1);
        // k6 arrives on group:7 but names channel t2c3, so it is not shown; only k5, tagged g7,
        // counts, and a seen notice goes back on group:7.
        say("group:7", "{type:'text',key:'k6',date:'1709100000',senderId:'3',senderName:'Dan',text:'other chat',channel:'t2c3'}");
        say("group:7", "{type:'text',key:'k5',date:'1709100000',senderId:'3',senderName:'Dan Client',text:'Go team',channel:'g7'}");
        received("seen on group", is("group:7", "type", "seen"));
        assertEquals(1, chat.messages.size());
        // Group bubbles show the author in messageTopText, which one-to-one bubbles hide.
        assertEquals("Go team Dan Client", text(bubble(chat, 0), R.id.messageText) + " " + text(bubble(chat, 0), R.id.messageTopText));
        ((EditText) chat.findViewById(R.id.messageInput)).setText("Hi all");
        chat.findViewById(R.id.messageSendButton).performClick();
        received("group message", is("group:7", "text", "Hi all"));
        // A group send goes to group:7 only, not to a member's user channel.
        assertFalse(got.stream().anyMatch(is("user:2", "text", "Hi all")));
        // buildChannelId(1, 2) yields t2c1, and for user 1 that channel is heard on user 1's own
        // user:1 channel.
        assertEquals("t2c1 user:1", ImChannel.buildChannelId(1, 2) + " " + new ImChannel(chat, "t2c1").getAblyChannelToSubscribeTo(1));

        Context c = context();
        // Removing a, saving, then rebuilding from the same JSON with name New gives New [b]: the
        // stored unread keys win over the JSON's, while the name comes from the JSON.
        JSONObject json = new JSONObject("{channel_id:'g9',name:'Old',last_message_time:1,enabled:'1',unread_message_keys:['a','b']}");
        ImChannel stored = new ImChannel(c, json);
        stored.unseenMessageKeys.remove("a");
        stored.saveToFile();
        ImChannel reloaded = new ImChannel(c, json.put("name", "New"));
        assertEquals("New [b]", reloaded.getName() + " " + reloaded.unseenMessageKeys);

        ImMessage m = ImMessage.fromData(JsonParser.parseString(
                "{type:'photo',key:'k',date:'1709100000',senderId:'1',photoURL:'u',seenBy:{'1':true}}").getAsJsonObject(), false);
        // date in seconds becomes milliseconds: 1709100000 × 1000 = 1709100000000.
        assertEquals(1709100000000L, m.getCreatedAt().getTime());
        // The sender's own seen mark (user 1, even added twice) does not count; only a different
        // user's mark, here 2, sets seen by counterparty.
        m.addSeenBy("1");
        assertFalse(m.getSeenByCounterparty());
        m.addSeenBy("2");
        assertTrue(m.getSeenByCounterparty());
    }
}

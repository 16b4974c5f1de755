/*
 * Runs a local WebSocket relay in which each socket carries a Conn attachment holding its numbered
 * id, the clientId read from the handshake query and the set of channels it has attached to. start
 * waits up to ten seconds for onStart to count down the latch, and throws the error that onError
 * recorded when the server itself failed. A daemon timer then sends a heartbeat to every socket
 * every five seconds. onMessage dispatches on the numeric action: a MESSAGE or PRESENCE is
 * acknowledged to the sender, then copied to every open socket whose channel set holds that
 * channel.
 */
package stubs.relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Ably realtime service. io.ably:ably-java connects here over a WebSocket with the
 * JSON protocol (useBinaryProtocol false, tls false). The relay answers the connection with
 * CONNECTED, HEARTBEAT with HEARTBEAT, ATTACH/DETACH with ATTACHED/DETACHED, CLOSE with CLOSED, and
 * MESSAGE and PRESENCE with an ACK, relaying them (id, connectionId and timestamp filled) to every
 * connection attached to that channel, the sender included. Nothing is stored.
 */
public class RealtimeRelay extends WebSocketServer {

    // Protocol actions, as numbered by io.ably.lib.types.ProtocolMessage.Action.
    private static final int HEARTBEAT = 0, ACK = 1, CONNECTED = 4, CLOSE = 7, CLOSED = 8, ATTACH = 10, ATTACHED = 11,
            DETACH = 12, DETACHED = 13, PRESENCE = 14, MESSAGE = 15;
    private static final long MAX_IDLE_INTERVAL = 15000;

    private final AtomicInteger connections = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);
    private final Timer heartbeats = new Timer("relay-heartbeats", true);
    private Exception startError;

    private static class Conn {
        String id;
        String clientId;
        Set<String> channels = new HashSet<>();
    }

    private RealtimeRelay(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static RealtimeRelay start(int port) throws Exception {
        RealtimeRelay relay = new RealtimeRelay(port);
        relay.start();
        relay.started.await(10, TimeUnit.SECONDS);
        if (relay.startError != null) {
            throw relay.startError;
        }
        return relay;
    }

    @Override
    public void stop() throws InterruptedException {
        heartbeats.cancel();
        super.stop(1000);
    }

    @Override
    public void onStart() {
        // The client drops a connection that is silent for maxIdleInterval, so the relay speaks first.
        heartbeats.schedule(new TimerTask() {
            @Override
            public void run() {
                broadcast("{\"action\":" + HEARTBEAT + "}");
            }
        }, MAX_IDLE_INTERVAL / 3, MAX_IDLE_INTERVAL / 3);
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        Conn conn = new Conn();
        int n = connections.incrementAndGet();
        conn.id = "relay-conn-" + n;
        String query = handshake.getResourceDescriptor().replaceFirst("^[^?]*\\??", "");
        for (String pair : query.split("&")) {
            if (pair.startsWith("clientId=")) {
                conn.clientId = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
            }
        }
        ws.setAttachment(conn);
        JsonObject details = new JsonObject();
        details.addProperty("connectionKey", "relay-key-" + n);
        details.addProperty("clientId", conn.clientId);
        details.addProperty("serverId", "relay");
        details.addProperty("maxMessageSize", 65536);
        details.addProperty("maxIdleInterval", MAX_IDLE_INTERVAL);
        details.addProperty("connectionStateTtl", 120000);
        JsonObject connected = action(CONNECTED, null);
        connected.addProperty("connectionId", conn.id);
        connected.add("connectionDetails", details);
        ws.send(connected.toString());
    }

    /** ably-java sends its JSON protocol messages as binary frames of UTF-8 text. */
    @Override
    public void onMessage(WebSocket ws, ByteBuffer bytes) {
        onMessage(ws, StandardCharsets.UTF_8.decode(bytes).toString());
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        Conn conn = ws.getAttachment();
        JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
        String channel = msg.has("channel") ? msg.get("channel").getAsString() : null;
        switch (msg.get("action").getAsInt()) {
            case HEARTBEAT:
                JsonObject beat = action(HEARTBEAT, null);
                beat.add("id", msg.get("id"));
                ws.send(beat.toString());
                break;
            case CLOSE:
                ws.send(action(CLOSED, null).toString());
                break;
            case ATTACH:
                synchronized (conn) {
                    conn.channels.add(channel);
                }
                JsonObject attached = action(ATTACHED, channel);
                attached.addProperty("flags", 0);
                ws.send(attached.toString());
                break;
            case DETACH:
                synchronized (conn) {
                    conn.channels.remove(channel);
                }
                ws.send(action(DETACHED, channel).toString());
                break;
            case MESSAGE:
            case PRESENCE:
                String items = msg.get("action").getAsInt() == MESSAGE ? "messages" : "presence";
                long serial = msg.get("msgSerial").getAsLong();
                JsonArray list = msg.getAsJsonArray(items);
                JsonObject ack = action(ACK, null);
                ack.addProperty("msgSerial", serial);
                ack.addProperty("count", 1);
                ws.send(ack.toString());
                long now = System.currentTimeMillis();
                for (int i = 0; i < list.size(); i++) {
                    JsonObject item = list.get(i).getAsJsonObject();
                    item.addProperty("id", conn.id + ":" + serial + ":" + i);
                    item.addProperty("connectionId", conn.id);
                    item.addProperty("timestamp", now);
                    if (!item.has("clientId") && conn.clientId != null) {
                        item.addProperty("clientId", conn.clientId);
                    }
                }
                JsonObject out = action(msg.get("action").getAsInt(), channel);
                out.addProperty("id", conn.id + ":" + serial);
                out.addProperty("connectionId", conn.id);
                out.addProperty("timestamp", now);
                out.add(items, list);
                String relayed = out.toString();
                for (WebSocket other : getConnections()) {
                    Conn target = other.getAttachment();
                    if (target == null) {
                        continue;
                    }
                    synchronized (target) {
                        if (target.channels.contains(channel) && other.isOpen()) {
                            other.send(relayed);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private static JsonObject action(int action, String channel) {
        JsonObject msg = new JsonObject();
        msg.addProperty("action", action);
        if (channel != null) {
            msg.addProperty("channel", channel);
        }
        return msg;
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket ws, Exception ex) {
        if (ws == null) {
            startError = ex;
            started.countDown();
        }
    }
}

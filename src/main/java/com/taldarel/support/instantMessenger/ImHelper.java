/*
 * Keeps one Ably realtime client per process for the logged-in user id, and hands it to each
 * ImHelper through the ably field. It also builds channel names from ids and draws thumbnails
 * centred on black for message bubbles.
 */
package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.taldarel.BuildConfig;
import com.taldarel.PTDUser;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.types.ClientOptions;

public class ImHelper {

    /**
     * One realtime connection for the app, made for the logged-in user id; a different user id
     * gets a new one.
     */
    private static AblyRealtime sharedAbly;
    /**
     * Holds the user id the shared client was made for. The constructor compares against it to
     * decide whether to rebuild.
     */
    private static String sharedClientId;
    /**
     * Set to null when building the client failed.
     */
    public AblyRealtime ably;

    public ImHelper(Context context) {
        String clientId = Integer.toString(new PTDUser(context).getUserId());
        // The class lock makes check, close and create one step, so two threads cannot each build
        // a client.
        synchronized (ImHelper.class) {
            if (sharedAbly == null || !clientId.equals(sharedClientId)) {
                // The previous user's connection is closed before it is replaced.
                if (sharedAbly != null) {
                    sharedAbly.close();
                }
                try {
                    ClientOptions options = new ClientOptions();
                    options.key = BuildConfig.REALTIME_KEY;
                    // Presence needs a client id.
                    options.clientId = clientId;
                    options.realtimeHost = BuildConfig.REALTIME_HOST;
                    options.restHost = BuildConfig.REALTIME_HOST;
                    options.port = BuildConfig.REALTIME_PORT;
                    options.tlsPort = BuildConfig.REALTIME_PORT;
                    options.tls = BuildConfig.REALTIME_TLS;
                    // With this set to false, the client speaks JSON instead of the binary
                    // protocol.
                    options.useBinaryProtocol = false;
                    sharedAbly = new AblyRealtime(options);
                    sharedClientId = clientId;
                } catch (Exception e) {
                    // With no shared client left after a failure, the next ImHelper tries again.
                    sharedAbly = null;
                    Log.e("Exception", "Ably: " + e.toString());
                }
            }
            ably = sharedAbly;
        }
    }

    public static String getUserChannel(String id) {
        // For example, id "42" gives "user:42", and getGroupChannel gives "group:42".
        return "user:" + id;
    }

    public static String getGroupChannel(String id) {
        return "group:" + id;
    }

    /**
     * The thumbnail scaled to fit width x height, centred on black. A null thumbnail gives a plain
     * black bitmap.
     */
    public static Bitmap getThumbOnBlackForBubble(Bitmap thumb, Integer width, Integer height) {
        Bitmap bubble = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bubble);
        canvas.drawColor(Color.BLACK);
        if (thumb != null) {
            // The smaller ratio keeps the whole thumbnail inside. For example, a 200x100 thumb in
            // 100x100 gives a scale of 0.5, so w is 100, h is 50, left is 0 and top is 25.
            float scale = Math.min((float) width / thumb.getWidth(), (float) height / thumb.getHeight());
            int w = Math.round(thumb.getWidth() * scale);
            int h = Math.round(thumb.getHeight() * scale);
            int left = (width - w) / 2;
            int top = (height - h) / 2;
            // A null source rect draws the whole thumbnail into the destination rect.
            canvas.drawBitmap(thumb, null, new Rect(left, top, left + w, top + h), null);
        }
        return bubble;
    }
}

package com.taldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;


import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stubs.appserver.AppServer;

/** Starts the app server stand-in for a test and drives the app the way a user does. */
final class AppHarness {
    static final String CLIENT = "cara", CLIENT_PASSWORD = "cara123";
    static final String TRAINER = "tom", TRAINER_PASSWORD = "tom123";

    private AppHarness() {
    }

    /** A fresh server, seeded from stubs/data, on the port the test build points the app at. */
    static AppServer startServer() throws Exception {
        return startServer(Files.createTempDirectory("ptd-state").toFile());
    }

    /** A server on the given state folder: seeded when it has no state yet, else as it was left. */
    static AppServer startServer(File state) throws Exception {
        return AppServer.start(java.net.URI.create(BuildConfig.APP_SERVER_URL).getPort(), state);
    }

    interface StateEdit {
        void apply(JSONObject state) throws Exception;
    }

    /** A server on a fresh seeded state that the edit has changed first. */
    static AppServer startServer(StateEdit edit) throws Exception {
        File state = Files.createTempDirectory("ptd-state").toFile();
        startServer(state).stop();
        Path file = new File(state, "state.json").toPath();
        JSONObject seeded = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        edit.apply(seeded);
        Files.write(file, seeded.toString().getBytes(StandardCharsets.UTF_8));
        return startServer(state);
    }

    /** A broken server on the app server's port: every request gets this body. */
    static HttpServer answering(String body) throws Exception {
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", java.net.URI.create(BuildConfig.APP_SERVER_URL).getPort()), 0);
        broken.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        broken.start();
        return broken;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Online is a connected network named WIFI, the rule the app checks; offline has WIFI and MOBILE down. */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        shadow.clearAllNetworks();
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            boolean up = online && type == ConnectivityManager.TYPE_WIFI;
            NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, up, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadow.setNetworkInfo(type, info);
        }
    }

    /** Runs the main looper while background tasks work, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The activity that the given one started last, checked for its class and then run. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    static void waitForStart(Activity from, Class<? extends Activity> type) {
        waitFor("start of " + type.getSimpleName(), () -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(type.getName());
        });
    }

    static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types the login into Authenticate and presses the sign-in button. */
    static Authenticate typeLogin(String username, String password) {
        Authenticate auth = Robolectric.buildActivity(Authenticate.class).setup().get();
        ((EditText) auth.findViewById(R.id.username)).setText(username);
        ((EditText) auth.findViewById(R.id.password)).setText(password);
        auth.findViewById(R.id.login_button).performClick();
        return auth;
    }

    /** Signs in through Authenticate and returns the home screen it opens, synced with the server. */
    static MainActivity signIn(String username, String password) {
        setOnline(true);
        Authenticate auth = typeLogin(username, password);
        waitForStart(auth, MainActivity.class);
        MainActivity home = next(auth, MainActivity.class);
        waitFor("home sync", () -> home.findViewById(R.id.rotator_holder).getVisibility() != View.VISIBLE);
        return home;
    }
}

/*
 * Starts the local app server and realtime relay, then launches the app through its launcher
 * intent. Each screen that finishes during creation is followed to the activity it started. For
 * the screen that remains, its visible texts and hints are printed and a 1080 by 1920 drawing of
 * its window is saved to target/first-screen.png. The server seeds target/stub-state only when no
 * state.json exists there, so saves carry over between runs.
 */
package com.taldarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.appserver.AppServer;
import stubs.relay.RealtimeRelay;

/**
 * The README's start command (not part of the test run): the stand-ins up, the app launched from
 * its launcher intent as a user launches it, each screen it opens followed, and the first screen
 * that stays printed and saved as target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port comes from the app's configured server URL, so the app's requests reach this
        // server.
        AppServer server = AppServer.start(java.net.URI.create(BuildConfig.APP_SERVER_URL).getPort(), new File("target/stub-state"));
        RealtimeRelay relay = RealtimeRelay.start(BuildConfig.REALTIME_PORT);
        try {
            AppHarness.setOnline(true);
            Intent launch = AppHarness.context().getPackageManager().getLaunchIntentForPackage("com.taldarel");
            Activity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // A screen that finished during setup, such as home with nobody signed in, has started
            // the next one. That one is built from the started intent, and this repeats until a
            // screen stays.
            while (screen.isFinishing()) {
                Intent next = shadowOf(screen).getNextStartedActivity();
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
            }
            AppHarness.waitFor("the screen to settle", () -> true);
            View root = screen.getWindow().getDecorView();
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
            print(root);
            // The decor view is measured and laid out by hand at an exact phone-sized frame so
            // that it has a size to draw into; the bitmap uses the same size.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            // Real pixels are drawn only because the class runs in Robolectric's native graphics
            // mode.
            root.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/first-screen.png");
        } finally {
            relay.stop();
            server.stop();
        }
    }

    /**
     * Prints visible TextViews depth-first, and a hidden view ends the walk for its whole subtree.
     * Text is printed with any hint in parentheses, an empty field with its hint alone, and an
     * empty field with no hint is not printed.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            String hint = text.getHint() == null ? "" : " (" + text.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText() + hint);
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("  " + view.getClass().getSimpleName() + ": (" + ((TextView) view).getHint() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

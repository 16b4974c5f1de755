/*
 * Exercises the home screen after sign-in: what a sync fills in, refreshes through the menu,
 * offline start-up from cached files, the program, coaching and attachment dropdowns, trainer and
 * client switching, and the array and badge helpers. Each test gets its own seeded server. The
 * private helpers work as a chain. menu builds the real options menu and selects an item, and pick
 * closes a dropdown's popup and selects a row by label. opened and viewed wait for and consume the
 * next started intent, so later waits see only newer ones.
 */
package com.taldarel;

import static com.taldarel.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.taldarel.support.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.appserver.AppServer;

/** H2 offline home, H3 sync, H5 download attachments, H6 program, H7 coaching, H8 attachments, H9 client switch, H12 settings entry. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static final String OFFLINE = "Only programs you have downloaded to your device are available offline";
    private AppServer server;

    @Before
    public void up() throws Exception {
        server = startServer();
    }

    @After
    public void down() {
        server.stop();
    }

    private static void menu(MainActivity home, int id) {
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        // The assertion checks that the activity reports the item as handled.
        assertTrue(home.onOptionsItemSelected(menu.findItem(id)));
    }

    private static void pick(Activity screen, int spinner, String row) {
        // The button click opens the spinner's popup as a dialog. Waiting for it shows the click
        // worked, and dismissing it clears the screen before the selection is set directly.
        waitFor("dropdown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        Spinner s = screen.findViewById(spinner);
        int i = 0;
        // Scans by label, so the row must be present.
        while (!row.equals(s.getItemAtPosition(i))) {
            i++;
        }
        s.setSelection(i, false);
    }

    private static Intent opened(MainActivity home, Class<?> type) {
        waitFor(type.getSimpleName(), () -> {
            // Peek leaves the intent in place while polling. getNextStartedActivity below then
            // removes it.
            Intent i = shadowOf(home).peekNextStartedActivity();
            return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName());
        });
        return shadowOf(home).getNextStartedActivity();
    }

    private static Intent viewed(MainActivity home) {
        waitFor("a viewer", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent i = shadowOf(home).getNextStartedActivity();
        // Attachments without an in-app screen go to an outside viewer through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i;
    }

    private static List<String> rows(MainActivity home, int spinner) {
        Spinner s = home.findViewById(spinner);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++) {
            rows.add(String.valueOf(s.getItemAtPosition(i)));
        }
        return rows;
    }

    private static boolean synced(MainActivity home) {
        // The rotator overlay stays visible while a sync runs, so its leaving marks the end of the
        // sync.
        return home.findViewById(R.id.rotator_holder).getVisibility() != View.VISIBLE;
    }

    private static void attachment(MainActivity home, String title) {
        home.findViewById(R.id.coaching_spinner_button).performClick();
        // Choosing Attachments in the coaching dropdown opens the second dropdown, the attachments
        // one.
        pick(home, R.id.coaching_spinner, "Attachments");
        pick(home, R.id.attachments_spinner, title);
    }

    @Test
    public void syncFillsHomeRefreshRepeatsItAndRefusedTokenSignsOut() throws Exception {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        assertEquals(Arrays.asList("Spring Strength"), rows(home, R.id.prog_spinner));
        assertEquals(Arrays.asList("Food Diary", "Adherence Chart", "Attachments", "Progress Photos", "Results Tracking"), rows(home, R.id.coaching_spinner));
        assertEquals(Arrays.asList("Training guide", "Intro video", "Weekly plan", "Nutrition tips"), rows(home, R.id.attachments_spinner));
        assertTrue(home.findViewById(R.id.schedule_button_holder).isShown());
        // The unread badge shows the seeded count of three.
        assertEquals("3", ((TextView) home.findViewById(R.id.messenger_button_badge)).getText().toString());
        assertEquals(Color.parseColor("#f4f4f4"), ((ColorDrawable) home.findViewById(R.id.main_main).getBackground()).getColor());
        assertTrue(new FileHelper(home).readFromFile("PTD_channels_data.txt").contains("Team Cara"));

        File schedule = home.getFileStreamPath("PTD_Schedule_1.txt");
        // Deleting the cached schedule lets the wait tell a real refresh, which writes the file
        // again, apart from an idle screen.
        assertTrue(schedule.delete());
        menu(home, R.id.check_progd);
        waitFor("refresh", () -> synced(home) && schedule.exists());
        // With the server down the refresh reports a connection problem. A new seeded server is
        // then started for the rest of the test.
        server.stop();
        menu(home, R.id.check_progd);
        waitForToast("There was a problem with your internet connection. Try refreshing later.");
        server = startServer();

        // A token the server refuses makes the next home screen toast, return to Authenticate and
        // reset the stored client id to 0.
        new PTDUser(home).setToken("stale");
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForToast("Unauthorized Login");
        opened(refused, Authenticate.class);
        assertEquals(0, new PTDUser(home).getClientId());
    }

    @Test
    public void refreshWithoutAttachmentsEmptiesTheirDropdown() throws Exception {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        server.stop();
        // The state edit drops the attachments of user "1" before the server starts, so the
        // refresh must empty the dropdown instead of keeping the earlier rows.
        server = startServer(state -> state.getJSONObject("users").getJSONObject("1").remove("attachments"));
        menu(home, R.id.check_progd);
        waitFor("refresh", () -> synced(home));
        assertEquals(new ArrayList<String>(), rows(home, R.id.attachments_spinner));
    }

    @Test
    public void programPickOpensItOnlyAfterTheInitialSelectionEvents() {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        // Sign-in and refresh fill the program dropdown, and the selection events this fires must
        // not open a program. Only a later user pick does.
        assertNull(shadowOf(home).peekNextStartedActivity());
        menu(home, R.id.check_progd);
        waitFor("refresh", () -> synced(home));
        assertNull(shadowOf(home).peekNextStartedActivity());

        home.findViewById(R.id.program_spinner_button).performClick();
        pick(home, R.id.prog_spinner, "Spring Strength");
        opened(home, ShowProgram.class);
        PTDUser user = new PTDUser(home);
        // The pick stores the program's id, its number and its title for the program screen.
        assertEquals(301, user.getProgramId());
        assertEquals(1, user.getProgramNumber());
        assertEquals("Spring Strength", user.getProgramTitle());
    }

    @Test
    public void coachingAndAttachmentPicksOpenTheirScreens() {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        View coaching = home.findViewById(R.id.coaching_spinner_button);
        coaching.performClick();
        pick(home, R.id.coaching_spinner, "Food Diary");
        // Opened from home, the sheets get "no" for dateSet, the case in which a sheet shows
        // today.
        assertEquals("no", opened(home, FoodDiary.class).getStringExtra("dateSet"));
        coaching.performClick();
        pick(home, R.id.coaching_spinner, "Adherence Chart");
        assertEquals("no", opened(home, Adherence.class).getStringExtra("dateSet"));
        coaching.performClick();
        pick(home, R.id.coaching_spinner, "Progress Photos");
        opened(home, ProgressPhotoSheet.class);
        coaching.performClick();
        pick(home, R.id.coaching_spinner, "Results Tracking");
        opened(home, ResultsTrackingSheet.class);

        attachment(home, "Training guide");
        Intent pdf = opened(home, PDFViewer.class);
        assertEquals("url", pdf.getStringExtra("fileOrUrl"));
        // Online, the PDF path is built from the app server URL with its script name replaced by
        // the attachment's media path.
        assertEquals(BuildConfig.APP_SERVER_URL.replace("app_server_android.php", "media/attachments/guide.pdf"), pdf.getStringExtra("path"));
        assertEquals("Training guide", pdf.getStringExtra("title"));
        Robolectric.buildActivity(PDFViewer.class, pdf).setup();
        // The viewer cannot open what the local server returns at that path and reports this with
        // a toast.
        waitForToast("There was a problem opening the PDF");

        attachment(home, "Nutrition tips");
        // Text attachments open in InstNut, titled with the attachment name.
        InstNut text = Robolectric.buildActivity(InstNut.class, opened(home, InstNut.class)).setup().get();
        assertEquals("Nutrition tips", text.getSupportActionBar().getTitle().toString());
        assertEquals("Eat protein with every meal.", ((TextView) text.findViewById(R.id.inst_nut_text)).getText().toString().trim());

        attachment(home, "Intro video");
        Intent video = viewed(home);
        // The video goes to an outside player with an explicit mp4 type. For the other file type,
        // the test checks only the data path.
        assertEquals("video/mp4", video.getType());
        assertTrue(video.getDataString().endsWith("/media/attachments/intro.mp4"));
        attachment(home, "Weekly plan");
        assertTrue(viewed(home).getDataString().endsWith("/media/attachments/plan.csv"));
    }

    @Test
    public void downloadedAttachmentsAndSyncedDataShowOffline() throws Exception {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        menu(home, R.id.download_attachments);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Attachments downloaded");
        File dir = new File(home.getExternalFilesDir(null), "PTDVideos");
        assertTrue(new File(dir, "guide.pdf").length() > 0 && new File(dir, "intro.mp4").length() > 0);

        setOnline(false);
        MainActivity off = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Offline start-up toasts at once and builds the dropdowns and title from files saved by
        // the earlier sync.
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
        assertEquals("Cara Client", off.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Food Diary", "Adherence Chart", "Attachments", "Progress Photos", "Results Tracking"), rows(off, R.id.coaching_spinner));
        assertEquals(Arrays.asList("Cara Client"), rows(off, R.id.client_spinner));
        assertTrue(off.findViewById(R.id.schedule_button_holder).isShown());
        attachment(off, "Training guide");
        Intent pdf = opened(off, PDFViewer.class);
        // Offline, the same attachment opens from the downloaded file instead of its URL.
        assertEquals("file", pdf.getStringExtra("fileOrUrl"));
        assertEquals(new File(dir, "guide.pdf").getPath(), android.net.Uri.parse(pdf.getStringExtra("path")).getPath());
        attachment(off, "Intro video");
        assertEquals(new File(dir, "intro.mp4").getPath(), viewed(off).getData().getPath());
        menu(off, R.id.download_attachments);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("You need an internet connection to download attachments");
    }

    @Test
    public void trainerSwitchesToClientAndToOwnTraining() {
        MainActivity home = signIn(TRAINER, TRAINER_PASSWORD);
        menu(home, R.id.menu_select_client);
        // Picking a client stores that client's id along with the trainer's own id and restarts
        // home, which then syncs as the client.
        pick(home, R.id.client_spinner, "Cara Client");
        opened(home, MainActivity.class);
        PTDUser user = new PTDUser(home);
        assertEquals(1, user.getClientId());
        assertEquals(2, user.getTrainerId());
        MainActivity cara = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("Cara's home", () -> synced(cara) && "Cara Client".equals(String.valueOf(cara.getSupportActionBar().getTitle())));
        assertEquals(Arrays.asList("Spring Strength"), rows(cara, R.id.prog_spinner));

        menu(cara, R.id.menu_select_client);
        // The own-training row opens a list of trainers, and row 1 is picked. Afterwards the
        // client id is 2, the id that was stored as trainer id while acting for the client, and
        // the trainer id becomes the picked trainer's, 5.
        pick(cara, R.id.client_spinner, home.getString(R.string.my_training));
        waitFor("trainer picker", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        ListView trainers = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Ann Coach", trainers.getAdapter().getItem(1));
        trainers.performItemClick(null, 1, 1);
        opened(cara, MainActivity.class);
        user = new PTDUser(home);
        assertEquals(2, user.getClientId());
        assertEquals(5, user.getTrainerId());
    }

    @Test
    public void offlineTrainerSwitchesToOwnDownloadedTraining() {
        MainActivity home = signIn(TRAINER, TRAINER_PASSWORD);
        // Sets up what an earlier online session leaves behind: a selected client, that client's
        // display name under "username1", and two downloaded client ids.
        new PTDUser(home).setClientId(1);
        home.getSharedPreferences("com.taldarel", 0).edit().putString("username1", "Cara Client").commit();
        home.saveArray(new String[] {"1", "2"}, "downloadedClients", home);
        setOnline(false);
        MainActivity off = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(off, R.id.menu_select_client);
        // Offline, the client dropdown is built from the downloaded ids, and picking the trainer's
        // own row switches to client id 2.
        pick(off, R.id.client_spinner, "Tom Trainer");
        opened(off, MainActivity.class);
        assertEquals(2, new PTDUser(off).getClientId());
    }

    @Test
    public void settingsMenuOpensSettings() {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        menu(home, R.id.menu_settings);
        opened(home, Settings.class);
    }

    @Test
    public void savedArraysShrinkAndBadgeShowsTwentyPlus() {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        home.saveArray(new String[] {"4", "7", "9"}, "downloadedClients", home);
        // Shrinking the array from three items to one removes the stale item keys, so no "_1"
        // entry survives. loadArray of a name never saved gives an empty array.
        assertTrue(home.saveArray(new String[] {"7"}, "downloadedClients", home));
        assertFalse(home.getSharedPreferences("com.taldarel", 0).contains("downloadedClients_1"));
        assertArrayEquals(new String[] {"7"}, new FileHelper(home).loadArray("downloadedClients"));
        assertEquals(0, home.loadArray("none", home).length);

        TextView badge = home.findViewById(R.id.messenger_button_badge);
        // Worked values: 21 shows "20+", 20 shows "20", and 0 shows nothing and hides the badge.
        for (int count : new int[] {21, 20, 0}) {
            LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("unread_message_count").putExtra("count", count));
            waitFor("badge " + count, () -> badge.getText().toString().equals(count > 20 ? "20+" : count > 0 ? "20" : ""));
        }
        assertEquals(View.GONE, badge.getVisibility());

        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        TextView closedBadge = closed.get().findViewById(R.id.messenger_button_badge);
        // After destroy, a synchronous broadcast leaves the badge text unchanged, which shows the
        // activity stops listening once destroyed.
        closed.destroy();
        String shown = closedBadge.getText().toString();
        LocalBroadcastManager.getInstance(home).sendBroadcastSync(new Intent("unread_message_count").putExtra("count", 21));
        assertEquals(shown, closedBadge.getText().toString());
    }
}

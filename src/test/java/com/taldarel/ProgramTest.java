/*
 * Drives the program screens against the stub app server: loading with retry and offline cache,
 * schedule-driven workout choice, notes and attachments, trainer client switching, phase download,
 * exercise cards with result recording and offline queuing, and the timer. pick opens ShowProgram
 * from the home spinner and open builds one directly; both go through loaded, which waits until
 * the loading rotator is gone. text flattens every shown TextView under a view into pipe-separated
 * text, so most checks compare a whole rendered screen as one string. card, field and save find an
 * exercise card by its number-letter label and operate its record rows.
 */
package com.taldarel;

import static com.taldarel.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldarel.support.FileHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;

import com.sun.net.httpserver.HttpServer;

import stubs.appserver.AppServer;

/** P1 program screen, P2 workouts, note, instructions and attachments, P3 download, P4 cards, P5 timer, H9 client picker from the program menu. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {
    /**
     * Stopped and restarted inside tests to simulate outages, so down stops whichever instance is
     * current.
     */
    private AppServer server;

    @Before
    public void up() throws Exception {
        server = startServer();
    }

    @After
    public void down() {
        server.stop();
    }

    /**
     * Selecting spinner entry 0 on home starts ShowProgram, which is then waited on until loaded.
     */
    static ShowProgram pick(MainActivity home) {
        ((Spinner) home.findViewById(R.id.prog_spinner)).setSelection(0);
        return loaded(next(home, ShowProgram.class));
    }

    /**
     * Builds another ShowProgram from an intent with no extras; tests use it to see what a fresh
     * screen shows from stored state, e.g. while offline.
     */
    static ShowProgram open() {
        return loaded(Robolectric.buildActivity(ShowProgram.class, new Intent(context(), ShowProgram.class)).setup().get());
    }

    /**
     * The program counts as loaded once the rotator is GONE, so this also covers a reload after a
     * retry.
     */
    static ShowProgram loaded(ShowProgram prog) {
        waitFor("program", () -> prog.findViewById(R.id.rotator_holder).getVisibility() == View.GONE);
        return prog;
    }

    /**
     * Depth-first walk: a shown TextView adds its text and a pipe, then children are visited in
     * order. isShown also checks ancestors, so text inside hidden containers drops out. Buttons
     * are TextViews too, which is why Results and Record appear in expected strings.
     */
    static String text(View root) {
        String s = root instanceof TextView && root.isShown() ? ((TextView) root).getText() + "|" : "";
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            s += text(((ViewGroup) root).getChildAt(i));
        }
        return s;
    }

    /**
     * Linear scan of prog_holder for the ExerciseView whose numLet equals the label, such as A1;
     * the test fails if none matches.
     */
    static ExerciseView card(ShowProgram prog, String numLet) {
        ViewGroup holder = prog.findViewById(R.id.prog_holder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof ExerciseView && ((ExerciseView) holder.getChildAt(i)).numLet.equals(numLet)) {
                return (ExerciseView) holder.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + numLet);
    }

    /**
     * row indexes exRecordPanel's children; in these tests row 2 holds the note.
     */
    static EditText field(View card, int row) {
        return ((ViewGroup) card.findViewById(R.id.exRecordPanel)).getChildAt(row).findViewById(R.id.recordValue);
    }

    /**
     * Types into the row and then presses that row's own save button, so each row saves on its
     * own.
     */
    static void save(View card, int row, String value) {
        field(card, row).setText(value);
        ((ViewGroup) card.findViewById(R.id.exRecordPanel)).getChildAt(row).findViewById(R.id.recordSave).performClick();
    }

    /**
     * Runs the activity's onCreateOptionsMenu into a fake menu, so item titles and whether an item
     * exists can be checked; it is rebuilt on each call and reflects current state.
     */
    static RoboMenu optionsMenu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static String menuTitle(Activity activity, int id) {
        return optionsMenu(activity).findItem(id).getTitle().toString();
    }

    static java.util.List<Object> labels(android.widget.AdapterView<?> list) {
        java.util.List<Object> labels = new java.util.ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            labels.add(list.getItemAtPosition(i));
        }
        return labels;
    }

    /**
     * Today's date in the given pattern, to match date-stamped text and queue keys.
     */
    static String today(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    @Test
    public void programFromHomeWithRetryThenCachedOffline() throws Exception {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        // The server goes down before the program opens, so the holder shows only the retry
        // message; restarting it and tapping that message loads the program.
        server.stop();
        ShowProgram prog = pick(home);
        ViewGroup holder = prog.findViewById(R.id.prog_holder);
        assertEquals("There was a problem with your internet connection. Tap to retry.|", text(holder));
        server = startServer();
        holder.getChildAt(0).performClick();
        loaded(prog);
        assertEquals("Spring Strength", prog.getSupportActionBar().getTitle());
        assertEquals("Lower body", ((Toolbar) prog.findViewById(R.id.progToolbar)).getTitle());
        String shown = text(holder);
        assertEquals("Strength|Rounds: 3|Superset A1 and A2|A1|Back Squat|Sets: 4   Reps: 6   Rest: 120   Tempo: 3010   Intensity: 75%|"
                + "Results|Record|A2|Push Up|Sets: 3   Reps: 12   Rest: 60|Results|Record|"
                + "Section B|B1|Band Walk|Sets: 2   Reps: 20   Rest: 30|Results|Record|", shown);

        // With the device offline and the server stopped, a freshly opened screen must render
        // exactly the same text from the cache.
        setOnline(false);
        server.stop();
        assertEquals(shown, text(open().findViewById(R.id.prog_holder)));
    }

    @Test
    public void scheduledEventsInDateOrderWithOverridesAndWorkoutSwitch() throws Exception {
        pick(signIn(CLIENT, CLIENT_PASSWORD));
        String file = "PTD_Schedule_1.txt";
        JSONArray schedule = new JSONArray(new FileHelper(context()).readFromFile(file));
        // Two extra Program events: 503 for workout 2 on a fixed date, and 504 with scheduled_id
        // 999 instead of 301; only 503 appears in the spinner.
        schedule.put(new JSONObject("{event_id:503,type:'Program',scheduled_id:301,prog_num:2,start:'2024-05-01 09:15'}"));
        schedule.put(new JSONObject("{event_id:504,type:'Program',scheduled_id:999,prog_num:1,start:'2024-05-02 09:15'}"));
        new FileHelper(context()).writeToFile(schedule.toString(), file);
        // With event 501 preselected, the spinner lists the plain workouts and then the dated
        // events in date order, picks entry 3, titles the toolbar with it, and A1 shows that
        // event's changed prescription.
        new PTDUser(context()).setEventId(501);
        ShowProgram prog = open();

        String event = LocalDate.now().plusDays(2).format(DateTimeFormatter.ofPattern("EEE d MMM yyyy")) + " - 07:30 - Lower body";
        Spinner spinner = prog.findViewById(R.id.prog_spinner);
        assertEquals(Arrays.asList("Lower body", "Conditioning", "Wed 1 May 2024 - 09:15 - Conditioning", event), labels(spinner));
        assertEquals(3, spinner.getSelectedItemPosition());
        assertEquals(event, ((Toolbar) prog.findViewById(R.id.progToolbar)).getTitle());
        assertTrue(text(card(prog, "A1")).contains("Sets: 5   Reps: 3   Rest: 150   Tempo: 20X1   Intensity: 85%"));
        assertTrue(text(card(prog, "A2")).contains("Sets: 3   Reps: 12   Rest: 60"));

        // Idling the main looper lets the selection listener run; choosing event 503 stores
        // program number 2 and renders workout 2.
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, new PTDUser(context()).getProgramNumber());
        assertEquals("Circuit|Rounds: 4|A1|Sled Push|Sets: 4   Rest: 90   Time: 30s|Results|Record|"
                + "A2|Back Squat|Sets: 3   Reps: 10   Rest: 90   Intensity: 60%|Results|Record|", text(prog.findViewById(R.id.prog_holder)));
        // Going back to plain workout 0 resets the event id to 0 and restores the unchanged
        // prescription.
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, new PTDUser(context()).getEventId());
        assertEquals("Lower body", ((Toolbar) prog.findViewById(R.id.progToolbar)).getTitle());
        assertTrue(text(card(prog, "A1")).contains("Sets: 4   Reps: 6"));
    }

    @Test
    public void workoutsAndSectionsFoundByNumberNotListOrder() throws Exception {
        pick(signIn(CLIENT, CLIENT_PASSWORD));
        FileHelper files = new FileHelper(context());
        JSONObject cached = new JSONObject(files.readFromFile("PTD_program_301.txt"));
        // Reorders the cached program: workouts swapped, sections reversed, ppw raised to 3, and
        // exercises added for workout 3 from workout 2's section A. Offline, workout 1 still
        // renders correctly and a third entry named Workout 3 appears.
        cached.getJSONObject("program").put("ppw", 3);
        JSONArray w = cached.getJSONArray("workouts"), s = cached.getJSONArray("sections");
        cached.put("workouts", new JSONArray().put(w.get(1)).put(w.get(0)));
        cached.put("sections", new JSONArray().put(s.get(2)).put(s.get(1)).put(s.get(0)));
        JSONObject exercises = cached.getJSONObject("exercises");
        exercises.put("3", new JSONObject().put("A", exercises.getJSONObject("2").getJSONObject("A")));
        files.writeToFile(cached.toString(), "PTD_program_301.txt");
        setOnline(false);
        ShowProgram prog = open();
        Spinner spinner = prog.findViewById(R.id.prog_spinner);
        assertEquals(Arrays.asList("Lower body", "Conditioning", "Workout 3"), labels(spinner).subList(0, 3));
        String shown = text(prog.findViewById(R.id.prog_holder));
        assertTrue(shown, shown.startsWith("Strength|Rounds: 3|Superset A1 and A2|A1|Back Squat|") && shown.contains("|Section B|B1|Band Walk|"));
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Workout 3", ((Toolbar) prog.findViewById(R.id.progToolbar)).getTitle());
        assertTrue(text(prog.findViewById(R.id.prog_holder)).startsWith("Section A|A1|Sled Push|"));
    }

    @Test
    public void workoutNoteInstructionsAndAttachmentsOpen() {
        ShowProgram prog = pick(signIn(CLIENT, CLIENT_PASSWORD));
        ((Toolbar) prog.findViewById(R.id.progToolbar)).getMenu().performIdentifierAction(R.id.view_note, 0);
        InstNut note = next(prog, InstNut.class);
        assertEquals("Lower body", note.getSupportActionBar().getTitle());
        assertEquals("Warm up 5 minutes.", text(note.findViewById(R.id.inst_nut_text)).replace("|", "").trim());

        assertEquals("Instructions", menuTitle(prog, R.id.menu_instructions));
        prog.onOptionsItemSelected(new RoboMenuItem(R.id.menu_instructions));
        assertEquals("Instructions", next(prog, InstNut.class).getSupportActionBar().getTitle());

        // A client's program menu has no select-client item.
        assertNull(optionsMenu(prog).findItem(R.id.menu_select_client));

        // Attachment item 1 opens an in-app page titled Tempo explained; item 0 starts a VIEW
        // intent for the PDF.
        prog.onOptionsItemSelected(new RoboMenuItem(R.id.menu_attachments));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Tempo explained", next(prog, InstNut.class).getSupportActionBar().getTitle());
        prog.onOptionsItemSelected(new RoboMenuItem(R.id.menu_attachments));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pdf = shadowOf(prog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        // The viewer URL wraps the app server URL with app_server_android.php replaced by
        // media/attachments/guide.pdf.
        assertEquals("http://docs.google.com/viewer?url=" + BuildConfig.APP_SERVER_URL.replace("app_server_android.php", "media/attachments/guide.pdf"), pdf.getDataString());
    }

    @Test
    public void trainerSelectsClientFromProgramMenuAndHomeOpensForThatClient() {
        // The trainer signs in and stores client 1, so a rebuilt home opens for that client.
        new PTDUser(signIn(TRAINER, TRAINER_PASSWORD)).setClientId(1);
        MainActivity cara = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("Cara's home", () -> cara.findViewById(R.id.rotator_holder).getVisibility() != View.VISIBLE);
        ShowProgram prog = pick(cara);
        android.view.MenuItem select = optionsMenu(prog).findItem(R.id.menu_select_client);
        assertEquals("Select client", select.getTitle().toString());
        assertTrue(prog.onOptionsItemSelected(select));
        TrainerSelector selector = next(prog, TrainerSelector.class);
        ListView clients = selector.findViewById(R.id.trainer_selector_list);
        waitFor("clients", () -> clients.getAdapter() != null);
        assertEquals(Arrays.asList("My training", "Cara Client", "Dan Client"), labels(clients));
        // Row 2 is Dan Client: choosing it stores client 3 under trainer 2 and starts home titled
        // with that client's name.
        clients.performItemClick(null, 2, 2);
        MainActivity dan = next(selector, MainActivity.class);
        assertEquals(3, new PTDUser(dan).getClientId());
        assertEquals(2, new PTDUser(dan).getTrainerId());
        waitFor("Dan's home", () -> "Dan Client".equals(String.valueOf(dan.getSupportActionBar().getTitle())));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadPhaseSavesFilesReopensWithEveryCardAndHomeListsItOffline() {
        ShowProgram prog = pick(signIn(CLIENT, CLIENT_PASSWORD));
        String shown = text(prog.findViewById(R.id.prog_holder));
        assertEquals("Download phase", menuTitle(prog, R.id.menu_download));
        // Confirming the download saves videos, thumbnails and guide.pdf under PTDVideos in
        // external files; the menu then reads Update phase and a reopened screen renders the same.
        prog.onOptionsItemSelected(new RoboMenuItem(R.id.menu_download));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Program phase downloaded");
        String[] files = new File(prog.getExternalFilesDir(null), "PTDVideos").list();
        Arrays.sort(files);
        assertEquals(Arrays.asList("cvd201.mp4", "cvd201_thumb_00001.png", "guide.pdf", "vd101m_thumb.png", "vd101mlow.mp4",
                "vd102m_thumb.png", "vd102mlow.mp4"), Arrays.asList(files));
        assertEquals("Update phase", menuTitle(prog, R.id.menu_download));
        assertEquals(shown, text(open().findViewById(R.id.prog_holder)));

        // After the download, the exercise video plays from the local file path.
        card(prog, "A1").findViewById(R.id.exName).performClick();
        ShowExercise squat = next(prog, ShowExercise.class);
        assertEquals(new File(prog.getExternalFilesDir(null), "PTDVideos/vd101mlow.mp4").getPath(),
                shadowOf((android.widget.VideoView) squat.findViewById(R.id.videoView)).getVideoPath());

        // An offline home still lists the downloaded program first in its spinner.
        setOnline(false);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Spring Strength", ((Spinner) home.findViewById(R.id.prog_spinner)).getItemAtPosition(0));
    }

    @Test
    public void replyThatIsNotJsonKeepsTheCachedProgramAndStopsTheDownload() throws Exception {
        ShowProgram prog = pick(signIn(CLIENT, CLIENT_PASSWORD));
        String shown = text(prog.findViewById(R.id.prog_holder));
        server.stop();
        // Replaces the real stub with a server whose reply is not JSON; it is stopped in finally
        // so later requests go nowhere.
        HttpServer broken = answering("not json");
        try {
            open();
            prog.onOptionsItemSelected(new RoboMenuItem(R.id.menu_download));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits for the progress dialog to close. Only one progress dialog was ever shown, so
            // no video stage followed the bad reply, and the menu still offers Download phase.
            waitFor("phase reply", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
            assertEquals("no video stage", 1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
            assertEquals("Download phase", menuTitle(prog, R.id.menu_download));
        } finally {
            broken.stop(0);
        }
        // The bad reply left the cached program untouched.
        setOnline(false);
        assertEquals(shown, text(open().findViewById(R.id.prog_holder)));
    }

    @Test
    public void cardPlaysShowsResultsOpensRecordPanelAndSaves() {
        ShowProgram prog = pick(signIn(CLIENT, CLIENT_PASSWORD));
        ExerciseView squat = card(prog, "A1"), push = card(prog, "A2");
        // Tapping the thumbnail starts ShowExercise with exercise id, entry id, set count and the
        // low-res video and thumbnail names.
        squat.findViewById(R.id.exThumb).performClick();
        Intent play = shadowOf(prog).getNextStartedActivity();
        assertEquals(ShowExercise.class.getName(), play.getComponent().getClassName());
        assertEquals("101 1001 4 vd101mlow.mp4 vd101m_thumb.png", play.getStringExtra("exerciseId") + " " + play.getStringExtra("entryId") + " "
                + play.getStringExtra("sets") + " " + play.getStringExtra("videoFilename") + " " + play.getStringExtra("thumbFilename"));

        // Opening squat's panel after push's closes push's and dims it to 0.4 while squat stays
        // opaque, so only one panel is open at a time.
        push.findViewById(R.id.exRecord).performClick();
        squat.findViewById(R.id.exRecord).performClick();
        assertEquals(View.GONE, push.findViewById(R.id.exRecordPanel).getVisibility());
        assertEquals(0.4f, push.getAlpha(), 0);
        assertEquals(1f, squat.getAlpha(), 0);
        // The panel comes prefilled with the last recorded values.
        assertEquals("60", field(squat, 0).getText().toString());
        assertEquals("Felt strong", field(squat, 2).getText().toString());
        save(squat, 1, "62.5");
        save(squat, 2, "Easy");
        // Waits until the rotator is hidden again before opening the results.
        loaded(prog);

        squat.findViewById(R.id.exResults).performClick();
        ResultsMain results = next(prog, ResultsMain.class);
        waitFor("results", () -> !text(results.findViewById(R.id.resultsHolder)).startsWith("Loading"));
        assertEquals("Back Squat", results.getTitle());
        // Results list the newest date first, today's saves above the earlier record.
        assertEquals("|" + today("dd MMM yyyy") + "|Set 12: 62.5|Note: Easy|01 Mar 2024|Set 11: 60|Note: Felt strong|",
                text(results.findViewById(R.id.resultsHolder)));
    }

    @Test
    public void offlineSavesAreQueuedByNameAndSentWhenNextOpenedOnline() {
        ShowProgram prog = pick(signIn(CLIENT, CLIENT_PASSWORD));
        setOnline(false);
        ExerciseView squat = card(prog, "A1");
        squat.findViewById(R.id.exRecord).performClick();
        // An empty value is rejected with a toast and adds nothing to the queue.
        save(squat, 1, "");
        waitForToast("Please enter a value first");
        save(squat, 1, "70");
        save(squat, 2, "Heavy");
        FileHelper files = new FileHelper(context());
        String day = today("yyyyMMdd");
        // Offline saves queue one key each, both ending in today's yyyyMMdd date.
        assertEquals(Arrays.asList("recmaps12e1001exerciseId101d" + day, "notemape1001exerciseId101d" + day),
                Arrays.asList(files.loadArray("recordsToServer")));

        // Back online, a new screen shows the saved value at once and the queue then empties; a
        // later open still shows both values.
        setOnline(true);
        assertEquals("70", field(card(open(), "A1"), 1).getText().toString());
        waitFor("queue sent", () -> files.loadArray("recordsToServer").length == 0);
        ExerciseView reloaded = card(open(), "A1");
        assertEquals("70", field(reloaded, 1).getText().toString());
        assertEquals("Heavy", field(reloaded, 2).getText().toString());
    }

    @Test
    public void timerShowsCountsPausesResumesAndResets() {
        ShowProgram prog = pick(signIn(CLIENT, CLIENT_PASSWORD));
        View timer = prog.findViewById(R.id.timerView);
        prog.findViewById(R.id.fabTimer).performClick();
        assertEquals(View.VISIBLE, timer.getVisibility());
        android.view.Menu buttons = ((Toolbar) timer.findViewById(R.id.timerToolbar)).getMenu();
        TextView time = timer.findViewById(R.id.time);
        // Play starts counting; the loop advances the main looper half a second at a time until
        // the display reads one second.
        buttons.performIdentifierAction(R.id.play_pause_button, 0);
        waitFor("a second", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return time.getText().toString().equals("00:00:01");
        });
        // Pause: three more idle seconds leave 00:00:01.
        buttons.performIdentifierAction(R.id.play_pause_button, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:00:01", time.getText().toString());
        // Resume, then idle without advancing the clock, still shows 00:00:01.
        buttons.performIdentifierAction(R.id.play_pause_button, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00:01", time.getText().toString());
        // Pause and reset show zeros, and starting again without advancing the clock keeps zeros.
        buttons.performIdentifierAction(R.id.play_pause_button, 0);
        buttons.performIdentifierAction(R.id.resetTimerButton, 0);
        assertEquals("00:00:00", time.getText().toString());
        buttons.performIdentifierAction(R.id.play_pause_button, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00:00", time.getText().toString());
        // The same button toggles the timer view hidden again.
        prog.findViewById(R.id.fabTimer).performClick();
        assertEquals(View.GONE, timer.getVisibility());
    }
}

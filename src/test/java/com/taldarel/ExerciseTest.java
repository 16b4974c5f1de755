/*
 * Checks the exercise screen reached by tapping an exercise name on a program card, reusing the
 * program test helpers to pick a program, find cards and save fields. Saves are followed through
 * three paths. They go straight to the server, into the local "recordsToServer" queue when the
 * server or network fails, and out of that queue when the program is next opened online.
 */
package com.taldarel;

import static com.taldarel.AppHarness.*;
import static com.taldarel.ProgramTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.taldarel.support.FileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.appserver.AppServer;

/** E1 exercise screen, C5 results of an exercise. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {
    /**
     * A new seeded server per test. The queue test stops it mid-test so saves fail while the
     * device still reports online.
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
     * The exercise's name on its program card is the tap target that starts ShowExercise.
     */
    static ShowExercise play(ShowProgram prog, String numLet) {
        card(prog, numLet).findViewById(R.id.exName).performClick();
        return next(prog, ShowExercise.class);
    }

    @Test
    public void customExerciseWithoutVideoSavesShowsResultsAndNavigates() {
        ShowProgram prog = pick(signIn(CLIENT, CLIENT_PASSWORD));
        ShowExercise ex = play(prog, "B1");
        assertEquals("Band Walk", ex.getTitle());
        assertEquals("Slow steps|", text(ex.findViewById(R.id.noteView)));
        assertEquals("This is a custom exercise uploaded by your trainer|It has no video|", text(ex.findViewById(R.id.videoViewContainer)));
        // A custom exercise shows explanatory text in the video container and has no video view at
        // all.
        assertNull(ex.findViewById(R.id.videoView));

        // The first child of the scroll content is this exercise's own card, which holds its
        // record panel.
        View card = ((ViewGroup) ex.findViewById(R.id.exercise_scroll_inside)).getChildAt(0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.exRecordPanel).getVisibility());
        save(card, 0, "Red band");
        waitFor("save", () -> ex.findViewById(R.id.rotator_holder).getVisibility() == View.GONE);
        card.findViewById(R.id.exResults).performClick();
        ResultsMain results = next(ex, ResultsMain.class);
        // Polls until the results list ends with the set just saved, which arrives only after the
        // server round trip.
        waitFor("results", () -> text(results.findViewById(R.id.resultsHolder)).endsWith("|Set 14: Red band|"));

        ex.findViewById(R.id.fabTimer).performClick();
        assertEquals(View.VISIBLE, ex.findViewById(R.id.timerView).getVisibility());
        ex.onOptionsItemSelected(new RoboMenuItem(R.id.action_home));
        // Each menu item only starts its screen. The started intent is read from the queue here
        // without running the screen.
        assertEquals(MainActivity.class.getName(), shadowOf(ex).getNextStartedActivity().getComponent().getClassName());
        ex.onOptionsItemSelected(new RoboMenuItem(R.id.back_to_program));
        assertEquals(ShowProgram.class.getName(), shadowOf(ex).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savesThatFailWhileOnlineAreQueuedAndReportedOnBothScreens() {
        ShowProgram prog = pick(signIn(CLIENT, CLIENT_PASSWORD));
        ShowExercise ex = play(prog, "A1");
        server.stop();
        ExerciseView squat = card(prog, "A1");
        squat.findViewById(R.id.exRecord).performClick();
        save(squat, 2, "Tired");
        waitForToast("There was a problem with your intenet connection");
        // Clearing the last toast makes the second wait need a fresh toast from the second save
        // instead of passing on the first.
        ShadowToast.reset();
        save(((ViewGroup) ex.findViewById(R.id.exercise_scroll_inside)).getChildAt(0), 0, "63");
        waitForToast("There was a problem with your intenet connection");
        String day = today("yyyyMMdd");
        // The note from the program card and the record from the exercise screen each leave one
        // queue entry, in save order, keyed with today's date.
        assertEquals(Arrays.asList("notemape1001exerciseId101d" + day, "recmaps11e1001exerciseId101d" + day),
                Arrays.asList(new FileHelper(context()).loadArray("recordsToServer")));
    }

    @Test
    public void exerciseVideoFromHostAndOfflineSavesSentWhenProgramOpensOnline() {
        ShowProgram prog = pick(signIn(CLIENT, CLIENT_PASSWORD));
        ShowExercise ex = play(prog, "A1");
        assertEquals("Brace hard.", text(ex.findViewById(R.id.noteView)).replace("|", "").trim());
        assertEquals(BuildConfig.EXVIDEOS_URL + "vd101mlow.mp4", shadowOf((VideoView) ex.findViewById(R.id.videoView)).getVideoURIString());

        setOnline(false);
        View card = ((ViewGroup) ex.findViewById(R.id.exercise_scroll_inside)).getChildAt(0);
        save(card, 2, "Sore");
        save(card, 0, "61");
        FileHelper files = new FileHelper(context());
        String day = today("yyyyMMdd");
        assertEquals(Arrays.asList("notemape1001exerciseId101d" + day, "recmaps11e1001exerciseId101d" + day),
                Arrays.asList(files.loadArray("recordsToServer")));

        setOnline(true);
        // Opening the program online sends the queue. The second open then loads the saved values
        // back from the server.
        open();
        waitFor("queue sent", () -> files.loadArray("recordsToServer").length == 0);
        ExerciseView reloaded = card(open(), "A1");
        assertEquals("61", field(reloaded, 0).getText().toString());
        assertEquals("Sore", field(reloaded, 2).getText().toString());
    }
}

/*
 * Drives the coaching sheets end to end: each test signs in against a freshly seeded local app
 * server, opens a sheet from the home coaching dropdown and checks what it shows. The helpers
 * chain in that order. open picks the dropdown item, pickDay moves a sheet to another day by
 * restarting it, entry reads a row, and saveAndResync saves and then forces home to pull the data
 * back from the server. Adherence code mapping is also checked on a bare view.
 */
package com.taldarel;

import static com.taldarel.AppHarness.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.taldarel.views.AdherenceChartEntryView;
import com.taldarel.views.FoodDiaryMealView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubs.appserver.AppServer;

/** C1 food diary, C2 adherence chart, C3 progress photos, C4 results tracking, from the home coaching dropdown. */
@RunWith(RobolectricTestRunner.class)
public class CoachingTest {
    /**
     * Started before and stopped after every test on a new temporary state folder, so saves from
     * one test never reach another.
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
     * The button click shows the dropdown, and selecting the matching label fires its item
     * listener on the main looper, which waitForStart runs. A label that matches no item selects
     * nothing, and the wait then times out.
     */
    static <T extends Activity> T open(MainActivity home, String item, Class<T> type) {
        home.findViewById(R.id.coaching_spinner_button).performClick();
        Spinner dropdown = home.findViewById(R.id.coaching_spinner);
        for (int i = 0; i < dropdown.getCount(); i++) {
            if (item.equals(dropdown.getItemAtPosition(i))) {
                dropdown.setSelection(i, false);
            }
        }
        waitForStart(home, type);
        return next(home, type);
    }

    static <T extends Activity> T pickDay(Activity sheet, Class<T> type) {
        sheet.findViewById(R.id.sheet_date_button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, as in Calendar. The day chosen is one the seeded
        // server state has entries for.
        picker.updateDate(2024, 2, 1);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Confirming the picker starts a new instance of the same sheet for the chosen day rather
        // than changing the open one.
        waitForStart(sheet, type);
        return next(sheet, type);
    }

    /**
     * Sheet rows sit in order in the entries holder, one per meal or adherence item.
     */
    static View entry(Activity sheet, int i) {
        return ((ViewGroup) sheet.findViewById(R.id.sheet_entries_holder)).getChildAt(i);
    }

    static void saveAndResync(MainActivity home, Activity sheet, String file) {
        sheet.findViewById(R.id.sheet_save_button).performClick();
        waitForToast("Saved");
        // Dropping the locally cached sheet means the reopened sheet can only show what the
        // refresh fetched, so a match proves the save reached the server.
        home.deleteFile(file);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.check_progd));
        waitFor("resync", () -> home.findViewById(R.id.rotator_holder).getVisibility() != View.VISIBLE);
    }

    @Test
    public void foodDiaryShowsTodaySavesAsciiToServerAndPicksAnotherDay() {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        FoodDiary diary = open(home, "Food Diary", FoodDiary.class);
        assertEquals(new SimpleDateFormat("EEE d MMM yyyy", Locale.US).format(new Date()),
                ((Button) diary.findViewById(R.id.sheet_date_button)).getText().toString());
        FoodDiaryMealView breakfast = (FoodDiaryMealView) entry(diary, 0);
        assertEquals("Breakfast", ((TextView) breakfast.getChildAt(0)).getText().toString());
        assertEquals("", breakfast.getDescription());
        ((EditText) breakfast.getChildAt(1)).setText("Eggs café ✓");
        // Characters outside ASCII are dropped while the space before the check mark stays, so
        // "Eggs café ✓" reads back as "Eggs caf ".
        assertEquals("Eggs caf ", breakfast.getDescription());
        saveAndResync(home, diary, "PTD_food_diary_11.txt");

        diary = open(home, "Food Diary", FoodDiary.class);
        assertEquals("Eggs caf ", ((FoodDiaryMealView) entry(diary, 0)).getDescription());
        FoodDiary march = pickDay(diary, FoodDiary.class);
        assertEquals("Fri 1 Mar 2024", ((Button) march.findViewById(R.id.sheet_date_button)).getText().toString());
        // The seeded day has text for the first two meals and none for the third.
        assertEquals("Oats", ((FoodDiaryMealView) entry(march, 0)).getDescription());
        assertEquals("Soup", ((FoodDiaryMealView) entry(march, 1)).getDescription());
        assertEquals("", ((FoodDiaryMealView) entry(march, 2)).getDescription());
    }

    @Test
    public void adherenceShowsDayCodesAndSavesChangedOne() {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        Adherence today = open(home, "Adherence Chart", Adherence.class);
        // With no code stored for today, the spinner rests on its first item.
        assertEquals("Select", ((Spinner) ((ViewGroup) entry(today, 0)).getChildAt(1)).getSelectedItem());
        Adherence march = pickDay(today, Adherence.class);
        AdherenceChartEntryView water = (AdherenceChartEntryView) entry(march, 0);
        AdherenceChartEntryView sleep = (AdherenceChartEntryView) entry(march, 1);
        assertEquals("Water 2l", ((TextView) water.getChildAt(0)).getText().toString());
        assertEquals("Compliant (X)", ((Spinner) water.getChildAt(1)).getSelectedItem());
        assertEquals("Missed (O)", ((Spinner) sleep.getChildAt(1)).getSelectedItem());
        ((Spinner) sleep.getChildAt(1)).setSelection(3, false);
        // The view's data follows the spinner through its selection listener, which runs on the
        // looper, so it is polled rather than read at once.
        waitFor("code *", () -> "*".equals(sleep.getData()));
        saveAndResync(home, march, "PTD_adherance_chart_12.txt");

        // Reopens the sheet from home and moves to the same day again. Row 1 is the sleep item
        // changed above.
        AdherenceChartEntryView again = (AdherenceChartEntryView) entry(pickDay(open(home, "Adherence Chart", Adherence.class), Adherence.class), 1);
        assertEquals("Non Compliant (*)", ((Spinner) again.getChildAt(1)).getSelectedItem());
        assertEquals("*", again.getData());
    }

    @Test
    public void adherenceEntryMapsCodesToItemsAndBack() {
        Activity host = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        AdherenceChartEntryView view = new AdherenceChartEntryView(host);
        host.setContentView(view);
        Spinner spinner = (Spinner) view.getChildAt(1);
        // Index in this array equals spinner position, so each code must select that position and
        // read back unchanged.
        String[] codes = {"", "X", "O", "*", "N/A"};
        for (int i = 0; i < codes.length; i++) {
            view.setData(codes[i]);
            assertEquals(i, spinner.getSelectedItemPosition());
            assertEquals(codes[i], view.getData());
        }
        // Counting down starts at the position the first loop left selected. Every later step
        // changes the selection and must reach getData through the listener.
        for (int i = codes.length - 1; i >= 0; i--) {
            spinner.setSelection(i);
            String code = codes[i];
            waitFor("code " + code, () -> code.equals(view.getData()));
        }
        // An unknown code, like null below, falls back to position 0 and reads back as an empty
        // code.
        view.setData("Z");
        assertEquals("Select", spinner.getSelectedItem());
        assertEquals("", view.getData());
        view.setData(null);
        assertEquals("", view.getData());
    }

    @Test
    public void progressPhotosShowDateTitleAndImage() {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        ProgressPhotoSheet photos = open(home, "Progress Photos", ProgressPhotoSheet.class);
        ViewGroup holder = photos.findViewById(R.id.progress_photos_holder);
        // The first photo fills the first three children: date, title, then image.
        assertEquals("2024-03-01", ((TextView) holder.getChildAt(0)).getText().toString());
        assertEquals("Front", ((TextView) holder.getChildAt(1)).getText().toString());
        // The image is loaded in the background, so the test waits for it to arrive.
        waitFor("photo", () -> ((ImageView) holder.getChildAt(2)).getDrawable() != null);
    }

    @Test
    public void resultsTrackingListsServerRowsAndOfflineSaysSo() {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        ResultsTrackingSheet sheet = open(home, "Results Tracking", ResultsTrackingSheet.class);
        TableLayout table = sheet.findViewById(R.id.results_tracking_table);
        // Rows are added once the server answers. Child 2 is the waist row, with its value in cell
        // 2.
        waitFor("rows", () -> table.getChildCount() == 3);
        TableRow waist = (TableRow) table.getChildAt(2);
        assertEquals("Waist cm", ((TextView) waist.getChildAt(0)).getText().toString());
        assertEquals("74", ((TextView) waist.getChildAt(2)).getText().toString());

        // With the network down the sheet fetches nothing: it toasts and leaves the table empty.
        setOnline(false);
        ResultsTrackingSheet offline = open(home, "Results Tracking", ResultsTrackingSheet.class);
        waitForToast("You need an internet connection to see your results tracking sheet");
        assertEquals(0, ((TableLayout) offline.findViewById(R.id.results_tracking_table)).getChildCount());
    }
}

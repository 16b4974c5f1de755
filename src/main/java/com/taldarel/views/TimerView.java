/*
 * A stopwatch panel: a toolbar with play/pause and reset menu items above a text view showing
 * elapsed time as HH:MM:SS. A Runnable reposts itself on the Handler every 500 ms, recomputing
 * elapsed time from startTime and storing it in runningMillis. start, pause, stop and resetTimer
 * coordinate through the isRunning and isPaused flags. pause keeps runningMillis, so a later start
 * shifts startTime back by that amount and the count resumes. The constructor sets up the toolbar
 * before any icon method can run, since those methods write to playPauseButton.
 */
package com.taldarel.views;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.R;

/**
 * Timer View
 *
 */
public class TimerView extends LinearLayout {

    Context mContext;
    Toolbar timerToolbar;
    TextView time;
    Menu buttonsMenu;
    MenuItem playPauseButton;
    /**
     * Clock time in ms that the display counts from; it is moved back on resume so elapsed time
     * continues.
     */
    long startTime = 0;
    Boolean isPaused = false, isRunning = false;
    /**
     * Elapsed ms at the last tick, or zero after a reset or stop. It is kept across a pause so the
     * count can resume from it.
     */
    long runningMillis = 0;
    /**
     * Created during construction, so it posts to the looper of the thread that built the view.
     */
    Handler timerHandler = new Handler();


    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // Elapsed time is recomputed from the clock on each tick rather than accumulated, so
            // late ticks add no error. Ticking twice a second keeps the shown seconds within about
            // half a second of the real value.
            long millis = System.currentTimeMillis() - startTime;
            runningMillis = millis;
            int seconds = (int) (millis / 1000);


            makeTimeTextFromSeconds(seconds);

            // Reposting keeps the loop alive until pause or stop removes the callback.
            timerHandler.postDelayed(this, 500);
        }
    };

    public TimerView(Context context){
        this(context, null);
    }

    public TimerView(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.START);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.timer_view_layout, this, true);

        timerToolbar = (Toolbar) findViewById(R.id.timerToolbar);
        time = (TextView) findViewById(R.id.time);

        setUpToolbar();

    }

    public void setUpToolbar() {
        timerToolbar.inflateMenu(R.menu.timer_buttons);

        buttonsMenu = timerToolbar.getMenu();


        // Assumes the play/pause item is the first entry in the menu resource.
        playPauseButton = buttonsMenu.getItem(0);

        timerToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {


                if (item.getItemId() == R.id.play_pause_button) {

                    if (isRunning) {
                        pause();
                    } else {
                        start();
                    }
                }

                if (item.getItemId() == R.id.resetTimerButton) {
                    resetTimer();
                }



                // Returning false reports the click to the toolbar as unhandled.
                return false;
            }
        });


    }

    /**
     * Example: 3725 seconds gives 01:02:05 (3725/3600 = 1, 125/60 = 2, 3725%60 = 5). Hours never
     * wrap, so 100 hours or more prints three digits.
     */
    private void makeTimeTextFromSeconds(Integer seconds) {
        String hours, minutes, secondsLeft;

        hours = String.format("%02d", seconds / 3600);
        minutes = String.format("%02d", (seconds % 3600) / 60);
        secondsLeft = String.format("%02d", seconds % 60);

        String formattedTime = hours + ":" + minutes + ":" + secondsLeft;

        time.setText(formattedTime);
    }

    public void playPauseButtonIconPlay() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            playPauseButton.setIcon(getResources().getDrawable(R.drawable.ic_media_play, mContext.getTheme()));
        } else {
            playPauseButton.setIcon(getResources().getDrawable(R.drawable.ic_media_play));
        }
    }

    private void playPauseButtonIconPause() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            playPauseButton.setIcon(getResources().getDrawable(R.drawable.ic_media_pause, mContext.getTheme()));
        } else {
            playPauseButton.setIcon(getResources().getDrawable(R.drawable.ic_media_pause));
        }
    }


    public void resetTimer() {
        makeTimeTextFromSeconds(0);
        runningMillis = 0;

        // If the timer is running reset it to zero and have it start again.
        // Otherwise reset it to zero and don't start the timer again.
        if (isRunning) {
            // Moving startTime to now makes the next tick show zero, and the still-posted runnable
            // keeps counting up from there.
            startTime = System.currentTimeMillis();
        } else {
            // The next start then takes the fresh branch and counts from the current time.
            isPaused = false;
        }

    }

    public void start() {



        // Example: paused with runningMillis 5000 and resumed at clock T, startTime becomes
        // T−5000, so the first tick shows 00:00:05.
        if (isPaused) {
            startTime = System.currentTimeMillis() - runningMillis;
        } else {
            startTime = System.currentTimeMillis();
        }

        isPaused = false;

        // A zero delay runs the first tick on the handler's next pass, so the display updates
        // without a 500 ms wait.
        timerHandler.postDelayed(timerRunnable, 0);
        isRunning = true;

        playPauseButtonIconPause();
    }

    public void pause() {
        isPaused = true;
        isRunning = false;
        timerHandler.removeCallbacks(timerRunnable);
        playPauseButtonIconPlay();
    }

    /**
     * Unlike pause, this clears runningMillis and isPaused, so the next start begins from zero.
     */
    public void stop() {
        isRunning = false;
        isPaused = false;
        timerHandler.removeCallbacks(timerRunnable);
        runningMillis = 0;
        makeTimeTextFromSeconds(0);
        playPauseButtonIconPlay();
    }

    /**
     * Opening and closing both fully reset the timer through stop.
     */
    public void opened() {
        stop();
    }

    public void closed() {
        stop();
    }

}

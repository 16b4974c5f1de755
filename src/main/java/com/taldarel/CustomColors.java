/*
 * Keeps the trainer's three colours for painting views. The constructor reads primary, accent and
 * background from prefs "com.taldarel", falling back to the res colours, and each update method
 * paints one kind of view with one of them. updateFromServer stores new values and refreshes only
 * the instance it is called on. Other instances keep the colours they read when they were built.
 */
package com.taldarel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The trainer's colours from the server's "colors" object, kept in prefs "com.taldarel" with the
 * res defaults: primary paints the action bar and fabs, accent the icons, menu items, fields and
 * rotators, background the screen.
 */
public class CustomColors {

    SharedPreferences prefs;
    int primary;
    int accent;
    int background;

    public CustomColors(Context context) {
        prefs = context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        // The res colour is only the fallback until updateFromServer has stored "color_primary";
        // the same holds for the two lines below.
        primary = prefs.getInt("color_primary", context.getResources().getColor(R.color.custom_color_primary));
        accent = prefs.getInt("color_accent", context.getResources().getColor(R.color.custom_color_accent));
        background = prefs.getInt("color_background", context.getResources().getColor(R.color.custom_color_background));
    }

    /**
     * Stores each "#rrggbb" of {"primary", "accent", "background"} that is present; the others
     * keep their value. Not a JSON object → JSONException.
     */
    public void updateFromServer(String colorsString) throws JSONException {
        JSONObject j0 = new JSONObject(colorsString);
        SharedPreferences.Editor editor = prefs.edit();
        // Names absent from the reply give "" from optString and are skipped. A value that
        // Color.parseColor rejects throws IllegalArgumentException before commit, so nothing from
        // that call is stored.
        for (String name : new String[]{"primary", "accent", "background"}) {
            String value = j0.optString(name);
            if (!value.isEmpty()) {
                editor.putInt("color_" + name, Color.parseColor(value));
            }
        }
        editor.commit();
        // Rereads with the current field as the fallback, so a colour absent from the reply keeps
        // its value.
        primary = prefs.getInt("color_primary", primary);
        accent = prefs.getInt("color_accent", accent);
        background = prefs.getInt("color_background", background);
    }

    public void updateActionBar(ActionBar actionBar) {
        actionBar.setBackgroundDrawable(new ColorDrawable(primary));
    }

    /**
     * Tints the overflow (three dots) button of the activity's action bar.
     */
    public void setOverflowButtonColor(Activity activity) {
        View bar = activity.findViewById(R.id.action_bar);
        // Only a Toolbar with an overflow icon is tinted; otherwise nothing changes. mutate keeps
        // the tint from reaching other users of the same drawable.
        if (bar instanceof Toolbar && ((Toolbar) bar).getOverflowIcon() != null) {
            ((Toolbar) bar).getOverflowIcon().mutate().setColorFilter(accent, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void updateButtonImage(ImageView imageView) {
        imageView.setColorFilter(accent, PorterDuff.Mode.SRC_ATOP);
    }

    public void updateBackgroundImage(ViewGroup viewGroup) {
        viewGroup.setBackgroundColor(background);
    }

    /**
     * Tints the ProgressBars placed directly in the rotator holder.
     */
    public void updateProgressRotator(ViewGroup rotatorHolder) {
        // Only direct children are checked, so a ProgressBar nested deeper stays untinted.
        for (int i = 0; i < rotatorHolder.getChildCount(); i++) {
            if (rotatorHolder.getChildAt(i) instanceof ProgressBar) {
                ((ProgressBar) rotatorHolder.getChildAt(i)).setIndeterminateTintList(ColorStateList.valueOf(accent));
            }
        }
    }

    public void menuItemColor(MenuItem item) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate stops the filter from reaching other items that share the icon drawable. An
            // item without an icon is left alone.
            icon.mutate().setColorFilter(accent, PorterDuff.Mode.SRC_ATOP);
            item.setIcon(icon);
        }
    }

    public void updateEditText(EditText editText) {
        editText.setBackgroundTintList(ColorStateList.valueOf(accent));
    }

    public void updateFloatingActionButton(FloatingActionButton fab) {
        // Fabs take primary, while the other controls here take accent.
        fab.setBackgroundTintList(ColorStateList.valueOf(primary));
    }
}

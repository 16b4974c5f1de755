/*
 * Inflates the section header layout into this vertical LinearLayout and fills its three text
 * views from a Section. With no title, a letter taken from the section number is used instead, and
 * the rounds line gets a "Rounds: " prefix only when rounds are present.
 */
package com.taldarel.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.R;
import com.taldarel.Section;

/**
 * Header above a section's exercises: its title (or "Section A", "Section B", ...), rounds and
 * note. Rounds and note are hidden when empty.
 */
public class SectioHeaderView extends LinearLayout {

    public SectioHeaderView(Context context, Section section) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.section_header_layout, this, true);

        String title = section.getTitle();
        if (title.equals("")) {
            // Section number 1 gives "Section A" and 2 gives "Section B", by offsetting from 'A'.
            title = "Section " + (char) ('A' + section.getSectionNum() - 1);
        }
        ((TextView) findViewById(R.id.sectionTitle)).setText(title);
        showText(R.id.sectionRounds, section.getRounds().equals("") ? "" : "Rounds: " + section.getRounds());
        showText(R.id.sectionNote, section.getNote());
    }

    private void showText(int id, String text) {
        TextView view = (TextView) findViewById(id);
        view.setText(text);
        // GONE rather than INVISIBLE, so an empty line takes up no space in the header.
        view.setVisibility(text.equals("") ? GONE : VISIBLE);
    }
}

/*
 * A vertical panel with a label and a spinner that translates between a short adherence code and
 * the spinner's display text. The constructor reads the label from XML attributes, inflates the
 * child layout and wires a selection listener. setData maps an incoming code to a spinner
 * position, and the listener maps each user selection back into the same spinnerValue field that
 * getData returns. Only X, O, * and N/A are kept as codes; anything else becomes an empty string,
 * and setData then shows the Select entry.
 */
package com.taldarel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldarel.R;

/**
 * Labelled spinner that records the adherence value of one chart entry.
 */
public class AdherenceChartEntryView extends LinearLayout {

    TextView entryLabel;
    Spinner spinner;
    /**
     * Current code: X, O, *, N/A or empty. It stays null until setData runs or the listener fires.
     */
    String spinnerValue;

    public AdherenceChartEntryView(Context context){
        this(context, null);
    }

    public AdherenceChartEntryView(Context context, AttributeSet attrs){
        super(context, attrs);

        // With the one-argument constructor attrs is null, so getString yields null and the label
        // starts empty.
        final TypedArray styledAttributes = context.obtainStyledAttributes(
                attrs, R.styleable.AdherenceChartEntryAttributes, 0, 0);

        String entryName = styledAttributes.getString(R.styleable.AdherenceChartEntryAttributes_name);

        // TypedArray instances are pooled, so the array must not be read after recycle.
        styledAttributes.recycle();

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(getResources().getColor(R.color.ptd_black_trans1));
        setPadding(15, 15, 15, 15);


        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.adherence_chart_entry_layout, this, true);

        // Children are fetched by index, so the inflated layout must put the TextView first and
        // the Spinner second, or these casts fail.
        entryLabel = (TextView) getChildAt(0);
        entryLabel.setText(entryName);

        spinner = (Spinner) getChildAt(1);

        addListenerOnSpinnerItemSelection();
    }

    public void setName(String entryName){
        entryLabel.setText(entryName);
    }

    /**
     * Null is treated as empty and falls through to the Select entry. Example: setData("O") stores
     * O and selects the position of Missed (O). setData("x") matches no branch, so the stored
     * value is cleared to empty.
     */
    public void setData(String entryData){

        if (entryData == null) {
            entryData = "";
        }

        spinnerValue = entryData;

        if (spinnerValue.equals("X")) {
            // getPosition looks the label up by string equality, so these labels must match the
            // adapter's entries exactly.
            spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition("Compliant (X)"));

        } else if (spinnerValue.equals("O")) {
            spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition("Missed (O)"));

        } else if (spinnerValue.equals("*")) {
            spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition("Non Compliant (*)"));

        } else if (spinnerValue.equals("N/A")) {
            spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition("N/A"));

        } else {
            spinnerValue = "";
            spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition("Select"));
        }

    }

    public String getData() {
        return spinnerValue;
    }

    public void addListenerOnSpinnerItemSelection() {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // The mapping reads the selected item's text rather than pos, so it depends on the
                // same label strings setData uses, not on their order in the adapter.
                String item = spinner.getSelectedItem().toString();
                if (item.equals("Compliant (X)")) {
                    spinnerValue = "X";
                } else if (item.equals("Missed (O)")) {
                    spinnerValue = "O";
                } else if (item.equals("Non Compliant (*)")) {
                    spinnerValue = "*";
                } else if (item.equals("N/A")) {
                    spinnerValue = "N/A";
                } else {
                    spinnerValue = "";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


}

/*
 * A Spinner whose item-selected listener is also told when the row already selected is picked
 * again, which a plain Spinner does not report. Both setSelection overloads note whether the
 * position is unchanged before delegating, then call the listener directly in that case.
 */
package com.taldarel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner whose listener fires again when the row already selected is picked again, so the home
 * dropdowns act as menus.
 */
public class NDSpinner extends Spinner {

    public NDSpinner(Context context) {
        super(context);
    }

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NDSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Read before super runs, because afterwards the selected position always equals the
        // requested one.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            reselected(position);
        }
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            reselected(position);
        }
    }

    private void reselected(int position) {
        if (getOnItemSelectedListener() != null) {
            // Called synchronously inside setSelection with the current view and id; nothing
            // happens when no listener is set.
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}

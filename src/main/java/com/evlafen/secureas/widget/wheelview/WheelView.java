/*
 * Wraps NumberPicker so that the values 0 to n-1 index a list of labels. setItems() loads the
 * labels and selects one, and the listener receives the new index together with its label.
 */
package com.evlafen.secureas.widget.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.List;

/**
 * A scrolling wheel of text items; the listener hears of each item the user scrolls to.
 */
public class WheelView extends NumberPicker {

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Blocks focus on the picker's inner text field, so values can only be scrolled, not
        // typed.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void setItems(List<String> items, int index) {
        // Old labels are cleared first so they cannot clash with the new range while the min and
        // max change.
        setDisplayedValues(null);
        setMinValue(0);
        // The list must not be empty, and index should lie within 0 to size-1.
        setMaxValue(items.size() - 1);
        setDisplayedValues(items.toArray(new String[0]));
        setWrapSelectorWheel(false);
        setValue(index);
    }

    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // newVal indexes the labels, so moving to 2 passes 2 together with the third
                // label.
                listener.onItemSelected(newVal, getDisplayedValues()[newVal]);
            }
        });
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int selectedIndex, String item);
    }
}

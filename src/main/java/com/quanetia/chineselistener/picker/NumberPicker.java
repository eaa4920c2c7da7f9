/*
 * Fixes the platform picker's range at 1 through 120 when it is inflated from a layout; getCurrent
 * returns the selected value.
 */
package com.quanetia.chineselistener.picker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Picks the minutes of the loop-for playback mode.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMinValue(1);
		setMaxValue(120);
	}

	public int getCurrent() {
		return getValue();
	}
}

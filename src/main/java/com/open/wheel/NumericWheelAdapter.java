/*
 * Maps each index to min plus that index, formatted with US-locale rules so the text does not
 * depend on the device locale.
 */
package com.open.wheel;

import java.util.Locale;

/**
 * The whole numbers from min to max, each written with the given String.format pattern.
 */
public class NumericWheelAdapter implements WheelAdapter {
	private int mMin;
	private int mMax;
	private String mFormat;

	public NumericWheelAdapter(int min, int max, String format) {
		mMin = min;
		mMax = max;
		mFormat = format;
	}

	@Override
	public String getItem(int index) {
		return String.format(Locale.US, mFormat, mMin + index);
	}

	@Override
	public int getItemsCount() {
		return mMax - mMin + 1;
	}

	@Override
	public int getMaximumLength() {
		// Only the two ends are measured; e.g. 1 to 12 with "%d" gives max(1, 2) = 2.
		return Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length());
	}
}

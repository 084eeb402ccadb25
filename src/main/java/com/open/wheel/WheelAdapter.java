/*
 * Supplies a wheel's items as strings by index, together with their count and a maximum length.
 */
package com.open.wheel;

public interface WheelAdapter {
	String getItem(int index);
	int getItemsCount();
	int getMaximumLength();
}

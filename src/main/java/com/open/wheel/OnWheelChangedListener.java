/*
 * Callback that receives a WheelView along with its old and new values.
 */
package com.open.wheel;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}

/*
 * Called once per animateDismiss, after the animation ends, with the list and the dismissed
 * positions.
 */
package cn.zallavel.animate.listview;

import android.widget.AbsListView;

/**
 * Told when rows have been animated away; the positions run from high to low, so removing them in
 * that order by index removes the right items.
 */
public interface OnDismissCallback {
	void onDismiss(AbsListView listView, int[] reverseSortedPositions);
}

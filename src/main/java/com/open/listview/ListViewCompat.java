/*
 * Splits each gesture between the list and one SlideView row. dispatchTouchEvent records the down
 * point and the row under it, and gives that row the down event. onInterceptTouchEvent and
 * onTouchEvent test each move with isHorizontalDrag, and the first move that qualifies calls
 * startSliding. From then on every event goes to that row until up or cancel. A gesture that turns
 * vertical first drops the row, so the list scrolls as usual.
 */
package com.open.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows are SlideViews: a drag that is more horizontal than vertical and longer
 * than the touch slop goes to the row under the finger instead of the list.
 */
public class ListViewCompat extends ListView {
	/** An item of the list, knowing the row that shows it. */
	public static class BaseItem {
		public SlideView slideView;
	}

	private int mTouchSlop;
	private SlideView mFocusedItemView = null;
	private float mDownX = 0;
	private float mDownY = 0;
	private boolean mSliding = false;

	public ListViewCompat(Context context) {
		this(context, null);
	}

	public ListViewCompat(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public ListViewCompat(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each down starts a new gesture, clearing the previous slide state and row.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSliding = false;
			mFocusedItemView = null;
			int position = pointToPosition((int) mDownX, (int) mDownY);
			if (position != INVALID_POSITION) {
				// getChildAt counts visible children, so the adapter position is offset by the
				// first visible one; e.g. position 12 with 10 first visible is child 2.
				View row = getChildAt(position - getFirstVisiblePosition());
				if (row instanceof SlideView) {
					mFocusedItemView = (SlideView) row;
					mFocusedItemView.onRequireTouchEvent(ev);
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting takes the rest of the gesture away from a child that was handling it, and
		// the later events arrive in onTouchEvent.
		if (!mSliding && isHorizontalDrag(ev)) {
			startSliding(ev);
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mSliding) {
			mFocusedItemView.onRequireTouchEvent(ev);
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mSliding = false;
				mFocusedItemView = null;
			}
			return true;
		}
		// Reached when no child took the down, so the list itself receives the moves.
		if (isHorizontalDrag(ev)) {
			startSliding(ev);
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * True for a move past the slop that is more horizontal than vertical; a gesture that went
	 * vertical first stays with the list.
	 */
	private boolean isHorizontalDrag(MotionEvent ev) {
		if (mFocusedItemView == null || ev.getActionMasked() != MotionEvent.ACTION_MOVE) {
			return false;
		}
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		// Once vertical movement passes the slop and is at least the horizontal, the row is
		// dropped for the rest of the gesture, and later horizontal movement cannot start a slide.
		if (dy > mTouchSlop && dy >= dx) {
			mFocusedItemView = null;
			return false;
		}
		// E.g. with a slop of 16, dx 20 and dy 5 slides, while dx 20 and dy 20 drops the row.
		return dx > mTouchSlop && dx > dy;
	}

	/** Ends the list's own handling of the gesture (press, click, scroll) and gives it to the row. */
	private void startSliding(MotionEvent ev) {
		mSliding = true;
		// The copy keeps the event's coordinates; because obtain takes it from a pool, it is
		// recycled once the list has seen it.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		// The row already received the down, so this move starts its drag.
		mFocusedItemView.onRequireTouchEvent(ev);
	}
}

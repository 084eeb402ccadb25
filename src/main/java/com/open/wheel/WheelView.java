/*
 * A vertical picker that keeps a current index plus a pixel offset, mOffset, and draws the items
 * around the current one one row apart, shifted by that offset. Touch moves pass their pixel
 * deltas to doScroll, which folds whole rows of offset into a new current item. On release,
 * mScrollRunnable runs either a Scroller fling or justify's short scroll on a handler, feeding
 * deltas to doScroll. A finished fling is followed by justify, and when justify's scroll ends the
 * offset is zeroed and the scrolling listeners are told.
 */
package com.open.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Vertical picker: shows mVisibleItems items of the adapter with the current one in the middle
 * band. Dragging or flinging scrolls it; it always settles on an item.
 */
public class WheelView extends View {
	private static final int TEXT_COLOR = 0xff999999;
	private static final int CURRENT_COLOR = 0xffff923a;
	private static final int BAND_COLOR = 0x22ff923a;

	private WheelAdapter mAdapter = null;
	private int mCurrentItem = 0;
	private int mVisibleItems = 5;
	private boolean mCyclic = false;
	private String mLabel = null;

	private Paint mPaint = new Paint();
	private int mItemHeight;
	// Pixels the items are moved down from their resting place, within (-mItemHeight, mItemHeight).
	private int mOffset = 0;

	private boolean mScrolling = false;
	private float mLastTouchY;
	private VelocityTracker mVelocity = null;
	private Scroller mScroller;
	private int mLastScrollerY;
	private boolean mJustifying = false;
	private Handler mHandler = new Handler();

	private ArrayList<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private ArrayList<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
				context.getResources().getDisplayMetrics()));
		// Each row is twice the text size; e.g. 20 sp at density 2 gives 40 px text and 80 px
		// rows.
		mItemHeight = (int) (mPaint.getTextSize() * 2);
		mScroller = new Scroller(context);
	}

	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		// Keeps the current item within the new adapter's last index.
		if (mCurrentItem >= adapter.getItemsCount()) {
			mCurrentItem = adapter.getItemsCount() - 1;
		}
		mOffset = 0;
		requestLayout();
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return mAdapter;
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	/** Text drawn beside the current item, e.g. "年". */
	public void setLabel(String label) {
		mLabel = label;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** Selects an item (wrapped when cyclic, else clamped) and tells the changing listeners. */
	public void setCurrentItem(int index) {
		int count = mAdapter.getItemsCount();
		if (mCyclic) {
			// The double modulo wraps negatives too: with 12 items, -1 becomes 11 and 13 becomes
			// 1.
			index = (index % count + count) % count;
		} else {
			index = Math.max(0, Math.min(index, count - 1));
		}
		// The offset is zeroed on every call, so doScroll stores its new offset only after calling
		// this.
		mOffset = 0;
		if (index != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = index;
			for (OnWheelChangedListener l : mChangingListeners) {
				l.onChanged(this, old, index);
			}
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.remove(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	private float textWidth() {
		// Width is estimated as that many widths of "0"; with no adapter, two characters are
		// assumed.
		int len = mAdapter == null ? 2 : mAdapter.getMaximumLength();
		return mPaint.measureText("0") * len;
	}

	private float labelWidth() {
		// Adds the quarter-text-size gap that onDraw leaves between the items and the label.
		return mLabel == null ? 0 : mPaint.measureText(mLabel) + mPaint.getTextSize() / 4;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Adds one text size of margin on each side.
		int width = (int) (textWidth() + labelWidth() + mPaint.getTextSize() * 2);
		int height = mItemHeight * mVisibleItems;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mAdapter == null || mAdapter.getItemsCount() == 0) return;
		int width = getWidth();
		float centerY = getHeight() / 2f;
		float textW = textWidth();
		float left = (width - textW - labelWidth()) / 2;
		float textX = left + textW / 2;

		// the band around the current item
		mPaint.setColor(BAND_COLOR);
		canvas.drawRect(0, centerY - mItemHeight / 2f, width, centerY + mItemHeight / 2f, mPaint);
		mPaint.setColor(CURRENT_COLOR);
		canvas.drawLine(0, centerY - mItemHeight / 2f, width, centerY - mItemHeight / 2f, mPaint);
		canvas.drawLine(0, centerY + mItemHeight / 2f, width, centerY + mItemHeight / 2f, mPaint);

		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// Shifts the baseline so the text's vertical middle falls on y.
		float baseShift = -(fm.ascent + fm.descent) / 2;
		int count = mAdapter.getItemsCount();
		// One item beyond the visible half is drawn on each side, so rows sliding in at an edge
		// are already there; e.g. 5 visible draws i from -3 to 3.
		int half = mVisibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = mCurrentItem + i;
			if (mCyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			// mOffset moves every row by the same amount; a positive offset pushes them down.
			float y = centerY + i * mItemHeight + mOffset;
			float distance = Math.abs(y - centerY);
			// Whichever row lies within half a row of the center gets the current color, even
			// before doScroll changes the current item.
			boolean current = distance < mItemHeight / 2f;
			mPaint.setColor(current ? CURRENT_COLOR : TEXT_COLOR);
			// items fade out towards the edges
			int alpha = (int) (255 * Math.max(0.2f, 1 - distance / (centerY + mItemHeight)));
			// E.g. a height of 400 and rows of 80 give centerY 200, so a row 160 from the center
			// gets 255 * (1 - 160/280) = 109; the 0.2 floor keeps alpha at 51 or more.
			mPaint.setAlpha(alpha);
			canvas.drawText(mAdapter.getItem(index), textX, y + baseShift, mPaint);
		}
		if (mLabel != null) {
			mPaint.setColor(CURRENT_COLOR);
			// Alignment switches to LEFT for the label and back, because the same paint draws the
			// centered items.
			mPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(mLabel, left + textW + mPaint.getTextSize() / 4, centerY + baseShift, mPaint);
			mPaint.setTextAlign(Paint.Align.CENTER);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAdapter == null) return true;
		if (mVelocity == null) mVelocity = VelocityTracker.obtain();
		mVelocity.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops a parent such as a scroll view from taking the vertical drag away.
			getParent().requestDisallowInterceptTouchEvent(true);
			// A touch stops a fling or justify in progress.
			mScroller.forceFinished(true);
			mHandler.removeCallbacks(mScrollRunnable);
			mLastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only whole pixels are applied, and mLastTouchY advances by exactly that amount, so a
			// fraction of a pixel carries into the next move.
			int delta = (int) (event.getY() - mLastTouchY);
			if (delta != 0) {
				startScrolling();
				doScroll(delta);
				mLastTouchY += delta;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Pixels per second; positive means downward.
			mVelocity.computeCurrentVelocity(1000);
			int velocity = (int) mVelocity.getYVelocity();
			mVelocity.recycle();
			mVelocity = null;
			if (Math.abs(velocity) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
				startScrolling();
				// With mJustifying false, the end of the fling leads to justify instead of
				// finishing.
				mJustifying = false;
				mLastScrollerY = 0;
				// Starts from 0 with very wide bounds; only the change in getCurrY between steps
				// is used, tracked through mLastScrollerY.
				mScroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				mHandler.post(mScrollRunnable);
			} else {
				justify();
			}
			break;
		}
		return true;
	}

	private void startScrolling() {
		if (!mScrolling) {
			mScrolling = true;
			for (OnWheelScrollListener l : mScrollingListeners) {
				l.onScrollingStarted(this);
			}
		}
	}

	/**
	 * Moves the items by delta pixels, changing the current item each time one passes the middle.
	 * Returns true when a non-cyclic wheel stopped at its first or last item.
	 */
	private boolean doScroll(int delta) {
		int count = mAdapter.getItemsCount();
		int offset = mOffset + delta;
		// Integer division rounds toward zero, so moved counts the whole rows passed. E.g. with
		// rows of 80, mOffset 30 and delta 100 give offset 130 and moved 1, so the item above
		// becomes current with offset 50.
		int moved = offset / mItemHeight;
		int pos = mCurrentItem - moved;
		if (mCyclic) {
			pos = (pos % count + count) % count;
		} else if (pos <= 0) {
			// At or past the first item, the move is cut to the rows actually there.
			moved = mCurrentItem;
			pos = 0;
		} else if (pos >= count - 1) {
			// E.g. 10 items, current 8 and moved -3 give pos 11, so moved becomes -1 and pos 9.
			moved = mCurrentItem - count + 1;
			pos = count - 1;
		}
		// The rows folded into pos come out of the offset; any remainder pointing past a pinned
		// end is dropped by atEnd below.
		offset -= moved * mItemHeight;
		// no scrolling past the first or the last item
		boolean atEnd = !mCyclic && ((pos == 0 && offset > 0) || (pos == count - 1 && offset < 0));
		if (atEnd) {
			offset = 0;
		}
		if (pos != mCurrentItem) {
			setCurrentItem(pos);
		}
		// Stored after setCurrentItem, which zeroes mOffset.
		mOffset = offset;
		invalidate();
		return atEnd;
	}

	/** Scrolls to the nearest item, then reports the end of scrolling. */
	private void justify() {
		int dist = -mOffset;
		// Rounds to the nearer row: with rows of 80, offset 50 scrolls 30 further to a full row,
		// and offset 30 scrolls 30 back.
		if (mOffset > mItemHeight / 2) {
			dist = mItemHeight - mOffset;
		} else if (mOffset < -mItemHeight / 2) {
			dist = -mItemHeight - mOffset;
		}
		if (dist == 0) {
			finishScrolling();
			return;
		}
		mJustifying = true;
		mLastScrollerY = 0;
		// A 300 ms scroll whose deltas go through doScroll; a full row of offset there moves the
		// current item by one.
		mScroller.startScroll(0, 0, 0, dist, 300);
		mHandler.post(mScrollRunnable);
	}

	private void finishScrolling() {
		if (mScrolling) {
			mScrolling = false;
			for (OnWheelScrollListener l : mScrollingListeners) {
				l.onScrollingFinished(this);
			}
		}
	}

	private Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			// computeScrollOffset both advances the scroller and tells whether it is still
			// running.
			boolean more = mScroller.computeScrollOffset();
			int y = mScroller.getCurrY();
			// Reaching a non-cyclic end stops the fling at once.
			if (doScroll(y - mLastScrollerY)) {
				mScroller.forceFinished(true);
				more = false;
			}
			mLastScrollerY = y;
			if (more) {
				// About one frame between steps.
				mHandler.postDelayed(this, 16);
			} else if (mJustifying) {
				mJustifying = false;
				// The wheel comes to rest exactly on an item, with offset 0, before the listeners
				// hear that scrolling finished.
				mOffset = 0;
				invalidate();
				finishScrolling();
			} else {
				justify();
			}
		}
	};
}

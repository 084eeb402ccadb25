/*
 * Lays out the content and a fixed-width delete area side by side and reveals the area by
 * scrolling the row itself, keeping scrollX between 0 and mHolderWidth. onRequireTouchEvent moves
 * scrollX with the finger. On release it starts a smoothScrollTo animation toward the nearer end
 * and reports the new status, and shrink closes the row from code. A listener hears START_SCROLL
 * once per drag, then OFF or ON on release.
 */
package com.open.listview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list row: the content, as wide as the row, with a red "删除" area beyond its right edge.
 * Scrolling the row left by the area's width shows it (status ON); back to 0 hides it (OFF).
 * The drag comes from ListViewCompat through onRequireTouchEvent.
 */
public class SlideView extends LinearLayout {
	public interface OnSlideListener {
		int SLIDE_STATUS_OFF = 0;
		int SLIDE_STATUS_START_SCROLL = 1;
		int SLIDE_STATUS_ON = 2;

		void onSlide(View view, int status);
	}

	private static final int SCROLL_DURATION = 200;

	private LinearLayout mHolder;
	private TextView mDeleteText;
	private int mHolderWidth;
	private int mLastX = 0;
	private boolean mDragging = false;
	private int mStatus = OnSlideListener.SLIDE_STATUS_OFF;
	private ValueAnimator mAnimator = null;
	private OnSlideListener mListener = null;

	public SlideView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		// 80 dp in pixels, rounded to the nearest; e.g. density 1.5 gives 120.
		mHolderWidth = (int) (80 * context.getResources().getDisplayMetrics().density + 0.5f);

		mHolder = new LinearLayout(context);
		mHolder.setGravity(Gravity.CENTER);
		mHolder.setBackgroundColor(0xFFE53935);
		mDeleteText = new TextView(context);
		mDeleteText.setText("删除");
		mDeleteText.setTextColor(0xFFFFFFFF);
		mHolder.addView(mDeleteText);
		addView(mHolder, new LayoutParams(mHolderWidth, LayoutParams.MATCH_PARENT));
	}

	/** Puts the row's content left of the delete area, as wide as the row. */
	public void setContentView(View view) {
		// Index 0 puts the content first, ahead of the delete area the constructor already added.
		addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** The delete area. */
	public ViewGroup getHodler() {
		return mHolder;
	}

	/** The delete text's size, in sp. */
	public void setButtonTextSize(int size) {
		mDeleteText.setTextSize(size);
	}

	public void setOnSlideListener(OnSlideListener listener) {
		mListener = listener;
	}

	/** Slides the row closed. */
	public void shrink() {
		smoothScrollTo(0);
		// Unlike a release, shrink reports OFF only when the status was something else.
		if (mStatus != OnSlideListener.SLIDE_STATUS_OFF) {
			setStatus(OnSlideListener.SLIDE_STATUS_OFF);
		}
	}

	/**
	 * A drag given by ListViewCompat: the row follows the finger between closed and fully open,
	 * and on release settles on the nearer side.
	 */
	void onRequireTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A down only records the position; the row moves only once a move arrives.
			mLastX = x;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging) {
				mDragging = true;
				// A new drag stops a running settle animation so the two don't both set scrollX.
				if (mAnimator != null) {
					mAnimator.cancel();
				}
				if (mListener != null) {
					mListener.onSlide(this, OnSlideListener.SLIDE_STATUS_START_SCROLL);
				}
			}
			// Moving the finger left raises scrollX. The clamp stops it at the ends; e.g. with
			// width 120 and scrollX 100, a 40 px move left stops at 120, not 140.
			int scrollX = Math.max(0, Math.min(mHolderWidth, getScrollX() + mLastX - x));
			scrollTo(scrollX, 0);
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			// More than half the area's width opens the row: with width 120, scrollX 61 opens and
			// 60 closes.
			if (getScrollX() > mHolderWidth / 2) {
				smoothScrollTo(mHolderWidth);
				// The status is reported at once, while the animation is still running.
				setStatus(OnSlideListener.SLIDE_STATUS_ON);
			} else {
				smoothScrollTo(0);
				setStatus(OnSlideListener.SLIDE_STATUS_OFF);
			}
			break;
		}
	}

	private void setStatus(int status) {
		mStatus = status;
		if (mListener != null) {
			mListener.onSlide(this, status);
		}
	}

	private void smoothScrollTo(int destX) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		// A row already at the target returns after any animation is cancelled, with no new
		// animator.
		if (getScrollX() == destX) {
			return;
		}
		// Animates scrollX from its current value with scrollTo over SCROLL_DURATION ms.
		mAnimator = ValueAnimator.ofInt(getScrollX(), destX);
		mAnimator.setDuration(SCROLL_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo((Integer) animation.getAnimatedValue(), 0);
			}
		});
		mAnimator.start();
	}
}

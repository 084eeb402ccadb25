/*
 * Turns a horizontal scroll view into a drawer with two states. onMeasure sizes the wrapper's two
 * children from this view's width, and onLayout puts the scroll where mIsOpen says. On release,
 * onTouchEvent ends the scroll view's own drag and lets openMenu or closeMenu animate scrollX
 * through slideTo. mIsOpen changes as soon as a slide starts, so isOpen reports the target state
 * while the animation runs.
 */
package com.open.slidingMenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * Its only child is a horizontal LinearLayout holding [0] the menu and [1] the content. The
 * content is as wide as this view and the menu as wide as this view less the menu right padding,
 * so scrolled to the menu's width the content fills the view (closed) and scrolled to 0 the menu
 * shows with the padding's width of content beside it (open). Starts closed.
 */
public class SlidingMenu extends HorizontalScrollView {
	private int mMenuRightPadding;
	private int mMenuWidth = 0;
	private boolean mIsOpen = false;
	private ValueAnimator mAnimator = null;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 50 dp in pixels by default; setMenuRightPadding replaces it.
		mMenuRightPadding = (int) (50 * context.getResources().getDisplayMetrics().density);
		setHorizontalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	/** The width (px) of content left showing beside the open menu. */
	public void setMenuRightPadding(int px) {
		mMenuRightPadding = px;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// With no width given, the screen width is used so that both children still get finite
		// widths.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		ViewGroup wrapper = (ViewGroup) getChildAt(0);
		View menu = wrapper.getChildAt(0);
		View content = wrapper.getChildAt(1);
		// E.g. a width of 1080 and a padding of 150 give a 930 px menu; closed then means scrollX
		// 930.
		mMenuWidth = width - mMenuRightPadding;
		// The widths are written into the children's layout params before the scroll view measures
		// them, so they take effect in this same pass.
		menu.getLayoutParams().width = mMenuWidth;
		content.getLayoutParams().width = width;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// A new size (the first layout too) puts the scroll where the state says.
		if (changed) {
			scrollTo(mIsOpen ? 0 : mMenuWidth, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A finger stops a slide in progress.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mAnimator != null) {
			mAnimator.cancel();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Ends the scroll view's own drag without its fling, then settles on the nearer side.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			// Half the menu width decides: with a 930 px menu, scrollX 464 opens it and 465 closes
			// it.
			if (getScrollX() < mMenuWidth / 2) {
				openMenu();
			} else {
				closeMenu();
			}
			// The up counts as handled; the scroll view itself saw only the cancel.
			return true;
		}
		return super.onTouchEvent(ev);
	}

	public boolean isOpen() {
		return mIsOpen;
	}

	private void openMenu() {
		mIsOpen = true;
		slideTo(0);
	}

	/**
	 * Public, unlike openMenu, so callers can close the menu directly; toggle reaches both.
	 */
	public void closeMenu() {
		mIsOpen = false;
		slideTo(mMenuWidth);
	}

	public void toggle() {
		if (mIsOpen) {
			closeMenu();
		} else {
			openMenu();
		}
	}

	/**
	 * Scrolls to x over 250 ms with scrollTo from an animator, which needs no drawing pass
	 * (the scroller of smoothScrollTo advances only while drawing).
	 */
	private void slideTo(int x) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		// The slide starts from the current scrollX, so one cut off by a finger or by another
		// slide carries on from where it stopped.
		mAnimator = ValueAnimator.ofInt(getScrollX(), x);
		mAnimator.setDuration(250);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo((Integer) animation.getAnimatedValue(), 0);
			}
		});
		mAnimator.start();
	}
}

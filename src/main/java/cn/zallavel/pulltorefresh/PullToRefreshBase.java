/*
 * A vertical LinearLayout whose subclass supplies the scrolling view; it turns a vertical drag
 * past the touch slop, started while that view is at its top or end, into a pull down or up.
 * onInterceptTouchEvent and onTouchEvent share mDownX, mDownY and mPull. A down records the start
 * point, and a move decides the pull through checkPull. Later moves update the tip text, and an up
 * or a cancel ends the pull through release. mRefreshing blocks new pulls until onRefreshComplete.
 */
package cn.zallavel.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical LinearLayout holding a header tip, the refreshable view and a footer tip. A vertical
 * drag that the refreshable view can no longer follow becomes a pull: down at the top shows the
 * header, up at the end the footer; released past the threshold it calls OnRefreshListener
 * (down) or OnLoadingListener (up) and keeps the tip until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadingListener {
		void onLoading();
	}

	/**
	 * Which tip the current gesture drives, if any.
	 */
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private T mRefreshableView;
	private TextView mHeader;
	private TextView mFooter;
	private int mTouchSlop;
	private int mPullThreshold;
	private float mDownX = 0;
	private float mDownY = 0;
	private int mPull = PULL_NONE;
	/**
	 * Set when a listener is called; while it is true checkPull starts no pull, so each refresh or
	 * load fires once until onRefreshComplete.
	 */
	private boolean mRefreshing = false;
	private OnRefreshListener mOnRefreshListener = null;
	private OnLoadingListener mOnLoadingListener = null;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// The refreshable view is made from the same attributes; the padding stays with it alone.
		setPadding(0, 0, 0, 0);
		float density = context.getResources().getDisplayMetrics().density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60 dp in pixels, rounded: 120 px at density 2, 90 px at 1.5. A pull released at least
		// this far from the down point starts the refresh or load.
		mPullThreshold = (int) (60 * density + 0.5f);

		mHeader = makeTip(context, density);
		mFooter = makeTip(context, density);
		// Called from this constructor, before a subclass's own fields are set, so an
		// implementation must not rely on them.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 gives the refreshable view all the space the tips leave.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private static TextView makeTip(Context context, float density) {
		TextView tip = new TextView(context);
		tip.setGravity(Gravity.CENTER);
		tip.setTextSize(14);
		tip.setTextColor(0xff999999);
		// 8 dp, rounded to pixels, above and below the text.
		int padding = (int) (8 * density + 0.5f);
		tip.setPadding(0, padding, 0, padding);
		// GONE takes no space; a tip shows only during a pull or a refresh.
		tip.setVisibility(View.GONE);
		return tip;
	}

	/** Makes the view that is pulled, from this view's attributes. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view is at its top. */
	protected abstract boolean isReadyForPullDown();

	/** True when the refreshable view is at its end. */
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void setOnLoadingListener(OnLoadingListener listener) {
		mOnLoadingListener = listener;
	}

	/** Ends a refresh or a load: hides the tips and allows the next pull. */
	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(View.GONE);
		mFooter.setVisibility(View.GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every down passes through startPull so the start point is recorded while the child still
		// gets the event. Moves are checked until one becomes a pull, and returning true then
		// takes the rest of the gesture from the refreshable view.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN || mPull == PULL_NONE) {
			startPull(ev);
		}
		return mPull != PULL_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning true below keeps the rest of the gesture coming here.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startPull(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPull == PULL_NONE) {
				startPull(ev);
			} else {
				showPull(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mPull != PULL_NONE) {
				// Distance counts in either direction from the down point: with a 120 px
				// threshold, release at 130 px starts the action, while release at 100 px just
				// hides the tip.
				release(Math.abs(ev.getY() - mDownY) >= mPullThreshold);
			}
			// Reset so the next gesture starts with no pull.
			mPull = PULL_NONE;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mPull != PULL_NONE) {
				// A cancelled gesture never starts a refresh or load.
				release(false);
			}
			mPull = PULL_NONE;
			break;
		}
		return true;
	}

	/** A down starts a gesture; a move of it may start a pull. */
	private void startPull(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			// Cleared at each down so a pull cannot carry over from the last gesture.
			mPull = PULL_NONE;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			mPull = checkPull(ev);
			// showPull does nothing while checkPull returns PULL_NONE.
			showPull(ev);
		}
	}

	/** The pull a move starts: past the slop, mostly vertical, and the view can go no further. */
	private int checkPull(MotionEvent ev) {
		float dy = ev.getY() - mDownY;
		float dx = ev.getX() - mDownX;
		// No pull while refreshing, within the slop, or when the move is at least as sideways as
		// vertical: dx 30 with dy 20 gives none.
		if (mRefreshing || Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return PULL_NONE;
		}
		// A positive dy is the finger moving down, which pulls the content down at its top.
		if (dy > 0 && isReadyForPullDown()) {
			return PULL_DOWN;
		}
		if (dy < 0 && isReadyForPullUp()) {
			return PULL_UP;
		}
		return PULL_NONE;
	}

	private void showPull(MotionEvent ev) {
		// The text switches at the threshold to show that releasing now would start the action.
		boolean far = Math.abs(ev.getY() - mDownY) >= mPullThreshold;
		if (mPull == PULL_DOWN) {
			mHeader.setText(far ? "松开刷新" : "下拉刷新");
			mHeader.setVisibility(View.VISIBLE);
		} else if (mPull == PULL_UP) {
			mFooter.setText(far ? "松开加载" : "上拉加载");
			mFooter.setVisibility(View.VISIBLE);
		}
	}

	/** Released far enough with a listener, the refresh or load starts; otherwise the tip goes. */
	private void release(boolean far) {
		// A far release with no listener for that direction falls through to onRefreshComplete and
		// only hides the tip.
		if (far && mPull == PULL_DOWN && mOnRefreshListener != null) {
			// The tip stays visible with its working text until onRefreshComplete is called.
			mRefreshing = true;
			mHeader.setText("正在刷新...");
			mOnRefreshListener.onRefresh();
		} else if (far && mPull == PULL_UP && mOnLoadingListener != null) {
			mRefreshing = true;
			mFooter.setText("加载中...");
			mOnLoadingListener.onLoading();
		} else {
			onRefreshComplete();
		}
	}
}

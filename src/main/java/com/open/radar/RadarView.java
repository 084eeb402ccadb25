/*
 * A layout that stacks a rotating scan image, a fading point image and a centered countdown
 * number, all filling the view. start runs both animations and, for a nonzero timeout, counts down
 * once a second through a Handler, then stops and calls the listener. stop cancels any pending
 * tick and replaces both animations with empty ones. The images stay blank until setResource gives
 * them drawables.
 */
package com.open.radar;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class RadarView extends FrameLayout {
	public interface OnTimeOutListener {
		void onTimeOut();
	}

	private Context mContext = null;
	private ImageView mImageScan = null;
	private ImageView mImagePoint = null;
	private TextView mTextView = null;

	private Handler mHandler = null;
	private Runnable mRunnable = null;
	private int mCount = 0;
	/**
	 * The text always shows mTimeout minus mCount.
	 */
	private int mTimeout = 0;
	private OnTimeOutListener mListener = null;

	public RadarView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public RadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() {
		// All three children share these fill-parent params, so they overlap, and each one added
		// later is drawn above the earlier ones.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mImageScan = new ImageView(mContext);
		mImageScan.setLayoutParams(params);

		mImagePoint = new ImageView(mContext);
		mImagePoint.setLayoutParams(params);

		mTextView = new TextView(mContext);
		mTextView.setGravity(Gravity.CENTER);
		mTextView.setLayoutParams(params);
		mTextView.setTextColor(0xFFFF923A);
		mTextView.setTextSize(100);

		addView(mImageScan);
		addView(mImagePoint);
		addView(mTextView);
	}

	public void setOnTimeOutListener(OnTimeOutListener listener) {
		mListener = listener;
	}

	public void setResource(int residBk, int residScan, int residPoint) {
		setBackgroundResource(residBk);
		mImageScan.setImageResource(residScan);
		mImagePoint.setImageResource(residPoint);
	}

	public void start(int timeout) {
		{
			// One full turn around the image's own center every 2000 ms, at constant speed because
			// of the linear interpolator.
			RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(2000);
			animation.setRepeatCount(Animation.INFINITE);
			mImageScan.startAnimation(animation);
		}

		{
			// Fades in over 3 s, then restarts from fully transparent.
			AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1.0f);
			alphaAnimation.setDuration(3000);
			alphaAnimation.setRepeatCount(Animation.INFINITE);
			mImagePoint.startAnimation(alphaAnimation);
		}

		// A countdown still pending from an earlier start ends here.
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		// Shows the full timeout first, then ticks once a second on the calling thread's looper;
		// e.g. 5 shows 5, 4, 3, 2, 1, then stops and fires the listener, which may start again.
		if (timeout != 0) {
			mCount = 0;
			mTimeout = timeout;
			update();
			// The Handler binds to the calling thread's Looper, so start must be called on a
			// thread that has one.
			mHandler = new Handler();
			mRunnable = new Runnable() {
				@Override
				public void run() {
					mCount++;
					if (mCount >= mTimeout) {
						// Animations stop before the listener runs, and the text keeps its last
						// value of 1.
						stop();
						if (mListener != null) {
							mListener.onTimeOut();
						}
					} else {
						update();
						mHandler.postDelayed(this, 1000);
					}
				}
			};
			mHandler.postDelayed(mRunnable, 1000);
		}
	}

	public void stop() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		// Starting a blank Animation replaces the running one, which ends the rotation and the
		// fade.
		mImageScan.startAnimation(new Animation() {
		});
		mImagePoint.startAnimation(new Animation() {
		});
	}

	private void update() {
		mTextView.setText("" + (mTimeout - mCount));
	}
}

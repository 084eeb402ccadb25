/*
 * A toggle button that, while checked, draws a white dotted arc over its top half that grows and
 * shrinks. Calling setOnRingCheckedChangeListener installs the checked-change handler that sets
 * the ring flags and starts or cancels a Timer, so the ring works only after it is called with a
 * non-null listener. Each 100 ms tick moves the sweep by 20 degrees and posts invalidate to the
 * Handler's thread. The timer is cancelled on detach and restarted on attach if the button is
 * still checked.
 */
package com.open.ring;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import java.util.Timer;
import java.util.TimerTask;

public class RingToggleButton extends ToggleButton {
	private int mSweepAngle = 0;
	private Handler mHandler = new Handler();
	private OnRingCheckedChangeListener mOnRingCheckedChangeListener = null;
	/**
	 * null means no timer is running, which timerStart, timerCancel and onAttachedToWindow rely
	 * on.
	 */
	private Timer mTimer = null;
	private TimerTask mTask = null;
	private int mDelta = 20;

	private boolean showRingAnimtaion = false;
	private boolean enableRingAnimtaion = true;
	private Context mContext;

	public RingToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public RingToggleButton(Context context) {
		this(context, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (enableRingAnimtaion && showRingAnimtaion) {
			int center = getWidth() / 2;
			int ringWidth = dip2px(mContext, 4);
			// Leaves room for the stroke plus 3 px so the arc stays inside the view; at width 100
			// and density 2, center is 50, ringWidth 8, innerCircle 39, and the oval radius is 44.
			int innerCircle = center - ringWidth - 3;

			// 画点状圆弧
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			Path path = new Path();
			path.addCircle(0.0F, 0.0F, 3.0f, Path.Direction.CW);
			// A 3-px-radius dot stamped every 20 px, with each dot turned to follow the curve.
			PathEffect effect = new PathDashPathEffect(path, 20, 0, PathDashPathEffect.Style.ROTATE);

			paint.setPathEffect(effect);

			// White at alpha 0xCC, roughly 80% opaque.
			paint.setColor(0xCCFFFFFF);

			paint.setStrokeWidth(ringWidth);
			RectF oval = new RectF(center - (innerCircle + 1 + (ringWidth / 2)), center - (innerCircle + 1 + (ringWidth / 2)),
					(innerCircle + 1 + (ringWidth / 2)) + center, (innerCircle + 1 + (ringWidth / 2)) + center);
			// Starts at the left side and sweeps clockwise over the top.
			canvas.drawArc(oval, -180, mSweepAngle, false, paint);
		}
	}

	private int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public void enableAnimation(boolean enable) {
		enableRingAnimtaion = enable;
	}

	public void setOnRingCheckedChangeListener(OnRingCheckedChangeListener listener) {
		mOnRingCheckedChangeListener = listener;
		setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The ring changes only while a ring listener is set, and the caller's callback
				// runs before the ring starts or stops.
				if (mOnRingCheckedChangeListener != null) {
					mOnRingCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
					if (isChecked) {
						showRingAnimtaion = true;
						enableAnimation(true);
						timerStart();
					} else {
						showRingAnimtaion = false;
						enableAnimation(false);
						timerCancel();
					}
				}
			}
		});
	}

	private void timerStart() {
		mSweepAngle = 0;
		mTimer = new Timer();
		mTask = new TimerTask() {
			@Override
			public void run() {
				if (showRingAnimtaion) {
					mSweepAngle += mDelta;
					// From 0 the sweep reaches 180 in 9 ticks and returns in 9, a 1.8 s swing.
					if (mSweepAngle >= 180) {
						mDelta = -20;
					} else if (mSweepAngle <= 0) {
						mDelta = 20;
					}

					// The timer thread must not touch the view directly, so invalidate is posted
					// to the Handler's thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							invalidate();
						}
					});
				}
			}
		};
		mTimer.schedule(mTask, 100, 100);
	}

	// The timer thread stops with the view's window, and goes on if the view comes back checked.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		timerCancel();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The null check keeps a second timer from starting on top of a running one.
		if (showRingAnimtaion && mTimer == null) {
			timerStart();
		}
	}

	private void timerCancel() {
		if (mTimer != null) {
			mTimer.cancel();
			// A cancelled Timer cannot schedule again, so clearing it lets timerStart create a
			// fresh one.
			mTimer = null;
		}
	}

	public interface OnRingCheckedChangeListener {
		void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
	}
}

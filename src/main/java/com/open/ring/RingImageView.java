/*
 * An image view with rings drawn beneath its image: a red inner circle, a green outer circle and a
 * blue dotted arc between them. A Timer ticks every 50 ms, swinging the arc's sweep back and forth
 * between 0 and 180 degrees, and posts invalidate through a Handler so that redrawing happens on
 * the thread that built the view. The timer is cancelled when the view leaves its window.
 */
package com.open.ring;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class RingImageView extends ImageView {
	private Paint mPaint;
	private int mSweepAngle = 0;

	/**
	 * Created during construction, so it posts to the constructing thread's Looper.
	 */
	Handler mHandler = new Handler();

	public RingImageView(Context context) {
		this(context, null);
	}

	private int mDelta = 10;
	private Context context;
	private Timer mTimer = new Timer();

	public RingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);// 空心

		TimerTask task = new TimerTask() {
			public void run() {
				// Steps 0, 10, … 180, then the delta turns to -10 and the sweep goes back down to
				// 0; one full swing is 36 ticks, or 1.8 s.
				mSweepAngle += mDelta;
				if (mSweepAngle >= 180) {
					mDelta = -10;
				} else if (mSweepAngle <= 0) {
					mDelta = 10;
				}

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// 重新绘制
						RingImageView.this.invalidate();
					}
				});
			}
		};
		mTimer.schedule(task, 50, 50);
	}

	// the timer thread ends with the view's window
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A cancelled Timer cannot be scheduled again, so the arc stays still if the view is
		// attached again.
		mTimer.cancel();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Width is used for both x and y, so the rings sit centered only in a square view.
		int center = getWidth() / 2;
		int innerCircle = dip2px(context, 83);
		int ringWidth = dip2px(context, 10);

		// 画内侧空心圆
		mPaint.setARGB(255, 255, 0, 0);
		mPaint.setStrokeWidth(2);
		// 内圆圆心坐标(x,y) 半径

		canvas.drawCircle(center, center, innerCircle, mPaint);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		Path path = new Path();
		path.addCircle(5.0F, 5.0F, 5.0f, Path.Direction.CW);
		// Stamps a 10-px dot every 20 px along the arc, with each dot turned to follow the curve.
		PathEffect effect = new PathDashPathEffect(path, 20, 1, PathDashPathEffect.Style.ROTATE);

		paint.setPathEffect(effect);

		// 画点状圆弧
		paint.setColor(Color.BLUE);

		paint.setStrokeWidth(ringWidth);
		// Radius is innerCircle + 1 + ringWidth / 2, which centers the stroke between the two
		// circles; at density 2 that is 166 + 1 + 10 = 177.
		RectF oval = new RectF(center - (innerCircle + 1 + (ringWidth / 2)), center - (innerCircle + 1 + (ringWidth / 2)),
				(innerCircle + 1 + (ringWidth / 2)) + center, (innerCircle + 1 + (ringWidth / 2)) + center);
		// Starts at the left side and sweeps clockwise over the top.
		canvas.drawArc(oval, -180, mSweepAngle, false, paint);

		// 画外侧空心圆
		mPaint.setARGB(255, 0, 255, 0);
		mPaint.setStrokeWidth(2);
		canvas.drawCircle(center, center, innerCircle + ringWidth, mPaint);

		// The image is drawn last, on top of the rings.
		super.onDraw(canvas);
	}

	public static int dip2px(Context context, float dpValue) {
		// 获取当前手机的像素密度（1个dp对应几个px）
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel; for example, 83 dp at density 1.5 gives 125.
		return (int) (dpValue * scale + 0.5f); // 四舍五入取整
	}
}

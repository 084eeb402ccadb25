/*
 * Draws the drawable as a center-cropped disc. onDraw picks the largest square inside the padding,
 * updateShader builds a bitmap shader scaled to cover that square, and the paint fills a circle
 * with it. getBitmap draws a drawable that is not a bitmap into a bitmap and caches it by drawable
 * and size. startRing and cancelRing drive a progress arc through mRingTick, which reposts itself
 * every RING_TICK ms on a main-looper handler and sets mRingProgress from the elapsed uptime. Once
 * the duration passes, the tick clears the ring and calls the listener.
 */
package com.open.circleImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose drawable is drawn center-cropped into a circle. startRing draws a ring over
 * the circle's rim that fills clockwise from the top over the given seconds, then tells the
 * listener.
 */
public class CircleImageView extends ImageView {
	public interface OnRingListener {
		void onRingEnd();
	}

	/**
	 * Milliseconds between ring redraws. Progress comes from elapsed time, so a late tick only
	 * makes the arc jump ahead and never makes the ring run slow.
	 */
	private static final int RING_TICK = 50;

	private Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRingRect = new RectF();
	private Matrix mShaderMatrix = new Matrix();

	// A drawable that is not a bitmap is drawn into mRendered once per drawable and size.
	private Drawable mRenderedDrawable = null;
	private int mRenderedSize = 0;
	private Bitmap mRendered = null;

	// Own handler on the main looper: rows of a list may be detached, and View.postDelayed would
	// hold their ticks until they are attached again.
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mRinging = false;
	/**
	 * Uptime when the ring started; every tick measures elapsed time from it instead of counting
	 * ticks.
	 */
	private long mRingStart = 0;
	private long mRingDuration = 0;
	/**
	 * Fraction of the ring drawn, from 0 to 1; e.g. 3 s into a 10 s ring it is 0.3, a 108 degree
	 * arc.
	 */
	private float mRingProgress = 0;
	private OnRingListener mListener = null;

	private Runnable mRingTick = new Runnable() {
		@Override
		public void run() {
			long elapsed = SystemClock.uptimeMillis() - mRingStart;
			// With seconds of 0 or less, the first tick, 50 ms after the start, already ends the
			// ring and calls the listener.
			if (elapsed >= mRingDuration) {
				mRinging = false;
				mRingProgress = 0;
				invalidate();
				if (mListener != null) {
					mListener.onRingEnd();
				}
			} else {
				mRingProgress = (float) elapsed / mRingDuration;
				invalidate();
				mHandler.postDelayed(this, RING_TICK);
			}
		}
	};

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mRingPaint.setStyle(Paint.Style.STROKE);
		// 3 dp, converted to pixels with the screen density.
		mRingPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
		mRingPaint.setColor(0xFFFF923A);
	}

	public void setOnRingListener(OnRingListener listener) {
		mListener = listener;
	}

	/**
	 * Starts (or restarts) the ring; it is full after the given seconds, then clears and calls
	 * OnRingListener.onRingEnd.
	 */
	public void startRing(int seconds) {
		// Drops a pending tick so that a restart never leaves two tick chains running.
		mHandler.removeCallbacks(mRingTick);
		mRinging = true;
		mRingStart = SystemClock.uptimeMillis();
		// The long multiplication keeps a large seconds value from overflowing int.
		mRingDuration = seconds * 1000L;
		mRingProgress = 0;
		invalidate();
		mHandler.postDelayed(mRingTick, RING_TICK);
	}

	/** Stops and clears the ring without calling the listener. */
	public void cancelRing() {
		mHandler.removeCallbacks(mRingTick);
		mRinging = false;
		mRingProgress = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// The disc's diameter is the shorter inner side; e.g. 200x120 of inner space gives a 120
		// px disc centered in it.
		int size = Math.min(width, height);
		if (size <= 0) {
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		float radius = size / 2f;

		if (drawable != null) {
			updateShader(drawable, size);
			canvas.save();
			// The shader's matrix works in a 0..size square, so the canvas is moved to that
			// square's top-left corner before the circle is drawn.
			canvas.translate(cx - radius, cy - radius);
			canvas.drawCircle(radius, radius, radius, mBitmapPaint);
			canvas.restore();
		}

		if (mRinging) {
			// Insetting by half the stroke width keeps the whole stroke inside the disc's edge.
			float half = mRingPaint.getStrokeWidth() / 2;
			mRingRect.set(cx - radius + half, cy - radius + half, cx + radius - half, cy + radius - half);
			// -90 degrees starts the arc at the top, and a positive sweep goes clockwise.
			canvas.drawArc(mRingRect, -90, 360 * mRingProgress, false, mRingPaint);
		}
	}

	/**
	 * Makes a shader that center-crops the drawable's bitmap into a size x size square.
	 */
	private void updateShader(Drawable drawable, int size) {
		Bitmap bitmap = getBitmap(drawable, size);
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		// The larger scale makes the bitmap cover the square. E.g. a 400x200 bitmap into 100 gives
		// max(0.25, 0.5) = 0.5, which makes a 200x100 image shifted left by 50 to center it.
		float scale = Math.max((float) size / bw, (float) size / bh);
		mShaderMatrix.setScale(scale, scale);
		mShaderMatrix.postTranslate((size - bw * scale) / 2, (size - bh * scale) / 2);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mShaderMatrix);
		mBitmapPaint.setShader(shader);
	}

	/**
	 * A bitmap drawable gives its bitmap (ImageView reuses one BitmapDrawable for setImageBitmap,
	 * so it is read on every draw); any other drawable is drawn once into a bitmap of its own.
	 */
	private Bitmap getBitmap(Drawable drawable, int size) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// The cache is rebuilt only when the drawable or the disc size changes.
		if (drawable != mRenderedDrawable || size != mRenderedSize) {
			// A drawable with no intrinsic size is drawn at the disc size.
			int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
			int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
			mRendered = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// The drawable's bounds are saved and restored, so drawing it into the cache leaves
			// its own bounds as they were.
			Rect bounds = drawable.copyBounds();
			drawable.setBounds(0, 0, w, h);
			drawable.draw(new Canvas(mRendered));
			drawable.setBounds(bounds);
			mRenderedDrawable = drawable;
			mRenderedSize = size;
		}
		return mRendered;
	}
}

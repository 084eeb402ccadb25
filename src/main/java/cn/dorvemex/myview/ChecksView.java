/*
 * Draws a fixed grid of text labels on two background bitmaps and lets the user toggle up to three
 * of them by tapping. onDraw spreads the cells edge to edge and paints each with the selected or
 * normal bitmap, depending on whether its index is in mSelList. On its first pass it also records
 * each cell's rectangle in row-major order. onTouchEvent maps a touch to a cell through those
 * rectangles, and getTags and setTags turn the selection into a string of hex digits and back.
 */
package cn.dorvemex.myview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.dorvemex.feverenglish.MyFactory;
import cn.dorvemex.feverenglish.R;

import java.util.ArrayList;

/**
 * Grid of mRowCount rows by mColumnCount columns; mTexts must hold at least mRowCount * mColumnCount
 * labels (4 * 3 = 12 here), since each cell reads mTexts[index].
 */
public class ChecksView extends View {
	private String[] mTexts = {"学霸", "小正太", "学渣", "学神", "学弱", "学酥",
			"小清新", "叫兽", "校草", "小文艺", "校花", "无敌"};
	private int mRowCount = 4;
	private int mColumnCount = 3;
	private int mBackgroundIdNor = R.drawable.info_label_nor;
	private int mBackgroundIdSel = R.drawable.info_label_sel;
	private int mTextColorNor = 0xff666666;
	private int mTextColorSel = 0xffffffff;
	/**
	 * The layout and hit testing use the normal bitmap's size for both backgrounds, since bmpWidth
	 * and bmpHeight are read from bmpNor only.
	 */
	private Bitmap bmpNor = null;
	private Bitmap bmpSel = null;
	private int bmpWidth = 0;
	private int bmpHeight = 0;
	private int mFontSize = 0;
	private Paint mPaint = new Paint();
	private Context mContext = null;
	
	
	private boolean mEnableClick = true;
	/**
	 * Cell under the last ACTION_DOWN, or -1; a tap toggles only if ACTION_UP lands on this same
	 * cell.
	 */
	private int mClickIndex = -1;
	/**
	 * Selected cell indices in the order they were chosen; taps keep at most three, dropping the
	 * oldest first.
	 */
	private ArrayList<Integer> mSelList = new ArrayList<Integer>();
	/**
	 * Cell rectangles are added on the first onDraw only, in the same row-major order as the cell
	 * indices, so a list position equals a cell index.
	 */
	private ArrayList<Rect> mRectList = new ArrayList<Rect>();
	private boolean mNeedAddRectList = true;

	public ChecksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mFontSize = MyFactory.sp2px(mContext, 15);
		mPaint.setTextSize(mFontSize);
		mPaint.setAntiAlias(true);
		bmpNor = BitmapFactory.decodeResource(getContext().getResources(),
				mBackgroundIdNor);
		bmpSel = BitmapFactory.decodeResource(getContext().getResources(),
				mBackgroundIdSel);
		bmpWidth = bmpNor.getWidth();
		bmpHeight = bmpNor.getHeight();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		for (int i = 0; i < mRowCount; i++) {
			for (int j = 0; j < mColumnCount; j++) {
				int index = mColumnCount * i + j;
				int left = 0;
				if (mColumnCount > 1) {
					// The free width is split over mColumnCount - 1 gaps, so the first column
					// touches the left edge and the last touches the right. For example, width 600
					// and bmpWidth 180 give a gap of 30 and lefts of 0, 210 and 420.
					left = (width - mColumnCount * bmpWidth) / (mColumnCount - 1);
					left = j * (left + bmpWidth);
				} else {
					left = (width - bmpWidth) / 2;
				}
				int top = 0;
				if (mRowCount > 1) {
					// Rows are spread the same way as columns: height 400 and bmpHeight 70 give a
					// gap of (400 - 280) / 3 = 40 and tops of 0, 110, 220 and 330.
					top = (height - mRowCount * bmpHeight) / (mRowCount - 1);
					top = i * (top + bmpHeight);
				} else {
					top = (height - bmpHeight) / 2;
				}
				// A cell counts as selected when its index appears anywhere in mSelList, and the
				// text colour is set to match the bitmap.
				if (getSameIndex(index) == -1) {
					canvas.drawBitmap(bmpNor, left, top, mPaint);
					mPaint.setColor(mTextColorNor);
				} else {
					canvas.drawBitmap(bmpSel, left, top, mPaint);
					mPaint.setColor(mTextColorSel);
				}
				int textWidth = (int) mPaint.measureText(mTexts[index]);
				int x = left + (bmpWidth - textWidth) / 2;
				// Centres a band of mFontSize height inside the bitmap; drawText places text by
				// its baseline, so the call below adds two thirds of the font size to this value.
				int y = top + (bmpHeight - mFontSize) / 2 + 3;
				canvas.drawText(mTexts[index], x, y + mFontSize * 2 / 3, mPaint);
				if (mNeedAddRectList) {
					mRectList.add(new Rect(left, top, bmpWidth+left, bmpHeight+top));
				}
			}
		}
		// Cleared after the first full pass so later redraws do not append duplicate rectangles;
		// until then getRectIndex finds nothing and touches are consumed without effect.
		mNeedAddRectList = false;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mEnableClick) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			int index = getRectIndex(x, y);
			// Touches outside every cell clear the pending press but are still consumed.
			if (index == -1) {
				mClickIndex = -1;
				return true;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mClickIndex = index;
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				// Releasing over a different cell than the one pressed skips the toggle.
				if (index != mClickIndex) {
					return true;
				}
				int selPos = getSameIndex(index);
				if (selPos != -1) {
					// selPos is a list position from getSameIndex, so this removes by position, not by
					// value.
					mSelList.remove(selPos);
				} else {
					// Adding a fourth selection evicts the earliest, so [1, 4, 7] plus 9 becomes
					// [4, 7, 9].
					if (mSelList.size() >= 3) {
						mSelList.remove(0);
					}
					mSelList.add(index);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_CANCEL:
				mClickIndex = -1;
				break;
			}
			
			return true;
		}
		return false;
	}
	/**
	 * Linear search of the recorded cells; the strict comparisons exclude edges, so a point on a
	 * border or in a gap returns -1.
	 */
	private int getRectIndex(int x, int y) {
		int size = mRectList.size();
		for (int i = 0; i < size; i++) {
			Rect rc = mRectList.get(i);
			if (x > rc.left && x < rc.right && y > rc.top && y < rc.bottom) {
				return i;
			}
		}
		return -1;
	}
	private int getSameIndex(int value) {
		for (int i = 0; i < mSelList.size(); i++) {
			// The Integer from the list is unboxed against the int argument, so values are
			// compared, not references.
			if (mSelList.get(i) == value) {
				return i;
			}
		}
		return -1;
	}
	
	// 获取用户设置的标签
	public String getTags() {
		String tag = "";
		for (int i = 0; i < mSelList.size(); i++) {
			int index = mSelList.get(i);
			tag += Integer.toHexString(index);
		}
		return tag;
	}
	// 设置用户标签
	public void setTags(String tag) {
		for (int i = 0; i < tag.length(); i++) {
			int index;
			switch (tag.charAt(i)) {
			case 'a':
				index = 10;
				break;
			case 'b':
				index = 11;
				break;
			case 'c':
				index = 12;
				break;
			case 'd':
				index = 13;
				break;
			case 'e':
				index = 14;
				break;
			case 'f':
				index = 15;
				break;
			default:
				index = tag.charAt(i) - '0';
				break;
			}
			mSelList.add(index);
		}
		invalidate();
	}
}

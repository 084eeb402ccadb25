/*
 * Lays out a sentence as wrapped rows, English words first and then the Chinese text after a
 * paragraph gap, and draws them with optional per-word score colouring. setContent marks the
 * layout stale and requests a measure. onMeasure then runs dataAnalyse at the offered width to
 * build mRows, mContentMaxWidth and the content height, and adds space and rectangles for the play
 * and record buttons when they are shown. Once popups are enabled, a tap reveals the buttons
 * through onPopup. Taps on a button then report to the listener unless the attached speech engine
 * is recording.
 */
package cn.dorvemex.myview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.dorvemex.feverenglish.MyFactory;
import cn.dorvemex.feverenglish.R;
import cn.dorvemex.myfile.FileFactory;

import com.lanvatia.AISpeech;

import java.util.ArrayList;

public class ContentView extends View {
	private static final int FONTCOLOR_WRONG = 0xffff0000;		// 错误的单词显示颜色
	private static final int FONTCOLOR_ENG = 0xff000000;		// 单词字体
	private static final int FONTCOLOR_CHI = 0xff726870;		// 中文字体
	private static final int POPUP_BTN_WIDTH = 40;
	private static final int POPUP_BTN_HEIGHT = 40;
	private static final int BTN_PADDING = 20;
	/**
	 * Results returned by getRectIndex; -1 means neither button.
	 */
	private static final int CLICK_INDEX_PLAY = 1;
	private static final int CLICK_INDEX_RECORD = 2;
	private int fontsizeEng ;	// 英语字体大小
	private int fontsizeChi ;	// 中文字体大小
	private static final int PARA_SPACING = 40;	// 每个段落的间隔
	private static final int ROW_SPACING = 20;	// 每行的间隔
	private static final int PADDING_TOP = 10;	// 顶部的间隔大小
	private static final int PADDING_RIGHT = 45; // 右边的空白
	private static final int PADDING_LEFT = 20; // 左边的空白
	
	private FileFactory.Sentence mSent = null;
	private Paint mPaint = new Paint();

	private int mViewWidth = 0;
	private int mViewHeight = 0;
	/**
	 * Set by dataAnalyse to the widest row's right edge plus PADDING_RIGHT, and used as the
	 * measured width.
	 */
	private int mContentMaxWidth = 0;	// 控件的实际最大宽度
	/**
	 * Minimum width in dp, applied only while the buttons are shown and the text is narrower.
	 */
	private int mViewMinWidth = 150;
	
	private ArrayList<RowInfo> mRows = new ArrayList<RowInfo>();
	/**
	 * Per-word scores in sentence order, read across all English rows by onDraw; a score below 60
	 * paints that word in FONTCOLOR_WRONG.
	 */
	private int[] mScore = null;
	
	/**
	 * True while the play and record buttons are shown; it adds height in onMeasure and changes
	 * how touches are handled.
	 */
	private boolean mHaveButton = false;
	private boolean mEnablePopup = false;
	
	private OnPopupListener mOnPopupListener = null;
	
	/**
	 * Tag supplied through setEnablePopup and passed back in every OnPopupListener callback.
	 */
	private int mTag;
	private Rect mRcPlay = new Rect();
	private Rect mRcRecord = new Rect();
	private int mClickIndex = -1;
	private boolean mSelPlay = false;
	private boolean mSelRecord = false;
	private AISpeech mAISPeech = null;
	
	/**
	 * Set whenever the content changes; onMeasure rebuilds mRows only while this is set and a
	 * positive width is known.
	 */
	private boolean mNeedAnalyse;

	public ContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mNeedAnalyse = true;
		
		// 设置字体大小
		fontsizeEng = MyFactory.sp2px(context,18);
		fontsizeChi = MyFactory.sp2px(context,16);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// 打印单个单词
		if (mViewWidth <= 0 || mRows.size() <= 0) {
			return ;
		}
		int row = mRows.size();
		int x = PADDING_LEFT;
		int count = 0;	// 统计单词个数
		for (int i = 0; i < row; i++) {
			int fontsize;
			int fontcolor;
			if (mRows.get(i).isEng) {
				fontsize = fontsizeEng;
				fontcolor = FONTCOLOR_ENG;
				// With scores, each English word is drawn separately at its stored x, and count
				// keeps running across rows so it indexes words in sentence order.
				if (mScore != null) {
					mPaint.setTextSize(fontsize);
					for (int j = 0; j < mRows.get(i).words.size(); j++) {
						if (count >= mScore.length) {
							break;
						}
						if (mScore[count++] < 60) {
							mPaint.setColor(FONTCOLOR_WRONG);
						} else {
							mPaint.setColor(FONTCOLOR_ENG);
						}
						// The leading space matches the " " + word string measured in dataAnalyse,
						// so the stored x positions line up.
						String text = " " + mRows.get(i).words.get(j).text;
						textOut(canvas, mRows.get(i).words.get(j).x, mRows.get(i).y, text);
					}
					continue;
				}
			} else {
				fontsize = fontsizeChi;
				fontcolor = FONTCOLOR_CHI;
			}
			mPaint.setTextSize(fontsize);
			mPaint.setColor(fontcolor);
			// Without scores the row is joined and drawn as one string from PADDING_LEFT, built
			// from the same space-prefixed pieces that were measured.
			String text = "";
			for (int j = 0; j < mRows.get(i).words.size(); j++) {
				text += " "+mRows.get(i).words.get(j).text;
			}
			textOut(canvas, x, mRows.get(i).y, text);
		}
		// Each button's selected state picks its highlighted drawable, and the bitmap is scaled
		// into the rectangle set in onMeasure.
		if (mHaveButton) {
			Bitmap bmp;
			if (mSelPlay) {
				bmp = BitmapFactory.decodeResource(getResources(), R.drawable.info_play_sel);
			} else {
				bmp = BitmapFactory.decodeResource(getResources(), R.drawable.info_play_nor);
			}
			canvas.drawBitmap(bmp, null, mRcPlay, null);
			if (mSelRecord) {
				bmp = BitmapFactory.decodeResource(getResources(), R.drawable.info_record_sel);
			} else {
				bmp = BitmapFactory.decodeResource(getResources(), R.drawable.info_record_nor);
			}
			canvas.drawBitmap(bmp, null, mRcRecord, null);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// Layout runs once per content change, at the first measure pass with a positive width,
		// and that width becomes the wrap limit.
		if (mNeedAnalyse && width > 0) {
			mNeedAnalyse = false;
			mViewWidth = width;
			mViewHeight = dataAnalyse();
		}
		if (mViewHeight > 0) {
			// A zero mViewHeight, as with no sentence, leaves the height from the measure spec.
			height = mViewHeight + getPaddingTop() + getPaddingBottom();
			if (mHaveButton) {
				int btn_height = dp2px(POPUP_BTN_HEIGHT);
				int btn_width = dp2px(POPUP_BTN_WIDTH);
				height += btn_height + BTN_PADDING;
				
				// Centres two buttons with a half-button gap between them: 80 px buttons in a 400
				// px content width give left (400 - 160 - 40) / 2 = 100, play 100 to 180 and
				// record 220 to 300.
				int left = (mContentMaxWidth - btn_width*2 - btn_width/2)/2;
				int top = mViewHeight + BTN_PADDING;
				mRcPlay.set(left, top, left+btn_width, top+btn_height);
				left = mRcPlay.right + btn_width/2;
				mRcRecord.set(left, top, left+btn_width, top+btn_height);
				
				// When the minimum width is wider than the text, the buttons are re-centred within
				// it and the view is measured at that width instead.
				if (dp2px(mViewMinWidth) > mContentMaxWidth) {
					left = (dp2px(mViewMinWidth) - btn_width*2 - btn_width/2)/2;
					top = mViewHeight + BTN_PADDING;
					mRcPlay.set(left, top, left+btn_width, top+btn_height);
					left = mRcPlay.right + btn_width/2;
					mRcRecord.set(left, top, left+btn_width, top+btn_height);
					setMeasuredDimension(dp2px(mViewMinWidth), height);
					return ;
				}
			}
		}
		// Width is the text's own extent, not the width offered by the parent, so the view wraps
		// its content.
		setMeasuredDimension(mContentMaxWidth, height);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int index = getRectIndex(x, y);
		
		// While the buttons are shown, touches outside them are consumed without effect.
		if (mHaveButton && index == -1) {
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
			// With the buttons hidden, any completed tap opens them and requests a new measure so
			// onMeasure adds their area; with them shown, only a press and release on the same
			// button acts.
			if (mEnablePopup) {
				if (mHaveButton) {
					if (index == mClickIndex) {
						switch (index) {
						case CLICK_INDEX_PLAY:
							// Both buttons are ignored while the speech engine reports that it is
							// recording.
							if (mAISPeech != null && mAISPeech.isRecoding()) {
								break;
							}
							mSelPlay = true;
							mSelRecord = false;
							if (mOnPopupListener != null) {
								mOnPopupListener.onClickPlay(mTag);
							}
							break;
						case CLICK_INDEX_RECORD:
							Log.i("CLICK_INDEX_RECORD", "SSSSSSwwwwww");
							if (mAISPeech != null && mAISPeech.isRecoding()) {
								break;
							}
							mSelPlay = false;
							mSelRecord = true;
							if (mOnPopupListener != null) {
								mOnPopupListener.onClickRecord(mTag);
							}
							break;
						}
						invalidate();
					}
				} else {
					mHaveButton = true;
					mSelPlay = false;
					mSelRecord = false;
					if (mOnPopupListener != null) {
						mOnPopupListener.onPopup(mTag);
					}
					requestLayout();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mClickIndex = -1;
			break;
		}
		
		return true;
	}
	public void setOnPopupListener(OnPopupListener listener) {
		mOnPopupListener = listener;
	}
	public interface OnPopupListener {
		void onPopup(int tag);
		void onClickPlay(int tag);
		void onClickRecord(int tag);
	}
	/**
	 * Hides the buttons; the new measure pass drops their height and the minimum-width rule.
	 */
	public void cancelPopup() {
		mHaveButton = false;
		requestLayout();
	}
	/**
	 * Clears the play highlight and any pending press without calling the listener.
	 */
	public void cancelPlayButton() {
		mClickIndex = -1;
		mSelPlay = false;
		invalidate();
	}
	public void cancelRecordButton() {
		mClickIndex = -1;
		mSelRecord = false;
		invalidate();
	}
	/**
	 * Taps do nothing until this is called; the tag is stored for the callbacks.
	 */
	public void setEnablePopup(int tag) {
		mTag = tag;
		mEnablePopup = true;
	}
	public void setDisablePopup() {
		mEnablePopup = false;
	}
	public void setContent(FileFactory.Sentence sent) {
		mSent = sent;
		mNeedAnalyse = true;
		// onMeasure lays the new sentence out
		requestLayout();
		invalidate();
	}
	// 设置打分
	public void setScores(int[] score) {
		mScore = score;
		invalidate();
	}
	// 解析数据
	private int dataAnalyse() {
		if (mSent == null) {
			return 0;
		}
		mRows.clear();
		mContentMaxWidth = 0;
		
		mPaint.setTextSize(fontsizeEng);
		// split always returns at least one element, so words[0] can be reused below as the buffer
		// for Chinese rows.
		String[] words = mSent.en.split(" ");
		int curX = PADDING_LEFT, curY = PADDING_TOP;
		RowInfo info = new RowInfo();
		info.words.clear();
		info.isEng = true;
		info.y = (short) curY;
		mRows.add(info);
		
		if (mSent.en.equals("Good morning.")) {
			Log.i("dataAnalyse", "********");
		}
		Log.i("dataAnalyse", mSent.en);
		for (int i = 0; i < words.length; i++) {
			int w = getTextWidth(" "+words[i]);
			// A word that would pass mViewWidth - PADDING_RIGHT starts a new row: with width 500
			// the limit is 455, so curX 420 plus w 50 wraps, records 465 as that row's width and
			// places the word at 20, leaving curX 70.
			if (curX + w > mViewWidth - PADDING_RIGHT) {
				int width = curX + PADDING_RIGHT;
				mContentMaxWidth = width>mContentMaxWidth?width:mContentMaxWidth;
				
				info = new RowInfo();
				info.words.clear();
				info.isEng = true;
				curY += fontsizeEng + ROW_SPACING;
				info.y = (short) curY;
				WordInfo word = new WordInfo();
				word.text = words[i];
				word.x = PADDING_LEFT;
				info.words.add(word);
				mRows.add(info);
				curX = PADDING_LEFT + w;
			} else {
				WordInfo word = new WordInfo();
				word.text = words[i];
				word.x = (short) curX;
				info.words.add(word);
				curX += w;
			}
		}
		
		int width = curX + PADDING_RIGHT;
		mContentMaxWidth = width>mContentMaxWidth?width:mContentMaxWidth;
		
		mPaint.setTextSize(fontsizeChi);
		
		curX = PADDING_LEFT;
		// The Chinese paragraph starts PARA_SPACING below the last English row.
		curY += fontsizeEng + PARA_SPACING;
		info = new RowInfo();
		info.words.clear();
		info.isEng = false;
		info.y = (short) curY;
		mRows.add(info);
		words[0] = "";
		int len = mSent.cn.length();
		// Chinese text wraps per character rather than per word, and words[0] gathers the
		// characters of the current row.
		for (int i = 0; i < len; i++) {
			int w = getTextWidth(""+mSent.cn.charAt(i));
			// On overflow the gathered characters are flushed into the current row, and a new row
			// starts with this character.
			if (curX + w > mViewWidth - PADDING_RIGHT) {
				width = curX + PADDING_RIGHT;
				mContentMaxWidth = width>mContentMaxWidth?width:mContentMaxWidth;
				
				WordInfo word = new WordInfo();
				word.text = words[0];
				word.x = PADDING_LEFT;
				info.words.add(word);
				
				curX = PADDING_LEFT + w;
				curY += fontsizeChi + ROW_SPACING;
				info = new RowInfo();
				info.words.clear();
				info.isEng = false;
				info.y = (short) curY;
				mRows.add(info);
				words[0] = ""+mSent.cn.charAt(i);
			} else {
				words[0] += mSent.cn.charAt(i);
				curX += w;
			}
		}
		
		width = curX + PADDING_RIGHT;
		mContentMaxWidth = width>mContentMaxWidth?width:mContentMaxWidth;
		
		// Flushes the last row's characters, so each Chinese row ends up holding one WordInfo.
		WordInfo word = new WordInfo();
		word.text = words[0];
		word.x = PADDING_LEFT;
		info.words.add(word);
		// Bottom of the last Chinese row, used by onMeasure as the content height.
		return curY + fontsizeChi;
	}
	/**
	 * 输出文字
	 * @param canvas	画布
	 * @param x	坐标x
	 * @param y	坐标y
	 * @param str	输出的字符串
	 */
	private void textOut(Canvas canvas, int x, int y, String str) {
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// ascent is negative, so subtracting it turns the row's top y into the baseline that
		// drawText expects.
		canvas.drawText(str, x, y - fm.ascent, mPaint);
	}
	/**
	 * 获取字符的宽度
	 */
	private int getTextWidth(String str) {
		return (int) mPaint.measureText(str);
	}
	private int getRectIndex(int x, int y) {
		// The strict bounds mean an empty Rect, as before the buttons are laid out, never matches.
		if (mRcPlay.left < x && x < mRcPlay.right
				&& mRcPlay.top < y && y < mRcPlay.bottom) {
			return CLICK_INDEX_PLAY;
		}
		if (mRcRecord.left < x && x < mRcRecord.right
				&& mRcRecord.top < y && y < mRcRecord.bottom) {
			return CLICK_INDEX_RECORD;
		}
		return -1;
	}
	private class RowInfo {
		/**
		 * Stored as a short, so it holds values up to 32767 pixels.
		 */
		public short y;		// 此行距控件顶部的高度
		public Boolean isEng;	// 表明此行是否为英语
		public ArrayList<WordInfo> words = new ArrayList<ContentView.WordInfo>();
	}
	private class WordInfo {
		public short x;	// 此单词距控件左边的距离
		public String text;
	}
	/**
	 * dp转px
	 * 
	 * @param dpValue	dp大小
	 */
	private int dp2px(int dpValue) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	public void setAISpeech(AISpeech ais) {
		mAISPeech = ais;
	}
}

/*
 * Wraps another BaseAdapter, passing every adapter query through and re-announcing its data
 * changes, and adds animateDismiss. That method sorts the positions from high to low and collects
 * the rows now on screen in the list given to setAbsListView. One ValueAnimator then fades and
 * shrinks those rows together. When it ends, the callback gets the positions and the rows get
 * their alpha and layout height back. setAbsListView has to be called before animateDismiss, since
 * mListView starts as null.
 */
package cn.zallavel.animate.listview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Wraps an adapter (count, items, ids and views all come from it) and animates rows away:
 * animateDismiss fades and collapses the visible rows among the positions over ANIMATION_DURATION
 * ms, then gives the positions, highest first, to the OnDismissCallback, which removes the items.
 */
public class AnimateDismissAdapter<T> extends BaseAdapter {
	/**
	 * In milliseconds; fade and collapse share it.
	 */
	private static final int ANIMATION_DURATION = 300;

	private BaseAdapter mAdapter;
	private OnDismissCallback mCallback;
	private AbsListView mListView = null;

	public AnimateDismissAdapter(BaseAdapter adapter, OnDismissCallback callback) {
		mAdapter = adapter;
		mCallback = callback;
		// Re-notifying this adapter's own observers when the wrapped adapter changes lets the list
		// see items the callback removed.
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/** The list whose rows are animated. */
	public void setAbsListView(AbsListView listView) {
		mListView = listView;
	}

	/**
	 * Animates the rows at these positions away, then calls the callback with them sorted from
	 * high to low (each once). The collection is copied, so the caller may clear it at once.
	 * Nothing happens for an empty collection.
	 */
	public void animateDismiss(Collection<Integer> positions) {
		if (positions.isEmpty()) {
			return;
		}
		// A reverse-ordered TreeSet both sorts from high to low and drops duplicates: {2, 5, 2}
		// becomes 5, 2.
		TreeSet<Integer> sorted = new TreeSet<Integer>(Collections.reverseOrder());
		sorted.addAll(positions);
		final int[] reverseSortedPositions = new int[sorted.size()];
		int i = 0;
		for (int position : sorted) {
			reverseSortedPositions[i++] = position;
		}

		// Only rows on screen are animated; the others just go with the callback.
		final List<View> views = new ArrayList<View>();
		final List<Integer> heights = new ArrayList<Integer>();
		final List<Integer> layoutHeights = new ArrayList<Integer>();
		int first = mListView.getFirstVisiblePosition();
		for (int position : reverseSortedPositions) {
			// The child index is the position minus the first visible position, so position 7 with
			// first 4 is child 3; rows off screen give null or fail the position check.
			View view = mListView.getChildAt(position - first);
			if (position >= first && view != null) {
				views.add(view);
				// The measured height is where the collapse starts. The layout height is kept
				// apart because it may be WRAP_CONTENT or MATCH_PARENT and has to be put back as
				// it was.
				heights.add(view.getHeight());
				layoutHeights.add(view.getLayoutParams().height);
			}
		}

		// The value from 1 to 0 serves as both alpha and height fraction: halfway, a 120 px row is
		// 60 px tall and half transparent.
		ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = (Float) animation.getAnimatedValue();
				for (int j = 0; j < views.size(); j++) {
					View view = views.get(j);
					view.setAlpha(fraction);
					// A list measures a row of height 0 as wrap_content, so 1 px is the least.
					view.getLayoutParams().height = Math.max(1, (int) (heights.get(j) * fraction));
					view.requestLayout();
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The callback gets the same high-to-low array the animation was built from; rows
				// are restored only after it returns.
				mCallback.onDismiss(mListView, reverseSortedPositions);
				// Rows are reused for other items, so they get back their looks.
				for (int j = 0; j < views.size(); j++) {
					View view = views.get(j);
					view.setAlpha(1f);
					view.getLayoutParams().height = layoutHeights.get(j);
					view.requestLayout();
				}
			}
		});
		animator.start();
	}

	@Override
	public int getCount() {
		// Every query goes to the wrapped adapter unchanged, so positions here are its positions.
		return mAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mAdapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mAdapter.hasStableIds();
	}

	@Override
	public int getViewTypeCount() {
		return mAdapter.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return mAdapter.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return mAdapter.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mAdapter.getView(position, convertView, parent);
	}
}

/*
 * Supplies a GridView, built from this view's attributes, as the refreshable view and reports when
 * it can scroll no further up or down.
 */
package cn.zallavel.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * Pull to refresh around a GridView made from this view's attributes (numColumns, spacing...).
 * The grid's id is cleared so the id finds this view.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {
	public PullToRefreshGridView(Context context) {
		super(context);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView gridView = new GridView(context, attrs);
		// The grid receives the layout's attributes, android:id included; clearing its id leaves
		// that id on this wrapper alone.
		gridView.setId(View.NO_ID);
		return gridView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		// False from canScrollList(-1) means no content above, so the grid is at its top; this
		// call needs API level 19.
		return !getRefreshableView().canScrollList(-1);
	}

	@Override
	protected boolean isReadyForPullUp() {
		// Likewise, no content below means the grid is at its end.
		return !getRefreshableView().canScrollList(1);
	}
}

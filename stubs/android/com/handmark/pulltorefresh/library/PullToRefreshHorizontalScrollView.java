// Stand-in for Android-PullToRefresh's PullToRefreshHorizontalScrollView (the served 2.1.1 is only an
// apklib): a HorizontalScrollView, holding the layout file's children, with a loading row at each side.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class PullToRefreshHorizontalScrollView extends PullToRefreshBase<HorizontalScrollView> {

	public PullToRefreshHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs, true);
	}

	@Override
	protected HorizontalScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new HorizontalScrollView(context);
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getScrollX() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		HorizontalScrollView scrollView = getRefreshableView();
		View child = scrollView.getChildAt(0);
		if (child == null) {
			return true;
		}
		int visible = scrollView.getWidth() - scrollView.getPaddingLeft() - scrollView.getPaddingRight();
		return scrollView.getScrollX() >= Math.max(0, child.getWidth() - visible);
	}
}

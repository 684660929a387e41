// Stand-in for Android-PullToRefresh's PullToRefreshScrollView (the served 2.1.1 is only an apklib): a
// ScrollView, holding the children given in the layout file, with a loading row above and below.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs, false);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new ScrollView(context);
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ScrollView scrollView = getRefreshableView();
		View child = scrollView.getChildAt(0);
		if (child == null) {
			return true;
		}
		int visible = scrollView.getHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom();
		return scrollView.getScrollY() >= Math.max(0, child.getHeight() - visible);
	}
}

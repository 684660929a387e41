// Stand-in for Android-PullToRefresh's loading-layout labels (the served 2.1.1 is only an apklib):
// the labels that getLoadingLayoutProxy lets the app set on one end or both.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

	void setLastUpdatedLabel(CharSequence label);

	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);
}

/*
 * Base fragment for screens hosted by MainActivity. It keeps the host in hostActivity from
 * onAttach onward and listens for sliding-menu closes. While resumed, it is registered for system
 * notifications. Its callbacks are empty, so subclasses override the ones they need.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner;

public class OriginalFragment extends SherlockFragment implements SlidingMenu.OnClosedListener,OnSystemNotifyListenner{
	
	public MainActivity hostActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set before onCreate, which already reads it; the cast requires a MainActivity host.
		hostActivity = (MainActivity)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Only one closed listener is set on the shared sliding menu, so the latest fragment
		// created here replaces the previous one.
		if(hostActivity.getSlidingMenu()!=null) hostActivity.getSlidingMenu().setOnClosedListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		hostActivity.popHomeAsUpFragment(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		hostActivity.removeOnSystemNotifyListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration lasts from onResume to onPause, so events reach only a visible fragment.
		hostActivity.addOnSystemNotifyListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClosed() {
		
	}

	@Override
	public void OnDatasTransfered() {
		
	}

	@Override
	public void OnPushNotification(boolean show, String pushActionType) {
		
	}

	@Override
	public void OnUserLogin() {
		
	}

	@Override
	public void OnUserLoginOut() {
		
	}

	@Override
	public void OnRefresh() {
		
	}

	@Override
	public void OnDeviceStatusChanged() {
		
	}
}

package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwatch.mobile.common.CustomFragmentOnKeyDown;

/**
 * Base of the pages pushed over a main screen: the action bar shows a back logo, and Back or Home
 * returns to the page below while the sliding menu stays closed.
 */
public abstract class CustomFragment extends SherlockFragment implements CustomFragmentOnKeyDown {

	public MainActivity hostActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hostActivity = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		hostActivity.setCustomFragmentListener(this);
		hostActivity.getSupportActionBar().setLogo(R.drawable.ic_back);
		hostActivity.getSlidingMenu().setSlidingEnabled(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		hostActivity.setCustomFragmentListener(null);
		hostActivity.getSupportActionBar().setLogo(R.drawable.ic_menu);
		hostActivity.getSlidingMenu().setSlidingEnabled(true);
	}

	public void setTitle(int resId) {
		hostActivity.setActionBarTitle(resId);
	}

	/** Back is left to the activity, which returns to the page below. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// A page that already went back by itself is no longer shown, and is left as it is.
			FragmentManager fm = hostActivity.getSupportFragmentManager();
			fm.executePendingTransactions();
			if (fm.findFragmentById(R.id.main_content_frame) == this) {
				fm.popBackStack();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

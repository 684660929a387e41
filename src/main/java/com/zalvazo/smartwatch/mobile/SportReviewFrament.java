/*
 * Shows a day-by-day sport review as a swipeable pager of ten pages, from nine days ago up to
 * today, and opens detail screens for the selected day. onAttach builds the display date pattern
 * and registers for host notifications; onCreate then fills mTimeTitles with page-to-date entries
 * and picks today as the start page. onCreateView binds the adapter and pager to that map. The
 * options menu reads the pager's current index back through the same map to get the day's storage
 * date. The index is saved on pause so a rebuilt view opens on the same page.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwatch.mobile.adapter.SportReviewFragmentAdapter;
import com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.common.TitleTimePackage;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class SportReviewFrament extends OriginalFragment implements
		ViewPager.OnPageChangeListener, OnSystemNotifyListenner {

	/**
	 * Date pattern of the stored day key, as passed to the database and to detail screens.
	 */
	private static final String TAG = "SportReviewFrament";
	private static final String TimeFormatBase = "yyyy-MM-dd";
	private static final int MENU_SHARE = 2;
	private static final int MENU_IDEA = 3;
	private static final int MENU_MAP = 5;
	private static final int MENU_TIME = 4;
	private static final int MENU_DATA = 6;
	private static final int MENU_TRACK = 7;

	/**
	 * Localized display pattern, filled in onAttach; it stays empty until the first attach, and
	 * initTimeTitles relies on it already being set.
	 */
	private static String TimeFormatDisplay = "";

	private View rootView;
	private ViewPager mPager;
	
	private int mPagerViewItemPostion;
	private SportReviewFragmentAdapter mAdapter;
	/**
	 * Page index to day entry; keys 0..9 match pager positions, and lookups always go by key, not
	 * by insertion order.
	 */
	private Map<Integer, TitleTimePackage> mTimeTitles = new LinkedHashMap<Integer, TitleTimePackage>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Must run before onCreate builds the titles, which it does because onAttach precedes
		// onCreate in the fragment lifecycle.
		TimeFormatDisplay = "E, MM'" + getString(R.string.month) + "'dd";
		// Unregistered in onDestroy, so the registration lasts for the whole fragment life.
		hostActivity.addOnSystemNotifyListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTimeTitles();
		// Ten entries make this 9, the today page.
		mPagerViewItemPostion = mTimeTitles.size() -1 ;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.sport_review_layout, null);
		mPager = (ViewPager) rootView.findViewById(R.id.ViewPager);
		mAdapter = new SportReviewFragmentAdapter(getChildFragmentManager(), mPager);
		mAdapter.setTitles(mTimeTitles);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(this);
		// Restores the page saved in onPause, or today on first creation.
		mPager.setCurrentItem(mPagerViewItemPostion);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getSherlockActivity() != null)
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
					false);
		// Kept so onCreateView can return to this page when the view is rebuilt from the back
		// stack.
		mPagerViewItemPostion = mPager.getCurrentItem();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in onAttach.
		hostActivity.removeOnSystemNotifyListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Jumps back to today; see the MENU_TIME case below.
		menu.add(0, MENU_TIME, 0, "today").setIcon(R.drawable.ic_today_nor)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, MENU_DATA, 0, hostActivity.getString(R.string.sport_data))
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, MENU_TRACK, 0,
				hostActivity.getString(R.string.sport_track)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_TRACK:
			// Looks up stored track points for the selected day using its storage date, and only
			// opens the route screen when some exist.
			boolean hasTrackDatas = SqliteHelper
					.getInstance(getSherlockActivity()).hasTrackDatas("",
							mTimeTitles.get(mPager.getCurrentItem()).getTime());
			if (hasTrackDatas) {
				TodayRouteFragment TodayRouteFragment = new TodayRouteFragment();
				Bundle bundle = new Bundle();
				bundle.putString("time",
						mTimeTitles.get(mPager.getCurrentItem()).getTime());

				String display_time = "";
				// For the two newest pages the title is the word today or yesterday, so a real
				// date is rebuilt instead. Page 9 gives 9-9=0 days back and page 8 gives 1 day
				// back.
				if (mPager.getCurrentItem() >= 8)
					display_time = TimeUtils.getLastDays(9 - mPager
							.getCurrentItem(), SportReviewFrament.TimeFormatDisplay);
				else
					display_time = mTimeTitles.get(mPager.getCurrentItem())
							.getTimeDisplay();

				bundle.putString("display_time", display_time);
				TodayRouteFragment.setArguments(bundle);
				// The detail screen receives the storage date under "time" and the readable date
				// under "display_time".
				hostActivity.switchHomeAsUpFragment(TodayRouteFragment, true,
						"FeedbackFragment");
			} else {
				Toast.makeText(getSherlockActivity(),
						R.string.today_route_no_datas, Toast.LENGTH_SHORT)
						.show();
			}

			break;
		case MENU_TIME:
			if (mPager != null)
				mPager.setCurrentItem(mAdapter.getCount() - 1);
			break;
		case MENU_DATA:

			SqliteHelper.getInstance(getSherlockActivity()).hasTrackDatas("",
					mTimeTitles.get(mPager.getCurrentItem()).getTime());
			SportStepDataFragment StepDataFragment = new SportStepDataFragment();
			Bundle bundle = new Bundle();
			bundle.putString("time", mTimeTitles.get(mPager.getCurrentItem())
					.getTime());
			String display_time = "";
			// Same rule as the track case: for pages 8 and 9 a formatted date replaces the today
			// and yesterday words.
			if (mPager.getCurrentItem() >= 8)
				display_time = TimeUtils.getLastDays(9 - mPager
						.getCurrentItem(), SportReviewFrament.TimeFormatDisplay);
			else
				display_time = mTimeTitles.get(mPager.getCurrentItem())
						.getTimeDisplay();

			bundle.putString("display_time", display_time);
			StepDataFragment.setArguments(bundle);
			hostActivity.switchHomeAsUpFragment(StepDataFragment, true,
					"FeedbackFragment");
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int arg0) {
		// Keeps the action bar title in step with the page the user swiped to.
		hostActivity.setActionBarTitle(mTimeTitles.get(arg0)
				.getTimeDisplay());
	}
	
	

	// Page 9 is today, page 8 yesterday, pages 7..0 go further back one day each.
	private void initTimeTitles()
	{
		mTimeTitles.clear();
		mTimeTitles.put(9,new TitleTimePackage(TimeUtils.getLastDays(0,TimeFormatBase),
				hostActivity.getResources().getString(R.string.today)));
		
		mTimeTitles.put(8, new TitleTimePackage(TimeUtils.getLastDays(1,TimeFormatBase),
				hostActivity.getResources().getString(R.string.lastday)));
		for (int i = 7; i >= 0; i--) {
			// The offset 7-i+2 puts page 7 at 2 days back and page 0 at 9 days back. This
			// continues the sequence after today and yesterday without a gap.
			mTimeTitles.put(i, new TitleTimePackage(TimeUtils.getLastDays(7 - i+2,TimeFormatBase),
					TimeUtils.getLastDays(7 - i + 2, TimeFormatDisplay)));

		}
	}

	public ViewPager getViewPager() {

		return mPager;

	}

	/**
	 * Adds up the distance and caloric columns over every sports row of the given day. When the
	 * caloric total is zero it shows a no-sport toast and does not share.
	 */
	private void shareSportInfo(String time) {
		float mileage_sum = 0;
		float stepLength_sum = 0;
		SqliteHelper sqliteHelper = SqliteHelper.peekInstance();
		Cursor cursor = sqliteHelper.querySportsTable("", time);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				mileage_sum += cursor.getFloat(cursor
						.getColumnIndex("distance"));
				stepLength_sum += cursor.getFloat(cursor
						.getColumnIndex("caloric"));
			}
			cursor.close();
		}
		if (stepLength_sum == 0) {
			Toast.makeText(hostActivity, R.string.sport_share_no_sport,
					Toast.LENGTH_SHORT).show();
		} else
			showShare(
					true,
					null,
					(new StringBuilder())
							.append(mTimeTitles.get(
									mAdapter.getCount()
											- mPager.getCurrentItem() - 1)
									.getTimeDisplay())
							.append(hostActivity.getResources().getString(
									R.string.sport_share_tip))
							.append(String.format("%.1f", mileage_sum))
							.append(hostActivity.getResources().getString(
									R.string.mileage_result))
							.append("  ")
							.append(hostActivity.getResources().getString(
									R.string.about_consumption))
							.append(String.format("%.1f", stepLength_sum))
							.append(hostActivity.getResources().getString(
									R.string.caloric_name)).append(" ")
							.append("http://share.example").toString());

	}

	/**
	 * Configures a one-key share dialog with the app name, a title and the given text, then shows
	 * it on the host activity. A null platform leaves the platform choice unset.
	 */
	private void showShare(boolean silent, String platform,
			String share_content) {
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.notification_logo, hostActivity
				.getResources().getString(R.string.app_name));
		oks.setTitle(hostActivity.getResources().getString(
				R.string.evenote_title));
		oks.setTitleUrl("http://share.example");
		oks.setText(share_content);
		oks.setUrl("http://www.sharesdk.cn");
		oks.setSite(hostActivity.getResources().getString(R.string.app_name));
		oks.setSiteUrl("http://share.example");
		oks.setVenueName("Vigor");
		oks.setVenueDescription(hostActivity.getResources().getString(
				R.string.evenote_title));
		// When silent is true, the share library posts without an editing dialog.
		oks.setSilent(silent);
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.show(hostActivity);
	}

	@Override
	public void OnDatasTransfered() {

	}

	public void showActionTitle() {
		// Recomputes the title for the current page; unlike onPageSelected, it can be called when
		// no swipe has happened.
		hostActivity.setActionBarTitle(mTimeTitles.get(mPager.getCurrentItem())
				.getTimeDisplay());
	}

	@Override
	public void OnPushNotification(boolean isNotification, String title) {

	}

}

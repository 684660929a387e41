/*
 * Exercises the health screens end to end. fillWatch loads a StubWatch with a day and a half of
 * sport, sleep and heart-rate records. startLoggedIn starts MainActivity with that watch and logs
 * in a fresh user. sync connects and taps the menu's sync button until the watch is cleared. Each
 * test then opens a page through the menu, tabs or pager and polls with waitFor until the views
 * hold the synced values, reading charts and adapters by reflection where the views expose
 * nothing. Expected distances and calories come from the same SmartWristAlg the app uses. Server
 * state is set and read through serve, which turns the client's callbacks into a blocking call.
 */
package com.zalvazo.smartwatch.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalvazo.map.api.location.LocationType;
import cn.zalvazo.map.api.location.MapLocation;
import cn.zalvazo.map.api.location.MapProvider;

import com.Superb.Util.SportAmount;
import com.amap.api.maps2d.AMap;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.zalvazo.smartwatch.mobile.adapter.DataCentreAdapter;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.core.service.CoreServiceManager;
import com.zalvazo.smartwatch.mobile.data.mode.HealthDatas;
import com.zalvazo.smartwatch.mobile.data.mode.SportInfo;
import com.zalvazo.smartwatch.mobile.data.mode.UserDataCentreInfo;
import com.zalvazo.smartwatch.mobile.data.mode.UserInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.TaskManager.UploadService;
import com.zalvazo.smartwristband.alg.SmartWristAlg;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.stubwatch.StubWatch;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The health jobs from the app's start, the stand-in watch holding a day and a half of records. */
public class HealthJobsTest extends AppTestCase {
	private final StubWatch mWatch = new StubWatch();
	/**
	 * Both are fixed when the test instance is built, so every record and expectation in one test
	 * shares the same day boundaries.
	 */
	private final long mToday = midnight(), mYesterday = mToday - 86400;
	/**
	 * These four records add up to 4500, the day total several tests wait for.
	 */
	private final int[] mTodaySteps = { 1200, 800, 1500, 1000 };

	/**
	 * One client request with its callback supplied, so serve can run any AppServerManager method
	 * the same way.
	 */
	interface Call {
		void send(AppServerManager.PostDataCallback callback);
	}

	/** Local midnight of today, in epoch seconds. */
	static long midnight() {
		// For example, a Calendar at 15:42:10.500 is reset to 00:00:00.000 of the same day, and
		// the division turns milliseconds into seconds.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	/**
	 * From yesterday noon: steps in half-hours (mode 1) and a session (mode 2, duration 255), a night's sleep every 5
	 * minutes from 23:00 to 06:55 (light until 00:55, deep from 01:00 to 03:55, light again), heart rates.
	 */
	private void fillWatch() {
		// Yesterday's two walks, 2000 steps at 14:00 and 500 at 18:30, make the 2500 shown when
		// the pager goes back one day.
		mWatch.addSportRecord(1, mYesterday + 14 * 3600, 30, 2000);
		mWatch.addSportRecord(1, mYesterday + 18 * 3600 + 1800, 30, 500);
		mWatch.addHeartRateRecord(mYesterday + 18 * 3600 + 1800, 110);
		// One record every 300 s from 23:00 to just before 07:00: 8 h * 3600 / 300 = 96 records,
		// the count later found on the server.
		for (long s = mYesterday + 23 * 3600; s < mToday + 7 * 3600; s += 300) {
			long minute = (s - mYesterday - 23 * 3600) / 60;
			// minute counts from 23:00, so below 120 is 23:00-00:55 and 300 on is 04:00 onward,
			// both mode 1; the slots between are mode 2.
			mWatch.addSleepRecord(minute < 120 || minute >= 300 ? 1 : 2, s, 5);
		}
		// Offsets from midnight of 08:00, 08:30, 12:00 and 12:30, which land on half-hour chart
		// slots 16, 17, 24 and 25.
		long[] at = { 8 * 3600, 8 * 3600 + 1800, 12 * 3600, 12 * 3600 + 1800 };
		for (int i = 0; i < at.length; i++) {
			// The first two are mode 1 with duration 30; the last two are mode 2 with duration
			// 255.
			mWatch.addSportRecord(i < 2 ? 1 : 2, mToday + at[i], i < 2 ? 30 : 255, mTodaySteps[i]);
		}
		// At 07:10, 08:15 and 12:20, which are minutes 430, 495 and 740 of the day on the
		// heart-rate chart.
		mWatch.addHeartRateRecord(mToday + 7 * 3600 + 600, 62);
		mWatch.addHeartRateRecord(mToday + 8 * 3600 + 900, 95);
		mWatch.addHeartRateRecord(mToday + 12 * 3600 + 1200, 128);
	}

	/** {distance m, kcal} of today's records, as the native step algorithm gives them for each. */
	private float[] todayDistanceAndCalories() {
		SmartWristAlg alg = SmartWristAlg.getInstance(RuntimeEnvironment.getApplication());
		float[] sum = new float[2];
		// Each record goes through the algorithm on its own and the results are summed, rather
		// than running it once on the 4500 total.
		for (int steps : mTodaySteps) {
			alg.StepToUserInfo(steps, 1.75f, 70.0f);
			sum[0] += alg.getDistance();
			sum[1] += alg.getCalorie();
		}
		return sum;
	}

	private static AppServerManager client() {
		return AppServerManager.getInstance((AppApplication) RuntimeEnvironment.getApplication());
	}

	/** Runs one request of the app's client and returns what its callback got. */
	static Object serve(Call call) throws Exception {
		// A one-element array lets the callback, an inner class, hand its result back.
		final Object[] result = new Object[1];
		call.send(new AppServerManager.PostDataCallback() {
			public void PostDataSucc(Object resultObj) {
				// A null success is stored as "" so the non-null wait below still ends.
				result[0] = resultObj == null ? "" : resultObj;
			}

			public void PostDataError(Object errorObj) {
				// A failure is stored rather than thrown, then rethrown below so the test fails on
				// its own thread rather than inside the callback.
				result[0] = new AssertionError("server error " + errorObj);
			}
		});
		waitFor(() -> result[0] != null);
		if (result[0] instanceof AssertionError) {
			throw (AssertionError) result[0];
		}
		return result[0];
	}

	/** Registers a user on the server (without logging it in) and uploads its sport rows of today. */
	private static String registerWithSteps(final String name, int steps) throws Exception {
		// Only registers; the session stays with whoever is logged in, so these users can then be
		// followed as friends.
		final String id = ((UserInfo) serve(c -> client().userRegister(name, "secret", name + "@mail.example", "Android", c)))
				.getId();
		if (steps > 0) {
			SportInfo s = new SportInfo();
			s.setUid(id);
			s.setStep(steps);
			s.setModel(1);
			// End time in ms, rounded down to a whole minute: 1234567 becomes 1200000.
			s.setEndtime(System.currentTimeMillis() / 60000 * 60000);
			final List<SportInfo> rows = Collections.singletonList(s);
			serve(c -> client().submitSportsHealthInformation(c, rows));
		}
		return id;
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
	}

	/** The page that the pager inside parent shows. */
	static Fragment shown(Fragment parent) {
		for (Fragment f : parent.getChildFragmentManager().getFragments()) {
			// The pager marks only its current page as visible, so the first visible child is the
			// page on screen; null until the pager has one.
			if (f != null && f.getUserVisibleHint()) {
				return f;
			}
		}
		return null;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The view of parent's child fragment of that class, or null. */
	private static View page(Fragment parent, Class<?> type) {
		for (Fragment f : parent.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				// Still null if that page's view is not created yet, which the callers' waits
				// allow for.
				return f.getView();
			}
		}
		return null;
	}

	private static int count(android.database.Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Text of view id in each row of the list. */
	private static List<String> rows(View root, int listId, int id) {
		ListView list = (ListView) root.findViewById(listId);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter with no view to reuse, so recycled rows
			// cannot mix texts.
			texts.add(text(list.getAdapter().getView(i, null, list), id));
		}
		return texts;
	}

	static Object field(Object o, String name) throws Exception {
		// Walks up the class chain because getDeclaredField only sees fields of that exact class;
		// a name found nowhere ends in NoSuchFieldException.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Chart values by x index of a chart's first data set. */
	private static float[] chartValues(View chart, int size) throws Exception {
		float[] values = new float[size];
		for (Object e : ((DataSet<?>) ((ChartData<?>) field(chart, "mData")).getDataSets().get(0)).getYVals()) {
			// Entries on the same x index are added together; size must exceed the largest index,
			// such as 48 half-hours or 1440 minutes.
			values[((Entry) e).getXIndex()] += ((Entry) e).getVal();
		}
		return values;
	}

	private MainActivity startLoggedIn() throws Exception {
		// The watch is filled before the start so that its records are there when the app first
		// connects.
		fillWatch();
		MainActivity main = startWithWatch(mWatch);
		login("health" + System.nanoTime());
		return main;
	}

	/** Connects the watch and taps the menu's sync button until the watch is cleared. */
	private void sync(final MainActivity main) throws Exception {
		connect(main, mWatch);
		main.findViewById(R.id.sync_button).performClick();
		// Waiting for the status text as well as the request means the sync's screen updates have
		// run before callers read the pages.
		waitFor(() -> mWatch.lastRequest(0x02, 0xFE) != null && text(main, R.id.nav_status).endsWith("just now"));
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void syncButtonReadsShowsProgressRefreshesAndClearsTheWatch() throws Exception {
		final MainActivity main = startLoggedIn();
		// A bound but unconnected watch makes the sync button visible, yet a tap only yields the
		// not-connected toast.
		SqliteHelper.getInstance(main).insertDevice(StubWatch.NAME, mWatch.getMac(), 0);
		main.notifyDeviceStatusChanged();
		assertEquals(View.VISIBLE, main.findViewById(R.id.sync_button).getVisibility());
		waitFor(() -> CoreServiceManager.getInstance(main).isCoreServiceRun());
		main.findViewById(R.id.sync_button).performClick();
		assertTrue(ShadowToast.showedToast(main.getString(R.string.sync_no_device_connect_err)));

		final List<String> status = new ArrayList<String>();
		((TextView) main.findViewById(R.id.nav_status)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				status.add(s.toString());
			}
		});
		// The menu's page holds a pager of tabs, and its sport tab holds a pager of days; the two
		// shown calls pick today's day page.
		final Fragment sport = shown(shown(content(main)));
		sync(main);
		// A finished sync leaves no records on the watch.
		assertEquals(0, mWatch.getRecordCount());
		String going = main.getString(R.string.sync_going) + " ";
		// Progress must pass through both 0% and 100% over more than ten status updates, and the
		// last text must be the just-synced note.
		assertTrue(status.toString(), status.contains(going + "0%") && status.contains(going + "100%")
				&& status.size() > 10);
		assertEquals(main.getString(R.string.last_sync_note) + main.getString(R.string.last_sync_note_just),
				status.get(status.size() - 1));
		waitFor(() -> text(sport.getView(), R.id.TotalDistanceText).equals("4500"));
	}

	@Test
	public void dayReviewShowsTotalsChartFoodAndFriendsTop3() throws Exception {
		String[] friends = { "ann" + System.nanoTime(), "bob" + System.nanoTime(), "cid" + System.nanoTime() };
		// Registered before the start with 9000, 6000 and 3000 steps today, which fixes their
		// order in the top three.
		final String[] ids = { registerWithSteps(friends[0], 9000), registerWithSteps(friends[1], 6000),
				registerWithSteps(friends[2], 3000) };
		final MainActivity main = startLoggedIn();
		for (int i = 0; i < ids.length; i++) {
			final String id = ids[i];
			// The logged-in user follows each of them.
			serve(c -> client().friendAttention(true, id, c));
		}
		sync(main);
		final Fragment sport = shown(content(main));
		final View day = shown(sport).getView();
		waitFor(() -> text(day, R.id.TotalDistanceText).equals("4500") && text(day, R.id.soical_user3_name).length() > 0);
		float[] expected = todayDistanceAndCalories();
		// Distance is shown in km with one decimal, so 3210 m would read 3.2.
		assertEquals(String.format("%.1f", expected[0] / 1000.0), text(day, R.id.sport_mileage));
		assertEquals(main.getString(R.string.sport_distance_km), text(day, R.id.sport_distance_tv));
		assertEquals(String.format("%.1f", expected[1]), text(day, R.id.sport_foot));
		assertEquals(main.getString(R.string.sport_gogal) + "  500" + main.getString(R.string.foot_num),
				text(day, R.id.CalorieGogalText));
		String food = text(day, R.id.food_text);
		// The food text's first character is skipped; the number after it must be one of the
		// values SportAmount gives for the truncated calories.
		assertTrue(food, SportAmount.getConsumeCalorie((int) expected[1]).values()
				.contains(Float.parseFloat(food.substring(1))));
		float[] chart = chartValues(day.findViewById(R.id.sport_review_content_barchart), 48);
		assertEquals(1200f, chart[16], 0);
		assertEquals(800f, chart[17], 0);
		assertEquals(1500f, chart[24], 0);
		assertEquals(1000f, chart[25], 0);
		assertEquals(4500f, chart[16] + chart[17] + chart[24] + chart[25], 0);
		// The three friends in step order, then the user's own row, rank 4 with 0 steps.
		assertEquals(friends[0] + "|1# 9000|" + friends[1] + "|2# 6000|" + friends[2] + "|3# 3000|4# 0",
				text(day, R.id.soical_user1_name) + "|" + text(day, R.id.soical_user1_step_tv) + "|"
						+ text(day, R.id.soical_user2_name) + "|" + text(day, R.id.soical_user2_step_tv) + "|"
						+ text(day, R.id.soical_user3_name) + "|" + text(day, R.id.soical_user3_step_tv) + "|"
						+ text(day, R.id.soical_my_user_step_tv));

		final ViewPager pager = ((SportReviewFrament) sport).getViewPager();
		// One day back is pager item 8, showing yesterday's 2000 + 500 = 2500; today is item 9.
		day.findViewById(R.id.sport_view_left_arrow).performClick();
		waitFor(() -> pager.getCurrentItem() == 8 && shown(sport) != null
				&& text(shown(sport).getView(), R.id.TotalDistanceText).equals("2500"));
		// Menu item 4 brings the pager back to today.
		shadowOf(main).clickMenuItem(4);
		waitFor(() -> pager.getCurrentItem() == 9);

		shown(sport).getView().findViewById(R.id.sport_review_content_more_data_tv).performClick();
		// The ranking lists four rows: the three friends and the user.
		waitFor(() -> content(main) instanceof RankingFragment && content(main).getView() != null
				&& ((android.widget.Adapter) field(content(main), "mAdapter")).getCount() == 4);
	}

	@Test
	public void sportDataListsTheDaysTimelineAndSessions() throws Exception {
		final MainActivity main = startLoggedIn();
		sync(main);
		// Menu item 6 opens the step data page.
		shadowOf(main).clickMenuItem(6);
		waitFor(() -> content(main) instanceof SportStepDataFragment && content(main).getView() != null
				&& ((ListView) content(main).getView().findViewById(R.id.sport_once_step_data_listview)).getAdapter()
						.getCount() > 0);
		View data = content(main).getView();
		// latest first: the session (mode 2) at 12:00 and 12:30, the walk (mode 1) at 08:00 and 08:30
		String steps = main.getString(R.string.sport_time_line_step);
		// Consecutive records of the same mode are joined: the walk is 1200 + 800 = 2000 and the
		// session 1500 + 1000 = 2500.
		assertEquals(Arrays.asList(main.getString(R.string.sport_time_line_run) + "2500" + steps,
				main.getString(R.string.sport_time_line_walk) + "2000" + steps),
				rows(data, R.id.sport_today_data_step_listview, R.id.sport_timeline_step));
		assertTrue(rows(data, R.id.sport_today_data_step_listview, R.id.sport_timeline_time).get(1).endsWith("-08:30:00"));
		// The sessions list holds only the mode 2 run: one row of 2500 ending at 12:30.
		assertEquals(Arrays.asList("2500"), rows(data, R.id.sport_once_step_data_listview, R.id.last_time_step_index_tv));
		assertTrue(rows(data, R.id.sport_once_step_data_listview, R.id.last_time_date_index_tv).get(0).endsWith("-12:30"));
	}

	@Test
	public void sportTrackDrawsTheRouteAndItsShareReachesTheDataCentre() throws Exception {
		final MainActivity main = startLoggedIn();
		sync(main);
		shadowOf(main).clickMenuItem(7);
		// With no stored locations, the route page is refused with a toast.
		assertTrue(ShadowToast.showedToast(main.getString(R.string.today_route_no_datas)));
		MapLocation location = new MapLocation();
		// Five GPS fixes one minute apart from 12:00, each 0.001 degrees further in both latitude
		// and longitude.
		for (int i = 0; i < 5; i++) {
			location.setLatitude(22.54 + i * 0.001);
			location.setLongitude(114.05 + i * 0.001);
			location.setTime((mToday + 12 * 3600 + i * 60) * 1000);
			location.setAccuracy(10);
			location.setSpeed(2);
			location.setLocationType(LocationType.GPS_LOCATION);
			location.setMapProvider(MapProvider.GAODE_MAP);
			SqliteHelper.getInstance(main).insertLocationValue("", location);
		}
		shadowOf(main).clickMenuItem(7);
		waitFor(() -> content(main) instanceof TodayRouteFragment && content(main).getView() != null);
		// Robolectric lays the screen out but draws nothing; the map reports itself loaded from its first drawing
		View map = content(main).getView().findViewById(R.id.map_view);
		map.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, map.getWidth()),
				Math.max(1, map.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
		waitFor(() -> text(content(main).getView(), R.id.route_step).equals("4500"));
		// the start and stop markers, the start on the first stored location
		final AMap route = (AMap) field(content(main), "mAMap");
		// Two markers, start and stop, with the start at the first fix's latitude of 22.54.
		waitFor(() -> route.getMapScreenMarkers().size() == 2);
		assertEquals(22.54, route.getMapScreenMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(String.valueOf(4500), text(content(main).getView(), R.id.route_step));
		// Menu item 2 shares a screenshot of the route.
		shadowOf(main).clickMenuItem(2);
		waitFor(() -> ShadowToast.showedToast(main.getString(R.string.today_route_screen_shot_succ)));
		// Toggling opens the menu, whose data-centre entry lists the shared card.
		main.toggle();
		main.findViewById(R.id.rb_data_core).performClick();
		waitFor(() -> content(main) instanceof FriendDataCentreFragment
				&& ((DataCentreAdapter) field(content(main), "mAdapter")).getCount() > 0
				&& !((DataCentreAdapter) field(content(main), "mAdapter")).isFirstItemHide());
		DataCentreAdapter cards = (DataCentreAdapter) field(content(main), "mAdapter");
		View card = cards.getView(0, null, (ViewGroup) content(main).getView());
		String image = ((UserDataCentreInfo) cards.getItem(0)).getRouteImage();
		assertEquals(View.VISIBLE, card.findViewById(R.id.data_centre_route_map).getVisibility());
		// The card's route image must have been uploaded, so the server holds bytes under its
		// name.
		assertTrue(server().getStore().fileBytes(image).length > 0);
	}

	@Test
	public void heartRatePageChartsAndListsTheReadings() throws Exception {
		final MainActivity main = startLoggedIn();
		sync(main);
		// Tab 1 holds the heart-rate review.
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
		final Fragment hr = shown(content(main));
		waitFor(() -> hr instanceof HrReviewFragment && shown(hr) != null && shown(hr).getView() != null
				&& ((ListView) shown(hr).getView().findViewById(R.id.hr_review_list)).getAdapter().getCount() == 3);
		View day = shown(hr).getView();
		// Latest reading first.
		assertEquals(Arrays.asList("128 bpm", "95 bpm", "62 bpm"),
				rows(day, R.id.hr_review_list, R.id.hr_review_content_heart_tv));
		float[] chart = chartValues(day.findViewById(R.id.hr_review_chart), 1440);
		// Minute indices: 7 * 60 + 10 = 430 for the 07:10 reading, and likewise 495 and 740.
		assertEquals(62f, chart[7 * 60 + 10], 0);
		assertEquals(95f, chart[8 * 60 + 15], 0);
		assertEquals(128f, chart[12 * 60 + 20], 0);
	}

	@Test
	public void sleepPageShowsTotalsStagesAndTimeline() throws Exception {
		final MainActivity main = startLoggedIn();
		sync(main);
		// Tab 2 holds the sleep review.
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(2));
		final Fragment sleep = shown(content(main));
		waitFor(() -> sleep instanceof SleepReviewFrament && shown(sleep) != null && shown(sleep).getView() != null
				&& text(shown(sleep).getView(), R.id.TotalSleepTime).length() > 0);
		View night = shown(sleep).getView();
		// each record closes 5 minutes: light from 22:55, deep 00:55-03:55, then light again
		List<String> timeline = rows(night, R.id.sleep_timeline_list, R.id.sport_timeline_time);
		assertEquals(Arrays.asList("22:55 - 00:55", "00:55 - 03:55"), timeline.subList(0, 2));
		assertTrue(timeline.get(2).startsWith("03:55 - 0"));
		// dataScreen holds one stage per 5-minute slot from 22:55. Slots 24 to 59 cover 00:55 to
		// 03:55 and are all deep (2); slot 0 is light (1).
		float[] stages = (float[]) field(field(shown(sleep), "mChartView"), "dataScreen");
		assertTrue(stages.length > 60);
		for (int i = 24; i < 60; i++) {
			assertEquals(2f, stages[i], 0);
		}
		assertEquals(1f, stages[0], 0);
		String deep = main.getString(R.string.sleep_review_deep_sleep);
		// 180 deep minutes must read as 3h.
		assertTrue(text(night, R.id.DeepSleepTime).startsWith(deep + "3h"));
		assertTrue(text(night, R.id.TotalSleepTime).startsWith("0"));
	}

	@Test
	public void trendShowsWeekAndMonthOfCaloriesAndSleep() throws Exception {
		final MainActivity main = startLoggedIn();
		sync(main);
		// today's totals stored while only the night's first hour had synced: the trend sums the whole night again
		SqliteHelper.peekInstance().insertSleepTimeValue(null, TimeUtils.getLastDays(0, "yyyy-MM-dd"), 0, 60);
		main.findViewById(R.id.rb_data_core).performClick();
		waitFor(() -> content(main) instanceof FriendDataCentreFragment);
		shadowOf(main).clickMenuItem(2);
		waitFor(() -> content(main) instanceof TrendFragment && content(main).getView() != null);
		final TrendFragment trend = (TrendFragment) content(main);
		// The month charts index days from 0, so today is day - 1; the 15th is index 14.
		final int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// both pages load on their own thread; the month charts are set after the week charts
		waitFor(() -> page(trend, SleepTrendItemFragment.class) != null && page(trend, SportTrendItemFragment.class) != null
				&& field(page(trend, SleepTrendItemFragment.class).findViewById(R.id.linear_sport_month), "dataScreen1") != null
				&& ((float[]) field(page(trend, SportTrendItemFragment.class).findViewById(R.id.linear_sport_month),
						"dataScreen"))[day - 1] > 0);
		View sport = page(trend, SportTrendItemFragment.class);
		View sleep = page(trend, SleepTrendItemFragment.class);
		float[] week = (float[]) field(sport.findViewById(R.id.linear_sport_week), "dataScreen");
		float[] month = (float[]) field(sport.findViewById(R.id.linear_sport_month), "dataScreen");
		float today = todayDistanceAndCalories()[1];
		// Week index 6 is today and index 5 is yesterday.
		assertEquals(today, week[6], 0.01);
		assertEquals(today, month[day - 1], 0.01);
		SmartWristAlg alg = SmartWristAlg.getInstance(main);
		// Yesterday's calories, computed per record like today's: 2000 steps, then 500.
		alg.StepToUserInfo(2000, 1.75f, 70.0f);
		float yesterday = alg.getCalorie();
		alg.StepToUserInfo(500, 1.75f, 70.0f);
		assertEquals(yesterday + alg.getCalorie(), week[5], 0.01);
		// last night's light and deep minutes on today's bar: three hours of deep sleep, light sleep beside it
		float[] light = (float[]) field(sleep.findViewById(R.id.linear_sport_week), "dataScreen");
		float[] deep = (float[]) field(sleep.findViewById(R.id.linear_sport_week), "dataScreen1");
		// Light sleep covers at least the 120 minutes before the deep stretch; deep sleep is at
		// least 180 minutes but under 200.
		assertTrue(light[6] >= 120 && deep[6] >= 180 && deep[6] < 200);
		// The month chart's bar for today must match the week's.
		assertEquals(deep[6], ((float[]) field(sleep.findViewById(R.id.linear_sport_month), "dataScreen1"))[day - 1], 0);
	}

	@Test
	public void historyOnTheServerIsOfferedAndRestoredAtStart() throws Exception {
		// the user's rows reached the server from another phone; this phone starts with an empty database
		final String me = login("back" + System.nanoTime());
		// Three rows under the logged-in user's id: two yesterday totalling 4000 steps and 700 at
		// today's midnight, with end times in ms.
		final List<SportInfo> rows = new ArrayList<SportInfo>();
		long[] at = { mYesterday + 10 * 3600, mYesterday + 15 * 3600, mToday };
		int[] steps = { 3000, 1000, 700 };
		for (int i = 0; i < at.length; i++) {
			SportInfo s = new SportInfo();
			s.setUid(me);
			s.setStep(steps[i]);
			s.setModel(1);
			s.setEndtime(at[i] * 1000);
			rows.add(s);
		}
		serve(c -> client().submitSportsHealthInformation(c, rows));
		// Started without a watch; the download offer comes from the app on its own.
		final MainActivity main = start();
		final Application app = RuntimeEnvironment.getApplication();
		final Intent[] offer = new Intent[1];
		waitFor(() -> {
			// Drains the started-activity queue on each poll, keeping the first intent for
			// UserDatasDownloadActivity and skipping any others.
			for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && offer[0] == null; i = shadowOf(app)
					.getNextStartedActivity()) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(UserDatasDownloadActivity.class.getName())) {
					offer[0] = i;
				}
			}
			return offer[0] != null;
		});
		final UserDatasDownloadActivity download = Robolectric.buildActivity(UserDatasDownloadActivity.class, offer[0])
				.setup().get();
		assertTrue(download.findViewById(R.id.upgrade_confirm_layout).isShown());
		download.findViewById(R.id.upgrade_button).performClick();
		waitFor(() -> download.isFinishing());
		assertTrue(ShadowToast.showedToast(main.getString(R.string.sync_datas_succ)));
		final View today = shown(shown(content(main))).getView();
		// Only the midnight row counts as today, so the page shows 700.
		waitFor(() -> text(today, R.id.TotalDistanceText).equals("700"));
	}

	@Test
	public void uploadAlarmSendsSleepHeartRatesAndLocations() throws Exception {
		final MainActivity main = startLoggedIn();
		sync(main);
		final SqliteHelper db = SqliteHelper.getInstance(main);
		MapLocation location = new MapLocation();
		location.setLatitude(22.54);
		location.setLongitude(114.05);
		location.setTime(System.currentTimeMillis());
		location.setLocationType(LocationType.GPS_LOCATION);
		location.setMapProvider(MapProvider.GAODE_MAP);
		db.insertLocationValue("", location);
		Intent upload = null;
		// Reads back the intent of each scheduled alarm; the one aimed at UploadService is run
		// directly below, and the last match is kept if there are several.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms()) {
			Intent i = shadowOf(alarm.operation).getSavedIntent();
			if (i.getComponent() != null && i.getComponent().getClassName().equals(UploadService.class.getName())) {
				upload = i;
			}
		}
		// A connected Wi-Fi network is set before the service runs.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
		// The sleep, heart-rate and location rows still waiting for upload must all drop to zero.
		waitFor(() -> count(db.querySleepUploadData()) + count(db.queryHeartRateUploadData())
				+ count(db.queryLocationUploadData()) == 0);
		String me = client().getUserId();
		// Asks the server for the window from getSpecifyDatas(-1) to getSpecifyDatas(2), which
		// must hold every uploaded row.
		HealthDatas held = (HealthDatas) serve(c -> client().getServerDatas(null,
				TimeUtils.getSpecifyDatas(-1, TimeUtils.FORMAT_DATE_TIME), null, TimeUtils.getSpecifyDatas(2, TimeUtils.FORMAT_DATE_TIME), c));
		// The 96 sleep records of the night.
		assertEquals(96, held.getSleeps().size());
		assertTrue(server().getStore().heartRates(me).contains(
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((mToday + 12 * 3600 + 1200) * 1000)) + " 128"));
		// Four heart rates: one from yesterday and three from today.
		assertEquals(4, server().getStore().heartRates(me).size());
		// Latitude of the uploaded location.
		assertEquals(22.54, server().getStore().position(me)[0], 1e-9);
	}

}

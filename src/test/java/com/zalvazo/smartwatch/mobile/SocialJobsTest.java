/*
 * Robolectric tests drive the watch app's friends, data-centre, circles and races screens against
 * a test server, starting from a new pair of users per test. twoFriends registers two uniquely
 * named users and has each follow the other. Helpers such as steps, sleep, group and race seed
 * server data by switching the acting user with as() and waiting on each AppServerManager callback
 * through call(). Each test then starts MainActivity as me and walks the UI with menu, tab, pullTo
 * and tap. It checks screen texts, toasts, started intents and server state, usually by polling
 * with waitFor because the replies arrive asynchronously.
 */
package com.zalvazo.smartwatch.mobile;

import static com.zalvazo.smartwatch.mobile.R.id.*;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import androidx.test.platform.app.InstrumentationRegistry;

import cn.zalvazo.map.api.location.*;

import com.actionbarsherlock.view.Menu;
import com.amap.api.maps2d.MapView;
import com.handmark.pulltorefresh.library.*;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.*;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/**
 * The friends, groups and races jobs from the app's start, with two users who follow each other: the app is
 * logged in as "me"; the other user acts through the app's own AppServerManager calls.
 */
public class SocialJobsTest extends AppTestCase {

	/**
	 * Milliseconds in one day, used to date uploads a number of days back.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	/**
	 * Shared client used both to seed data and, through as(), to pick the user whose identity the
	 * next calls carry.
	 */
	private AppServerManager mAsm;
	private UserInfo mMe, mOther;
	/**
	 * mTag makes every name in a run unique, so rows and search hits left by other tests or runs
	 * never match these assertions.
	 */
	private String mTag, mPal, mName;

	/** Runs one AppServerManager call and returns what its callback got; fails on an error. */
	private static Object call(Consumer<AppServerManager.PostDataCallback> c) throws Exception {
		// Slot 0 holds the callback payload and slot 1 the outcome; slot 1 stays null until a
		// callback fires, which is what waitFor polls on.
		final Object[] r = new Object[2];
		c.accept(new AppServerManager.PostDataCallback() {
			public void PostDataSucc(Object o) {
				r[0] = o;
				r[1] = true;
			}

			public void PostDataError(Object o) {
				r[0] = o;
				r[1] = false;
			}
		});
		waitFor(() -> r[1] != null);
		// A PostDataError callback stores false, so this assertion fails with the error payload in
		// its message instead of returning it.
		assertEquals("call failed: " + r[0], true, r[1]);
		return r[0];
	}

	/** The calls that follow are made as this user. */
	private void as(UserInfo u) {
		mAsm.saveUserInfo(u);
	}

	@Before
	public void twoFriends() throws Exception {
		// Both users go through this one manager, so whichever user as() saved last is the
		// identity for every following call.
		mAsm = AppServerManager.getInstance((AppApplication) RuntimeEnvironment.getApplication());
		// nanoTime gives a fresh suffix each run, e.g. "pal123456789" and "me123456789"; the two
		// names share the tag, which the search tests rely on.
		mTag = String.valueOf(System.nanoTime());
		mPal = "pal" + mTag;
		mName = "me" + mTag;
		mMe = (UserInfo) call(cb -> mAsm.userRegister(mName, "pw", mName + "@mail.example", "test", cb));
		mOther = (UserInfo) call(cb -> mAsm.userRegister(mPal, "pw", mPal + "@mail.example", "test", cb));
		// The other user follows me first, then me follows back, so each appears in the other's
		// follow list.
		as(mOther);
		call(cb -> mAsm.friendAttention(true, mMe.getId(), cb));
		as(mMe);
		call(cb -> mAsm.friendAttention(true, mOther.getId(), cb));
	}

	/** Uploads a user's steps (distance in metres) of a day, as the app's upload does. */
	private void steps(UserInfo u, int daysAgo, int steps) throws Exception {
		SportInfo s = new SportInfo();
		s.setUid(u.getId());
		s.setStep(steps);
		// Distance and calories are fixed multiples of steps: 4200 steps give 2940 m, which the
		// group feed shows as 2.94 km.
		s.setDistance(steps * 0.7);
		s.setCalorie(steps * 0.04);
		// The end time is now minus whole days, so daysAgo 0 lands today and 400 lands more than a
		// year back.
		s.setEndtime(System.currentTimeMillis() - daysAgo * DAY);
		as(u);
		call(cb -> mAsm.submitSportsHealthInformation(cb, singletonList(s)));
	}

	/** Rows of deep sleep, 5 minutes each. */
	private void sleep(UserInfo u, int rows) throws Exception {
		List<SleepInfo> l = new ArrayList<SleepInfo>();
		for (int i = 0; i < rows; i++) {
			SleepInfo s = new SleepInfo();
			s.setUid(u.getId());
			// Model 2 stands for deep sleep, per the method's doc comment.
			s.setModel(2);
			// Row ends go back 5 minutes each from now, so 14 rows make 70 minutes, shown on the
			// profile as "1 h 10 min".
			s.setEndtime(System.currentTimeMillis() - i * 300000L);
			l.add(s);
		}
		as(u);
		call(cb -> mAsm.submitSleepHealthInformation(cb, l));
	}

	/** Gives the other user an 8x8 avatar. */
	private UserInfo avatar() throws Exception {
		// The 8x8 size is what the member list checks later to tell this picture from the default
		// icon.
		File f = File.createTempFile("icon", ".png");
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		as(mOther);
		// The server's reply carries the stored head icon URL, which the profile test compares
		// with the pager's image list.
		return (UserInfo) call(cb -> mAsm.updateUserInfo(mOther, f, cb));
	}

	private SocialInfo group(UserInfo creator, String name) throws Exception {
		SocialInfo g = new SocialInfo();
		g.setName(name);
		g.setCreateUid(creator.getId());
		g.setDescription("about " + name);
		g.setNotice("notice");
		as(creator);
		// The group is created as its creator, and the server's echo (first entry of the returned
		// list) supplies the id that later calls need.
		return ((SocialList) call(cb -> mAsm.establishOrUpdateSocials(cb, true, g, null))).getDatas().get(0);
	}

	private void joined(String name) throws Exception {
		// The other user creates the group and me then joins it, so it holds two members.
		SocialInfo g = group(mOther, name);
		as(mMe);
		call(cb -> mAsm.socialAttention(false, g.getId(), cb));
	}

	private String race(UserInfo creator, int goal, int fromHours, int toHours) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat(TimeUtils.FORMAT_DATE_TIME);
		RaceInfo r = new RaceInfo();
		r.setCreateUid(creator.getId());
		r.setGoalStep(goal);
		// Offsets are hours from now and may be negative: (-72, -48) gives a race that ended two
		// days ago, (-1, 24) one already running.
		r.setStartTime(f.format(new Date(System.currentTimeMillis() + fromHours * 3600000L)));
		r.setStopTime(f.format(new Date(System.currentTimeMillis() + toHours * 3600000L)));
		as(creator);
		// The race id from the server's reply is what raceAction needs to join that race.
		return ((RaceInfo) call(cb -> mAsm.establishOrUpdateRace(r, cb))).getRaceId();
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T showing(MainActivity main, Class<T> type) throws Exception {
		// Waits for the right type and for the resumed state, so its view exists and its data
		// loading has begun before any lookups.
		waitFor(() -> type.isInstance(content(main)) && content(main).isResumed());
		return (T) content(main);
	}

	private static View view(MainActivity main, Class<? extends Fragment> type) throws Exception {
		return showing(main, type).getView();
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	/** Opens the sliding menu and taps an entry, as a user does; the menu closes on the new screen. */
	private static Fragment menu(MainActivity main, int entry) throws Exception {
		// Opens the menu and clicks the entry view directly, so the test follows the same route as
		// a user's tap.
		main.getSlidingMenu().showMenu();
		main.findViewById(entry).performClick();
		// The screen swap is only treated as finished once the menu has closed, and then the new
		// content fragment is returned.
		waitFor(() -> !main.getSlidingMenu().isMenuShowing());
		return content(main);
	}

	private static void tab(MainActivity main, int index) {
		// Tabs are picked by position on the support action bar; index 1 is the second tab of the
		// current screen.
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(index));
	}

	private static <T extends Fragment> T child(Fragment parent, Class<T> type, int index) {
		int n = 0;
		for (Fragment f : parent.getChildFragmentManager().getFragments()) {
			// Only fragments of the given type are counted, so index 1 means the second such
			// child, whatever other children lie between.
			if (type.isInstance(f) && n++ == index) {
				return type.cast(f);
			}
		}
		// An AssertionError fails the test with the missing type named, rather than returning null
		// to a later lookup.
		throw new AssertionError("no " + type.getSimpleName() + " " + index);
	}

	private static View page(Fragment parent, Class<? extends Fragment> type, int index) {
		return child(parent, type, index).getView();
	}

	/** Waits with the main looper's clock moving on. */
	private static void waitRunning(Condition c) throws Exception {
		waitFor(() -> {
			// Each poll runs the main looper 50 ms forward, so delayed posts such as map layout
			// and camera moves can take effect.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			return c.met();
		});
	}

	private static <T> T find(View v, Class<T> type) {
		// Depth-first search that stops as soon as the node itself matches; otherwise it tries
		// each child in order and returns the first hit below.
		for (int i = 0; !type.isInstance(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) {
				return t;
			}
		}
		// A leaf that does not match, or a subtree with no match, gives null.
		return type.isInstance(v) ? type.cast(v) : null;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static ListView list(View root) {
		return ((PullToRefreshListView) root.findViewById(pull_refresh_list)).getRefreshableView();
	}

	/** The shown rows of a list, laid out tall enough for all. */
	private static List<View> rows(ListView l) {
		// Measure and layout are forced because Robolectric does not lay views out; the 5000 px
		// height lets every row become a child view.
		l.measure(0, 0);
		l.layout(0, 0, 1080, 5000);
		List<View> r = new ArrayList<View>();
		for (int i = 0; i < l.getChildCount(); i++) {
			int pos = l.getPositionForView(l.getChildAt(i));
			// Hidden rows are skipped, as are position 0 and the last position, so only the
			// adapter's own rows are returned.
			if (l.getChildAt(i).getVisibility() == View.VISIBLE && pos >= 1 && pos < l.getCount() - 1) {
				r.add(l.getChildAt(i));
			}
		}
		return r;
	}

	private static List<String> texts(ListView l, int id) {
		List<String> r = new ArrayList<String>();
		for (View row : rows(l)) {
			r.add(text(row, id));
		}
		return r;
	}

	private static List<String> names(View root) {
		// Friend, group, race and member lists all put their titles in friend_name, so this helper
		// serves every list screen.
		return texts(list(root), friend_name);
	}

	private static View row(ListView l, int id, String part) {
		for (View row : rows(l)) {
			// The match is on a substring, so a part such as ", goal 100421 steps" finds a race
			// row inside its longer title.
			if (text(row, id).contains(part)) {
				return row;
			}
		}
		return null;
	}

	private static View named(View root, String part) {
		return row(list(root), friend_name, part);
	}

	/** Pulls a list (and its further pages) until a row shows the part, and returns that row. */
	private static View pullTo(View root, int id, String part) throws Exception {
		PullToRefreshListView p = (PullToRefreshListView) root.findViewById(pull_refresh_list);
		// The pull runs only while the row is missing; the trailing "&& false" keeps the condition
		// false, so each poll pulls again until the row shows.
		waitFor(() -> row(p.getRefreshableView(), id, part) != null || p.performPull(p.getMode()) && false);
		return row(p.getRefreshableView(), id, part);
	}

	private static void tap(View row) {
		// The row's parent is taken as its list, so rows must come from rows() of a laid-out
		// ListView.
		ListView l = (ListView) row.getParent();
		int pos = l.getPositionForView(row);
		// Goes through performItemClick with the row's real position and id, so the list's item
		// click listener runs just as on a tap.
		l.performItemClick(row, pos, l.getItemIdAtPosition(pos));
	}

	/** Expands the action bar's search item, submits the query and returns the results list. */
	private static ListView search(MainActivity main, String query) {
		main.findViewById(1).performClick();
		// The query is submitted (second argument true), so the search request goes out without
		// any key event.
		find(main.getWindow().getDecorView(), SearchView.class).setQuery(query, true);
		// The results list belongs to the screen now showing, so callers must wait on its rows
		// before reading them.
		return ((PullToRefreshListView) content(main).getView().findViewById(search_listview)).getRefreshableView();
	}

	private static View myGroups(MainActivity main) throws Exception {
		return page(showing(main, SocialFragment.class), SocialsListFragment.class, 0);
	}

	private static View myRaces(MainActivity main) throws Exception {
		return page(showing(main, RaceFragment.class), RacesListFragment.class, 0);
	}

	private static View about(MainActivity main) throws Exception {
		return page(showing(main, RaceInforFragment.class), RaceAboutFragment.class, 0);
	}

	/** From the Friends screen's follow list to a person's profile. */
	private static View profile(MainActivity main, String name) throws Exception {
		// Opens Friends from the menu, pulls the follow list until the name shows, and taps it to
		// open the profile.
		tap(pullTo(page(menu(main, rb_friends), FollowFriendsFragment.class, 0), friend_name, name));
		return view(main, FriendDetailInfoFragment.class);
	}

	/** From "my circles" (the circle screen, opened from the menu unless showing) to a group's feed. */
	private static View myGroup(MainActivity main, String name) throws Exception {
		// Reopening from the menu is skipped when the circle screen already shows, so callers can
		// come back after a pop or a leave.
		Fragment social = content(main) instanceof SocialFragment ? content(main) : menu(main, rb_social_circle);
		tap(pullTo(page(social, SocialsListFragment.class, 0), friend_name, name));
		return view(main, SocialTrendFragment.class);
	}

	/** Picks a picture for an icon: the choice dialog, the gallery, then the crop. */
	private static void pickIcon(MainActivity main, View iconLayout) {
		iconLayout.performClick();
		// Item 0 of the choice dialog leads to the gallery request that the next line reads.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = shadowOf(main).getNextStartedActivity(); // ACTION_GET_CONTENT
		// The gallery result hands back a content Uri, after which the app starts its crop
		// request.
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
		Intent crop = shadowOf(main).getNextStartedActivity(); // com.android.camera.action.CROP
		// The crop result carries a 48x48 bitmap in the "data" extra, which becomes the new icon.
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
	}

	/** Sets a race time field through its date and time picker dialog. */
	private static void pickTime(View field, Calendar c) {
		field.performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The date and time pickers are found by searching the dialog's view tree, since the test
		// has no ids for them.
		find(d.getWindow().getDecorView(), DatePicker.class).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		TimePicker t = find(d.getWindow().getDecorView(), TimePicker.class);
		t.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		t.setCurrentMinute(c.get(Calendar.MINUTE));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the looper lets the positive button's handler write the field text before the
		// caller reads it.
		ShadowLooper.idleMainLooper();
	}

	private static String goal(int steps) {
		// Race rows are matched on this fragment, e.g. goal(100421) gives ", goal 100421 steps".
		return ", goal " + steps + " steps";
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	@Test
	public void followedFriendsWithTodayStepsAndNameSearch() throws Exception {
		// Only the other user has steps today, so me's row must show 0.
		steps(mOther, 0, 4321);
		as(mMe);
		MainActivity main = start();
		View follow = page(menu(main, rb_friends), FollowFriendsFragment.class, 0);
		assertEquals("Today: 4321 steps", text(pullTo(follow, friend_name, mPal), today_step));
		assertEquals("Today: 0 steps", text(named(follow, mName), today_step));

		// Dropping the last two characters of "pal"+tag still leaves a "pal" prefix that only the
		// other user's name has, so the hits must be exactly mPal.
		ListView found = search(main, mPal.substring(0, mPal.length() - 2));
		waitFor(() -> texts(found, friend_name).equals(singletonList(mPal)));
		// A query that no user matches must give the toast and leave the results list empty.
		find(main.getWindow().getDecorView(), SearchView.class).setQuery("nobody" + mTag, true);
		waitFor(() -> ShadowToast.showedToast("No matching users"));
		assertEquals(emptyList(), texts(found, friend_name));
	}

	@Test
	public void peopleNearbyListAndMap() throws Exception {
		LocationInfo there = new LocationInfo();
		there.setUserId(mOther.getId());
		// The other user stands 0.01 degrees north and east of where me is placed below.
		there.setLatitude(31.2404);
		there.setLongitude(121.4837);
		there.setTimeNow(TimeUtils.getCurrentTime());
		as(mOther);
		call(cb -> mAsm.submitLocationInfor(cb, singletonList(there)));
		as(mMe);
		MainActivity main = start();
		MapLocation here = new MapLocation();
		here.setLatitude(31.2304);
		here.setLongitude(121.4737);
		here.setTime(System.currentTimeMillis());
		here.setLocationType(LocationType.MULTY_LOCATON);
		here.setMapProvider(MapProvider.GAODE_MAP);
		// Me's position goes into the local database rather than the server, and the nearby screen
		// reads it from there.
		SqliteHelper.getInstance(main).insertLocationValue("", here);
		Fragment friends = menu(main, rb_friends);
		tab(main, 1);
		View nearby = page(friends, NearbyFriendsFragment.class, 0);
		// Tapping the load tip starts the nearby search; the distance shown is worked out from the
		// two positions.
		click(nearby, load_tip);
		assertEquals("1463.0 m", text(pullTo(nearby, friend_name, mPal), friend_distance));

		click(friends.getView(), map_switch);
		assertEquals(View.VISIBLE, nearby.findViewById(map_layout).getVisibility());
		MapView map = (MapView) nearby.findViewById(map_view);
		// The map is given time to lay out before its camera can be checked.
		waitRunning(() -> map.getWidth() > 0);
		// my avatar is not in the image cache yet, so my marker takes the default icon
		AppConfig.getInstance(main).setConfig("user.headicon", server().getBaseUrl() + "me.png");
		// The 2D map never loads without its tiles, so its load event is handed on as the map does.
		child(friends, NearbyFriendsFragment.class, 0).onMapLoaded();
		// the camera frames me and the people nearby: the other's position sets its centre
		waitRunning(() -> Math.abs(map.getMap().getCameraPosition().target.latitude - 31.2354) < 0.001);
		// The centre is the midpoint of both positions: (121.4737 + 121.4837) / 2 = 121.4787, and
		// (31.2304 + 31.2404) / 2 = 31.2354 for latitude.
		assertEquals(121.4787, map.getMap().getCameraPosition().target.longitude, 0.001);
	}

	@Test
	public void profileFollowsUnfollowsAndOpensAvatar() throws Exception {
		// avatar() must come first so the profile's head icon URL is already known.
		String icon = avatar().getHeadIcon();
		steps(mOther, 0, 2345);
		sleep(mOther, 14);
		as(mMe);
		MainActivity main = start();
		View profile = profile(main, mPal);
		assertEquals(asList(mPal, "2345 steps", "1 h 10 min"),
				asList(text(profile, friend_info_name), text(profile, today_step), text(profile, today_sleep)));
		click(profile, friend_info_headicon);
		Intent pager = shadowOf(main).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		// The pager must get just the one stored icon URL, and the server must hold that file's
		// bytes.
		assertArrayEquals(new String[] { icon }, pager.getStringArrayExtra("image_urls"));
		assertNotNull(server().getStore().fileBytes(icon));
		// Building ImagePagerActivity from the captured intent shows the pager has one page per
		// URL.
		assertEquals(1, ((ViewPager) Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get().findViewById(image_pager)).getAdapter().getCount());

		assertEquals("Unfollow", text(profile, attention_button));
		// Unfollowing returns to the Friends screen, where the follow list keeps only me's own
		// name.
		click(profile, attention_button);
		View follow = page(showing(main, FriendsFragment.class), FollowFriendsFragment.class, 0);
		waitFor(() -> names(follow).equals(singletonList(mName)));
		assertTrue(ShadowToast.showedToast("You no longer follow " + mPal));

		// Search still reaches the user after unfollowing, and its profile button must flip to
		// "Follow".
		ListView found = search(main, mPal);
		waitFor(() -> row(found, friend_name, mPal) != null);
		tap(row(found, friend_name, mPal));
		View stranger = view(main, FriendDetailInfoFragment.class);
		assertEquals("Follow", text(stranger, attention_button));
		click(stranger, attention_button);
		View follow2 = page(showing(main, FriendsFragment.class), FollowFriendsFragment.class, 0);
		waitFor(() -> names(follow2).contains(mPal));
		assertTrue(ShadowToast.showedToast("You are now following " + mPal));
	}

	@Test
	public void dataCentreDayCardsAndStats() throws Exception {
		int[] ago = { 0, 1, 10, 400 };
		int[] count = { 1000, 200, 30, 4 };
		Calendar day = Calendar.getInstance();
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 0, 0, 0);
		// set() leaves the millisecond field as it was, so it is cut off here to give midnight
		// exactly.
		long today = day.getTimeInMillis() / 1000 * 1000;
		// the periods' first days: today, this week's Monday, this month's 1st, ever
		long[] from = { today, today - (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 * DAY, today - (day.get(Calendar.DATE) - 1) * DAY, 0 };
		int[] want = new int[4];
		for (int i = 0; i < ago.length; i++) {
			steps(mMe, ago[i], count[i]);
			for (int p = 0; p < 4; p++) {
				// Each upload adds its count to each period it falls in: today's 1000 counts
				// everywhere, while the 400-day-old 4 only counts toward all time.
				want[p] += System.currentTimeMillis() - ago[i] * DAY >= from[p] ? count[i] : 0;
			}
		}
		steps(mOther, 0, 777);
		as(mMe);
		MainActivity main = start();
		View mine = menu(main, rb_data_core).getView();
		// Day cards show newest first, one card for each upload day.
		waitFor(() -> texts(list(mine), data_centre_step).equals(asList("1000", "200", "30", "4")));
		int[] periods = { friend_today_max, friend_this_week_max, friend_this_month_max, friend_history_max };
		for (int p = 0; p < 4; p++) {
			((RadioButton) mine.findViewById(periods[p])).setChecked(true);
			String steps = String.valueOf(want[p]);
			waitFor(() -> text(mine, friend_data_step_num_tv).equals(steps));
			// Shown distance is steps times 0.7 because steps() uploads distance that way.
			assertEquals(want[p] * 0.7, Double.parseDouble(text(mine, friend_data_distance_num_tv)), 0.01);
		}

		// The friend's data centre opens from the profile, with only that user's 777 steps and the
		// friend's name as the title.
		click(profile(main, mPal), data_centre_button);
		View pal = view(main, FriendDataCentreFragment.class);
		waitFor(() -> texts(list(pal), data_centre_step).equals(singletonList("777")));
		waitFor(() -> text(pal, friend_data_step_num_tv).equals("777"));
		assertEquals(mPal, main.getSupportActionBar().getTitle());
	}

	@Test
	public void commentOnDataCentreCardIsSavedAndListed() throws Exception {
		steps(mMe, 0, 1000);
		as(mOther);
		// The other user fetches me's cards and replies to the first one, giving the "Reply(1)"
		// count on that card.
		DataCentreList cards = (DataCentreList) call(cb -> mAsm.getUserDataCentre(cb, AppServerManager.WRIST_USER_DATA_CENTRE_PATH, mMe.getId()));
		call(cb -> mAsm.submitReplys(cb, mOther.getId(), cards.getDatas().get(0).getId(), mMe.getId(), "Nice walk"));
		as(mMe);
		MainActivity main = start();
		View centre = menu(main, rb_data_core).getView();
		waitFor(() -> texts(list(centre), data_centre_reply).equals(singletonList("Reply(1)")));
		View card = row(list(centre), data_centre_step, "1000");
		PullToRefreshHorizontalScrollView repliers = (PullToRefreshHorizontalScrollView) card.findViewById(data_centre_reply_user);
		// The replier strip's inner layout holds one child per replier, so one reply gives one
		// child.
		waitFor(() -> ((ViewGroup) repliers.getRefreshableView().getChildAt(0)).getChildCount() == 1);
		click(card, data_centre_reply);
		View reply = view(main, FriendReplyFragment.class);
		waitFor(() -> texts(list(reply), reply_content).equals(singletonList("Nice walk")));
		// Replying from a row addresses that row's author, shown in the hint as "Reply@" plus the
		// name.
		click(named(reply, mPal), reply_button);
		assertEquals("Reply@" + mPal, ((EditText) reply.findViewById(friend_reply_edit)).getHint().toString());
		type(reply, friend_reply_edit, "Thanks");
		click(reply, friend_reply_button);
		// A sent reply appears at once as "Reply" + name + text after the existing comment.
		assertEquals(asList("Nice walk", "Reply" + mPal + "Thanks"), texts(list(reply), reply_content));

		main.getSupportFragmentManager().popBackStack();
		click(row(list(view(main, FriendDataCentreFragment.class)), data_centre_step, "1000"), data_centre_reply);
		View reply2 = view(main, FriendReplyFragment.class);
		// Reopening reloads the replies from the server: both are listed, with me's reply first.
		waitFor(() -> texts(list(reply2), reply_content).size() == 2);
		assertEquals(asList(mName, mPal), names(reply2));
		assertEquals("Reply" + mPal + "Thanks", texts(list(reply2), reply_content).get(0));

		// a reply to a commenter whose name holds the owner's goes to that commenter
		String fanName = mName + "s";
		// This user's name is me's name plus "s", so matching by name alone could pick the wrong
		// person.
		UserInfo fan = (UserInfo) call(cb -> mAsm.userRegister(fanName, "pw", fanName + "@mail.example", "test", cb));
		as(fan);
		call(cb -> mAsm.submitReplys(cb, fan.getId(), cards.getDatas().get(0).getId(), mMe.getId(), "Go on"));
		as(mMe);
		main.getSupportFragmentManager().popBackStack();
		click(row(list(view(main, FriendDataCentreFragment.class)), data_centre_step, "1000"), data_centre_reply);
		View reply3 = view(main, FriendReplyFragment.class);
		waitFor(() -> texts(list(reply3), reply_content).size() == 3);
		click(named(reply3, fanName), reply_button);
		type(reply3, friend_reply_edit, "Will do");
		click(reply3, friend_reply_button);
		// Index 3 is the fourth row, the new reply, after the three loaded ones; it must name
		// fanName.
		assertEquals("Reply" + fanName + "Will do", texts(list(reply3), reply_content).get(3));
	}

	@Test
	public void myRecommendedAndSearchedGroups() throws Exception {
		group(mMe, "Alpha" + mTag);
		group(mOther, "Beta" + mTag);
		as(mMe);
		MainActivity main = start();
		Fragment social = menu(main, rb_social_circle);
		View mine = page(social, SocialsListFragment.class, 0);
		waitFor(() -> names(mine).equals(singletonList("Alpha" + mTag)));
		// The count is shown in friend_distance, so the creator alone gives "1 members".
		assertEquals("1 members", text(named(mine, "Alpha"), friend_distance));
		tab(main, 1);
		View recommended = page(social, SocialsListFragment.class, 1);
		pullTo(recommended, friend_name, "Beta" + mTag);
		// A group me already belongs to is left out of the recommended tab.
		assertNull(named(recommended, "Alpha" + mTag));

		// Both groups' names hold mTag, so the search returns both, in this order.
		ListView found = search(main, mTag);
		waitFor(() -> texts(found, friend_name).equals(asList("Alpha" + mTag, "Beta" + mTag)));
		find(main.getWindow().getDecorView(), SearchView.class).setQuery("none" + mTag, true);
		waitFor(() -> ShadowToast.showedToast("Nothing found"));
		assertEquals(emptyList(), texts(found, friend_name));
	}

	@Test
	public void groupIsCreatedWithIconAndEditedByCreator() throws Exception {
		MainActivity main = start();
		menu(main, rb_social_circle);
		// Menu item 2 of the circle screen opens the editor for a new group.
		shadowOf(main).clickMenuItem(2);
		View edit = view(main, SocialEditFragment.class);
		type(edit, social_name_edit, "Gamma" + mTag);
		type(edit, social_des_edit, "we walk");
		type(edit, social_notice_edit, "sundays");
		pickIcon(main, edit.findViewById(social_icon_layout));
		click(edit, social_establish_button);
		View mine = myGroups(main);
		assertEquals("we walk", text(pullTo(mine, friend_name, "Gamma" + mTag), today_step));
		assertTrue(ShadowToast.showedToast("Circle created"));
		// me made no other group in this test, so entry 0 of me's groups is the new one.
		SocialInfo made = ((SocialList) call(cb -> mAsm.getSocials(cb, AppServerManager.WRIST_MY_SOCIAL_PATH, ""))).getDatas().get(0);
		// Byte 1 of any PNG file is 'P', so this shows the uploaded icon was stored as a PNG.
		assertEquals('P', server().getStore().fileBytes(made.getIcon())[1]);

		click(myGroup(main, "Gamma" + mTag), social_icon);
		showing(main, SocialDetailFragment.class);
		// The same menu item first opens the editor from the detail page and, on the editor,
		// saves.
		shadowOf(main).clickMenuItem(Menu.FIRST + 10);
		View edit2 = view(main, SocialEditFragment.class);
		assertEquals("we walk", text(edit2, social_des_edit));
		type(edit2, social_des_edit, "we run");
		shadowOf(main).clickMenuItem(Menu.FIRST + 10);
		assertEquals("we run", text(view(main, SocialDetailFragment.class), social_des));
		assertTrue(ShadowToast.showedToast("Circle updated"));
		made = ((SocialList) call(cb -> mAsm.getSocials(cb, AppServerManager.WRIST_MY_SOCIAL_PATH, ""))).getDatas().get(0);
		assertEquals(asList("Gamma" + mTag, "we run", "sundays"), asList(made.getName(), made.getDescription(), made.getNotice()));
	}

	@Test
	public void joinLeaveDissolveAndMembers() throws Exception {
		// The other user gets an 8x8 avatar so the member list can show a real picture in second
		// place.
		avatar();
		group(mOther, "Theirs" + mTag);
		group(mMe, "Mine" + mTag);
		as(mMe);
		MainActivity main = start();
		Fragment social = menu(main, rb_social_circle);
		tab(main, 1);
		tap(pullTo(page(social, SocialsListFragment.class, 1), friend_name, "Theirs" + mTag));
		View detail = view(main, SocialDetailFragment.class);
		assertEquals("Join circle", text(detail, social_button));
		// Joining returns to "my circles", which must then list two groups.
		click(detail, social_button);
		View mine = myGroups(main);
		waitFor(() -> names(mine).size() == 2);

		click(myGroup(main, "Theirs" + mTag), social_icon);
		View members = view(main, SocialDetailFragment.class);
		assertEquals("2 members", text(members, social_member));
		// members by today's steps (none) then name: me without an avatar, then the other's 8x8 picture
		ImageView second = (ImageView) members.findViewById(social_user2_icon);
		waitFor(() -> second.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth() == 8);
		assertEquals("Leave circle", text(members, social_button));
		click(members, social_button);
		// the reply comes after the app went to the background and saved its state; the page closes on return
		Instrumentation phone = InstrumentationRegistry.getInstrumentation();
		phone.callActivityOnPause(main);
		phone.callActivityOnSaveInstanceState(main, new Bundle());
		phone.callActivityOnStop(main);
		// The leave toast is waited for while the activity is stopped, so the reply lands after
		// state is saved.
		waitFor(() -> ShadowToast.showedToast(main.getString(R.string.socials_detail_exit_success) + "Theirs" + mTag));
		phone.callActivityOnStart(main);
		phone.callActivityOnResume(main);
		View mine2 = myGroups(main);
		// After resuming, "my circles" must keep only me's own group.
		waitFor(() -> names(mine2).equals(singletonList("Mine" + mTag)));

		click(myGroup(main, "Mine" + mTag), social_icon);
		View own = view(main, SocialDetailFragment.class);
		assertEquals("Dissolve circle", text(own, social_button));
		click(own, social_button);
		View mine3 = myGroups(main);
		// Dissolving leaves "my circles" empty, with the load tip shown in place of rows.
		waitFor(() -> mine3.findViewById(load_tip).getVisibility() == View.VISIBLE);
		assertEquals(0, names(mine3).size());
		// A server search for the dissolved name must find nothing.
		SocialList left = (SocialList) call(cb -> mAsm.getSocials(cb, AppServerManager.WRIST_SEARCH_SOCIAL_PATH, "Mine" + mTag));
		assertEquals(0, left.getDatas().size());
	}

	@Test
	public void memberRankingByStepsAndSleep() throws Exception {
		joined("Rank" + mTag);
		steps(mOther, 0, 5000);
		steps(mMe, 0, 300);
		// Me has 10 minutes of deep sleep and the other none, so the sleep tab puts me first.
		sleep(mMe, 2);
		as(mMe);
		MainActivity main = start();
		click(myGroup(main, "Rank" + mTag), socials_member_layout);
		SocialMemberRankFragment rank = showing(main, SocialMemberRankFragment.class);
		View steps = page(rank, SocialsMemberRankListFragment.class, 0);
		waitFor(() -> names(steps).size() == 2);
		assertEquals(asList(mPal, mName), names(steps));
		assertEquals(asList("Today: 5000 steps", "Today: 300 steps"), texts(list(steps), today_step));
		// The rank number is shown in friend_distance.
		assertEquals(asList("1", "2"), texts(list(steps), friend_distance));
		tab(main, 1);
		View sleep = page(rank, SocialsMemberRankListFragment.class, 1);
		waitFor(() -> names(sleep).equals(asList(mName, mPal)));
	}

	@Test
	public void groupFeedAndReply() throws Exception {
		joined("Feed" + mTag);
		steps(mOther, 0, 4200);
		as(mMe);
		MainActivity main = start();
		View feed = myGroup(main, "Feed" + mTag);
		// The other's 4200 steps are posted to the group feed with 4200 * 0.7 = 2940 m, shown as
		// "2.94 km".
		View item = pullTo(feed, reply_content, "4200 steps, 2.94 km");
		assertEquals(mPal, text(item, friend_name));
		// The feed header shows the top two members by steps as "1# name" and "2# name".
		waitFor(() -> text(feed, soical_user2_name).equals("2# " + mName));
		assertEquals("1# " + mPal, text(feed, soical_user1_name));
		tap(item);
		View reply = view(main, SocialMessageReplyFragment.class);
		assertEquals("Reply@" + mPal, ((EditText) reply.findViewById(friend_reply_edit)).getHint().toString());
		type(reply, friend_reply_edit, "Well done");
		click(reply, friend_reply_button);
		// The sent reply shows at once, and after going back and reopening it is loaded again with
		// me as its author.
		assertEquals(singletonList("Well done"), texts(list(reply), reply_content));

		main.getSupportFragmentManager().popBackStack();
		tap(pullTo(view(main, SocialTrendFragment.class), reply_content, "4200 steps"));
		View reply2 = view(main, SocialMessageReplyFragment.class);
		waitFor(() -> texts(list(reply2), reply_content).equals(singletonList("Well done")));
		assertEquals(singletonList(mName), names(reply2));
	}

	@Test
	public void myRecommendedAndPastRacesMineMarkedJoined() throws Exception {
		// Gives a base goal ending in 0, e.g. remainder 42 gives 100420, so g + 1 to g + 4 name
		// this test's four races apart from those of other runs.
		int g = (int) (System.nanoTime() % 100000) * 10 + 100000;
		race(mMe, g + 1, -1, 24);
		race(mMe, g + 2, -72, -48);
		String theirs = race(mOther, g + 3, -1, 24);
		race(mOther, g + 4, -1, 24);
		as(mMe);
		// Me joins the other's running race, so "my races" lists it beside me's own running race.
		call(cb -> mAsm.raceAction(1, theirs, cb));
		MainActivity main = start();
		Fragment races = menu(main, rb_race);
		View mine = page(races, RacesListFragment.class, 0);
		// Me's ended race (g + 2) is not counted among my races.
		waitFor(() -> names(mine).size() == 2);
		assertEquals("1 taking part", text(named(mine, goal(g + 1)), today_step));
		assertEquals("2 taking part", text(named(mine, goal(g + 3)), today_step));
		assertTrue(text(named(mine, goal(g + 3)), friend_distance).startsWith("In progress"));
		tab(main, 1);
		View recommended = page(races, RacesListFragment.class, 1);
		tap(pullTo(recommended, friend_name, goal(g + 4)));
		// The joined race is left out of the recommended tab.
		assertNull(named(recommended, goal(g + 3)));
		assertEquals("Join race", text(about(main), race_about_join_button));
		main.getSupportFragmentManager().popBackStack();
		tab(main, 0);
		tap(pullTo(myRaces(main), friend_name, goal(g + 3)));
		// For a race me has joined, the about page's button offers invites in place of joining.
		assertEquals("Invite friends", text(about(main), race_about_join_button));

		main.getSupportFragmentManager().popBackStack();
		showing(main, RaceFragment.class);
		// Menu item 3 of the race screen opens the past races list.
		shadowOf(main).clickMenuItem(3);
		View past = view(main, RacesHistoryListFragment.class);
		waitFor(() -> names(past).size() == 1);
		assertTrue(text(named(past, goal(g + 2)), friend_distance).startsWith("Finished"));
		tap(named(past, goal(g + 2)));
		View about = about(main);
		assertEquals("Finished", text(about, race_about_statues_tv));
		// An ended race hides the join button.
		assertEquals(View.GONE, about.findViewById(race_about_join_button).getVisibility());
	}

	@Test
	public void raceIsCreatedAndFriendsInvited() throws Exception {
		int g = (int) (System.nanoTime() % 100000) * 10 + 100000;
		MainActivity main = start();
		menu(main, rb_race);
		// Menu item 2 of the race screen opens the editor for a new race.
		shadowOf(main).clickMenuItem(2);
		View edit = view(main, RaceEditFragment.class);
		type(edit, race_goal_step_edit, String.valueOf(g));
		type(edit, race_des_edit, "to the lake");
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, 1);
		pickTime(edit.findViewById(race_start_time_date), c);
		// The picker sets hours and minutes only, so the field shows seconds as 00.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime()), text(edit, race_start_time_date));
		c.add(Calendar.HOUR_OF_DAY, 5);
		pickTime(edit.findViewById(race_stop_time_date), c);
		click(edit, race_establish_button);
		// the reply comes while the app is in the background; the invite screen opens on return
		Instrumentation phone = InstrumentationRegistry.getInstrumentation();
		phone.callActivityOnPause(main);
		phone.callActivityOnSaveInstanceState(main, new Bundle());
		phone.callActivityOnStop(main);
		waitFor(() -> ShadowToast.showedToast(main.getString(R.string.race_establish_success)));
		phone.callActivityOnStart(main);
		phone.callActivityOnResume(main);
		View invite = view(main, RaceInviteFriendsFragment.class);
		waitFor(() -> named(invite, mPal) != null);
		tap(named(invite, mPal));
		// Menu item 1 on the invite screen sends the invitation to the tapped friend and returns
		// to my races.
		shadowOf(main).clickMenuItem(1);
		View mine = myRaces(main);
		assertTrue(ShadowToast.showedToast("Invitation sent"));
		tap(pullTo(mine, friend_name, goal(g)));
		View about = about(main);
		assertEquals(asList("to the lake", "Starts in"), asList(text(about, race_about_des_tv), text(about, race_about_statues_tv)));

		as(mOther);
		// The invite reaches the other user as its first message, of type RACE_INVITE, with me as
		// sender.
		MessageItem invitation = ((MessageInfos) call(cb -> mAsm.getMessageInfor(AppServerManager.WRIST_GET_MESSAGE_PATH, cb))).getmMessages().get(0);
		assertEquals("RACE_INVITE", invitation.getType());
		assertEquals(mMe.getId(), ((RaceMessageInfo) invitation.getContent()).getSenderUid());
	}

	@Test
	public void raceDetailJoinsExitsCancelsAndRanks() throws Exception {
		int g = (int) (System.nanoTime() % 100000) * 10 + 100000;
		race(mOther, g + 1, -1, 24);
		race(mMe, g + 2, -1, 24);
		steps(mOther, 0, 3000);
		steps(mMe, 0, 1200);
		as(mMe);
		MainActivity main = start();
		Fragment races = menu(main, rb_race);
		tab(main, 1);
		// Me joins the other's race from the recommended tab and then opens it from my races.
		tap(pullTo(page(races, RacesListFragment.class, 1), friend_name, goal(g + 1)));
		View about = about(main);
		assertEquals("Join race", text(about, race_about_join_button));
		click(about, race_about_join_button);
		tap(pullTo(myRaces(main), friend_name, goal(g + 1)));
		RaceInforFragment detail = showing(main, RaceInforFragment.class);
		assertEquals("2 members", text(page(detail, RaceAboutFragment.class, 0), race_about_members_tv));
		tab(main, 1);
		View ranking = page(detail, RacesRankingListFragment.class, 0);
		// Ranking rows are numbered by steps: the other's 3000 before me's 1200, each shown
		// against the race's goal.
		waitFor(() -> names(ranking).equals(asList("1." + mPal, "2." + mName)));
		assertEquals(asList("3000/" + (g + 1), "1200/" + (g + 1)), texts(list(ranking), today_step));

		tab(main, 0);
		// On the joined race, menu item 2 leaves it, so my races keeps only me's own race.
		shadowOf(main).clickMenuItem(2);
		View mine = myRaces(main);
		waitFor(() -> names(mine).size() == 1);
		tap(named(mine, goal(g + 2)));
		showing(main, RaceInforFragment.class);
		// The same item on me's own race cancels it, leaving my races empty and showing "Done".
		shadowOf(main).clickMenuItem(2);
		View mine2 = myRaces(main);
		waitFor(() -> mine2.findViewById(load_tip).getVisibility() == View.VISIBLE);
		assertEquals(0, names(mine2).size());
		assertTrue(ShadowToast.showedToast("Done"));
	}
}

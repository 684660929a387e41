/*
 * Drives the app's watch screens from a started MainActivity, with a StubWatch installed as the
 * device and the AppTestCase server behind the client. Each test begins with startReady, which
 * waits until both the core service and the LE service run. The test then navigates through
 * helpers that click a menu entry and poll with waitFor until the expected fragment and view
 * exist. Results are read from views, toasts, the SqliteHelper and AppConfig singletons, and the
 * requests the watch recorded. Timers are driven by moving the main looper's clock with idleFor
 * rather than by real waiting.
 */
package com.zalvazo.smartwatch.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleEntity;
import cn.zalvazo.vigor.api.core.ZalvaZoVigorApi;

import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.core.service.CoreServiceManager;
import com.zalvazo.smartwatch.mobile.core.service.SmartWatchCoreService;
import com.zalvazo.smartwatch.mobile.data.mode.Device;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.stubwatch.StubWatch;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The watch's screens, from the app's start, against the stand-in watch and server. */
public class DeviceJobsTest extends AppTestCase {
	/**
	 * A fresh watch for each test, since JUnit builds a new instance of the class per test method.
	 */
	private final StubWatch mWatch = new StubWatch();

	private static Fragment content(MainActivity main) {
		// Whatever fragment the last navigation put in the main frame; each menu click replaces
		// it.
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static SqliteHelper db() {
		return SqliteHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	private static AppConfig config() {
		return AppConfig.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Lets the main looper's clock run ahead, for the app's timers. */
	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Starts the app and waits until its core and LE services are bound. */
	private MainActivity startReady() throws Exception {
		MainActivity main = startWithWatch(mWatch);
		// peekInstance is checked for null first, because the LE service can only be asked once
		// the API object exists.
		waitFor(() -> CoreServiceManager.getInstance(main).isCoreServiceRun() && ZalvaZoVigorApi.peekInstance() != null
				&& ZalvaZoVigorApi.peekInstance().isBluetoothLeServiceRunning());
		return main;
	}

	/** Menu -> My watch. */
	private static void openWatchPage(MainActivity main) throws Exception {
		main.findViewById(R.id.rb_my_watch).performClick();
		// Waiting for device_layout as well as the fragment type makes sure the page's view is
		// inflated before callers click into it.
		waitFor(() -> content(main) instanceof MyWatchFragment && main.findViewById(R.id.device_layout) != null);
	}

	/** My watch -> settings. */
	private static View openSettings(MainActivity main) throws Exception {
		openWatchPage(main);
		main.findViewById(R.id.setting_layout).performClick();
		waitFor(() -> content(main) instanceof DeviceSettingFragment && content(main).getView() != null);
		return content(main).getView();
	}

	/** Hands the core service a ringing call, an SMS, an IM and an e-mail; returns the cmd2 of what reached the watch. */
	private String forwarded(Context c) {
		// Counting from the current size keeps only the requests caused by these four broadcasts.
		final int before = mWatch.getRequests().size();
		c.sendBroadcast(new Intent(SmartWatchCoreService.NOTIFICATION_CALL_ACTION).putExtra("call_number", "10086"));
		c.sendBroadcast(new Intent(SmartWatchCoreService.NOTIFICATION_SMS_ACTION).putExtra("sms_number", "10086")
				.putExtra("sms_body", "hi"));
		c.sendBroadcast(new Intent(SmartWatchCoreService.NOTIFICATION_MSG_ACTION).putExtra("package_name", "com.tencent.mm")
				.putExtra("title_text", "Li").putExtra("ticker_text", "hi"));
		c.sendBroadcast(new Intent(SmartWatchCoreService.NOTIFICATION_MSG_ACTION).putExtra("package_name", "com.example.mail")
				.putExtra("title_text", "li@mail.example").putExtra("ticker_text", "hi"));
		// When forwarding is off, fewer than four requests arrive; the wait then ends at its limit
		// and the list holds whatever came, which may be nothing.
		StubWatch.idleUntil(() -> mWatch.getRequests().size() >= before + 4, 1500);
		List<Integer> cmds = new ArrayList<Integer>();
		for (StubWatch.Request r : mWatch.getRequests().subList(before, mWatch.getRequests().size())) {
			cmds.add(r.cmd2);
		}
		// Sorting makes the result independent of the order in which the receivers handled the
		// broadcasts.
		Collections.sort(cmds);
		return cmds.toString();
	}

	@Test
	public void searchListsTheWatchAndATapBindsItWithTheFirmwareDetails() throws Exception {
		// Version 3 firmware and version 2 bootloader are published before the start so that
		// binding can fetch them; the returned URLs are what the bound row must store.
		String firmware = server().publishFirmware(StubWatch.NAME, 3, StubWatch.NAME + "_3_0", new byte[] { 1, 2, 3 });
		String bootloader = server().publishBootloader(StubWatch.NAME, 2, StubWatch.NAME + "_2", new byte[] { 4, 5 });
		final MainActivity main = startReady();
		openWatchPage(main);
		main.findViewById(R.id.search_device_layout).performClick();
		waitFor(() -> content(main) instanceof DeviceSearchFragment);
		final ListView list = (ListView) main.findViewById(R.id.scaned_device_list);
		mWatch.setRssi(-75);
		// The watch advertises again on every poll until the list shows exactly one row.
		waitFor(() -> mWatch.advertise() > 0 && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(StubWatch.NAME + "(" + mWatch.getMac() + ")", text(row, R.id.ble_device_name));
		// The signal column is formatted to one decimal; at an RSSI of -75 it must read 1.0.
		assertEquals(String.format("%.1f", 1.0) + main.getString(R.string.mileage_result), text(row, R.id.ble_device_signal));

		shadowOf(list).performItemClick(0);
		waitFor(() -> content(main) instanceof MyWatchFragment);
		// The firmware details arrive after the bind returns, so the version codes are polled
		// rather than read once.
		waitFor(() -> db().getDeviceByAddress(mWatch.getMac()).getFirmwareVersionCode() == 3);
		Device bound = db().getDeviceByAddress(mWatch.getMac());
		assertEquals(StubWatch.NAME + "_3_0", bound.getFirmwareVersion());
		assertEquals(firmware, bound.getFirmwareUrl());
		waitFor(() -> db().getDeviceByAddress(mWatch.getMac()).getBootloaderVersionCode() == 2);
		assertEquals(bootloader, db().getDeviceByAddress(mWatch.getMac()).getBootloaderUrl());
		assertEquals(StubWatch.NAME + "(" + mWatch.getMac() + ")", text(main.getWindow().getDecorView(), R.id.device_name));
	}

	@Test
	public void panelSyncBarQuickBindsTheNearestWatchOrTimesOut() throws Exception {
		final MainActivity main = startReady();
		// A second watch whose weaker signal makes it the one quick bind must pass over.
		StubWatch far = new StubWatch("C0:FF:EE:00:00:02").install();
		far.setRssi(-95);
		main.findViewById(R.id.sync_process_bar).performClick();
		assertEquals(main.getString(R.string.ble_scaning), text(main.getWindow().getDecorView(), R.id.sync_process_text));
		// The first scan has nothing advertising, so after 11 s of looper time it must have timed
		// out and bound nothing.
		idleFor(11);
		assertEquals(main.getString(R.string.ble_scan_timeout), text(main.getWindow().getDecorView(), R.id.sync_process_text));
		assertFalse(db().hasBoundDevices());

		main.findViewById(R.id.sync_process_bar).performClick();
		far.advertise();
		mWatch.advertise();
		// This scan sees both watches; only the stronger one may end up bound, and only once.
		idleFor(11);
		waitFor(() -> db().hasBoundDevices());
		assertEquals(1, db().getBoundDevice().size());
		assertEquals(mWatch.getMac(), db().getBoundDevice().get(0).getAddress());
		assertTrue(ShadowToast.showedToast(main.getString(R.string.ble_find_device) + StubWatch.NAME));
		assertEquals(StubWatch.NAME, text(main.getWindow().getDecorView(), R.id.sync_process_text));
		assertEquals(main.getString(R.string.last_sync_note_no), text(main.getWindow().getDecorView(), R.id.sync_process_lastsync_text));
		// The bar must accept taps again once the bind has ended.
		assertTrue(main.findViewById(R.id.sync_process_bar).isClickable());
	}

	@Test
	public void watchRowConnectsAndDisconnectsPushingTimeAndProfile() throws Exception {
		final MainActivity main = startReady();
		// A nanoTime suffix keeps the user name unique on the shared server.
		login("row" + System.nanoTime());
		config().setConfig("user.height", "172");
		config().setConfig("user.weight", "65");
		config().setConfig("user.sex", "1");
		config().setConfig("user.born.date", "1990/01/01");
		// Inserted directly, so the page shows the watch as bound but not connected.
		db().insertDevice(StubWatch.NAME, mWatch.getMac(), 0);
		openWatchPage(main);
		final TextView status = (TextView) main.findViewById(R.id.device_status);
		final List<String> shown = new ArrayList<String>();
		status.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		// the service answers the page's state query on its own thread: let that answer show, then record from the tap on
		shadowOf(Looper.getMainLooper()).idle();
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().equals("SmartWatchCoreService Thread")) {
				shadowOf(looper).idle();
			}
		}
		// The order matters: the main looper sends the query, the service thread answers it, and
		// the main looper again applies the answer to the view.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.device_disconnect), status.getText().toString());
		// Clearing here leaves only the texts caused by the taps below, which must be exactly
		// connecting, connected, disconnect.
		shown.clear();

		// Taken before the tap, so the time pushed on connect can differ from it only by the few
		// seconds the connect takes; 5 s is the allowed gap.
		long before = System.currentTimeMillis() / 1000;
		main.findViewById(R.id.device_layout).performClick();
		waitFor(() -> mWatch.getProfile() != null);
		assertEquals(main.getString(R.string.device_connected), status.getText().toString());
		assertTrue(Math.abs(StubWatch.toLocalSeconds(before) - mWatch.getTime()) < 5);
		// The profile is weight, height, sex and age, the age being the current year minus the
		// born year 1990, whatever the month and day.
		assertArrayEquals(new int[] { 65, 172, 1, Calendar.getInstance().get(Calendar.YEAR) - 1990 },
				mWatch.getProfile());

		// A second tap on the same row disconnects.
		main.findViewById(R.id.device_layout).performClick();
		waitFor(() -> !mWatch.isConnected() && status.getText().toString().equals(main.getString(R.string.device_disconnect)));
		assertEquals(Arrays.asList(main.getString(R.string.device_connecting), main.getString(R.string.device_connected),
				main.getString(R.string.device_disconnect)), shown);
	}

	@Test
	public void menuShowsTheBatteryLevel() throws Exception {
		final MainActivity main = startReady();
		connect(main, mWatch);
		// the start's battery timer reads only while the watch is idle: let the connect's version read end first
		waitFor(() -> !mWatch.getAcks().isEmpty() && ZalvaZoSWatchBleEntity.getInstance().getStatus() == 0);
		// Set only after the connect's reads, so the timer's next reading returns 57; the 11 s of
		// looper time let that timer fire.
		mWatch.setBatteryLevel(57);
		idleFor(11);
		waitFor(() -> main.findViewById(R.id.device_battery_level).getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.navigate_device_battery_level) + ":57%",
				text(main.getWindow().getDecorView(), R.id.device_battery_level));
	}

	@Test
	public void settingsSwitchesNotificationAccessFsFormatAndDistance() throws Exception {
		final MainActivity main = startReady();
		connect(main, mWatch);
		View settings = openSettings(main);
		int[] switches = { R.id.call_switch, R.id.sms_switch, R.id.email_switch, R.id.im_switch, R.id.loss_switch,
				R.id.brightness_switch };
		String[] keys = { "call_notification", "sms_notification", "email_notification", "im_notification",
				"loss_switch", "bright_switch" };
		for (int i = 0; i < switches.length; i++) {
			// Each switch is checked against its own key's value before the tap, so the check
			// holds whatever the start values are.
			boolean was = config().getConfigBoolean(keys[i]);
			settings.findViewById(switches[i]).performClick();
			assertEquals(keys[i], !was, config().getConfigBoolean(keys[i]));
		}
		// call, sms, email and im start on: the taps turned them off, and back on
		assertEquals("[]", forwarded(main));
		for (int i = 0; i < 4; i++) {
			settings.findViewById(switches[i]).performClick();
		}
		// Back on, all four events reach the watch, and two of them share the same cmd2.
		assertEquals("[16, 34, 49, 49]", forwarded(main));

		settings.findViewById(R.id.notification_layout).performClick();
		// The row opens the system's notification access settings rather than a page of the app.
		assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		settings.findViewById(R.id.fs_format_layout).performClick();
		waitFor(() -> mWatch.lastRequest(1, 0xFD) != null);
		waitFor(() -> ShadowToast.showedToast("fs format succ"));

		settings.findViewById(R.id.anti_lost_layout).performClick();
		Intent distance = shadowOf(main).getNextStartedActivity();
		assertEquals(AntiLostDistanceActivity.class.getName(), distance.getComponent().getClassName());
		// The captured intent is replayed into a real activity so that its seek bar can be moved.
		ActivityController<AntiLostDistanceActivity> c = Robolectric.buildActivity(AntiLostDistanceActivity.class, distance)
				.setup();
		((SeekBar) c.get().findViewById(R.id.distance_seekbar)).setProgress(2);
		assertEquals(main.getString(R.string.device_distance_far), text(c.get().getWindow().getDecorView(), R.id.distance_textview));
		c.pause().stop().destroy();
		// The chosen distance must be in AppConfig once the activity has been destroyed.
		assertEquals(2, config().getConfigInt("loss_distance"));
	}

	@Test
	public void unbindForgetsTheWatch() throws Exception {
		final MainActivity main = startReady();
		connect(main, mWatch);
		openWatchPage(main);
		main.findViewById(R.id.unbind_layout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// In this dialog the negative button is the one that confirms the unbind.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !db().hasBoundDevices());
		assertTrue(ShadowToast.showedToast(main.getString(R.string.unconnect_succ)));
		// After the unbind, the page, the menu status and the sync bar all fall back to their
		// no-device texts.
		assertEquals(main.getString(R.string.my_watch_no_device_bind_title), text(main.getWindow().getDecorView(), R.id.device_name));
		assertEquals(main.getString(R.string.navigation_device_status_no_device), text(main.getWindow().getDecorView(), R.id.nav_status));
		assertEquals(main.getString(R.string.no_device_connnect), text(main.getWindow().getDecorView(), R.id.sync_process_text));
	}

	@Test
	public void weakSignalRaisesTheLostAlarmAndBrightnessFollows() throws Exception {
		final MainActivity main = startReady();
		connect(main, mWatch);
		View settings = openSettings(main);
		// The checks below need both of these switches turned on by the taps.
		settings.findViewById(R.id.loss_switch).performClick();
		settings.findViewById(R.id.brightness_switch).performClick();
		final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		final int id = 0x01 + 0x00; // the last two bytes of the MAC
		// -100 puts the watch out of range; -40 further down brings it back.
		mWatch.setRssi(-100);
		waitFor(() -> shadowOf(nm).getNotification(id) != null);
		// the alarm rings on over the next readings (one each 800 ms) while the watch stays out of range
		final Notification alarm = shadowOf(nm).getNotification(id);
		final long later = System.currentTimeMillis() + 2500;
		waitFor(() -> System.currentTimeMillis() > later);
		// The same object means the later readings posted no new notification under that id.
		assertSame(alarm, shadowOf(nm).getNotification(id));
		// Out of range the window brightness drops to 1/255; back in range it returns to 250/255,
		// and the alarm is cancelled.
		waitFor(() -> Math.abs(main.getWindow().getAttributes().screenBrightness - 1 / 255f) < 0.001f);
		mWatch.setRssi(-40);
		waitFor(() -> Math.abs(main.getWindow().getAttributes().screenBrightness - 250 / 255f) < 0.001f);
		assertNull(shadowOf(nm).getNotification(id));
	}

	@Test
	public void exitStopsTheServiceAndTheApp() throws Exception {
		final MainActivity main = startReady();
		openWatchPage(main);
		// -1 means no exit yet; the status the app passes to System.exit replaces it.
		final int[] exit = { -1 };
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// An empty check permits every other action, so only exits are stopped.
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exit[0] = status;
				// Throwing here keeps System.exit from ending the JVM that runs the tests.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.findViewById(R.id.exit_app_layout).performClick();
			waitFor(() -> exit[0] != -1);
		} catch (SecurityException e) {
			// the app's System.exit, stopped here
		} finally {
			// The previous manager is restored even if the wait fails, so later tests run without
			// this one.
			System.setSecurityManager(previous);
		}
		assertEquals(0, exit[0]);
		// what appExit did before System.exit: the watch SDK stopped, the service's receivers gone
		assertNull(ZalvaZoVigorApi.peekInstance());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(SmartWatchCoreService.NOTIFICATION_SMS_ACTION)).isEmpty());
	}
}

/*
 * Tests that start the app with a StubWatch and the test server, then drive each watch job from
 * the phone side or the watch side. Each test connects through startConnected or starts and lets
 * the app connect on its own, acts on the UI, broadcasts or the watch, and then waits on the
 * watch's request log through await, matching requests by cmd0 and cmd2 from a given index onward.
 * mWatch and mApp are shared by every helper, and since the log only grows, tests note its size
 * before an action and search only after it. CountingTelecom is installed for one test to count
 * endCall through a static counter.
 */
package com.zalvazo.smartwatch.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.telecom.TelecomManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.zalvazo.map.api.location.LocationType;
import cn.zalvazo.map.api.location.MapLocation;
import cn.zalvazo.map.api.location.MapProvider;

import com.zalvazo.smartwatch.mobile.core.service.SmartWatchCoreService;
import com.zalvazo.smartwatch.mobile.data.mode.MessageItem;
import com.zalvazo.smartwatch.mobile.data.mode.SosInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.notification.listening.AlarmBradcastRecevier;
import com.zalvazo.smartwatch.mobile.notification.listening.NLService;
import com.zalvazo.smartwatch.mobile.view.NumberProgressBar;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.stubwatch.StubWatch;
import com.zalvazo.stubwatch.StubWatch.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelecomManager;

/** The watch's jobs from the app's start, with the stand-in watch and server. */
public class WatchJobsTest extends AppTestCase {
	/**
	 * One watch for the whole test instance; its request log only grows, so searches take a start
	 * index.
	 */
	private final StubWatch mWatch = new StubWatch();
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** Counts the calls that the stock shadow answers without a trace. */
	@Implements(TelecomManager.class)
	public static class CountingTelecom extends ShadowTelecomManager {
		/**
		 * Static, so the test reads it without reaching the shadow instance; nothing resets it, so
		 * tests compare against a value read just before the call.
		 */
		static int sEnded;

		@Implementation
		@Override
		public boolean endCall() {
			// Counts first, then lets the stock shadow answer as it would.
			sEnded++;
			return super.endCall();
		}
	}

	/**
	 * The app must be started with the watch before connect can pair them.
	 */
	private MainActivity startConnected() throws Exception {
		MainActivity main = startWithWatch(mWatch);
		connect(main, mWatch);
		return main;
	}

	/** Taps each view in turn, waiting for it to show up. */
	private static void tap(final Activity a, int... ids) throws Exception {
		for (final int id : ids) {
			// A tap can switch screens, so each view is waited for before it is clicked.
			waitFor(() -> a.findViewById(id) != null);
			a.findViewById(id).performClick();
			waitFor(() -> true);
		}
	}

	/** The first view of the type under root (the code builds some dialogs without ids). */
	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View root, Class<T> type) {
		// Depth-first and pre-order: root is tested first, then each child subtree in order, so
		// the first match in layout order wins; null when nothing matches. A leaf view skips the
		// loop because the instanceof check sits in its condition.
		if (type.isInstance(root)) {
			return (T) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
	}

	/**
	 * Waits up to 10000 ms for a request with these cmd0 and cmd2 at or after index after; the
	 * failure message shows the codes in hex, so cmd0 3 and cmd2 0x31 read "03/../31".
	 */
	private Request await(int after, int cmd0, int cmd2) {
		Request r = mWatch.awaitRequest(after, cmd0, cmd2, 10000);
		assertNotNull(String.format("%02X/../%02X", cmd0, cmd2), r);
		return r;
	}

	private Intent nextActivity() {
		// Uses the application's shadow, so it sees activities started from any context, the
		// service included.
		return shadowOf(mApp).getNextStartedActivity();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * True once any message under the tag begins with start; the log is read again on each call,
	 * so waitFor can poll it.
	 */
	private static boolean logged(String tag, String start) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.startsWith(start)) {
				return true;
			}
		}
		return false;
	}

	private void wifi() {
		// Makes the connectivity manager report a connected Wi-Fi network; the firmware test sets
		// this before start.
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void reminderSetOnAlarmScreenFiresToPhoneAndWatch() throws Exception {
		MainActivity main = startConnected();
		tap(main, R.id.rb_my_watch, R.id.setting_layout, R.id.alarm_setting_layout);
		assertTrue(content(main) instanceof AlarmSettingFragment);
		((EditText) main.findViewById(R.id.event_text1)).setText("Stretch");
		tap(main, R.id.event_time1);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// The reminder is set one minute ahead; seconds and milliseconds are zeroed later because
		// the pickers keep only minutes, so at 10:15:42.300 the expected trigger is 10:16:00.000.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 1);
		// The dialog's pickers have no ids, so find locates them by class in its window.
		find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH),
				at.get(Calendar.DAY_OF_MONTH));
		TimePicker time = find(picker.getWindow().getDecorView(), TimePicker.class);
		time.setHour(at.get(Calendar.HOUR_OF_DAY));
		time.setMinute(at.get(Calendar.MINUTE));
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		tap(main, R.id.event1_switch);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm reminder = null;
		// Keeps the last scheduled alarm whose saved intent has the receiver's action; other
		// alarms the app schedules are passed over.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (AlarmBradcastRecevier.ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				reminder = alarm;
			}
		}
		assertNotNull(reminder);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		assertEquals(at.getTimeInMillis(), reminder.triggerAtTime);
		// Firing it directly, rather than waiting a minute, must send the watch a request whose
		// head is navigate_message and whose tail starts with the text and " AT ", and post a
		// notification with that same tail.
		alarms.fireAlarm(reminder);
		Request message = await(0, 3, 0x31);
		assertEquals(main.getString(R.string.navigate_message), message.head());
		assertTrue(message.tail(), message.tail().startsWith("Stretch AT "));
		boolean shown = false;
		for (Notification n : notifications()) {
			CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
			shown |= text != null && text.toString().equals(message.tail());
		}
		assertTrue(shown);
	}

	/** An SMS-DELIVER PDU from number (national) with a UCS-2 body. */
	private static byte[] smsPdu(String number, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no SMSC
		pdu.write(0x04); // SMS-DELIVER
		// The address length is the digit count, 11 for the number used here, not the byte count.
		pdu.write(number.length());
		pdu.write(0x81);
		// An odd digit count gets an F filler so the digits pair up: "13800138000" becomes
		// "13800138000F".
		String digits = number.length() % 2 == 0 ? number : number + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is written with its digits swapped and read as hex: "13" becomes 0x31,
			// "80" becomes 0x08 and the last pair "0F" becomes 0xF0.
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0); // PID
		pdu.write(0x08); // UCS-2
		for (int i = 0; i < 7; i++) {
			pdu.write(0x11); // time stamp
		}
		// UTF-16BE gives two bytes per character, so "Lunch at 1" is 20 bytes; the length goes out
		// as one byte, so a body must stay under 128 characters.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		return pdu.toByteArray();
	}

	/**
	 * Raises four phone events tagged with the round: an SMS broadcast, an IM notification handed
	 * straight to a new NLService, a music track change and a push message carrying an invite; the
	 * round lets each run's requests be told apart.
	 */
	private void phoneEvents(int round) throws Exception {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { smsPdu("13800138000", "Lunch at " + round) });
		sms.putExtra("format", "3gpp");
		mApp.sendBroadcast(sms);

		Notification im = new Notification.Builder(mApp).setSmallIcon(R.drawable.ic_launcher).setContentTitle("Wei")
				.setContentText("ping " + round).build();
		Robolectric.buildService(NLService.class).create().get().onNotificationPosted(new StatusBarNotification(
				"com.tencent.mm", "com.tencent.mm", 1, null, 10001, 0, im, UserHandle.getUserHandleForUid(10001),
				null, System.currentTimeMillis()));

		Intent track = new Intent("com.android.music.metachanged");
		track.putExtra("playing", true);
		track.putExtra("artist", "Artist" + round);
		track.putExtra("track", "Track" + round);
		mApp.sendBroadcast(track);

		Intent push = new Intent("com.baidu.android.pushservice.action.MESSAGE");
		// The JSON names the inviter; the watch must get that name with the app's
		// push_invite_message string appended.
		push.putExtra("message_string", "{\"MessageType\":1,\"ActionType\":\"Invite\",\"Content\":{\"SendInviteUId\":\"7\","
				+ "\"SendInviteUName\":\"Ann" + round + "\",\"OrderId\":\"9\"}}");
		mApp.sendBroadcast(push);
	}

	@Test
	public void phoneNotificationsReachTheWatchOnlyWhileTheirSwitchIsOn() throws Exception {
		MainActivity main = startConnected();
		tap(main, R.id.rb_my_watch, R.id.setting_layout);
		assertTrue(((Switch) main.findViewById(R.id.sms_switch)).isChecked());
		assertTrue(((Switch) main.findViewById(R.id.im_switch)).isChecked());
		phoneEvents(1);
		// The SMS arrives as cmd0 3 and cmd2 0x22, with the number as head and the body as tail.
		Request sms = await(0, 3, 0x22);
		assertEquals("13800138000", sms.head());
		assertEquals("Lunch at 1", sms.tail());
		Request im = await(0, 3, 0x31);
		assertEquals("Wei", im.head());
		assertEquals("ping 1", im.tail());
		// The IM and the push both use cmd2 0x31, so the push is looked for only after the IM's
		// index, or the IM would match again.
		Request push = await(mWatch.getRequests().indexOf(im) + 1, 3, 0x31);
		assertEquals(main.getString(R.string.navigate_message), push.head());
		assertEquals("Ann1" + main.getString(R.string.push_invite_message), push.tail());
		Request music = await(0, 0x40, 0x01);
		assertEquals("Artist1", music.head());
		assertEquals("Track1", music.tail());
		// an SMS from a hidden sender (no number) goes out empty, and the next notice still follows it
		int hidden = mWatch.getRequests().size();
		// The broadcast carries a body but no sender; the wait only checks that a request still
		// goes out.
		mApp.sendBroadcast(new Intent(SmartWatchCoreService.NOTIFICATION_SMS_ACTION).putExtra("sms_body", "hi"));
		await(hidden, 3, 0x22);
		mApp.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("playing", true).putExtra("track", "After"));
		// Searching from hidden onward shows the empty SMS did not hold back the notice after it.
		assertEquals("After", await(hidden, 0x40, 0x01).tail());

		// Tapping both switches turns them off.
		tap(main, R.id.sms_switch, R.id.im_switch);
		int before = mWatch.getRequests().size();
		phoneEvents(2);
		// The music request still arriving shows the round's events were handled; after that, no
		// request from before onward may have cmd0 3.
		assertEquals("Track2", await(before, 0x40, 0x01).tail());
		waitFor(() -> true);
		for (Request r : mWatch.getRequests().subList(before, mWatch.getRequests().size())) {
			assertFalse(r.toString(), r.cmd0 == 3);
		}
	}

	@Test
	@Config(shadows = CountingTelecom.class)
	public void watchControlsThePhone() throws Exception {
		MainActivity main = startConnected();
		mWatch.findPhone(true);
		// The find-phone alert is recognised by a notification titled with alert_title; turning
		// the search off must remove it.
		waitFor(() -> containsAlert(main));
		mWatch.findPhone(false);
		waitFor(() -> !containsAlert(main));

		AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
		mWatch.mediaKey(StubWatch.MEDIA_NEXT);
		mWatch.mediaKey(StubWatch.MEDIA_PLAY);
		// Two keys give four dispatched events, the first NEXT and the fourth PLAY_PAUSE, so each
		// key yields two events in the order the keys were sent.
		waitFor(() -> shadowOf(audio).getDispatchedMediaKeyEvents().size() == 4);
		assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, shadowOf(audio).getDispatchedMediaKeyEvents().get(0).getKeyCode());
		assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, shadowOf(audio).getDispatchedMediaKeyEvents().get(3).getKeyCode());

		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		mWatch.muteCall();
		waitFor(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
		// Read just before endCall, since the static counter can carry counts from earlier tests.
		int ended = CountingTelecom.sEnded;
		mWatch.endCall();
		waitFor(() -> CountingTelecom.sEnded == ended + 1);

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0); // the shadow raises no stream at 0
		// A local copy the lambdas can capture; up must take the volume from 5 to 6 and down back
		// to 5.
		int volume = 5;
		mWatch.keyboard(StubWatch.KEY_VOLUME_UP);
		waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == volume + 1);
		mWatch.keyboard(StubWatch.KEY_VOLUME_DOWN);
		waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == volume);

		// Starting at 100, brightness-up must reach 120 and set the window brightness to 120/255,
		// about 0.471; brightness-down must return to 100.
		Settings.System.putInt(mApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
		int beforeKeys = mWatch.getRequests().size();
		mWatch.keyboard(StubWatch.KEY_BRIGHTNESS_UP);
		waitFor(() -> Settings.System.getInt(mApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) == 120);
		assertEquals(120 / 255f, main.getWindow().getAttributes().screenBrightness, 0.001f);
		mWatch.keyboard(StubWatch.KEY_BRIGHTNESS_DOWN);
		waitFor(() -> Settings.System.getInt(mApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) == 100);
		// a brightness key's code is no signal strength: the keys start no health sync
		assertNull(mWatch.awaitRequest(beforeKeys, 2, 0xFF, 2000));

		// standby runs su on its own thread; the host's su runs "input", which it doesn't have
		mWatch.keyboard(StubWatch.KEY_STANDBY);
		// Only the log line is checked, since the standby command cannot run in the test host.
		waitFor(() -> logged("SuUtil", "standby requested by " + mApp.getPackageName()));
	}

	private boolean containsAlert(MainActivity main) {
		for (Notification n : notifications()) {
			CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
			if (title != null && title.toString().equals(main.getString(R.string.alert_title))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void newerFirmwareIsSentOnConnectAndAPickedFileOnRequest() throws Exception {
		// Bytes of i * 7 cut to 8 bits (0, 7, 14, and 259 becomes 3 at index 37), so shifted or
		// dropped data shows up in the comparison.
		byte[] hex = new byte[3000];
		for (int i = 0; i < hex.length; i++) {
			hex[i] = (byte) (i * 7);
		}
		// Published with version code 2 while the watch reports _1_0; the wait for the device
		// row's code to become 2 shows the app learned of the newer firmware before the watch
		// connects.
		server().publishFirmware(StubWatch.NAME, 2, StubWatch.NAME + "_2_0", hex);
		mWatch.setFirmwareVersion(StubWatch.NAME + "_1_0");
		wifi();
		// The device row must exist before start for the app to look up its firmware.
		SqliteHelper.getInstance(mApp).insertDevice(StubWatch.NAME, mWatch.getMac(), 0);
		MainActivity main = startWithWatch(mWatch);
		waitFor(() -> SqliteHelper.getInstance(mApp).getDeviceByAddress(mWatch.getMac()).getFirmwareVersionCode() == 2);
		connect(main, mWatch);
		waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
		Intent upgrade = nextActivity();
		assertEquals(FontDialogActivity.class.getName(), upgrade.getComponent().getClassName());
		final FontDialogActivity dialog = Robolectric.buildActivity(FontDialogActivity.class, upgrade).setup().get();
		int before = mWatch.getRequests().size();
		dialog.findViewById(R.id.upgrade_button).performClick();
		waitFor(() -> dialog.findViewById(R.id.upgrade_tip_textview).isShown() || dialog.isFinishing());
		// The firmware must arrive whole in one request with cmd1 0x80 and cmd3 0xFE, its data
		// equal to hex and its CRC matching.
		Request firmware = await(before, 0xFE, 0x01);
		assertEquals(0x80, firmware.cmd1);
		assertEquals(0xFE, firmware.cmd3);
		assertTrue(Arrays.equals(hex, firmware.data));
		assertTrue(firmware.crcMatches());
		waitFor(() -> dialog.isFinishing());
		assertTrue(((NumberProgressBar) dialog.findViewById(R.id.progress)).getProgress() > 0);

		// A small file in external storage, so the file picker dialog lists it.
		File font = new File(Environment.getExternalStorageDirectory(), "font.bin");
		FileOutputStream out = new FileOutputStream(font);
		out.write("a font".getBytes());
		out.close();
		tap(main, R.id.rb_my_watch, R.id.setting_layout, R.id.font_layout);
		final FontDialogActivity manual = Robolectric.buildActivity(FontDialogActivity.class, nextActivity()).setup().get();
		manual.findViewById(R.id.file_picker_button).performClick();
		ListView files = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		int row = -1;
		// Takes the last adapter item whose text contains the file's path; if none does, row stays
		// -1.
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (files.getAdapter().getItem(i).toString().contains(font.getPath())) {
				row = i;
			}
		}
		before = mWatch.getRequests().size();
		files.performItemClick(null, row, row);
		Request picked = await(before, 0xFE, 0x01);
		assertEquals("a font", picked.text());
		assertTrue(picked.crcMatches());
		waitFor(() -> manual.isFinishing());
	}

	@Test
	public void businessCardReachesTheWatch() throws Exception {
		MainActivity main = startConnected();
		tap(main, R.id.rb_my_watch, R.id.setting_layout, R.id.card_layout);
		final UserInformationDialogActivity card = Robolectric.buildActivity(UserInformationDialogActivity.class,
				nextActivity()).setup().get();
		((EditText) card.findViewById(R.id.et_name)).setText("Li Lei");
		((EditText) card.findViewById(R.id.et_phone)).setText("13900139000");
		card.findViewById(R.id.confire_button).performClick();
		// The card goes out as cmd0 3 and cmd2 0x50 with cmd1 0x80, the phone number as head and
		// the name as tail.
		Request r = await(0, 3, 0x50);
		assertEquals(0x80, r.cmd1);
		assertEquals("13900139000", r.head());
		assertEquals("Li Lei", r.tail());
		waitFor(() -> card.isFinishing());
	}

	@Test
	public void findTheWatch() throws Exception {
		MainActivity main = startConnected();
		tap(main, R.id.rb_my_watch, R.id.search_layout);
		// Tapping the search entry must send cmd0 3 and cmd2 0x40 with cmd1 0x80 and cmd3 1.
		Request r = await(0, 3, 0x40);
		assertEquals(0x80, r.cmd1);
		assertEquals(1, r.cmd3);
	}

	@Test
	public void voiceWithNothingUnderstoodSendsNoCalendarEvent() throws Exception {
		// With the device row stored and no connect call, the app must connect on its own; the
		// waits check the watch is notifying and the status reads connected.
		SqliteHelper.getInstance(mApp).insertDevice(StubWatch.NAME, mWatch.getMac(), 0);
		MainActivity main = startWithWatch(mWatch);
		tap(main, R.id.rb_my_watch, R.id.device_layout);
		waitFor(() -> mWatch.isNotifying());
		waitFor(() -> ((TextView) main.findViewById(R.id.device_status)).getText().toString()
				.equals(main.getString(R.string.device_connected)));
		// 0.1 s of a 440 Hz tone: 800 samples at 8000 per second give 44 full cycles at a peak of
		// 6000.
		short[] pcm = new short[800];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (short) (6000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
		}
		mWatch.sendVoice(pcm);
		waitFor(() -> logged("Test", " VoiceRecognizer onResult ---> "));
		waitFor(() -> true);
		// After the recognizer's result is logged, the watch must have no request 1/0x81 and the
		// status must still read connected.
		assertNull(mWatch.lastRequest(1, 0x81));
		assertEquals(main.getString(R.string.device_connected),
				((TextView) main.findViewById(R.id.device_status)).getText().toString());
	}

	/** Whether a row of the list shows the text. */
	private static boolean shows(ListView list, String text) {
		// Only rows laid out and shown count, so a name in the adapter alone is not enough.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.friend_name);
			if (name != null && list.getChildAt(i).isShown() && text.equals(name.getText().toString())) {
				return true;
			}
		}
		return false;
	}

	private static void switchUser(String name) throws Exception {
		// Either callback fills done, so the wait ends on success and on error alike and a failed
		// login is not caught here.
		final Object[] done = new Object[1];
		AppServerManager.getInstance((AppApplication) RuntimeEnvironment.getApplication()).userLogin(name, "secret",
				new AppServerManager.PostDataCallback() {
					public void PostDataSucc(Object o) {
						done[0] = o;
					}

					public void PostDataError(Object o) {
						done[0] = o;
					}
				});
		waitFor(() -> done[0] != null);
	}

	@Test
	public void watchSosReachesTheFollowersInbox() throws Exception {
		MainActivity main = startConnected();
		String sender = "sos" + System.nanoTime(), follower = "fan" + System.nanoTime();
		// Both users get fresh names; the follower, logged in last, follows the sender through
		// friendAttention.
		final String senderId = login(sender);
		login(follower);
		final Object[] followed = new Object[1];
		AppServerManager.getInstance((AppApplication) mApp).friendAttention(true, senderId,
				new AppServerManager.PostDataCallback() {
					public void PostDataSucc(Object o) {
						followed[0] = o;
					}

					public void PostDataError(Object o) {
						followed[0] = o;
					}
				});
		waitFor(() -> followed[0] != null);
		// The sender logs back in before the SOS, so the watch's SOS is sent as the sender.
		switchUser(sender);
		MapLocation location = new MapLocation();
		location.setLatitude(31.23);
		location.setLongitude(121.47);
		location.setTime(System.currentTimeMillis());
		location.setLocationType(LocationType.GPS_LOCATION);
		location.setMapProvider(MapProvider.GAODE_MAP);
		// The stored location's coordinates must come back in the follower's SOS message.
		SqliteHelper.getInstance(main).insertLocationValue("", location);

		mWatch.sos(); // 8 s of recording, then the upload
		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 s; any line starting "---> sendSos" ends the loop, and the assert
		// then demands the succ line.
		while (!logged("Test", "---> sendSos") && System.currentTimeMillis() < end) {
			waitFor(() -> true);
			Thread.sleep(100);
		}
		assertTrue(logged("Test", "---> sendSos succ"));

		switchUser(follower);
		tap(main, R.id.rb_message);
		// The list sits inside the pull-to-refresh view, so find digs it out by class.
		final ListView list = find(main.findViewById(R.id.pull_refresh_list), ListView.class);
		waitFor(() -> shows(list, sender));
		SosInfo sos = null;
		// Keeps the last message whose content is a SosInfo.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof MessageItem && ((MessageItem) item).getContent() instanceof SosInfo) {
				sos = (SosInfo) ((MessageItem) item).getContent();
			}
		}
		assertEquals(31.23, sos.getLatitude(), 0.0001);
		assertEquals(121.47, sos.getLongitude(), 0.0001);
		// the 8 s recording: a WAV header and 8 s of 8 kHz 16-bit samples
		assertTrue(new URL(sos.getVoiceUrl()).openConnection().getContentLength() >= 44 + 8 * 8000 * 2);
	}
}

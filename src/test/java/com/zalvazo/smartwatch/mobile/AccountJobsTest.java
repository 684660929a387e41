/*
 * Drives the app's account screens from its menu and checks each result on the test server and in
 * the UI: profile and avatar, feedback, sharing, the daily goal, the update check, the language,
 * the inbox, push messages and crash logs. Each test first makes its own user on the shared server
 * through the app's client calls, then starts the app. The helpers call, register and loginUser
 * produce that state, and openSetting, pick and type act on the screens. The inviteAndSos helper
 * briefly switches the client's user id to a second user so that messages reach the first.
 */
package com.zalvazo.smartwatch.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.data.mode.MessageItem;
import com.zalvazo.smartwatch.mobile.data.mode.RaceInfo;
import com.zalvazo.smartwatch.mobile.data.mode.SosInfo;
import com.zalvazo.smartwatch.mobile.data.mode.UserInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.view.WheelView;
import com.zalvazo.stubserver.StubStore;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The account jobs: profile, feedback, recommend, settings, messages, pushes, crash logs. */
public class AccountJobsTest extends AppTestCase {

	/**
	 * Lets each client call be written as a lambda that receives the callback to pass to the
	 * client method, so call can install its own.
	 */
	interface Call {
		void run(AppServerManager.PostDataCallback cb);
	}

	private static AppServerManager asm() {
		return AppServerManager.getInstance((AppApplication) RuntimeEnvironment.getApplication());
	}

	/** Runs one of the app's client calls and waits for its answer. */
	private static Object call(Call c) throws Exception {
		final Object[] out = new Object[1];
		c.run(new AppServerManager.PostDataCallback() {
			public void PostDataSucc(Object o) {
				// A success with a null result is stored as TRUE so that the wait still ends.
				out[0] = o == null ? Boolean.TRUE : o;
			}

			public void PostDataError(Object o) {
				// An error is stored, not thrown, because it may arrive off the test thread; it is
				// rethrown below on the caller's thread.
				out[0] = new AssertionError("refused: " + o);
			}
		});
		// Runs the main looper while waiting, so callbacks the client posts there get delivered.
		waitFor(() -> out[0] != null);
		if (out[0] instanceof AssertionError) {
			throw (AssertionError) out[0];
		}
		return out[0];
	}

	/** Registers a user as the login screen does (not logged in by this). */
	private static UserInfo register(String prefix) throws Exception {
		// The nanoTime suffix keeps names unique, since the server is started once and its store
		// is shared by every test in the run.
		String name = prefix + System.nanoTime();
		return (UserInfo) call(cb -> asm().userRegister(name, "secret", name + "@mail.example", "Android", cb));
	}

	private static UserInfo loginUser(String prefix) throws Exception {
		UserInfo u = register(prefix);
		// Saving the user makes it the app's logged-in user, so it must happen before start().
		asm().saveUserInfo(u);
		return u;
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
	}

	/** Menu -> Settings -> the entry's button; returns the screen shown then. */
	private static Fragment openSetting(MainActivity main, int button) throws Exception {
		main.findViewById(R.id.rb_setting).performClick();
		// The button is only looked up once the settings fragment is in place, since the fragment
		// switch completes on the main looper.
		waitFor(() -> content(main) instanceof SettingsFragment && main.findViewById(button) != null);
		main.findViewById(button).performClick();
		// Lets the fragment transaction started by the click commit before the caller inspects the
		// screen.
		ShadowLooper.idleMainLooper();
		return content(main);
	}

	/** Sets the three digit wheels of the open number picker and confirms. */
	private static void pick(int hundreds, int tens, int units) {
		// Acts on the most recent alert dialog, so the caller must have just opened the picker.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) d.findViewById(R.id.wheel)).setCurrentItem(hundreds);
		((WheelView) d.findViewById(R.id.wheel1)).setCurrentItem(tens);
		((WheelView) d.findViewById(R.id.wheel2)).setCurrentItem(units);
		// The height and weight assertions later in this file rely on this button applying the
		// wheels' values; for example, pick(1, 8, 2) yields 182.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void profileAndAvatarSaveOnServerAndShowInMenuHeader() throws Exception {
		UserInfo me = loginUser("editor");
		MainActivity main = start();
		assertTrue(openSetting(main, R.id.btn_user_data) instanceof UserDataFragment);
		main.findViewById(R.id.radio_woman).performClick();
		main.findViewById(R.id.linear_birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 4 is the fifth month, and the server stores
		// it as 5 in the date string.
		date.updateDate(1990, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.linear_height_result).performClick();
		pick(1, 8, 2);
		main.findViewById(R.id.linear_weight_result).performClick();
		pick(0, 7, 5);
		main.findViewById(R.id.nav_touxiang).performClick();
		// The avatar dialog's first item leads to the gallery; its result then sends the app on to
		// a crop activity, whose "data" extra carries the cropped bitmap.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
		Intent crop = shadowOf(main).getNextStartedActivity();
		Bitmap photo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// Menu item 3 submits on this screen; the success toast and the return to settings confirm
		// the save.
		shadowOf(main).clickMenuItem(3);
		waitFor(() -> content(main) instanceof SettingsFragment);
		assertTrue(ShadowToast.showedToast(main.getString(R.string.user_information_commit_succ)));

		// the server's answer for this user, through the app's login call
		UserInfo saved = (UserInfo) call(cb -> asm().userLogin(me.getUserName(), "secret", cb));
		assertEquals(1, saved.getSex());
		assertEquals("1990/5/20", saved.getBornDate());
		assertEquals(182f, saved.getHeight(), 0);
		assertEquals(75f, saved.getWeight(), 0);
		// Bytes 1 to 3 of a PNG file spell PNG in ASCII, so this shows the server received the
		// avatar as a PNG.
		assertEquals("PNG", new String(server().getStore().fileBytes(saved.getHeadIcon()), 1, 3, "US-ASCII"));
		assertEquals(me.getUserName(), ((TextView) main.findViewById(R.id.nav_login)).getText().toString());
		ImageView header = (ImageView) main.findViewById(R.id.nav_user_image);
		// The header image loads asynchronously; a width of 48 shows it is the cropped photo and
		// not a placeholder.
		waitFor(() -> header.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth() == 48);
	}

	/** The view under root showing that text, or null. */
	private static View withText(View root, String text) {
		// Matches the whole text exactly and returns the first match in depth-first child order.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = withText(((ViewGroup) root).getChildAt(i), text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
		UserInfo me = loginUser("writer");
		MainActivity main = start();
		assertTrue(openSetting(main, R.id.btn_feedback) instanceof FeedbackFragment);
		// The count is taken before submitting, so the new entry is found at index sent even if
		// other entries already exist.
		int sent = server().getStore().feedbacks().size();
		// Submitting with an empty text must be refused with a toast before anything reaches the
		// server.
		shadowOf(main).clickMenuItem(3);
		assertTrue(ShadowToast.showedToast(main.getString(R.string.feedback_commit_noinfo)));
		type(main, R.id.feedback_edit, "The strap is great");
		type(main, R.id.feedback_edit_contact, "555-0100");
		shadowOf(main).clickMenuItem(3);
		waitFor(() -> ShadowToast.showedToast(main.getString(R.string.feedback_ok)));
		List<String[]> all = server().getStore().feedbacks();
		assertEquals(sent + 1, all.size());
		// Positions 1 to 3 of the stored record hold the user id, the contact and the text;
		// position 0 is not compared.
		assertArrayEquals(new String[] { me.getId(), "555-0100", "The strap is great" },
				Arrays.copyOfRange(all.get(sent), 1, 4));
	}

	@Test
	public void recommendOpensTheShareServiceAndReportsItsAnswer() throws Exception {
		// No user is logged in here; the share attempt is expected to end in the authorisation
		// error toast.
		MainActivity main = start();
		assertTrue(openSetting(main, R.id.btn_recommend) instanceof RecommendFragment);
		type(main, R.id.recommend_et, "Try this watch");
		main.findViewById(R.id.recommend_sina_weibo).performClick();
		waitFor(() -> ShadowToast.showedToast(main.getString(R.string.auth_error)));
	}

	@Test
	public void settingsGoalUpdateAndLanguage() throws Exception {
		loginUser("setter");
		MainActivity main = start();
		// daily goal, shown on the Health screen
		assertTrue(openSetting(main, R.id.btn_sport_goal) instanceof SettingSportGoalFragment);
		main.findViewById(R.id.sport_goal_normal_radio).performClick();
		main.findViewById(R.id.today_goal_step_save_btn).performClick();
		main.findViewById(R.id.rb_main).performClick();
		// The normal goal radio gives 7000 steps; the expected text joins the goal label, two
		// spaces, the number and the unit label.
		String goal = main.getString(R.string.sport_gogal) + "  7000" + main.getString(R.string.foot_num);
		waitFor(() -> main.findViewById(R.id.CalorieGogalText) != null
				&& goal.equals(((TextView) main.findViewById(R.id.CalorieGogalText)).getText().toString()));

		// update check: a newer app on the server, the dialog, the download
		byte[] apk = "PK-newer-app".getBytes(UTF_8);
		// Version 99 is above the running app's, so the check offers the update.
		server().publishAppUpdate(99, "9.9.9", apk);
		// The download needs mounted external storage in the emulated environment.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openSetting(main, R.id.setting_upgrade_button);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent dialogIntent = shadowOf(main).getNextStartedActivity();
		server().publishAppUpdate(1, "1.0.0", apk); // later start-up checks find the version they run
		assertEquals(GlobalDialog.class.getName(), dialogIntent.getComponent().getClassName());
		Robolectric.buildActivity(GlobalDialog.class, dialogIntent).setup();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertNotNull(withText(dialog, main.getString(R.string.new_version) + "9.9.9"));
		withText(dialog, main.getString(R.string.sure_upgrade)).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		// The install intent carries the standard Android package archive MIME type, and its file
		// must hold exactly the published bytes.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		// language: stored, the app relaunched through the splash in that language
		main.findViewById(R.id.setting_language_button).performClick();
		AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
		// English is picked before Chinese, so the stored choice shows that the last selection is
		// the one that counts.
		languages.findViewById(R.id.radio_english).performClick();
		languages.findViewById(R.id.radio_chinese).performClick();
		languages.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Changing the language finishes the screen and schedules an alarm whose pending intent
		// relaunches the splash screen.
		assertTrue(main.isFinishing());
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, relaunch).setup().get();
		MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity())
				.setup().get();
		assertEquals("中文", AppConfig.getInstance(again).getConfig("application_lanuage"));
		assertEquals("设置", again.getString(R.string.setting));
		assertEquals("设置", ((TextView) again.findViewById(R.id.rb_setting)).getText().toString());
		// confirming the dialog as it opens keeps the stored language
		openSetting(again, R.id.setting_language_button);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("中文", AppConfig.getInstance(again).getConfig("application_lanuage"));
		// the update check still answers on the relaunched screen once the first one is destroyed
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		openSetting(again, R.id.setting_upgrade_button);
		waitFor(() -> ShadowToast.showedToast(again.getString(R.string.upgrade_newest)));
	}

	@Test
	public void inboxListsRaceInvitationAndSosWithMapAndVoice() throws Exception {
		UserInfo me = loginUser("inbox");
		UserInfo other = inviteAndSos(me);
		MainActivity main = start();
		main.findViewById(R.id.rb_message).performClick();
		waitFor(() -> content(main) instanceof MessageFragment);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// The adapter counts wrapped rows too, so 4 means one header, the two messages and one
		// footer.
		waitFor(() -> list.getAdapter().getCount() == 4); // the loading rows and two messages
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// newest first: the SOS, then the invitation
		View sos = rows.getView(0, null, list);
		View invite = rows.getView(1, null, list);
		assertEquals(other.getUserName(), ((TextView) sos.findViewById(R.id.friend_name)).getText().toString());
		assertEquals(other.getUserName(), ((TextView) invite.findViewById(R.id.friend_name)).getText().toString());
		assertTrue(((TextView) invite.findViewById(R.id.reply_time)).getText().toString().contains("12000"));

		// The SOS row's map opens the image pager; its first URL carries the coordinates the SOS
		// was sent with.
		sos.findViewById(R.id.route_image).performClick();
		Intent map = shadowOf(main).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getStringArrayExtra("image_urls")[0].contains("116.39,39.91"));

		SosInfo alert = (SosInfo) ((MessageItem) rows.getItem(0)).getContent();
		assertArrayEquals("RIFF-voice".getBytes(UTF_8), server().getStore().fileBytes(alert.getVoiceUrl()));
		// Registers an 8000 ms duration for the voice URL so that the shadow player has media info
		// for that source and can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(alert.getVoiceUrl()), new ShadowMediaPlayer.MediaInfo(8000, 0));
		sos.findViewById(R.id.voice_layout).performClick();
		waitFor(() -> alert.isPlaying());

		// List position 2 is wrapped row 1, the invitation, shifted by the one header row;
		// clicking it opens the race details.
		list.performItemClick(invite, 2, 2);
		waitFor(() -> content(main) instanceof RaceInforFragment);
	}

	@Test
	public void pushBindsTheUserAndRaisesTheMenuBadge() throws Exception {
		UserInfo me = loginUser("pushed");
		MainActivity main = start();
		// The app registers its push binding with the server after start; the invitation is sent
		// only after the binding exists.
		waitFor(() -> server().getStore().pushBinding(me.getId()) != null);
		inviteAndSos(me);
		List<String> pushes = server().takePushes(me.getId());
		assertTrue(pushes.get(0).contains("\"Invite\""));
		RadioButton messages = (RadioButton) main.findViewById(R.id.rb_message);
		assertTrue(messages.getTag() == null);
		// Delivers the first push text as the push service's message broadcast would, restricted
		// to the app's package.
		main.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(main.getPackageName())
				.putExtra("message_string", pushes.get(0)));
		// The message menu button's tag turns TRUE when a push arrives; it was null before.
		waitFor(() -> Boolean.TRUE.equals(messages.getTag()));
	}

	@Test
	public void crashLogIsWrittenAndUploadedAtTheNextStart() throws Exception {
		AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
		// The cast relies on the app having installed its crash handler as the default handler
		// when the application was created.
		CrashHandler handler = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
		// The nanoTime in the marker identifies this run's log among the crash logs already on the
		// shared server.
		String marker = "strap sensor lost " + System.nanoTime();
		StringWriter trace = new StringWriter();
		new IllegalStateException(marker).printStackTrace(new PrintWriter(trace));
		// what its uncaughtException writes before it ends the process
		handler.storeErrInfoToDisk(trace.toString(), "");
		// Calling onCreate again stands for the next start, which uploads the log stored on disk.
		app.onCreate();
		StubStore store = server().getStore();
		waitFor(() -> store.crashLogs().stream().anyMatch(u -> new String(store.fileBytes(u), UTF_8).contains(marker)));
	}

	/** Another user sends this one a race invitation and an SOS through the app's own client calls. */
	private static UserInfo inviteAndSos(UserInfo me) throws Exception {
		UserInfo other = register("friend");
		// Saved as the current user so that the follow call below is made as this user toward the
		// other.
		asm().saveUserInfo(me);
		call(cb -> asm().friendAttention(true, other.getId(), cb));
		// From here the client acts as the other user, so the race and the SOS come from that
		// user.
		asm().setUserId(other.getId());
		RaceInfo race = new RaceInfo();
		race.setCreateUid(other.getId());
		race.setGoalStep(12000);
		long now = System.currentTimeMillis();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The race starts one hour (3600000 ms) from now and ends four hours from now.
		race.setStartTime(f.format(now + 3600000L));
		race.setStopTime(f.format(now + 4 * 3600000L));
		race.setDes("evening run");
		String raceId = ((RaceInfo) call(cb -> asm().establishOrUpdateRace(race, cb))).getRaceId();
		// Invites only the given user; the race id comes from the server's answer to the creation
		// call.
		call(cb -> asm().raceInviteFriends(raceId, new String[] { me.getId() }, null, cb));
		File voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sos.wav");
		Files.write(voice.toPath(), "RIFF-voice".getBytes(UTF_8));
		// The voice file is written to the cache directory first because the SOS call uploads it
		// together with the two coordinates.
		call(cb -> asm().submitSosInfor(voice, 116.39, 39.91, cb));
		// Restores the client's user id to the logged-in user so that the caller's later calls act
		// as that user again.
		asm().setUserId(me.getId());
		return other;
	}
}

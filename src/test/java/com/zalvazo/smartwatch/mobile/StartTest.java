/*
 * Robolectric tests that start MainActivity and walk a user through the navigation menu,
 * registration with an avatar, login, restart and logout, and a refused login. openLogin taps the
 * menu avatar, builds the login activity from the intent it caught, and keeps that intent in
 * mLoginIntent so the test can later return the login result to MainActivity. The checks read app
 * state through the fragment in the content frame, the menu header label, and the AppServerManager
 * bound to the application.
 */
package com.zalvazo.smartwatch.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.core.service.SmartWatchCoreService;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, the menu, registering, logging in and out. */
public class StartTest extends AppTestCase {

	/**
	 * Returns whichever fragment currently fills the main content frame; the tests compare its
	 * class to tell which screen a menu tap opened.
	 */
	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
	}

	/**
	 * Reads the AppServerManager bound to the activity's own application, so the login state
	 * checked is the one the app sees.
	 */
	private static AppServerManager server(Activity a) {
		return AppServerManager.getInstance((AppApplication) a.getApplication());
	}

	/**
	 * Null until openLogin runs; the registration test later returns the login result to
	 * MainActivity against this same intent.
	 */
	private Intent mLoginIntent;

	/** Taps the menu's avatar and returns the login screen it opens. */
	private UserLoginActivity openLogin(MainActivity main) {
		main.findViewById(R.id.nav_user_image).performClick();
		// getNextStartedActivity consumes the intent, so later checks in the same test see only
		// activities started after it.
		mLoginIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), mLoginIntent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its views exist before
		// the caller types into them.
		return Robolectric.buildActivity(UserLoginActivity.class, mLoginIntent).setup().get();
	}

	/**
	 * The id must name an EditText in the activity's layout; any other view type throws a
	 * ClassCastException.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void startOpensHealthScreenMenuAndCoreService() throws Exception {
		// Bluetooth LE is reported as present before start; with it, the start must have launched
		// SmartWatchCoreService.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		MainActivity main = start();
		assertTrue(content(main) instanceof HealthManagerFragment);
		assertEquals(3, main.getSupportActionBar().getTabCount());
		// With no user logged in, the menu header shows the plain login label.
		assertEquals(main.getString(R.string.login), ((TextView) main.findViewById(R.id.nav_login)).getText().toString());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SmartWatchCoreService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void menuOpensEachScreen() throws Exception {
		MainActivity main = start();
		// entries and screens are parallel arrays: the i-th menu entry must open the i-th fragment
		// class, so a new entry needs its screen at the same index.
		int[] entries = { R.id.rb_data_core, R.id.rb_friends, R.id.rb_social_circle, R.id.rb_race, R.id.rb_my_watch,
				R.id.rb_message, R.id.rb_setting, R.id.rb_main };
		Class<?>[] screens = { FriendDataCentreFragment.class, FriendsFragment.class, SocialFragment.class,
				RaceFragment.class, MyWatchFragment.class, MessageFragment.class, SettingsFragment.class,
				HealthManagerFragment.class };
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			waitFor(() -> true);
			assertEquals(screens[i], content(main).getClass());
		}
		// Settings hides the bottom panel; back on the health screen it shows again
		main.findViewById(R.id.rb_setting).performClick();
		waitFor(() -> main.getBottomPanel().getVisibility() == View.GONE);
		main.findViewById(R.id.rb_main).performClick();
		waitFor(() -> main.getBottomPanel().getVisibility() == View.VISIBLE);
	}

	@Test
	public void registerThenProfileThenMenuHeader() throws Exception {
		MainActivity main = start();
		final UserLoginActivity login = openLogin(main);
		// System.nanoTime makes the name new on each run, so registering never collides with an
		// account that an earlier run left on the server.
		String name = "walker" + System.nanoTime();
		type(login, R.id.login_user_name, name);
		type(login, R.id.login_password, "secret");
		type(login, R.id.login_email, name + "@mail.example");
		login.findViewById(R.id.register_button).performClick();
		// Registering starts the profile form instead of finishing; peek leaves that intent for
		// the next line to consume.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent profileIntent = shadowOf(login).getNextStartedActivity();
		assertEquals(UserRegisterInformationActivity.class.getName(), profileIntent.getComponent().getClassName());

		final UserRegisterInformationActivity profile = Robolectric
				.buildActivity(UserRegisterInformationActivity.class, profileIntent).setup().get();
		// the avatar: the choice dialog, the gallery, then the crop, which writes the file the form names
		profile.findViewById(R.id.nav_touxiang).performClick();
		// The first item must lead to the gallery, since the next started activity is taken as the
		// gallery request.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = shadowOf(profile).getNextStartedActivity();
		shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
		Intent crop = shadowOf(profile).getNextStartedActivity();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 48 by 48 PNG is written to the path the crop request named as its output, so the crop
		// result points at a real file; the width check below proves the form loaded that file.
		Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Files.write(Paths.get(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), png.toByteArray());
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertEquals(48, ((ImageView) profile.findViewById(R.id.nav_touxiang)).getDrawable().getIntrinsicWidth());
		shadowOf(profile).clickMenuItem(0x2);
		waitFor(() -> profile.isFinishing());
		// The form's success code, returned against the intent login started it with, must finish
		// login at once and leave the server manager logged in.
		shadowOf(login).receiveResult(profileIntent, UserRegisterInformationActivity.RESULT_CODE_REG_SUCC, null);
		assertTrue(login.isFinishing());
		assertTrue(server(main).isLogining());

		// Returns the login result to MainActivity with the intent saved by openLogin; after this
		// the header must show the new name.
		shadowOf(main).receiveResult(mLoginIntent, Activity.RESULT_OK, null);
		assertEquals(name, ((TextView) main.findViewById(R.id.nav_login)).getText().toString());
		assertEquals(server().getStore().userId(name), server(main).getUserId());
		// The avatar stored on the server must equal the PNG bytes written for the crop, found
		// through the config key user.headicon.
		assertArrayEquals(png.toByteArray(), server().getStore().fileBytes(AppConfig.getInstance(main).getConfig("user.headicon")));

		// after a restart the app still knows the user; logging out returns to the login screen
		resetSingletons();
		main.getApplication().onCreate();
		// A new MainActivity is started; the old one is not used again.
		main = start();
		assertEquals(name, ((TextView) main.findViewById(R.id.nav_login)).getText().toString());
		main.findViewById(R.id.rb_setting).performClick();
		waitFor(() -> true);
		// Logging out must clear the login, reset the header label and open the login screen, each
		// checked below.
		main.findViewById(R.id.setting_exit_login).performClick();
		assertFalse(server(main).isLogining());
		assertEquals(main.getString(R.string.login), ((TextView) main.findViewById(R.id.nav_login)).getText().toString());
		assertEquals(UserLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		MainActivity main = start();
		final UserLoginActivity login = openLogin(main);
		// A fresh name, so no account from any earlier run can match it.
		type(login, R.id.login_user_name, "nobody" + System.nanoTime());
		type(login, R.id.login_password, "wrong");
		login.findViewById(R.id.login_button).performClick();
		// The expected toast joins the app's login_fail string and the server's message with a
		// colon and space; a change in either wording stops this wait from succeeding.
		waitFor(() -> ShadowToast.showedToast(login.getString(R.string.login_fail) + ": wrong user name or password"));
		assertFalse(login.isFinishing());
		assertFalse(server(main).isLogining());
	}
}

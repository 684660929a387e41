package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.stubserver.StubServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the app's tests: the stand-in server that the wrist.server setting points at, the app's
 * start, waiting on the main looper, and a fresh app state (its singletons) for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	private static final String[] SINGLETONS = { "cn.zalvazo.map.api.LyMapManager",
			"cn.zalvazo.map.api.location.LbsManager", "cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleEntity",
			"cn.zalvazo.vigor.api.core.ZalvaZoBluetoothLeService", "cn.zalvazo.vigor.api.core.ZalvaZoVigorApi",
			"com.zalvazo.smartwatch.mobile.CrashHandler", "com.zalvazo.smartwatch.mobile.FragmentWareHouse",
			"com.zalvazo.smartwatch.mobile.common.AppConfig",
			"com.zalvazo.smartwatch.mobile.core.service.CoreServiceManager",
			"com.zalvazo.smartwatch.mobile.dataserver.AppServerManager",
			"com.zalvazo.smartwatch.mobile.upgrade.AppUpgrade", "com.zalvazo.smartwatch.mobile.upgrade.DeviceUpgrade",
			"com.zalvazo.smartwatch.mobile.upgrade.UserDataUpgrade", "com.zalvazo.smartwristband.TaskManager.TaskManager",
			"com.zalvazo.smartwristband.alg.SmartWristAlg", "com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader",
			"com.zalvazo.smartwristband.db.SqliteHelper", "com.zalvazo.voice.VoiceRecognizer" };

	private static StubServer sServer;

	public interface Condition {
		boolean met() throws Exception;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server();
	}

	/** The stand-in server, started once on the port the build reserved for it. */
	public static synchronized StubServer server() throws Exception {
		if (sServer == null) {
			sServer = StubServer.start(new URL(System.getProperty("wrist.server")).getPort());
		}
		return sServer;
	}

	@After
	public void resetSingletons() throws Exception {
		// the app's crash handler ends the process; a thread left over from this test must not end the run
		Thread.setDefaultUncaughtExceptionHandler(null);
		if (SqliteHelper.peekInstance() != null) {
			SqliteHelper.peekInstance().closeDb();
		}
		for (String name : SINGLETONS) {
			for (Field f : Class.forName(name).getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType().getName().equals(name)) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		ImageLoader.getInstance().destroy();
	}

	/** Runs the main looper until the condition holds, for up to ten seconds. */
	public static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.met()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	/** Starts the app as its launcher does and returns the activity the splash opens. */
	public static MainActivity start() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
		ShadowLooper.idleMainLooper();
		return main;
	}
}

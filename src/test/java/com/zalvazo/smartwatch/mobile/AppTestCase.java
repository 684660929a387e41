package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;

import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleEntity;
import cn.zalvazo.vigor.api.common.ZalvaZoLock;
import cn.zalvazo.vigor.api.core.ZalvaZoBluetoothLeService;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvazo.smartwatch.mobile.core.service.CoreServiceManager;
import com.zalvazo.smartwatch.mobile.core.service.SmartWatchCoreService;
import com.zalvazo.smartwatch.mobile.data.mode.UserInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.stubserver.StubServer;
import com.zalvazo.stubwatch.StubWatch;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

	@Before
	public void fillNativeGraphicsClassTable() {
		// Robolectric's native graphics fill their JNI class table on first use, and two threads doing that at
		// once abort the JVM; the app decodes pictures on several threads, so the main thread fills it first.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
	}

	@After
	public void resetSingletons() throws Exception {
		// the app's crash handler ends the process; a thread left over from this test must not end the run
		Thread.setDefaultUncaughtExceptionHandler(null);
		// the server client's requests still running answer in this test, not the next
		Field requests = AppServerManager.class.getDeclaredField("mExecutor");
		requests.setAccessible(true);
		((ExecutorService) requests.get(null)).shutdown();
		((ExecutorService) requests.get(null)).awaitTermination(5, TimeUnit.SECONDS);
		requests.set(null, Executors.newFixedThreadPool(3));
		if (SqliteHelper.peekInstance() != null) {
			SqliteHelper.peekInstance().closeDb();
		}
		for (String name : SINGLETONS) {
			for (Field f : Class.forName(name).getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType().getName().equals(name)) {
					f.setAccessible(true);
					cancelTimers(f.get(null));
					f.set(null, null);
				}
			}
		}
		ImageLoader.getInstance().destroy();
		// the watch API's request queue and its lock are static too: a request left waiting must not hold up the next test
		Field executor = ZalvaZoSWatchBleEntity.class.getDeclaredField("mExecutor");
		executor.setAccessible(true);
		((ExecutorService) executor.get(null)).shutdownNow();
		executor.set(null, Executors.newFixedThreadPool(3));
		Field lock = ZalvaZoSWatchBleEntity.class.getDeclaredField("writeLock");
		lock.setAccessible(true);
		lock.set(null, new ZalvaZoLock());
	}

	/** A singleton's pending timers (such as the update check at boot) must not fire into the next test. */
	private static void cancelTimers(Object instance) throws Exception {
		if (instance == null) {
			return;
		}
		for (Field f : instance.getClass().getDeclaredFields()) {
			f.setAccessible(true);
			Object value = Modifier.isStatic(f.getModifiers()) ? null : f.get(instance);
			if (value instanceof Timer) {
				((Timer) value).cancel();
			}
		}
	}

	/** Runs the main looper, its clock following real time, until the condition holds, for up to twenty seconds. */
	public static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.met()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Starts the app with the stand-in watch in range: Bluetooth LE on, and the app's two services
	 * answering the binds that the app makes to them.
	 */
	public static MainActivity startWithWatch(StubWatch watch) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ZalvaZoBluetoothLeService le = Robolectric.buildService(ZalvaZoBluetoothLeService.class).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ZalvaZoBluetoothLeService.class), le.onBind(null));
		SmartWatchCoreService core = Robolectric.buildService(SmartWatchCoreService.class).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SmartWatchCoreService.class), core.onBind(null));
		watch.install();
		return start();
	}

	/** Binds the watch as the search page does, and connects it as the watch page's device row does. */
	public static void connect(MainActivity main, final StubWatch watch) throws Exception {
		SqliteHelper.getInstance(main).insertDevice(StubWatch.NAME, watch.getMac(), 0);
		waitFor(() -> CoreServiceManager.getInstance(main).isCoreServiceRun());
		CoreServiceManager.getInstance(main).sendMsgToService(1, watch.getMac());
		waitFor(() -> watch.isNotifying());
		awaitConnectSequence(watch);
	}

	/** Waits until the app's requests on connect (time, then the firmware version read and its ack) are done. */
	public static void awaitConnectSequence(final StubWatch watch) throws Exception {
		waitFor(() -> watch.lastRequest(1, 0xFE) != null);
		final int acks = watch.getAcks().size();
		waitFor(() -> watch.getAcks().size() > acks
				&& (watch.getAcks().get(watch.getAcks().size() - 1)[3] & 0xff) == 0xFE
				&& ZalvaZoSWatchBleEntity.getInstance().getStatus() == ZalvaZoSWatchBleEntity.STATE_NORMAL);
	}

	/** Registers a new user on the server and logs it in, as the login screen does; returns its id. */
	public static String login(String name) throws Exception {
		final AppServerManager manager = AppServerManager.getInstance((AppApplication) RuntimeEnvironment.getApplication());
		final Object[] result = new Object[1];
		manager.userRegister(name, "secret", name + "@mail.example", "Android", new AppServerManager.PostDataCallback() {
			public void PostDataSucc(Object resultObj) {
				manager.saveUserInfo((UserInfo) resultObj);
				result[0] = resultObj;
			}

			public void PostDataError(Object errorObj) {
				result[0] = errorObj;
			}
		});
		waitFor(() -> result[0] != null);
		return ((UserInfo) result[0]).getId();
	}

	/** Starts the app as its launcher does and returns the activity the splash opens. */
	public static MainActivity start() throws Exception {
		// installing grants the manifest's permissions to an app that targets API 19
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
		ShadowLooper.idleMainLooper();
		return main;
	}
}

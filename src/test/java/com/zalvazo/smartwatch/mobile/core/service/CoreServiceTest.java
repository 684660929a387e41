/*
 * Drives the app's core service end to end with a StubWatch. Each test starts MainActivity wired
 * to the watch through the inherited startWithWatch and usually connects through connect. It then
 * triggers one path (scan, health sync, ringing broadcast, SOS, voice, upload alarm) and polls
 * with waitFor until the watch or the server shows the effect. JUnit makes a new instance per
 * test, so the mWatch records and requests belong to one test. Tests that touch the server log in
 * first under a name made unique with System.nanoTime, so rows from earlier runs don't mix in.
 */
package com.zalvazo.smartwatch.mobile.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import cn.zalvazo.map.api.location.LocationType;
import cn.zalvazo.map.api.location.MapLocation;
import cn.zalvazo.map.api.location.MapProvider;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleScanInterface;
import cn.zalvazo.vigor.api.core.ZalvaZoBleDefaultScanEntity;
import cn.zalvazo.vigor.api.core.ZalvaZoVigorApi;

import com.zalvazo.smartwatch.mobile.AppApplication;
import com.zalvazo.smartwatch.mobile.AppTestCase;
import com.zalvazo.smartwatch.mobile.MainActivity;
import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.data.mode.HealthDatas;
import com.zalvazo.smartwatch.mobile.data.mode.SosInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.TaskManager.UploadService;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.stubwatch.StubWatch;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The core service as the app starts it, against the stand-in watch and the stand-in server. */
public class CoreServiceTest extends AppTestCase {
	private final StubWatch mWatch = new StubWatch();

	/**
	 * Formats the current date in the default time zone as yyyy-MM-dd, the day key the
	 * SqliteHelper queries and the server window below take.
	 */
	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * Counts the rows and then closes the cursor, so callers get only the number; inside waitFor
	 * lambdas a new cursor is opened and closed on each poll.
	 */
	private static int rows(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * The activity must be started with the watch before connect is called; tests that need a hook
	 * installed between the two steps, such as the reply messenger, call them separately.
	 */
	private MainActivity startConnected() throws Exception {
		MainActivity main = startWithWatch(mWatch);
		connect(main, mWatch);
		return main;
	}

	@Test
	public void scanFindsTheWatchAndConnectSucceeds() throws Exception {
		MainActivity main = startWithWatch(mWatch);
		// One-element array so the anonymous callback, which can only capture effectively final
		// locals, can hand back the scanned name and MAC.
		final String[] found = new String[1];
		// The scan proxy is installed before StartScanLe so the scan results reach this listener.
		ZalvaZoVigorApi.peekInstance().setZalvaZoBleScanProxy(new ZalvaZoBleDefaultScanEntity(main,
				new ZalvaZoBleScanInterface() {
					public void bleDeviceScaned(String name, String mac, int rssi, byte[] record) {
						found[0] = name + " " + mac;
					}

					public void bleDeviceScanTimeOut() {
					}
				}));
		ZalvaZoVigorApi.peekInstance().StartScanLe();
		// The watch advertises only after scanning has begun, and waitFor polls until the callback
		// has filled found[0].
		mWatch.advertise();
		waitFor(() -> found[0] != null);
		assertEquals(StubWatch.NAME + " " + mWatch.getMac(), found[0]);
		connect(main, mWatch);
		// After connect, the status for the watch's MAC must be 2, and the watch must have
		// received a request for the pair (1, 0x80).
		assertEquals(2, ZalvaZoVigorApi.peekInstance().getConnectionStatusByAddress(mWatch.getMac()));
		assertTrue(mWatch.lastRequest(1, 0x80) != null);
	}

	@Test
	public void healthReadStoresTheRecordsForTheUserAndClearsTheWatch() throws Exception {
		MainActivity main = startConnected();
		login("sync" + System.nanoTime());
		// Seconds rounded down to a whole minute: 1700000123456 ms gives 1700000123 s, then
		// 28333335 minutes, then 1700000100 s.
		long now = System.currentTimeMillis() / 1000 / 60 * 60;
		mWatch.addSportRecord(1, now - 3600, 30, 1500);
		mWatch.addSleepRecord(2, now - 7200, 5);
		mWatch.addHeartRateRecord(now - 600, 75);
		main.findViewById(R.id.sync_button).performClick();
		// A record count of 0 on the watch shows the sync has read and cleared every record, the
		// point at which the local rows are expected to exist.
		waitFor(() -> mWatch.getRecordCount() == 0);
		SqliteHelper db = SqliteHelper.getInstance(main);
		assertEquals(1500f, db.queryTotalValuesFromTable("", SqliteHelper.TABLE_SPORT_NAME, today(), SqliteHelper.SPORT_STEP), 0.1f);
		// The sleep and heart-rate days come from each record's own timestamp, converted from
		// seconds back to milliseconds, because near midnight they can fall on the day before
		// today().
		assertEquals(1, rows(db.querySleepsTable("", 2, new SimpleDateFormat("yyyy-MM-dd").format(new Date((now - 7200) * 1000)))));
		assertEquals(1, rows(db.queryHeartRateTable("", new SimpleDateFormat("yyyy-MM-dd").format(new Date((now - 600) * 1000)))));
	}

	@Test
	public void ringingCallReachesTheWatchWithItsNumber() throws Exception {
		startConnected();
		// The call_notification setting is switched on before the broadcast so the ringing call is
		// expected to reach the watch.
		AppConfig.getInstance(RuntimeEnvironment.getApplication()).setConfigBoolean("call_notification", true);
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "13800138000");
		RuntimeEnvironment.getApplication().sendBroadcast(ringing);
		// Polls until the watch holds a request for the pair (3, 0x10); its cmd1 and its text are
		// then checked.
		waitFor(() -> mWatch.lastRequest(3, 0x10) != null);
		assertEquals(0x80, mWatch.lastRequest(3, 0x10).cmd1);
		assertEquals("13800138000", mWatch.lastRequest(3, 0x10).text());
		// a withheld number comes as an empty one, and the watch still rings
		final int before = mWatch.getRequests().size();
		ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "");
		RuntimeEnvironment.getApplication().sendBroadcast(ringing);
		waitFor(() -> mWatch.getRequests().size() > before);
		assertEquals("", mWatch.lastRequest(3, 0x10).text());
	}

	@Test
	public void watchSosPostsTheLastPositionToTheServer() throws Exception {
		MainActivity main = startConnected();
		login("sos" + System.nanoTime());
		MapLocation location = new MapLocation();
		location.setLatitude(22.54);
		location.setLongitude(114.05);
		location.setTime(System.currentTimeMillis());
		location.setLocationType(LocationType.GPS_LOCATION);
		location.setMapProvider(MapProvider.GAODE_MAP);
		// The position is stored locally before the watch raises SOS; the server entry must carry
		// these coordinates.
		SqliteHelper.getInstance(main).insertLocationValue("", location);
		mWatch.sos();
		final Object[] sos = new Object[1];
		// The SOS reaches the server asynchronously, so the loop asks the server once a second for
		// up to 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (sos[0] == null && System.currentTimeMillis() < end) {
			Thread.sleep(1000);
			// An empty list leaves sos[0] null and the loop asks again.
			AppServerManager.getInstance((AppApplication) main.getApplication()).getSosInfor(new AppServerManager.PostDataCallback() {
				public void PostDataSucc(Object resultObj) {
					if (!((List<?>) resultObj).isEmpty()) {
						sos[0] = ((List<?>) resultObj).get(0);
					}
				}

				public void PostDataError(Object errorObj) {
				}
			});
			waitFor(() -> true);
			Thread.sleep(200);
			waitFor(() -> true);
		}
		// If 20 seconds pass without an entry, sos[0] stays null and the first getter call throws
		// a NullPointerException.
		SosInfo info = (SosInfo) sos[0];
		assertEquals(22.54, info.getLatitude(), 0.0001);
		assertEquals(114.05, info.getLongitude(), 0.0001);
		assertFalse(info.getVoiceUrl().isEmpty());
	}

	@Test
	public void watchVoiceIsDecodedAndHandedToTheRecogniser() throws Exception {
		MainActivity main = startWithWatch(mWatch);
		final List<Object> results = new ArrayList<Object>();
		// The reply messenger is set before connect so a MSG_SEND_AUDIO_RESULT sent once voice
		// arrives lands in results; handleMessage runs on the main looper.
		CoreServiceManager.getInstance(main).setReplyMessenger(new Messenger(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == SmartWatchCoreService.MSG_SEND_AUDIO_RESULT) {
					results.add(msg.obj);
				}
			}
		}));
		connect(main, mWatch);
		// 800 samples of a 440 Hz sine at 8000 samples per second with amplitude 6000: 0.1
		// seconds, 44 full cycles of about 18.2 samples each.
		short[] pcm = new short[800];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (short) (6000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
		}
		mWatch.sendVoice(pcm);
		// each recording is saved under the next number in tmp/
		final File dir = new File(Environment.getExternalStorageDirectory() + "/tmp");
		// Waits until a file in tmp is longer than 1044 bytes, that is over 1000 bytes past a
		// 44-byte WAV header, and a recogniser result has arrived.
		waitFor(() -> {
			boolean saved = false;
			for (File wav : dir.listFiles()) {
				saved |= wav.length() > 44 + 1000;
			}
			return saved && !results.isEmpty();
		});
		// the recogniser heard the decoded speech and understood nothing (an error would carry its description)
		assertEquals("", results.get(0));
	}

	@Test
	public void uploadAlarmSendsUnsentRowsAndMarksThemSent() throws Exception {
		MainActivity main = startConnected();
		login("up" + System.nanoTime());
		SqliteHelper db = SqliteHelper.getInstance(main);
		// One local sport row whose 800 is the step count checked on the server at the end;
		// querySportUploadData lists it as unsent, so the count is 1.
		db.insertSportValue("", System.currentTimeMillis() / 1000, 800, 500f, 20f, 1, 30, 0);
		assertEquals(1, rows(db.querySportUploadData()));

		// Looks through the scheduled alarms for one whose PendingIntent targets UploadService;
		// the last match wins, and upload stays null if none matches.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(android.content.Context.ALARM_SERVICE));
		Intent upload = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(alarm.operation).getSavedIntent();
			if (i.getComponent() != null && i.getComponent().getClassName().equals(UploadService.class.getName())) {
				upload = i;
			}
		}
		// An active, connected Wi-Fi network is set before the service starts, so the service sees
		// a connected network when it runs.
		shadowOf((ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Runs the service directly with the alarm's saved intent instead of waiting for the
		// alarm; startCommand gets flags 0 and start id 1.
		Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
		// No unsent rows left means the service has sent the row and marked it.
		waitFor(() -> rows(db.querySportUploadData()) == 0);
		final Object[] synced = new Object[1];
		// Asks for today's window, with the end time before the start time in argument order and
		// the other two window arguments null.
		AppServerManager.getInstance((AppApplication) main.getApplication()).getServerDatas(null, today() + " 23:59:59",
				null, today() + " 00:00:00", new AppServerManager.PostDataCallback() {
					public void PostDataSucc(Object resultObj) {
						synced[0] = resultObj;
					}

					public void PostDataError(Object errorObj) {
					}
				});
		waitFor(() -> synced[0] != null);
		assertEquals(800, ((HealthDatas) synced[0]).getSports().get(0).getStep());
	}
}

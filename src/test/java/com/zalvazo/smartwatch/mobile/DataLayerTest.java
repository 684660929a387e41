/*
 * Checks the app's data layer under Robolectric, one rule per test. Sqlite rows are kept per user
 * and per local day. AppConfig values outlive its singleton. The step algorithm scales with steps
 * and weight. An HTTP post to a closed port ends as a failed result. The tests reach each part
 * through the app's own singletons, so the user id set on AppServerManager is what the sqlite
 * queries filter by.
 */
package com.zalvazo.smartwatch.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.HttpOperations;
import com.zalvazo.smartwatch.mobile.data.mode.ServerResultInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.alg.SmartWristAlg;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the health jobs rest on: local storage, settings, the step algorithm and the HTTP client. */
public class DataLayerTest extends AppTestCase {

	/**
	 * Closes the cursor after reading its size, so a query can be passed straight in and is never
	 * left open.
	 */
	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void sqliteKeepsRowsPerUserAndDay() {
		AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
		AppServerManager.getInstance(app).setUserId("u1");
		SqliteHelper db = SqliteHelper.getInstance(app);
		// Shifts the UTC instant by the default zone's offset so the same clock reading falls on
		// the queried local day in any zone; at UTC+8 the offset is 28800000 ms, so 28800 s come
		// off.
		long noon = 1700049600L - TimeZone.getDefault().getOffset(1700049600000L) / 1000;
		db.insertSportValue("", noon, 1200, 800f, 40f, 1, 30, 0);
		db.insertSportValue("", noon + 1800, 300, 200f, 10f, 1, 30, 0);
		db.insertSleepValue("", noon + 3600, 0, 0f, 2);
		db.insertHeartRateValue("", noon + 60, 72);

		assertEquals(2, count(db.querySportsTable("", "2023-11-15")));
		// Both sport rows fall on the same day: 1200 + 300 = 1500 steps.
		assertEquals(1500f, db.queryTotalValuesFromTable("", SqliteHelper.TABLE_SPORT_NAME, "2023-11-15", SqliteHelper.SPORT_STEP), 0.01f);
		assertEquals(1, count(db.querySleepsTable("", 2, "2023-11-15")));
		assertEquals(1, count(db.queryHeartRateTable("", "2023-11-15")));
		assertEquals(0, count(db.querySportsTable("", "2023-11-16")));

		// Once the current user changes, the same day's queries return nothing, since every query
		// is limited to the user set here.
		AppServerManager.getInstance(app).setUserId("u2");
		assertEquals(0, count(db.querySportsTable("", "2023-11-15")));
		assertEquals(0f, db.queryTotalValuesFromTable("", SqliteHelper.TABLE_SPORT_NAME, "2023-11-15", SqliteHelper.SPORT_STEP), 0.01f);
		assertEquals(0, count(db.queryHeartRateTable("", "2023-11-15")));
	}

	@Test
	public void appConfigKeepsValuesAcrossInstances() throws Exception {
		AppConfig.getInstance(RuntimeEnvironment.getApplication()).setConfig(AppConfig.CONF_LANUAGE, "English");
		// Clearing the static instance makes getInstance build a new AppConfig, so the read below
		// must come from storage, not memory.
		Field f = AppConfig.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		assertEquals("English", AppConfig.getInstance(RuntimeEnvironment.getApplication()).getConfig(AppConfig.CONF_LANUAGE));
	}

	@Test
	public void stepAlgorithmGrowsWithStepsAndWeight() {
		SmartWristAlg alg = SmartWristAlg.getInstance(RuntimeEnvironment.getApplication());
		alg.StepToUserInfo(5000, 1.70f, 60f);
		float distance = alg.getDistance();
		float calorie = alg.getCalorie();
		// For 5000 steps, a distance between 2500 and 5000 means a stride between 0.5 and 1 m.
		assertTrue(distance > 2500 && distance < 5000);
		alg.StepToUserInfo(10000, 1.70f, 60f);
		assertTrue(alg.getDistance() > distance * 1.9f);
		assertTrue(alg.getCalorie() > calorie * 1.9f);
		alg.StepToUserInfo(10000, 1.70f, 90f);
		// At 90 kg the calories must pass 2.5 times the 5000-step value, more than the steps alone
		// raised them.
		assertTrue(alg.getCalorie() > calorie * 2.5f);
	}

	@Test
	public void httpFailureIsAFailedResult() throws Exception {
		// Port 0 takes a free port, and closing the socket leaves nothing listening there, so the
		// post cannot connect and must report failure instead of throwing.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		ServerResultInfo result = HttpOperations._post((AppApplication) RuntimeEnvironment.getApplication(),
				"http://127.0.0.1:" + port + "/Vigor/userController/login", "test", new HashMap<String, Object>(), null,
				true, false);
		assertFalse(result.isResultSucc());
	}
}

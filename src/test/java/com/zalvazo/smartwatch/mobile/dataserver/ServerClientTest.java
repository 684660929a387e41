/*
 * Checks server behaviour the screens rely on by calling AppServerManager the way the app does and
 * waiting on its callbacks. Each test registers fresh users through register, with names built
 * from System.nanoTime and the static counter sCount, all sharing the password PWD. A Call lambda
 * wraps one client call: call runs it and waits until either callback fires, and ok also turns a
 * refusal into an AssertionError. isLogining and getUserId follow the last successful login, so
 * the order of logIn and the calls that follow decides which user they act for.
 */
package com.zalvazo.smartwatch.mobile.dataserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvazo.smartwatch.mobile.AppApplication;
import com.zalvazo.smartwatch.mobile.AppTestCase;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.DataCentreList;
import com.zalvazo.smartwatch.mobile.data.mode.FriendInfo;
import com.zalvazo.smartwatch.mobile.data.mode.FriendsList;
import com.zalvazo.smartwatch.mobile.data.mode.HealthDatas;
import com.zalvazo.smartwatch.mobile.data.mode.RaceInfo;
import com.zalvazo.smartwatch.mobile.data.mode.RaceMemberInfo;
import com.zalvazo.smartwatch.mobile.data.mode.RacesMemberList;
import com.zalvazo.smartwatch.mobile.data.mode.ReplyInfo;
import com.zalvazo.smartwatch.mobile.data.mode.ReplyInfoList;
import com.zalvazo.smartwatch.mobile.data.mode.ServerResultInfo;
import com.zalvazo.smartwatch.mobile.data.mode.SportInfo;
import com.zalvazo.smartwatch.mobile.data.mode.UserInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager.PostDataCallback;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The server rules the screens rest on, through the app's own client against the stand-in server. */
public class ServerClientTest extends AppTestCase {

	/**
	 * One password for every account lets logIn work from the UserInfo alone.
	 */
	private static final String PWD = "secret1";
	/**
	 * One hour in milliseconds.
	 */
	private static final long HOUR = 3600 * 1000L;
	/**
	 * Rises on each register call, so two registrations within one nanoTime tick still get
	 * different names.
	 */
	private static int sCount;

	/**
	 * A client call that takes only the callback; the lambda supplies the other arguments.
	 */
	private interface Call {
		void run(PostDataCallback cb);
	}

	private static AppServerManager asm() {
		return AppServerManager.getInstance((AppApplication) RuntimeEnvironment.getApplication());
	}

	/** Runs one client call and waits for its callback: {true, result} or {false, error}. */
	private static Object[] call(Call c) throws Exception {
		// out[0] stays null until a callback runs, and waitFor waits on exactly that.
		final Object[] out = new Object[2];
		c.run(new PostDataCallback() {
			public void PostDataSucc(Object o) {
				out[0] = true;
				out[1] = o;
			}

			public void PostDataError(Object o) {
				out[0] = false;
				out[1] = o;
			}
		});
		waitFor(() -> out[0] != null);
		return out;
	}

	/**
	 * Unboxes the success flag; a refusal becomes an AssertionError with the error object in its
	 * message.
	 */
	private static Object ok(Call c) throws Exception {
		Object[] r = call(c);
		if (!(Boolean) r[0]) {
			throw new AssertionError("refused: " + r[1]);
		}
		return r[1];
	}

	private static UserInfo register() throws Exception {
		String name = "sc" + System.nanoTime() + "_" + (++sCount);
		return (UserInfo) ok(cb -> asm().userRegister(name, PWD, name + "@example.org", "test", cb));
	}

	private static void logIn(UserInfo u) throws Exception {
		ok(cb -> asm().userLogin(u.getUserName(), PWD, cb));
	}

	/**
	 * Distance and calories scale with steps at 0.0007 and 0.04 per step, so 1200 steps give 0.84
	 * and 48; the tests using this assert only the step count.
	 */
	private static void sport(String uid, long ms, int steps) throws Exception {
		SportInfo s = new SportInfo();
		s.setUid(uid);
		s.setStep(steps);
		s.setDistance(steps * 0.0007f);
		s.setCalorie(steps * 0.04f);
		s.setEndtime(ms);
		s.setModel(1);
		ok(cb -> asm().submitSportsHealthInformation(cb, Collections.singletonList(s)));
	}

	/**
	 * Formats epoch milliseconds with the given pattern in the default time zone, so expected
	 * times are built the same way on each side.
	 */
	private static String time(long ms, String pattern) {
		return new SimpleDateFormat(pattern).format(ms);
	}

	@Test
	public void registerThenLogInAndWrongPasswordIsRefused() throws Exception {
		UserInfo u = register();
		assertTrue(u.getId() != null && !u.getId().isEmpty());

		// A password with one extra character must come back through PostDataError with a
		// ServerResultInfo whose isResultSucc is false, and must leave the client logged out.
		Object[] bad = call(cb -> asm().userLogin(u.getUserName(), PWD + "x", cb));
		assertFalse((Boolean) bad[0]);
		assertFalse(((ServerResultInfo) bad[1]).isResultSucc());
		assertFalse(asm().isLogining());

		UserInfo in = (UserInfo) ok(cb -> asm().userLogin(u.getUserName(), PWD, cb));
		assertEquals(u.getId(), in.getId());
		assertEquals(u.getUserName(), in.getUserName());
		assertTrue(asm().isLogining());
		assertEquals(u.getId(), asm().getUserId());
	}

	@Test
	public void profileEditStoresTheAvatarAtAFetchableUrl() throws Exception {
		UserInfo u = register();
		logIn(u);
		byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8"
				+ "BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
		// The fixed image bytes go to a temp file that is deleted when the JVM exits, and that
		// file is sent with the edited profile.
		File file = File.createTempFile("avatar", ".png");
		file.deleteOnExit();
		Files.write(file.toPath(), png);
		u.setHeight(172);
		u.setWeight(65);
		u.setBornDate("1990/5/17");

		UserInfo edited = (UserInfo) ok(cb -> asm().updateUserInfo(u, file, cb));
		assertEquals(172f, edited.getHeight(), 0.01f);
		assertEquals("1990/5/17", edited.getBornDate());
		String icon = edited.getHeadIcon();
		// The head icon must be an http URL, which is then fetched directly and must serve the
		// same bytes as image/png with status 200.
		assertTrue(icon, icon != null && icon.startsWith("http"));

		HttpURLConnection conn = (HttpURLConnection) new URL(icon).openConnection();
		assertEquals(200, conn.getResponseCode());
		assertEquals("image/png", conn.getContentType());
		try (InputStream in = conn.getInputStream()) {
			assertArrayEquals(png, in.readAllBytes());
		}
	}

	@Test
	public void followedFriendsAreRankedByTodaysSteps() throws Exception {
		UserInfo me = register();
		UserInfo friend = register();
		long now = System.currentTimeMillis();
		sport(me.getId(), now, 1200);
		sport(friend.getId(), now, 3400);
		logIn(me);
		// Only me follows friend.
		ok(cb -> asm().friendAttention(true, friend.getId(), cb));

		// As RankingFragment asks: the first page, Sort "Sport", the day shown.
		FriendsList list = (FriendsList) ok(cb -> asm().getFollowFriends(cb, AppServerManager.WRIST_FOLLOW_FRIENDS_PATH,
				"Sport", time(now, "yyyy-MM-dd")));
		// Ranked by today's steps, highest first, with the caller included: friend's 3400 before
		// me's 1200; an empty next pager means no further page.
		List<FriendInfo> f = list.getFriends();
		assertEquals(2, f.size());
		assertEquals(friend.getId(), f.get(0).getUid());
		assertEquals(3400, f.get(0).getTotayStep());
		assertEquals(me.getId(), f.get(1).getUid());
		assertEquals(1200, f.get(1).getTotayStep());
		assertEquals("", list.getNextPager());
	}

	@Test
	public void pagedListEndsWithAnEmptyNext() throws Exception {
		UserInfo me = register();
		UserInfo b = register();
		UserInfo c = register();
		logIn(me);
		ok(cb -> asm().friendAttention(true, b.getId(), cb));
		ok(cb -> asm().friendAttention(true, c.getId(), cb));
		// A page size of 2 with three entries (me, b and c) gives two pages, two entries then one;
		// the finally block sets it to 10 again so later tests see full pages.
		server().getStore().setPageSize(2);
		try {
			Set<String> seen = new HashSet<>();
			int pages = 0;
			String url = AppServerManager.WRIST_FOLLOW_FRIENDS_PATH;
			String next;
			do {
				// A new effectively final copy on each pass, since the lambda can't capture the
				// reassigned url.
				String page = url;
				FriendsList list = (FriendsList) ok(cb -> asm().getFollowFriends(cb, page, "Sport", null));
				for (FriendInfo fi : list.getFriends()) {
					assertTrue("twice: " + fi.getUid(), seen.add(fi.getUid()));
				}
				next = list.getNextPager();
				url = next;
				pages++;
			} while (next != null && !next.isEmpty() && pages < 5);
			assertEquals(2, pages);
			assertEquals("", next);
			// seen.add returning false catches an entry returned on two pages; together the pages
			// must hold exactly the three users.
			assertEquals(new HashSet<>(List.of(me.getId(), b.getId(), c.getId())), seen);
		} finally {
			server().getStore().setPageSize(10);
		}
	}

	@Test
	public void joinedRaceRanksBothMembersBySteps() throws Exception {
		UserInfo creator = register();
		UserInfo runner = register();
		long now = System.currentTimeMillis();
		logIn(creator);
		RaceInfo race = new RaceInfo();
		race.setCreateUid(creator.getId());
		race.setGoalStep(10000);
		// The race runs from one hour before now to three hours after, so the sport rows posted
		// one minute and half a minute ago fall inside it.
		race.setStartTime(time(now - HOUR, TimeUtils.FORMAT_DATE_TIME));
		race.setStopTime(time(now + 3 * HOUR, TimeUtils.FORMAT_DATE_TIME));
		race.setDes("lunch run");
		// The race is created while creator is logged in, and the returned RaceInfo carries the
		// race id the server assigned.
		String raceId = ((RaceInfo) ok(cb -> asm().establishOrUpdateRace(race, cb))).getRaceId();
		assertTrue(raceId != null && !raceId.isEmpty());

		logIn(runner);
		// Sent after the login has switched to runner, so the action is made as runner.
		ok(cb -> asm().raceAction(1, raceId, cb)); // RaceAboutFragment's "JOIN"
		sport(creator.getId(), now - 60000, 800);
		sport(runner.getId(), now - 30000, 2500);

		List<RaceMemberInfo> rank = ((RacesMemberList) ok(
				cb -> asm().getRaceRankingLists(raceId, AppServerManager.WRIST_RACE_RANKING_LIST_PATH, cb))).getRaces();
		// Ranked by steps, highest first: runner with 2500, then creator with 800; the creator is
		// listed without ever sending the join action.
		assertEquals(2, rank.size());
		assertEquals(runner.getId(), rank.get(0).getUserId());
		assertEquals(2500, rank.get(0).getStep());
		assertEquals(creator.getId(), rank.get(1).getUserId());
		assertEquals(800, rank.get(1).getStep());
	}

	@Test
	public void dataCentreReplyListsUnderItsCard() throws Exception {
		UserInfo owner = register();
		UserInfo friend = register();
		// The card comes from owner's sport row; friend then reads owner's cards while logged in
		// as friend.
		sport(owner.getId(), System.currentTimeMillis(), 4321);
		logIn(friend);
		DataCentreList cards = (DataCentreList) ok(
				cb -> asm().getUserDataCentre(cb, AppServerManager.WRIST_USER_DATA_CENTRE_PATH, owner.getId()));
		assertEquals(1, cards.getDatas().size());
		String cardId = cards.getDatas().get(0).getId();
		assertEquals(4321, cards.getDatas().get(0).getStep());

		// Arguments are the replying user, the card id and the card owner, in that order; the
		// checks below confirm each lands in its own field.
		ok(cb -> asm().submitReplys(cb, friend.getId(), cardId, owner.getId(), "Nice walk"));

		ReplyInfoList replies = (ReplyInfoList) ok(
				cb -> asm().getReplyInfos(cb, AppServerManager.WRIST_USER_DATA_CENTRE_REPLYS_PATH, cardId));
		assertEquals(1, replies.getDatas().size());
		ReplyInfo r = replies.getDatas().get(0);
		assertEquals("Nice walk", r.getMessage());
		assertEquals(cardId, r.getDataCentreId());
		assertEquals(friend.getId(), r.getReplyUid());
		assertEquals(owner.getId(), r.getUid());
	}

	@Test
	public void uploadedSportRowsComeBackThroughSync() throws Exception {
		UserInfo u = register();
		logIn(u);
		// Now truncated to whole seconds and moved two hours back; t2 is one hour later, so both
		// rows lie in the past in that order.
		long t1 = System.currentTimeMillis() / 1000 * 1000 - 2 * HOUR;
		long t2 = t1 + HOUR;
		SportInfo a = new SportInfo();
		a.setUid(u.getId());
		a.setStep(1500);
		a.setDistance(1.05f);
		a.setCalorie(60.5f);
		a.setEndtime(t1);
		a.setModel(1);
		SportInfo b = new SportInfo();
		b.setUid(u.getId());
		b.setStep(700);
		b.setEndtime(t2);
		b.setModel(2);
		List<SportInfo> rows = new ArrayList<>(List.of(a, b));
		ok(cb -> asm().submitSportsHealthInformation(cb, rows));

		// The window UserDataUpgrade asks for.
		String now = TimeUtils.getCurrentTime();
		// Arguments in the order UserDataUpgrade uses: now three times, then getSpecifyDatas(31,
		// FORMAT_DATE_TIME) last; both rows, two hours and one hour old, must come back.
		HealthDatas got = (HealthDatas) ok(cb -> asm().getServerDatas(now, now, now,
				TimeUtils.getSpecifyDatas(31, TimeUtils.FORMAT_DATE_TIME), cb));
		List<SportInfo> s = got.getSports();
		// Rows come back in the order they were sent, with step, distance, calorie and model
		// unchanged and the end time returned as a formatted sport time.
		assertEquals(2, s.size());
		assertEquals(u.getId(), s.get(0).getUid());
		assertEquals(1500, s.get(0).getStep());
		assertEquals(1.05, s.get(0).getDistance(), 1e-9);
		assertEquals(60.5, s.get(0).getCalorie(), 1e-9);
		assertEquals(1, s.get(0).getModel());
		assertEquals(time(t1, TimeUtils.FORMAT_DATE_TIME), s.get(0).getSportTime());
		assertEquals(700, s.get(1).getStep());
		assertEquals(2, s.get(1).getModel());
		assertEquals(time(t2, TimeUtils.FORMAT_DATE_TIME), s.get(1).getSportTime());
	}
}

// Stand-in for the app's server (which can't be had): the endpoints and the in-memory state behind them. Every
// reply is computed from what clients sent before; the envelope is {"code","msg","success","obj"}, with "obj" a
// JSON-encoded string for the endpoints the app parses with parseResultInfo, and an object for the list endpoints.
package com.zalvazo.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvazo.stubserver.StubModel.Card;
import com.zalvazo.stubserver.StubModel.Comment;
import com.zalvazo.stubserver.StubModel.Group;
import com.zalvazo.stubserver.StubModel.Heart;
import com.zalvazo.stubserver.StubModel.Msg;
import com.zalvazo.stubserver.StubModel.Race;
import com.zalvazo.stubserver.StubModel.Sleep;
import com.zalvazo.stubserver.StubModel.Sos;
import com.zalvazo.stubserver.StubModel.Sport;
import com.zalvazo.stubserver.StubModel.StoredFile;
import com.zalvazo.stubserver.StubModel.Update;
import com.zalvazo.stubserver.StubModel.User;
import com.zalvazo.stubserver.StubServer.Reply;
import com.zalvazo.stubserver.StubServer.Request;
import com.zalvazo.stubserver.StubServer.Upload;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.zalvazo.stubserver.StubModel.day;
import static com.zalvazo.stubserver.StubModel.empty;
import static com.zalvazo.stubserver.StubModel.format;
import static com.zalvazo.stubserver.StubModel.now;
import static com.zalvazo.stubserver.StubModel.num;
import static com.zalvazo.stubserver.StubModel.parse;
import static com.zalvazo.stubserver.StubModel.round2;
import static com.zalvazo.stubserver.StubModel.str;
import static com.zalvazo.stubserver.StubModel.toDouble;
import static com.zalvazo.stubserver.StubModel.toInt;

public final class StubStore {

	private static final String TAG = "StubStore";
	private static final long DAY_MS = 24L * 3600 * 1000;
	private static final int SLEEP_ROW_SECONDS = 300;

	private final String mBase;
	private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
	private int mPageSize = 10;
	private double mNearbyKm = 100;
	private int mNextId = 10000;

	private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
	private final Map<String, Sport> mSports = new LinkedHashMap<String, Sport>();
	private final Map<String, Sleep> mSleeps = new LinkedHashMap<String, Sleep>();
	private final List<Heart> mHearts = new ArrayList<Heart>();
	private final Map<String, Card> mCards = new LinkedHashMap<String, Card>();
	private final Map<String, Card> mCardsById = new HashMap<String, Card>();
	private final List<Comment> mCardComments = new ArrayList<Comment>();
	private final List<Comment> mTopicComments = new ArrayList<Comment>();
	private final Map<String, Group> mGroups = new LinkedHashMap<String, Group>();
	private final Map<String, Race> mRaces = new LinkedHashMap<String, Race>();
	private final Map<String, Sos> mSos = new HashMap<String, Sos>();
	private final List<Msg> mMsgs = new ArrayList<Msg>();
	private final Map<String, StoredFile> mFiles = new HashMap<String, StoredFile>();
	private final List<String[]> mFeedbacks = new ArrayList<String[]>();
	private final List<String> mCrashLogs = new ArrayList<String>();
	private final Map<String, String[]> mPushBindings = new HashMap<String, String[]>();
	private final Map<String, List<String>> mPushes = new HashMap<String, List<String>>();
	private final Map<String, Update> mUpdates = new HashMap<String, Update>();

	StubStore(String base) {
		mBase = base;
	}

	// ---- settings and views for tests ----

	public synchronized void setPageSize(int size) {
		mPageSize = Math.max(1, size);
	}

	public synchronized void setNearbyRadiusKm(double km) {
		mNearbyKm = km;
	}

	/** The id of a registered user name, or null. */
	public synchronized String userId(String userName) {
		User u = byName(userName);
		return u == null ? null : u.id;
	}

	/** Feedback rows as {id, userId, contactWay, message}. */
	public synchronized List<String[]> feedbacks() {
		return new ArrayList<String[]>(mFeedbacks);
	}

	/** The push binding {AppId, BaiduUserId, BaiduChannelId} a user's app sent, or null. */
	public synchronized String[] pushBinding(String uid) {
		return mPushBindings.get(uid);
	}

	/** URLs of the crash logs uploaded (their bytes via fileBytes). */
	public synchronized List<String> crashLogs() {
		return new ArrayList<String>(mCrashLogs);
	}

	/** A user's heart rates as "time bpm", in the order they came. */
	public synchronized List<String> heartRates(String uid) {
		List<String> l = new ArrayList<String>();
		for (Heart h : mHearts) {
			if (h.uid.equals(uid)) {
				l.add(h.time + " " + h.bpm);
			}
		}
		return l;
	}

	/** A user's last known position {latitude, longitude}, or null. */
	public synchronized double[] position(String uid) {
		User u = user(uid);
		return u == null || !u.hasPos ? null : new double[] { u.lat, u.lng };
	}

	/** Bytes of a file this server serves (by URL or name), or null. */
	public synchronized byte[] fileBytes(String url) {
		StoredFile f = mFiles.get(url.substring(url.lastIndexOf('/') + 1));
		return f == null ? null : f.data;
	}

	synchronized List<String> takePushes(String uid) {
		List<String> l = mPushes.remove(uid);
		return l == null ? new ArrayList<String>() : l;
	}

	synchronized String publishUpdate(int type, String deviceType, int versionCode, String version, String describe,
			byte[] data, String ext) {
		Update u = new Update();
		u.deviceType = deviceType;
		u.versionCode = versionCode;
		u.version = version;
		u.describe = describe;
		Upload up = new Upload();
		up.fileName = "update-" + type + "-" + versionCode + ext;
		up.contentType = "application/octet-stream";
		up.data = data;
		u.downPath = storeFile(up);
		mUpdates.put(type + "|" + (deviceType == null ? "*" : deviceType), u);
		return u.downPath;
	}

	// ---- replies ----

	Reply ok(JsonElement obj) {
		JsonObject o = envelope(0, "ok", true);
		if (obj != null) {
			o.add("obj", obj);
		}
		return json(200, o);
	}

	/** For the endpoints parsed with parseResultInfo: "obj" is a string. */
	Reply okString(String obj) {
		JsonObject o = envelope(0, "ok", true);
		o.addProperty("obj", obj);
		return json(200, o);
	}

	Reply fail(String msg) {
		return fail(200, msg);
	}

	Reply fail(int status, String msg) {
		return json(status, envelope(status == 200 ? 1 : status, msg, false));
	}

	private JsonObject envelope(int code, String msg, boolean success) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("msg", msg);
		o.addProperty("success", success);
		return o;
	}

	private Reply json(int status, JsonElement e) {
		return new Reply(status, "application/json;charset=UTF-8", mGson.toJson(e).getBytes(StandardCharsets.UTF_8));
	}

	// ---- dispatch ----

	synchronized Reply handle(Request r) {
		if (r.route.startsWith("files/")) {
			StoredFile f = mFiles.get(r.route.substring(6));
			return f == null ? fail(404, "no such file") : new Reply(200, f.contentType, f.data);
		}
		switch (r.route) {
		case "userController/reg": return register(r);
		case "userController/login": return login(r);
		case "userController/edit": return edit(r);
		case "userController/headIcon": return headIcon(r);
		case "feedBack/clientFeedBack": return feedback(r);
		case "tipsController/SportTips": return tips(r, false);
		case "tipsController/SleepTips": return tips(r, true);
		case "upgrate/checkUpdate": return checkUpdate(r);
		case "sportsController/upsport": return upload(r, "gson", 0);
		case "sleepController/upsleep": return upload(r, "gson", 1);
		case "friendGroupController/UploadLocate": return upload(r, "locateJson", 2);
		case "heartRateController/upheartrate": return upload(r, "heart", 3);
		case "friendGroupController/getMyFriend": return myFriends(r);
		case "myFriendsController/SearchFriend": return searchFriend(r);
		case "locateController/getNearby": return nearby(r);
		case "locateController/uploadLocateImg": return routeImage(r);
		case "myFriendsController/Attention": return attention(r, true);
		case "myFriendsController/RemoveAttention": return attention(r, false);
		case "messageController/getDataCenter": return dataCentre(r);
		case "messageController/getDataCenterReplyUser": return cardRepliers(r);
		case "messageController/getReplayDataCenter": return comments(r, false);
		case "messageController/replayDataCenter": return comment(r, false);
		case "friendGroupController/MyGroup": return groups(r, 0);
		case "friendGroupController/SearchGroup": return groups(r, 1);
		case "friendGroupController/RecommendGroup": return groups(r, 2);
		case "friendGroupController/addOrUpdate": return groupEdit(r);
		case "friendGroupController/joinGroup": return groupJoin(r, true);
		case "friendGroupController/leaveGroup": return groupJoin(r, false);
		case "friendGroupController/GroupMember": return groupMembers(r);
		case "friendGroupController/GroupInfo": return groupFeed(r);
		case "friendGroupController/GroupReplayMessage": return comments(r, true);
		case "friendGroupController/ReplyGroupMessage": return comment(r, true);
		case "sosController/sendSOS": return sendSos(r);
		case "sosController/getSOS": return getSos(r);
		case "sosController/getMessage": return messages(r);
		case "pushController/baiduPushUser": return bindPush(r);
		case "userController/getsync": return sync(r, false);
		case "userController/getsyncCount": return sync(r, true);
		case "orderRunController/createRun": return createRace(r);
		case "orderRunController/sendInvitation": return invite(r);
		case "orderRunController/MyOrderRuning": return races(r, 0);
		case "orderRunController/AdviseOrderRun": return races(r, 1);
		case "orderRunController/HistoryOrderRun": return races(r, 2);
		case "orderRunController/RanklistOrderRun": return raceRanking(r);
		case "orderRunController/joinOrderRun": return raceAction(r, 1);
		case "orderRunController/leaveOrderRun": return raceAction(r, 2);
		case "orderRunController/CancelOrderRun": return raceAction(r, 3);
		case "errorLog/upload": return crashLog(r);
		case "sportsController/dataCenterStat": return stats(r);
		default: return fail(404, "no such path: " + r.route);
		}
	}

	// ---- accounts ----

	private Reply register(Request r) {
		String name = r.p("userName");
		String pwd = r.p("pwd");
		if (empty(name) || empty(pwd)) {
			return fail("userName and pwd are required");
		}
		if (byName(name.trim()) != null) {
			return fail("user name already registered");
		}
		User u = new User();
		u.id = newId();
		u.userName = name.trim();
		u.pwd = pwd;
		u.email = empty(r.p("email")) ? "" : r.p("email").trim();
		u.comeFrom = r.p("comeFrom");
		setPos(u, toDouble(r.p("latitude"), 0), toDouble(r.p("longitude"), 0), System.currentTimeMillis());
		mUsers.put(u.id, u);
		return okString(userJson(u));
	}

	private Reply login(Request r) {
		String account = r.p("userName");
		User u = byName(account);
		if (u == null && !empty(account)) {
			for (User x : mUsers.values()) {
				if (account.trim().equalsIgnoreCase(x.email)) {
					u = x;
				}
			}
		}
		if (u == null || !u.pwd.equals(r.p("pwd"))) {
			return fail("wrong user name or password");
		}
		return okString(userJson(u));
	}

	private Reply edit(Request r) {
		User u = user(r.p("id"));
		if (u == null) {
			return fail("no such user");
		}
		if (!empty(r.p("height"))) {
			u.height = (float) toDouble(r.p("height"), u.height);
		}
		if (!empty(r.p("weight"))) {
			u.weight = (float) toDouble(r.p("weight"), u.weight);
		}
		if (!empty(r.p("sex"))) {
			u.sex = toInt(r.p("sex"), u.sex);
		}
		if (!empty(r.p("bornDate"))) {
			u.bornDate = r.p("bornDate");
		}
		if (!empty(r.p("ftbId"))) {
			u.ftbId = r.p("ftbId");
		}
		Upload f = r.files.get("file");
		if (f != null) {
			u.headIcon = storeFile(f);
		} else if (!empty(r.p("headIcon"))) {
			u.headIcon = r.p("headIcon");
		}
		return okString(userJson(u));
	}

	private Reply headIcon(Request r) {
		User u = user(r.p("id"));
		Upload f = r.files.get("file");
		if (u == null || f == null) {
			return fail(u == null ? "no such user" : "file is required");
		}
		u.headIcon = storeFile(f);
		return okString(u.headIcon);
	}

	private Reply feedback(Request r) {
		if (empty(r.p("Message"))) {
			return fail("Message is required");
		}
		String id = newId();
		mFeedbacks.add(new String[] { id, r.p("id"), r.p("ContactWay"), r.p("Message") });
		return okString(id);
	}

	private String userJson(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("id", u.id);
		o.addProperty("email", u.email);
		o.addProperty("userName", u.userName);
		o.addProperty("height", u.height);
		o.addProperty("weight", u.weight);
		o.addProperty("sex", u.sex);
		if (u.headIcon.length() > 0) {
			o.addProperty("headIcon", u.headIcon);
		}
		if (u.bornDate != null) {
			o.addProperty("bornDate", u.bornDate);
		}
		if (u.ftbId != null) {
			o.addProperty("ftbId", u.ftbId);
		}
		return mGson.toJson(o);
	}

	// ---- tips (plain GET, no envelope) and updates ----

	/** Tips from the user's own data: today (or last night) against the average of the 7 days before. */
	private Reply tips(Request r, boolean sleep) {
		User u = user(r.p("id"));
		if (u == null) {
			JsonObject err = new JsonObject();
			JsonObject in = new JsonObject();
			in.addProperty("ZalvaZo_Code", 404);
			in.addProperty("ZalvaZo_ErrorInfo", "no such user");
			err.add("ZalvaZo_Error", in);
			return json(404, err);
		}
		long today = parse(today());
		int avg = 0;
		for (int i = 1; i <= 7; i++) {
			avg += sleep ? sleepSecs(u.id, day(today - i * DAY_MS))[0] : (int) sportSum(u.id, today - i * DAY_MS, today - (i - 1) * DAY_MS)[0];
		}
		avg /= 7;
		JsonArray tips = new JsonArray();
		int now;
		if (sleep) {
			int[] s = sleepSecs(u.id, day(today));
			now = s[0];
			tips.add("Last night: " + hm(s[0]) + " of sleep, " + hm(s[1]) + " deep, " + hm(s[2]) + " light.");
		} else {
			double[] d = sportSum(u.id, today, today + DAY_MS);
			now = (int) d[0];
			tips.add("Today: " + now + " steps, " + round2(d[1]) + " km, " + round2(d[2]) + " kcal.");
		}
		tips.add("Average over the 7 days before: " + (sleep ? hm(avg) : avg + " steps") + " a day.");
		JsonArray advise = new JsonArray();
		advise.add((now < avg ? "Below" : "At or above") + " your average by " + (sleep ? hm(Math.abs(avg - now)) : Math.abs(avg - now) + " steps") + ".");
		JsonObject o = new JsonObject();
		o.add("Tips", tips);
		JsonObject a = new JsonObject();
		a.add("Content", advise);
		a.addProperty("PrevPage", "");
		a.addProperty("NextPage", "");
		a.addProperty("PageCount", 1);
		o.add("Advise", a);
		return json(200, o);
	}

	private static String hm(int secs) {
		return (secs / 3600) + "h" + (secs % 3600 / 60) + "'";
	}

	private Reply checkUpdate(Request r) {
		int type = toInt(r.p("Type"), 5);
		String device = r.p("DeviceType");
		Update u = device == null ? null : mUpdates.get(type + "|" + device);
		if (u == null) {
			u = mUpdates.get(type + "|*");
		}
		if (u == null) {
			return fail("no update published");
		}
		JsonObject o = new JsonObject();
		o.addProperty("versionCode", u.versionCode);
		o.addProperty("version", u.version);
		o.addProperty("upDescribe", u.describe);
		o.addProperty("downPath", u.downPath);
		o.addProperty("upModel", u.deviceType == null ? (device == null ? "" : device) : u.deviceType);
		return okString(mGson.toJson(o));
	}

	// ---- uploads ----

	/** upsport (kind 0), upsleep (1), UploadLocate (2) and upheartrate (3): a JSON array of the app's rows. */
	private Reply upload(Request r, String key, int kind) {
		JsonArray a;
		try {
			a = JsonParser.parseString(r.p(key) == null ? "" : r.p(key)).getAsJsonArray();
		} catch (RuntimeException e) {
			return fail(key + " must be a JSON array");
		}
		int n = 0;
		for (JsonElement e : a) {
			JsonObject o = e.getAsJsonObject();
			String uid = str(o, "uid", "userId", "userID", "UserId");
			long ms = StubModel.rowTime(o, new String[] { "sportTime", "sleepTime", "timeNow", "time" },
					new String[] { "endtime", "endTime", "rateTime", "timeNow" });
			if (user(uid) == null || (ms < 0 && kind != 2)) {
				continue;
			}
			if (kind == 0) {
				Sport s = new Sport();
				s.step = (int) num(o, 0, "step");
				s.distance = num(o, 0, "distance");
				s.calorie = num(o, 0, "calorie", "caloric");
				s.model = (int) num(o, 0, "model", "sportMode");
				s.status = (int) num(o, 0, "status");
				s.uid = uid;
				s.ms = ms;
				s.time = format(ms);
				mSports.put(uid + "|" + ms + "|" + s.model, s);
			} else if (kind == 1) {
				Sleep s = new Sleep();
				s.model = (int) num(o, 0, "model", "sleepMode");
				s.rollover = (int) num(o, 0, "rollover", "turn");
				s.uid = uid;
				s.ms = ms;
				s.time = format(ms);
				mSleeps.put(uid + "|" + ms, s);
			} else if (kind == 2) {
				setPos(user(uid), num(o, 0, "latitude", "Latitude"), num(o, 0, "longitude", "Longitude"),
						ms < 0 ? System.currentTimeMillis() : ms);
			} else {
				Heart h = new Heart();
				h.uid = uid;
				h.ms = ms;
				h.time = format(ms);
				h.bpm = (int) num(o, 0, "BPM", "bpm");
				mHearts.add(h);
			}
			if (kind < 2) {
				card(uid, day(ms), format(ms));
			}
			n++;
		}
		return okString(String.valueOf(n));
	}

	private Reply routeImage(Request r) {
		User u = user(r.p("id"));
		Upload f = r.files.get("file");
		if (u == null || f == null) {
			return fail(u == null ? "no such user" : "file is required");
		}
		long ms = parse(r.p("date") == null || r.p("date").length() < 10 ? null : r.p("date").substring(0, 10));
		String d = day(ms < 0 ? System.currentTimeMillis() : ms);
		Card c = card(u.id, d, d.equals(day(System.currentTimeMillis())) ? now() : d + " 23:59:59");
		c.routeImg = storeFile(f);
		return okString(c.routeImg);
	}

	private Reply crashLog(Request r) {
		Upload f = r.files.get("file");
		if (f == null) {
			return fail("file is required");
		}
		String url = storeFile(f);
		mCrashLogs.add(url);
		JsonObject o = new JsonObject();
		o.addProperty("item", r.p("item"));
		o.addProperty("url", url);
		return ok(o);
	}

	private Reply bindPush(Request r) {
		if (user(r.p("UserId")) == null) {
			return fail("no such user");
		}
		mPushBindings.put(r.p("UserId"), new String[] { r.p("AppId"), r.p("BaiduUserId"), r.p("BaiduChannelId") });
		return ok(null);
	}

	// ---- sync and stats ----

	private Reply sync(Request r, boolean count) {
		User u = user(r.p("id"));
		if (u == null) {
			return fail("no such user");
		}
		long from = Math.max(0, parse(r.p("startsportstime")));
		long to = parse(r.p("endsportstime"));
		to = to < 0 ? Long.MAX_VALUE : to;
		// The sleep window is sent only with the count, and then as now..now: an empty window means the sport one.
		long sFrom = parse(r.p("startsleeptime"));
		long sTo = parse(r.p("endsleeptime"));
		if (sFrom < 0 || sTo <= sFrom) {
			sFrom = from;
			sTo = to;
		}
		JsonArray sports = new JsonArray();
		for (Sport s : sortedSports(u.id)) {
			if (s.ms >= from && s.ms <= to) {
				JsonObject o = new JsonObject();
				o.addProperty("userId", s.uid);
				o.addProperty("calorie", s.calorie);
				o.addProperty("distance", s.distance);
				o.addProperty("endtime", s.time);
				o.addProperty("model", s.model);
				o.addProperty("step", s.step);
				o.addProperty("status", s.status);
				sports.add(o);
			}
		}
		JsonArray sleeps = new JsonArray();
		for (Sleep s : mSleeps.values()) {
			if (s.uid.equals(u.id) && s.ms >= sFrom && s.ms <= sTo) {
				JsonObject o = new JsonObject();
				o.addProperty("userId", s.uid);
				o.addProperty("endtime", s.time);
				o.addProperty("model", s.model);
				o.addProperty("rollover", s.rollover);
				sleeps.add(o);
			}
		}
		JsonObject o = new JsonObject();
		if (count) {
			o.addProperty("sportCount", sports.size());
			o.addProperty("sleepCount", sleeps.size());
		} else {
			o.add("sports", sports);
			o.add("sleep", sleeps);
		}
		return ok(o);
	}

	private Reply stats(Request r) {
		User u = user(r.p("UId"));
		if (u == null) {
			return fail("no such user");
		}
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		String type = r.p("Type");
		if ("ThisWeek".equals(type)) {
			c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		} else if ("ThisMonth".equals(type)) {
			c.set(Calendar.DAY_OF_MONTH, 1);
		} else if ("ALL".equals(type)) {
			c.setTimeInMillis(0);
		} else if (!"SingleDay".equals(type)) {
			return fail("Type must be SingleDay, ThisWeek, ThisMonth or ALL");
		}
		double[] d = sportSum(u.id, c.getTimeInMillis(), Long.MAX_VALUE);
		JsonObject o = new JsonObject();
		o.addProperty("Calorie", round2(d[2]));
		o.addProperty("Distance", round2(d[1]));
		o.addProperty("Step", (long) d[0]);
		return ok(o);
	}

	/** {steps, distance, calorie} of a user's sport rows in [from, to). */
	private double[] sportSum(String uid, long from, long to) {
		double[] d = new double[3];
		for (Sport s : mSports.values()) {
			if (s.uid.equals(uid) && s.ms >= from && s.ms < to) {
				d[0] += s.step;
				d[1] += s.distance;
				d[2] += s.calorie;
			}
		}
		return d;
	}

	/** {all, deep, light} sleep seconds of a day: each sleep row is 5 minutes, mode 1 light, mode 2 deep. */
	private int[] sleepSecs(String uid, String day) {
		int[] d = new int[3];
		for (Sleep s : mSleeps.values()) {
			if (s.uid.equals(uid) && s.time.startsWith(day) && (s.model == 1 || s.model == 2)) {
				d[0] += SLEEP_ROW_SECONDS;
				d[s.model == 2 ? 1 : 2] += SLEEP_ROW_SECONDS;
			}
		}
		return d;
	}

	private List<Sport> sortedSports(String uid) {
		List<Sport> l = new ArrayList<Sport>();
		for (Sport s : mSports.values()) {
			if (s.uid.equals(uid)) {
				l.add(s);
			}
		}
		Collections.sort(l, new Comparator<Sport>() {
			@Override
			public int compare(Sport a, Sport b) {
				return Long.compare(a.ms, b.ms);
			}
		});
		return l;
	}

	// ---- people ----

	private Reply myFriends(Request r) {
		User me = user(r.p("MyUID"));
		if (me == null) {
			return fail("no such user");
		}
		List<User> l = new ArrayList<User>();
		l.add(me);
		for (String id : me.follows) {
			if (user(id) != null) {
				l.add(user(id));
			}
		}
		return ranked(r, l, me, "Sleep".equals(r.p("Sort")));
	}

	private Reply searchFriend(Request r) {
		User me = user(r.p("UId"));
		if (me == null) {
			return fail("no such user");
		}
		String kw = r.p("keywords") == null ? "" : r.p("keywords").trim();
		boolean fuzzy = !"false".equalsIgnoreCase(r.p("FuzzyMatch"));
		JsonArray a = new JsonArray();
		for (User u : mUsers.values()) {
			boolean hit = fuzzy ? u.userName.toLowerCase().contains(kw.toLowerCase())
					|| (kw.length() > 0 && u.email.toLowerCase().contains(kw.toLowerCase())) : u.userName.equalsIgnoreCase(kw);
			if (hit && u != me) {
				a.add(friend(u, me, today(), "FriendUId"));
			}
		}
		return ok(page(r, a, "&keywords=" + enc(kw) + "&FuzzyMatch=" + fuzzy));
	}

	private Reply nearby(Request r) {
		final User me = user(r.p("UserId"));
		if (me == null) {
			return fail("no such user");
		}
		double lat = toDouble(r.p("latitude"), 0);
		double lng = toDouble(r.p("longitude"), 0);
		setPos(me, lat, lng, System.currentTimeMillis());
		if (!me.hasPos) {
			return fail("position unknown");
		}
		List<User> l = new ArrayList<User>();
		for (User u : mUsers.values()) {
			if (u != me && u.hasPos && StubModel.km(me.lat, me.lng, u.lat, u.lng) <= mNearbyKm) {
				l.add(u);
			}
		}
		Collections.sort(l, new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				return Double.compare(StubModel.km(me.lat, me.lng, a.lat, a.lng), StubModel.km(me.lat, me.lng, b.lat, b.lng));
			}
		});
		JsonArray a = new JsonArray();
		for (User u : l) {
			JsonObject o = friend(u, me, today(), "FriendUId");
			// In metres: the app shows it followed by its metre unit (mileage_result).
			o.addProperty("Distance", Math.round(StubModel.km(me.lat, me.lng, u.lat, u.lng) * 1000));
			a.add(o);
		}
		return ok(page(r, a, ""));
	}

	private Reply attention(Request r, boolean follow) {
		User me = user(r.p("MyUId"));
		User other = user(r.p("FriendUId"));
		if (me == null || other == null || me == other) {
			return fail("MyUId and FriendUId must be two users");
		}
		if (follow) {
			me.follows.add(other.id);
		} else if (!me.follows.remove(other.id)) {
			return fail("not following this user");
		}
		return ok(null);
	}

	/** A list ranked by today's (or Day's) steps, or sleep, with the caller's own entry as MyRank. */
	private Reply ranked(Request r, List<User> l, User me, final boolean bySleep) {
		String d = r.p("Day");
		final String day = parse(d) >= 0 ? day(parse(d)) : today();
		final Map<String, Integer> value = new HashMap<String, Integer>();
		for (User u : l) {
			value.put(u.id, bySleep ? sleepSecs(u.id, day)[0] : (int) sportSum(u.id, parse(day), parse(day) + DAY_MS)[0]);
		}
		if (!value.containsKey(me.id)) {
			value.put(me.id, bySleep ? sleepSecs(me.id, day)[0] : (int) sportSum(me.id, parse(day), parse(day) + DAY_MS)[0]);
		}
		Collections.sort(l, new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				int c = value.get(b.id).compareTo(value.get(a.id));
				return c != 0 ? c : a.userName.compareToIgnoreCase(b.userName);
			}
		});
		JsonArray a = new JsonArray();
		int rank = 1;
		for (User u : l) {
			a.add(friend(u, me, day, "FriendUId"));
			if (value.get(u.id) > value.get(me.id)) {
				rank++;
			}
		}
		JsonObject o = page(r, a, "");
		JsonObject mine = friend(me, me, day, "UId");
		mine.addProperty("Rank", l.contains(me) ? l.indexOf(me) + 1 : rank);
		o.add("MyRank", mine);
		return ok(o);
	}

	private JsonObject friend(User u, User viewer, String day, String idKey) {
		JsonObject o = new JsonObject();
		o.addProperty(idKey, u.id);
		o.addProperty("UserName", u.userName);
		o.addProperty("HeadIcon", u.headIcon);
		o.addProperty("TodayStep", (long) sportSum(u.id, parse(day), parse(day) + DAY_MS)[0]);
		o.addProperty("TodaySleep", sleepSecs(u.id, day)[0]);
		o.addProperty("Sex", u.sex);
		if (u.hasPos) {
			o.addProperty("Latitude", String.valueOf(u.lat));
			o.addProperty("Longitude", String.valueOf(u.lng));
		}
		o.addProperty("ISAttention", viewer != null && viewer.follows.contains(u.id));
		return o;
	}

	// ---- data centre and comments ----

	private Reply dataCentre(Request r) {
		User u = user(r.p("UId"));
		if (u == null) {
			return fail("no such user");
		}
		JsonArray a = new JsonArray();
		for (Card c : cardsOf(Collections.singleton(u.id))) {
			a.add(cardJson(c));
		}
		return ok(page(r, a, ""));
	}

	private Reply cardRepliers(Request r) {
		User viewer = user(r.p("UId"));
		String id = r.p("DataCenterId");
		if (!empty(id) && mCardsById.get(id) == null) {
			return fail("no such data centre card");
		}
		Set<String> seen = new LinkedHashSet<String>();
		for (int i = mCardComments.size() - 1; i >= 0; i--) {
			if (mCardComments.get(i).scope.equals(id)) {
				seen.add(mCardComments.get(i).authorUid);
			}
		}
		JsonArray a = new JsonArray();
		for (String uid : seen) {
			a.add(friend(user(uid), viewer, today(), "UID"));
		}
		return ok(page(r, a, ""));
	}

	private Reply comments(Request r, boolean topic) {
		String scope = topic ? r.p("GroupTitleID") : r.p("DataCenterId");
		if (topic ? topicCard(scope) == null : mCardsById.get(scope) == null) {
			return fail(topic ? "no such group topic" : "no such data centre card");
		}
		List<Comment> all = topic ? mTopicComments : mCardComments;
		JsonArray a = new JsonArray();
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).scope.equals(scope)) {
				a.add(commentJson(all.get(i), topic));
			}
		}
		return ok(page(r, a, ""));
	}

	private Reply comment(Request r, boolean topic) {
		String scope = topic ? r.p("GroupTitleId") : r.p("DataCenterId");
		Card card = topic ? topicCard(scope) : mCardsById.get(scope);
		User author = user(r.p("ReplyUId"));
		if (card == null || author == null || empty(r.p("MessageContent"))) {
			return fail(card == null ? "no such card or topic" : author == null ? "no such user" : "MessageContent is required");
		}
		Comment c = new Comment();
		c.id = newId();
		c.scope = scope;
		c.authorUid = author.id;
		c.toUid = user(r.p("UId")) != null ? r.p("UId") : card.uid;
		c.content = r.p("MessageContent");
		c.time = parse(r.p("MessageTime")) >= 0 ? format(parse(r.p("MessageTime"))) : now();
		(topic ? mTopicComments : mCardComments).add(c);
		Set<String> to = new LinkedHashSet<String>();
		to.add(card.uid);
		to.add(c.toUid);
		to.remove(author.id);
		for (String uid : to) {
			JsonObject p = new JsonObject();
			p.addProperty("DataCenterID", card.id);
			p.addProperty("ReplyUserId", author.id);
			p.addProperty("ReplyIcon", author.headIcon);
			p.addProperty("ReplyUserName", author.userName);
			p.addProperty("AcceptUId", c.toUid);
			p.addProperty("AcceptUserName", user(c.toUid).userName);
			p.addProperty("ReplyContent", c.content);
			if (topic) {
				p.addProperty("GroupID", scope.substring(0, scope.indexOf('_')));
				p.addProperty("GroupTitleID", scope);
			}
			push(uid, topic ? "ReplyGroupMessage" : "ReplyDataCenter", p);
		}
		return ok(commentJson(c, topic));
	}

	/** Topic ids are groupId_cardId; the card must belong to a member of a live group. */
	private Card topicCard(String id) {
		int us = id == null ? -1 : id.indexOf('_');
		if (us < 0) {
			return null;
		}
		Group g = mGroups.get(id.substring(0, us));
		Card c = mCardsById.get(id.substring(us + 1));
		return g == null || c == null ? null : c;
	}

	private JsonObject commentJson(Comment c, boolean topic) {
		User a = user(c.authorUid);
		User to = user(c.toUid);
		JsonObject o = new JsonObject();
		o.addProperty("iD", c.id);
		o.addProperty(topic ? "groupTitleId" : "dataCenterId", c.scope);
		o.addProperty("messageContent", c.content);
		o.addProperty("replyUId", a.id);
		o.addProperty("replyUserName", a.userName);
		o.addProperty("replyUserIcon", a.headIcon);
		o.addProperty("uId", to.id);
		o.addProperty("userName", to.userName);
		o.addProperty("messageTime", c.time);
		return o;
	}

	private Card card(String uid, String day, String time) {
		Card c = mCards.get(uid + "|" + day);
		if (c == null) {
			c = new Card();
			c.id = newId();
			c.uid = uid;
			c.day = day;
			mCards.put(uid + "|" + day, c);
			mCardsById.put(c.id, c);
		}
		if (time != null && (c.time == null || time.compareTo(c.time) > 0)) {
			c.time = time;
		}
		return c;
	}

	/** Cards of the users, newest first. */
	private List<Card> cardsOf(Set<String> uids) {
		List<Card> l = new ArrayList<Card>();
		for (Card c : mCards.values()) {
			if (uids.contains(c.uid)) {
				l.add(c);
			}
		}
		Collections.sort(l, new Comparator<Card>() {
			@Override
			public int compare(Card a, Card b) {
				return b.time.compareTo(a.time);
			}
		});
		return l;
	}

	private JsonObject cardJson(Card c) {
		double[] d = sportSum(c.uid, parse(c.day), parse(c.day) + DAY_MS);
		int[] s = sleepSecs(c.uid, c.day);
		int replies = 0;
		for (Comment x : mCardComments) {
			if (x.scope.equals(c.id)) {
				replies++;
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("iD", c.id);
		o.addProperty("userId", c.uid);
		o.addProperty("userName", user(c.uid).userName);
		o.addProperty("locateImg", c.routeImg);
		o.addProperty("uploudDate", c.time);
		o.addProperty("step", (long) d[0]);
		o.addProperty("distance", round2(d[1]));
		o.addProperty("calorie", round2(d[2]));
		o.addProperty("allSleep", s[0]);
		o.addProperty("deepSleep", s[1]);
		o.addProperty("lightSleep", s[2]);
		o.addProperty("replayCount", replies);
		return o;
	}

	// ---- groups ----

	private Reply groups(Request r, int kind) {
		User me = user(r.p("UId"));
		if (me == null) {
			return fail("no such user");
		}
		String name = r.p("Name") == null ? "" : r.p("Name").trim().toLowerCase();
		List<Group> l = new ArrayList<Group>();
		for (Group g : mGroups.values()) {
			boolean member = g.members.containsKey(me.id);
			if ((kind == 0 && member) || kind == 1 || (kind == 2 && !member)) {
				if (g.name.toLowerCase().contains(name)) {
					l.add(g);
				}
			}
		}
		if (kind == 2) {
			Collections.sort(l, new Comparator<Group>() {
				@Override
				public int compare(Group a, Group b) {
					return b.members.size() - a.members.size();
				}
			});
		}
		JsonArray a = new JsonArray();
		for (Group g : l) {
			a.add(groupJson(g));
		}
		return ok(page(r, a, kind == 1 ? "&Name=" + enc(name) : ""));
	}

	private Reply groupEdit(Request r) {
		JsonObject j;
		try {
			j = JsonParser.parseString(r.p("friendGroupJson")).getAsJsonObject();
		} catch (RuntimeException e) {
			return fail("friendGroupJson must be a JSON object");
		}
		User creator = user(str(j, "CreateUID"));
		if (creator == null) {
			return fail("no such user");
		}
		Group g;
		String id = str(j, "ID");
		if (!empty(id)) {
			g = mGroups.get(id);
			if (g == null || !g.createUid.equals(creator.id)) {
				return fail(g == null ? "no such group" : "only the creator edits a group");
			}
		} else {
			if (empty(str(j, "GroupName"))) {
				return fail("GroupName is required");
			}
			g = new Group();
			g.id = newId();
			g.createUid = creator.id;
			g.createTime = now();
			g.members.put(creator.id, g.createTime);
			mGroups.put(g.id, g);
		}
		if (!empty(str(j, "GroupName"))) {
			g.name = str(j, "GroupName");
		}
		if (str(j, "Description") != null) {
			g.description = str(j, "Description");
		}
		if (str(j, "GroupNotice") != null) {
			g.notice = str(j, "GroupNotice");
		}
		if (r.files.get("file") != null) {
			g.photo = storeFile(r.files.get("file"));
		}
		JsonArray a = new JsonArray();
		a.add(groupJson(g));
		return ok(page(r, a, ""));
	}

	private Reply groupJoin(Request r, boolean join) {
		User u = user(r.p("UserID"));
		Group g = mGroups.get(r.p("GroupID"));
		if (u == null || g == null) {
			return fail(u == null ? "no such user" : "no such group");
		}
		if (join) {
			if (!g.members.containsKey(u.id)) {
				g.members.put(u.id, now());
			}
		} else if (g.createUid.equals(u.id)) {
			mGroups.remove(g.id);
		} else if (g.members.remove(u.id) == null) {
			return fail("not a member");
		}
		return ok(null);
	}

	private Reply groupMembers(Request r) {
		User me = user(r.p("MyUId"));
		Group g = mGroups.get(r.p("GroupID"));
		if (me == null || g == null) {
			return fail(me == null ? "no such user" : "no such group");
		}
		List<User> l = new ArrayList<User>();
		for (String id : g.members.keySet()) {
			l.add(user(id));
		}
		return ranked(r, l, me, "Sleep".equals(r.p("Sort")));
	}

	private Reply groupFeed(Request r) {
		Group g = mGroups.get(r.p("GroupID"));
		if (g == null) {
			return fail("no such group");
		}
		JsonArray a = new JsonArray();
		for (Card c : cardsOf(g.members.keySet())) {
			String topic = g.id + "_" + c.id;
			JsonObject card = cardJson(c);
			int replies = 0;
			for (Comment x : mTopicComments) {
				if (x.scope.equals(topic)) {
					replies++;
				}
			}
			User u = user(c.uid);
			JsonObject o = new JsonObject();
			o.addProperty("iD", topic);
			o.addProperty("groupId", g.id);
			o.addProperty("uId", u.id);
			o.addProperty("userName", u.userName);
			o.addProperty("userIcon", u.headIcon);
			// The app uploads distances in metres.
			o.addProperty("messageContent", c.day + ": " + card.get("step").getAsLong() + " steps, "
					+ round2(card.get("distance").getAsDouble() / 1000) + " km, " + card.get("calorie").getAsDouble() + " kcal, "
					+ hm(card.get("allSleep").getAsInt()) + " of sleep");
			o.addProperty("locateImg", c.routeImg);
			o.addProperty("replayCount", replies);
			o.addProperty("messageTime", c.time);
			a.add(o);
		}
		return ok(page(r, a, ""));
	}

	private JsonObject groupJson(Group g) {
		JsonObject o = new JsonObject();
		o.addProperty("iD", g.id);
		o.addProperty("groupName", g.name);
		o.addProperty("description", g.description);
		o.addProperty("groupNotice", g.notice);
		o.addProperty("groupPhoto", g.photo);
		o.addProperty("createUID", g.createUid);
		o.addProperty("createTime", g.createTime);
		o.addProperty("totalMember", g.members.size());
		return o;
	}

	// ---- races ----

	private Reply createRace(Request r) {
		User u = user(r.p("CreateUId"));
		long start = parse(r.p("StartTime"));
		long end = parse(r.p("EndTime"));
		int goal = toInt(r.p("GoalStep"), 0);
		if (u == null || start < 0 || end <= start || goal <= 0) {
			return fail(u == null ? "no such user" : "StartTime < EndTime and GoalStep > 0 are required");
		}
		Race race = new Race();
		race.id = newId();
		race.createUid = u.id;
		race.goalStep = goal;
		race.startMs = start;
		race.endMs = end;
		race.start = format(start);
		race.end = format(end);
		race.describe = r.p("Describe") == null ? "" : r.p("Describe");
		race.createTime = now();
		race.members.put(u.id, race.createTime);
		mRaces.put(race.id, race);
		JsonObject o = new JsonObject();
		o.addProperty("orderId", race.id);
		return ok(o);
	}

	private Reply invite(Request r) {
		User me = user(r.p("MyUId"));
		Race race = liveRace(r.p("orderId"));
		if (me == null || race == null || !race.members.containsKey(me.id)) {
			return fail(me == null ? "no such user" : race == null ? "no such open race" : "not in this race");
		}
		Set<String> to = new LinkedHashSet<String>();
		for (String id : csv(r.p("ids"))) {
			if (user(id) != null) {
				to.add(id);
			}
		}
		for (String gid : csv(r.p("groupIds"))) {
			if (mGroups.get(gid) != null) {
				to.addAll(mGroups.get(gid).members.keySet());
			}
		}
		to.remove(me.id);
		if (to.isEmpty()) {
			return fail("nobody to invite");
		}
		JsonArray invited = new JsonArray();
		for (String uid : to) {
			Msg m = new Msg();
			m.toUid = uid;
			m.type = "ORDER";
			m.refId = race.id;
			m.senderUid = me.id;
			m.time = now();
			mMsgs.add(m);
			invited.add(uid);
			JsonObject p = new JsonObject();
			p.addProperty("SendInviteUId", me.id);
			p.addProperty("SendInviteUName", me.userName);
			p.addProperty("SendInviteUIcon", me.headIcon);
			push(uid, "Invite", p);
		}
		JsonObject o = new JsonObject();
		o.add("invited", invited);
		return ok(o);
	}

	private Reply races(Request r, int kind) {
		User me = user(r.p("UId"));
		if (me == null) {
			return fail("no such user");
		}
		long now = System.currentTimeMillis();
		JsonArray a = new JsonArray();
		for (Race race : mRaces.values()) {
			boolean member = race.members.containsKey(me.id);
			boolean ended = race.endMs <= now;
			if (!race.cancelled && ((kind == 0 && member && !ended) || (kind == 1 && !member && !ended)
					|| (kind == 2 && member && ended))) {
				a.add(raceJson(race, me));
			}
		}
		return ok(page(r, a, ""));
	}

	private Reply raceRanking(Request r) {
		Race race = mRaces.get(r.p("orderId"));
		if (race == null || race.cancelled) {
			return fail("no such race");
		}
		JsonArray a = new JsonArray();
		for (String uid : rankedMembers(race)) {
			User u = user(uid);
			JsonObject o = new JsonObject();
			o.addProperty("userId", u.id);
			o.addProperty("userName", u.userName);
			o.addProperty("userIcon", u.headIcon);
			o.addProperty("step", raceSteps(race, uid));
			o.addProperty("addTime", race.members.get(uid));
			a.add(o);
		}
		return ok(page(r, a, ""));
	}

	private Reply raceAction(Request r, int action) {
		User me = user(r.p("MyUId"));
		Race race = liveRace(r.p("orderId"));
		if (me == null || race == null) {
			return fail(me == null ? "no such user" : "no such open race");
		}
		boolean creator = race.createUid.equals(me.id);
		if (action == 1) {
			if (!race.members.containsKey(me.id)) {
				race.members.put(me.id, now());
			}
		} else if (action == 2) {
			if (creator || race.members.remove(me.id) == null) {
				return fail(creator ? "the creator cancels instead" : "not in this race");
			}
		} else {
			if (!creator) {
				return fail("only the creator cancels a race");
			}
			race.cancelled = true;
		}
		return ok(null);
	}

	private Race liveRace(String id) {
		Race race = id == null ? null : mRaces.get(id);
		return race == null || race.cancelled || race.endMs <= System.currentTimeMillis() ? null : race;
	}

	private int raceSteps(Race race, String uid) {
		return (int) sportSum(uid, race.startMs, race.endMs + 1)[0];
	}

	private List<String> rankedMembers(final Race race) {
		List<String> l = new ArrayList<String>(race.members.keySet());
		Collections.sort(l, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return raceSteps(race, b) - raceSteps(race, a);
			}
		});
		return l;
	}

	private JsonObject raceJson(Race race, User viewer) {
		User c = user(race.createUid);
		// Goal distance and energy follow from the creator's body: stride 0.415 x height, 1.036 kcal per kg km.
		double km = race.goalStep * (c.height > 0 ? c.height : 170) * 0.415 / 100 / 1000;
		JsonObject o = new JsonObject();
		o.addProperty("ID", race.id);
		o.addProperty("CreateUId", c.id);
		o.addProperty("CreateUName", c.userName);
		o.addProperty("CreateIcon", c.headIcon);
		o.addProperty("Describe", race.describe);
		o.addProperty("StartTime", race.start);
		o.addProperty("EndTime", race.end);
		o.addProperty("GoalStep", race.goalStep);
		o.addProperty("GoalKM", round2(km));
		o.addProperty("GoalCalorie", round2(km * (c.weight > 0 ? c.weight : 60) * 1.036));
		o.addProperty("JoinCount", race.members.size());
		o.addProperty("MyIcon", viewer.headIcon);
		o.addProperty("MyName", viewer.userName);
		o.addProperty("MyRank", rankedMembers(race).indexOf(viewer.id) + 1);
		o.addProperty("MyStep", raceSteps(race, viewer.id));
		return o;
	}

	// ---- SOS and inbox ----

	private Reply sendSos(Request r) {
		User u = user(r.p("SenderUId"));
		if (u == null) {
			return fail("no such user");
		}
		Sos s = new Sos();
		s.id = newId();
		s.senderUid = u.id;
		setPos(u, toDouble(r.p("Latitude"), 0), toDouble(r.p("Longitude"), 0), System.currentTimeMillis());
		s.lat = u.hasPos ? u.lat : 0;
		s.lng = u.hasPos ? u.lng : 0;
		s.time = parse(r.p("CurrentTime")) >= 0 ? format(parse(r.p("CurrentTime"))) : now();
		s.voiceUrl = r.files.get("file") == null ? "" : storeFile(r.files.get("file"));
		mSos.put(s.id, s);
		// To the named acceptor (the app names the sender) and to everyone who follows the sender.
		Set<String> to = new LinkedHashSet<String>();
		if (user(r.p("AcceptUId")) != null) {
			to.add(r.p("AcceptUId"));
		}
		for (User x : mUsers.values()) {
			if (x.follows.contains(u.id)) {
				to.add(x.id);
			}
		}
		for (String uid : to) {
			Msg m = new Msg();
			m.toUid = uid;
			m.type = "SOS";
			m.refId = s.id;
			m.senderUid = u.id;
			m.time = s.time;
			mMsgs.add(m);
			if (!uid.equals(u.id)) {
				JsonObject p = new JsonObject();
				p.addProperty("SendSOSUId", u.id);
				p.addProperty("SendSOSUName", u.userName);
				p.addProperty("SendSOSUIcon", u.headIcon);
				push(uid, "SOS", p);
			}
		}
		return ok(sosJson(s));
	}

	private Reply getSos(Request r) {
		if (user(r.p("UId")) == null) {
			return fail("no such user");
		}
		JsonArray a = new JsonArray();
		for (int i = mMsgs.size() - 1; i >= 0; i--) {
			Msg m = mMsgs.get(i);
			if (m.toUid.equals(r.p("UId")) && m.type.equals("SOS")) {
				a.add(sosJson(mSos.get(m.refId)));
			}
		}
		return ok(a);
	}

	private Reply messages(Request r) {
		User me = user(r.p("UId"));
		if (me == null) {
			return fail("no such user");
		}
		JsonArray a = new JsonArray();
		for (int i = mMsgs.size() - 1; i >= 0; i--) {
			Msg m = mMsgs.get(i);
			if (!m.toUid.equals(me.id)) {
				continue;
			}
			JsonObject item = new JsonObject();
			if (m.type.equals("SOS")) {
				item.add("SOS", sosJson(mSos.get(m.refId)));
			} else {
				Race race = mRaces.get(m.refId);
				if (race.cancelled) {
					continue;
				}
				User s = user(m.senderUid);
				JsonObject o = raceJson(race, me);
				o.addProperty("OrderId", race.id);
				o.addProperty("CreateTime", m.time);
				o.addProperty("SenderUId", s.id);
				o.addProperty("SenderUName", s.userName);
				o.addProperty("SenderHeadIcon", s.headIcon);
				item.add("ORDER", o);
			}
			a.add(item);
		}
		return ok(page(r, a, ""));
	}

	private JsonObject sosJson(Sos s) {
		User u = user(s.senderUid);
		JsonObject o = new JsonObject();
		o.addProperty("senderUId", u.id);
		o.addProperty("senderUserIcon", u.headIcon);
		o.addProperty("senderUserName", u.userName);
		o.addProperty("latitude", s.lat);
		o.addProperty("longitude", s.lng);
		o.addProperty("currentTime", s.time);
		o.addProperty("voices", s.voiceUrl);
		return o;
	}

	private void push(String uid, String action, JsonObject content) {
		JsonObject p = new JsonObject();
		p.addProperty("MessageType", 1);
		p.addProperty("ActionType", action);
		p.add("Content", content);
		List<String> l = mPushes.get(uid);
		if (l == null) {
			l = new ArrayList<String>();
			mPushes.put(uid, l);
		}
		l.add(mGson.toJson(p));
	}

	// ---- helpers ----

	/** One page of a list: {"Content":[...],"Page":{"Next":url or ""}}; Next carries the page and the given state. */
	private JsonObject page(Request r, JsonArray all, String state) {
		int page = Math.max(1, toInt(r.p("page"), 1));
		int from = (page - 1) * mPageSize;
		JsonArray content = new JsonArray();
		for (int i = from; i < Math.min(all.size(), from + mPageSize); i++) {
			content.add(all.get(i));
		}
		JsonObject pg = new JsonObject();
		pg.addProperty("Next", all.size() > from + mPageSize ? mBase + r.route + "?page=" + (page + 1) + state : "");
		pg.addProperty("PageCount", (all.size() + mPageSize - 1) / mPageSize);
		JsonObject o = new JsonObject();
		o.add("Content", content);
		o.add("Page", pg);
		return o;
	}

	private String storeFile(Upload f) {
		String ext = "";
		if (f.fileName != null && f.fileName.lastIndexOf('.') > 0) {
			ext = f.fileName.substring(f.fileName.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "");
		}
		StoredFile s = new StoredFile();
		s.data = f.data;
		boolean known = f.contentType != null && f.contentType.length() > 0 && !f.contentType.startsWith("application/octet");
		s.contentType = known ? f.contentType : guessType(f.data, ext);
		String name = newId() + ext;
		mFiles.put(name, s);
		return mBase + "files/" + name;
	}

	private static String guessType(byte[] d, String ext) {
		if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
			return "image/png";
		}
		if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
			return "image/jpeg";
		}
		String t = java.net.URLConnection.guessContentTypeFromName("f" + ext);
		return t != null ? t : ".log".equalsIgnoreCase(ext) ? "text/plain" : "application/octet-stream";
	}

	private void setPos(User u, double lat, double lng, long ms) {
		if ((lat != 0 || lng != 0) && ms >= u.posMs) {
			u.hasPos = true;
			u.lat = lat;
			u.lng = lng;
			u.posMs = ms;
		}
	}

	private User user(String id) {
		return id == null ? null : mUsers.get(id.trim());
	}

	private User byName(String name) {
		if (empty(name)) {
			return null;
		}
		for (User u : mUsers.values()) {
			if (u.userName.equalsIgnoreCase(name.trim())) {
				return u;
			}
		}
		return null;
	}

	private String newId() {
		return String.valueOf(++mNextId);
	}

	private static String today() {
		return day(System.currentTimeMillis());
	}

	private static List<String> csv(String s) {
		List<String> l = new ArrayList<String>();
		if (s != null) {
			for (String x : s.split(",")) {
				if (x.trim().length() > 0) {
					l.add(x.trim());
				}
			}
		}
		return l;
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

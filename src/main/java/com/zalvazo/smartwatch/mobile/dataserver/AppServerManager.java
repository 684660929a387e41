/*
 * Client for the watch backend. Each public request method builds a parameter map on the calling
 * thread and creates a Handler bound to that thread's Looper. It then queues a Runnable on a
 * shared pool of three threads, which makes the HTTP call through HttpOperations and parses the
 * reply. The worker reports back with a Message whose what is 1 for failure (the raw
 * ServerResultInfo or ResultInfo) or 2 for success (a parsed model or the raw response), and the
 * Handler then calls PostDataCallback on the original thread. Login state lives in the singleton
 * and is filled by initLoginInfo, saveUserInfo or setUserId; many requests read loginUserId at
 * call time, so it must be set first. A small cache of serialized objects in private files backs
 * the data statistics request.
 */
package com.zalvazo.smartwatch.mobile.dataserver;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvazo.smartwatch.mobile.AppApplication;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.HttpOperations;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.DataCentreList;
import com.zalvazo.smartwatch.mobile.data.mode.DataStats;
import com.zalvazo.smartwatch.mobile.data.mode.FriendsList;
import com.zalvazo.smartwatch.mobile.data.mode.HealthDataCount;
import com.zalvazo.smartwatch.mobile.data.mode.HealthDatas;
import com.zalvazo.smartwatch.mobile.data.mode.HeartRateInfo;
import com.zalvazo.smartwatch.mobile.data.mode.LocationInfo;
import com.zalvazo.smartwatch.mobile.data.mode.MessageInfos;
import com.zalvazo.smartwatch.mobile.data.mode.RaceInfo;
import com.zalvazo.smartwatch.mobile.data.mode.RacesList;
import com.zalvazo.smartwatch.mobile.data.mode.RacesMemberList;
import com.zalvazo.smartwatch.mobile.data.mode.ReplyInfoList;
import com.zalvazo.smartwatch.mobile.data.mode.ResultInfo;
import com.zalvazo.smartwatch.mobile.data.mode.ServerResultInfo;
import com.zalvazo.smartwatch.mobile.data.mode.SleepInfo;
import com.zalvazo.smartwatch.mobile.data.mode.SocialInfo;
import com.zalvazo.smartwatch.mobile.data.mode.SocialList;
import com.zalvazo.smartwatch.mobile.data.mode.SosInfo;
import com.zalvazo.smartwatch.mobile.data.mode.SportInfo;
import com.zalvazo.smartwatch.mobile.data.mode.TipsInfo;
import com.zalvazo.smartwatch.mobile.data.mode.UpgradeData;
import com.zalvazo.smartwatch.mobile.data.mode.UserInfo;
import com.zalvazo.smartwatch.mobile.data.mode.UserInformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class AppServerManager {

	private static final String TAG = "AppServerManager";

	// The server; the start command and the tests point the wrist.server setting at the stand-in on loopback.
	public static final String WRIST_DOMAIN = System.getProperty("wrist.server", "http://watchserver.example/Vigor/");
	/**
	 * Each path is the base URL plus a fixed suffix. The base is read once, at class load, from
	 * the wrist.server system property. No separator is added between base and suffix, so the base
	 * must end with a slash. Changing the property after this class has loaded does not change
	 * these constants.
	 */
	public static final String WRIST_USER_REGISTER_PATH = WRIST_DOMAIN + "userController/reg";
	public static final String WRIST_USER_LOGIN_PATH = WRIST_DOMAIN + "userController/login";
	public static final String WRIST_USER_INFO_UPDATE_PATH = WRIST_DOMAIN + "userController/edit";
	public static final String WRIST_HEADICON_UPDATE_PATH = WRIST_DOMAIN + "userController/headIcon";
	public static final String WRIST_FEEDBACK_PATH = WRIST_DOMAIN + "feedBack/clientFeedBack";
	public static final String WRIST_TIP_PATH = WRIST_DOMAIN + "tipsController/SportTips";
	public static final String WRIST_TIP_SLEEP_PATH = WRIST_DOMAIN + "tipsController/SleepTips";
	public static final String WRIST_UPGRADE_PATH = WRIST_DOMAIN + "upgrate/checkUpdate";
	public static final String WRIST_UPLOAD_SPORT_PATH = WRIST_DOMAIN + "sportsController/upsport";
	public static final String WRIST_UPLOAD_SLEEP_PATH = WRIST_DOMAIN + "sleepController/upsleep";
	public static final String WRIST_LOCATION_UPLOAD_PATH = WRIST_DOMAIN + "friendGroupController/UploadLocate";
	public static final String WRIST_HEART_RATE_UPLOAD_PATH = WRIST_DOMAIN + "heartRateController/upheartrate";
	public static final String WRIST_FOLLOW_FRIENDS_PATH = WRIST_DOMAIN + "friendGroupController/getMyFriend";
	public static final String WRIST_SEARCH_FRIEND_PATH = WRIST_DOMAIN + "myFriendsController/SearchFriend";
	public static final String WRIST_NEARBY_FRIENDS_PATH = WRIST_DOMAIN + "locateController/getNearby";
	public static final String WRIST_ROUTE_UPLOAD_PATH = WRIST_DOMAIN + "locateController/uploadLocateImg";
	public static final String WRIST_FRIEND_ATTENTION_PATH = WRIST_DOMAIN + "myFriendsController/Attention";
	public static final String WRIST_FRIEND_ATTENTION_DEL_PATH = WRIST_DOMAIN + "myFriendsController/RemoveAttention";
	public static final String WRIST_USER_DATA_CENTRE_PATH = WRIST_DOMAIN + "messageController/getDataCenter";
	public static final String WRIST_USER_DATA_CENTRE_REPLY_USER_PATH = WRIST_DOMAIN + "messageController/getDataCenterReplyUser";
	public static final String WRIST_USER_DATA_CENTRE_REPLYS_PATH = WRIST_DOMAIN + "messageController/getReplayDataCenter";
	public static final String WRIST_USER_REPLY_PATH = WRIST_DOMAIN + "messageController/replayDataCenter";
	public static final String WRIST_MY_SOCIAL_PATH = WRIST_DOMAIN + "friendGroupController/MyGroup";
	public static final String WRIST_SEARCH_SOCIAL_PATH = WRIST_DOMAIN + "friendGroupController/SearchGroup";
	public static final String WRIST_SOCIAL_ESTABLISH_PATH = WRIST_DOMAIN + "friendGroupController/addOrUpdate";
	public static final String WRIST_SOCIAL_ATTENTION_PATH = WRIST_DOMAIN + "friendGroupController/joinGroup";
	public static final String WRIST_SOCIAL_ATTENTION_DEL_PATH = WRIST_DOMAIN + "friendGroupController/leaveGroup";
	public static final String WRIST_SOCIAL_GET_MEMBERS_PATH = WRIST_DOMAIN + "friendGroupController/GroupMember";
	public static final String WRIST_SOCIAL_GET_MESSAGES_PATH = WRIST_DOMAIN + "friendGroupController/GroupInfo";
	public static final String WRIST_SOCIAL_GET_MESSAGES_REPLY_PATH = WRIST_DOMAIN + "friendGroupController/GroupReplayMessage";
	public static final String WRIST_SOCIAL_REPLY_PATH = WRIST_DOMAIN + "friendGroupController/ReplyGroupMessage";
	public static final String WRIST_SOCIAL_RECOMMEND_PATH = WRIST_DOMAIN + "friendGroupController/RecommendGroup";
	public static final String WRIST_SOS_PATH = WRIST_DOMAIN + "sosController/sendSOS";
	public static final String WRIST_GET_SOS_INFO_PATH = WRIST_DOMAIN + "sosController/getSOS";
	public static final String WRIST_GET_MESSAGE_PATH = WRIST_DOMAIN + "sosController/getMessage";
	public static final String WRIST_BIND_BAIDU_PUSH_PATH = WRIST_DOMAIN + "pushController/baiduPushUser";
	public static final String WRIST_GET_DATAS_PATH = WRIST_DOMAIN + "userController/getsync";
	public static final String WRIST_GET_DATAS_COUNT_PATH = WRIST_DOMAIN + "userController/getsyncCount";
	public static final String WRIST_CREATE_RACE_PATH = WRIST_DOMAIN + "orderRunController/createRun";
	public static final String WRIST_RACE_INVITE_PATH = WRIST_DOMAIN + "orderRunController/sendInvitation";
	public static final String WRIST_GET_MY_RACE_PATH = WRIST_DOMAIN + "orderRunController/MyOrderRuning";
	public static final String WRIST_HISTORY_RACE_PATH = WRIST_DOMAIN + "orderRunController/HistoryOrderRun";
	public static final String WRIST_RACE_RANKING_LIST_PATH = WRIST_DOMAIN + "orderRunController/RanklistOrderRun";
	public static final String WRIST_RECOMMEND_RACE_PATH = WRIST_DOMAIN + "orderRunController/AdviseOrderRun";
	public static final String WRIST_RACE_JOIN_PATH = WRIST_DOMAIN + "orderRunController/joinOrderRun";
	public static final String WRIST_RACE_EXIT_PATH = WRIST_DOMAIN + "orderRunController/leaveOrderRun";
	public static final String WRIST_RACE_CANCEL_PATH = WRIST_DOMAIN + "orderRunController/CancelOrderRun";
	public static final String WRIST_EXCEPTION_PATH = WRIST_DOMAIN + "errorLog/upload";
	public static final String WRIST_GET_DATAS_STATS_PATH = WRIST_DOMAIN + "sportsController/dataCenterStat";

	/**
	 * Holds the one instance that getInstance creates lazily. It carries the login state for the
	 * whole process, so every caller sees the same user id.
	 */
	private static AppServerManager mInstance;
	/**
	 * Application used for config storage, package info, the global toast switch and the private
	 * cache files that saveObject and readObject touch.
	 */
	private AppApplication mContext;

	/**
	 * Set true by initLoginInfo when a stored user id exists, and by saveUserInfo after a login or
	 * profile update succeeds. Set false by loginOut and by the constructor.
	 */
	private boolean isLogin;
	/**
	 * Id sent as the user field by many requests. It is null until login state is set, becomes ""
	 * after loginOut, and can be replaced directly through setUserId.
	 */
	private String loginUserId;

	private static final int DEFAULT_THREAD_POOL_SIZE = 3;
	/**
	 * The pool is static, so every request from any instance shares these three worker threads.
	 * Further tasks wait in the pool's unbounded queue, so a slow upload can delay later reads.
	 * newFixedThreadPool returns a ThreadPoolExecutor, which makes the cast valid.
	 */
	private static ThreadPoolExecutor mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
	
	public Boolean isNext = false;

	/**
	 * Private, so instances come only from getInstance. The flag is cleared explicitly, and the
	 * user id stays null until initLoginInfo, saveUserInfo or setUserId sets it.
	 */
	private AppServerManager(AppApplication context) {
		isLogin = false;
		this.mContext = context;
	}

	/**
	 * Builds the instance on the first call only. Any context passed on later calls is ignored,
	 * because the stored instance keeps the application it was created with.
	 */
	public static AppServerManager getInstance(AppApplication context) {
		if (mInstance == null) {
			mInstance = new AppServerManager(context);
		}
		return mInstance;
	}

	/**
	 * Clears the in-memory flag and id first, then removes the stored profile keys from AppConfig.
	 * After this, initLoginInfo on the next start finds no user id and stays logged out.
	 */
	public void loginOut() {
		isLogin = false;
		loginUserId = "";
		AppConfig.getInstance(mContext).removeConfig("user.id", "user.born.date",
				"user.height", "user.name", "user.weight",
				"user.sex", "user.email", "user.headicon",
				"user.email");
	}

	public boolean isLogining() {
		return isLogin;
	}

	public String getUserId() {
		return loginUserId;
	}

	public void setUserId(String userId) {
		this.loginUserId = userId;
	}

	/**
	 * Restores login state from the profile stored locally by saveUserInfo. A missing profile or
	 * an empty id counts as logged out and also wipes the stored keys through loginOut. Call this
	 * before any request that sends loginUserId.
	 */
	public void initLoginInfo() {
		final UserInfo loginUser = UserInfo.parseFromLocal(mContext);
		if (loginUser == null || StringUtils.isEmpty(loginUser.getId())) {
			loginOut();
		} else {
			isLogin = true;
			loginUserId = loginUser.getId();
		}
	}

	/**
	 * Marks the user as logged in, then writes the profile into AppConfig as a single Properties
	 * batch. The anonymous Properties subclass fills its values in an instance initializer, so
	 * they are all in place before setConfig receives the object.
	 */
	public void saveUserInfo(final UserInfo userInfo) {
		loginUserId = userInfo.getId();
		isLogin = true;
		AppConfig.getInstance(mContext).setConfig(new Properties() {
			{
				setProperty("user.id", userInfo.getId());
				setProperty("user.email", userInfo.getEmail());
				// Born date and head icon pass through getConfString, because Properties is a
				// Hashtable and rejects null values. Numeric fields are stored as decimal strings;
				// for example, a height of 170 becomes "170" and a sex code of 1 becomes "1".
				setProperty("user.born.date", getConfString(userInfo.getBornDate()));
				setProperty("user.name", userInfo.getUserName());
				setProperty("user.height", String.valueOf(userInfo.getHeight()));
				setProperty("user.weight", String.valueOf(userInfo.getWeight()));
				setProperty("user.sex", String.valueOf(userInfo.getSex()));
				setProperty("user.headicon", getConfString(userInfo.getHeadIcon()));
			}
		});
	}

	/**
	 * Returns "" whenever StringUtils.isEmpty accepts the value, and otherwise returns the value
	 * unchanged. This lets optional profile fields be stored without a null value.
	 */
	private String getConfString(String str) {
		return StringUtils.isEmpty(str) ? "" : str;
	}

	/**
	 * Stores profile edits without touching the login flag or the user id. Height and weight are
	 * cast to int before they become strings, which drops any fractional part; for example, 175.8
	 * would be stored as "175".
	 */
	public void saveUserInfomation(final UserInformation userInfo) {
		AppConfig.getInstance(mContext).setConfig(new Properties() {
			{
				setProperty("user.sex", String.valueOf(userInfo.getSex()));
				setProperty("user.height", String.valueOf((int) userInfo.getHeight()));
				// A null head icon is left out of this update rather than written, because
				// Properties cannot hold a null value.
				if (userInfo.getHeadIcon() != null) {
					setProperty("user.headicon", userInfo.getHeadIcon());
				}
				setProperty("user.weight", String.valueOf((int) userInfo.getWeight()));
			}
		});
		// The born date goes in a second setConfig call, and only when it is present, for the same
		// reason.
		if (userInfo.getBornDate() != null) {
			AppConfig.getInstance(mContext).setConfig(new Properties() {
				{
					setProperty("user.born.date", userInfo.getBornDate());
				}
			});
		}
	}

	// 用户注册
	public void userRegister(String username, String pwd, String email, String comeFrom, PostDataCallback postCallback) {
		// Registration always sends latitude and longitude as 0. On success the callback receives
		// a UserInfo parsed from the result object. Unlike userLogin, nothing is saved here and
		// the login state is unchanged. The map is filled on the calling thread and read later by
		// the worker, so it must not be changed after execute.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userName", username);
		params.put("pwd", pwd);
		params.put("email", email);
		params.put("latitude", 0);
		params.put("longitude", 0);
		params.put("comeFrom", comeFrom);
		final PostDataCallback callback = postCallback;
		// The no-argument Handler binds to the Looper of the thread that calls this method, so the
		// callback runs on that thread and that thread must have a Looper, such as the main
		// thread. Every request method below uses the same pattern. A null callback makes the
		// result be dropped silently.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					// Code 1 carries the ServerResultInfo of a failed call. Code 2 carries the
					// parsed user.
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc((UserInfo) msg.obj);
						break;
					}

				}
			}
		};
		// The network call runs on the shared pool, so the caller's thread is not blocked while
		// the server responds.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Message.obtain takes a Message from the platform pool. Once sendMessage has
				// queued it and the Looper has dispatched it, the Looper recycles it.
				Message msg = Message.obtain();

				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, WRIST_USER_REGISTER_PATH,
						"Regist", params, null, true, false);
				// The result of _post is cast to ServerResultInfo, and isResultSucc chooses
				// between the success code and the failure code.
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = UserInfo.parse(responseObj.getResultObj());
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 用户登录
	public void userLogin(String registCode, String pwd, PostDataCallback postCallback) {
		// The entered registration code is sent under the userName key, the same key that
		// registration uses.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userName", registCode);
		params.put("pwd", pwd);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						// saveUserInfo runs on the handler thread before the callback. So by the
						// time PostDataSucc fires, isLogining returns true and getUserId returns
						// the new id.
						UserInfo user = ((UserInfo) msg.obj);
						saveUserInfo(user);
						callback.PostDataSucc((UserInfo) msg.obj);
						break;
					}

				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();

				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, WRIST_USER_LOGIN_PATH, "Longin",
						params, null, true, false);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = UserInfo.parse(responseObj.getResultObj());
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});

	}

	// 更新头像
	public void updatePortrait(final File portraitFile, PostDataCallback postCallback) {
		// The id is taken from loginUserId when this method is called, not when the worker runs.
		// On success the callback receives the raw response rather than a parsed model.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", loginUserId);
		Map<String, File> fileParams = new HashMap<String, File>();
		fileParams.put("file", portraitFile);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();

				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext,
						WRIST_HEADICON_UPDATE_PATH, "userInfo", params, fileParams, true, false);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = responseObj;
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	// 上传异常日志
	public void uploadErrLog(final File portraitFile, final int position, final int length, PostDataCallback postCallback) {
		// Uploads one log file tagged with item "Watch". position and length give this file's
		// place in a batch of uploads, counted from zero.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("item", "Watch");
		Map<String, File> fileParams = new HashMap<String, File>();
		fileParams.put("file", portraitFile);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc((UserInfo) msg.obj);
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();

				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, WRIST_EXCEPTION_PATH,
						 "ErrCode", params, fileParams, true, true);
				// Only the task for the last file, for example position 4 when length is 5, turns
				// the global toast back on. It does so after its own request returns, whether or
				// not that request succeeded. With three workers, earlier files of the batch may
				// still be uploading at that moment.
				if (position == length - 1) {
					mContext.ifShowGlobalToast(true);
				}
				if (!responseObj.isResultSucc()) {
					msg.what = 1;
					msg.obj = responseObj;
				} else {
					// A successful upload sends no object, so PostDataSucc receives null.
					msg.what = 2;
				}
				handler.sendMessage(msg);
			}
		});
	}

	public void updateUserInfo(UserInfo userInfo, final File portraitFile, PostDataCallback postCallback) {
		// Sends the full profile. The result is parsed as a UserInfo and saved through
		// saveUserInfo before the callback runs, so a successful update also sets the login flag
		// and the user id.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", userInfo.getId());
		params.put("ftbId", userInfo.getFtbId());
		params.put("height", userInfo.getHeight());
		params.put("weight", userInfo.getWeight());
		params.put("sex", userInfo.getSex());
		params.put("bornDate", userInfo.getBornDate());
		Map<String, File> fileParams = new HashMap<String, File>();
		// The current head icon name is sent only when no new picture is given. The file map
		// always contains the "file" key; its value is null when portraitFile is null.
		if (portraitFile == null) {
			params.put("headIcon", userInfo.getHeadIcon());
		}
		fileParams.put("file", portraitFile);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						UserInfo user = ((UserInfo) msg.obj);
						saveUserInfo(user);
						callback.PostDataSucc((UserInfo) msg.obj);
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();

				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, WRIST_USER_INFO_UPDATE_PATH,
						"userInfo", params, fileParams, true, false);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = UserInfo.parse(responseObj.getResultObj());
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 用户反馈
	public void userFeedback(String contactWay, String message, PostDataCallback postCallback) {
		// Sends the contact detail and the message along with the current user id. Both outcomes
		// pass the ServerResultInfo unchanged to the callback.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", loginUserId);
		params.put("ContactWay", contactWay);
		params.put("Message", message);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(((ServerResultInfo) msg.obj));
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();

				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, WRIST_FEEDBACK_PATH, "Longin",
						params, null, true, false);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = responseObj;
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取运动／睡眠的健康小贴士
	public void getTipInfo(PostDataCallback postCallback, final String tipUrl) {
		// Unlike the other requests, this one uses GET. _MakeURL appends the parameters to tipUrl,
		// which is normally WRIST_TIP_PATH or WRIST_TIP_SLEEP_PATH. http_get then returns either a
		// ResultInfo on failure or the response body as a String.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", loginUserId);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Object responseObj;
				Message msg = Message.obtain();
				String url = HttpOperations._MakeURL(tipUrl, params);
				responseObj = HttpOperations.http_get(mContext, url, "SportTips");

				// The instanceof test chooses the outcome. Any result that is not a ResultInfo is
				// cast to String and parsed by TipsInfo, so the error branch here carries a
				// ResultInfo rather than a ServerResultInfo.
				if (responseObj instanceof ResultInfo) {
					msg.what = 1;
					msg.obj = (ResultInfo) responseObj;
				} else {
					msg.what = 2;
					msg.obj = TipsInfo.parse((String) responseObj);
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取升级数据
	public void getUpgradeInfo(PostDataCallback postCallback, int upgradeType, String deviceType) {
		// Sends the installed versionCode from the package info and the upgrade type. DeviceType
		// is included only when it is non-null, so the server sees no key at all instead of an
		// empty value. On success the callback receives an UpgradeData parsed from the result
		// object.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", loginUserId);
		params.put("VersionCode", mContext.getPackageInfo().versionCode);
		params.put("Type", upgradeType);
		if (deviceType != null) {
			params.put("DeviceType", deviceType);
		}

		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext,
						WRIST_UPGRADE_PATH, "Longin", params, null, true, false);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = UpgradeData.parse(responseObj.getResultObj());
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 上传运动健康数据
	public void submitSportsHealthInformation(PostDataCallback postCallback, List<SportInfo> mSportInfo) {
		// Gson turns the whole list into one JSON array string, sent in the single "gson" form
		// field, and this runs on the calling thread. For example, two SportInfo items become
		// "[{...},{...}]" and an empty list becomes "[]".
		Map<String, Object> params = new HashMap<String, Object>();

		Gson gson = new Gson();
		String gsonJson = gson.toJson(mSportInfo);
		params.put("gson", gsonJson);

		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(((ServerResultInfo) msg.obj));
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, WRIST_UPLOAD_SPORT_PATH,
						"Longin", params, null, true, false);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = responseObj;
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 上传睡眠健康数据
	public void submitSleepHealthInformation(PostDataCallback postCallback, List<SleepInfo> mSleepInfo) {
		// Works like the sport upload, but targets the sleep path. The callback receives the raw
		// ServerResultInfo in both cases.
		Map<String, Object> params = new HashMap<String, Object>();

		Gson gson = new Gson();
		String gsonJson = gson.toJson(mSleepInfo);
		params.put("gson", gsonJson);

		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(((ServerResultInfo) msg.obj));
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, WRIST_UPLOAD_SLEEP_PATH,
						"Longin", params, null, true, false);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = responseObj;
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});

	}

	// 上传地理位置数据
	public void submitLocationInfor(PostDataCallback postCallback, List<LocationInfo> locationInfo) {
		// The location list is serialized to a JSON array in the "locateJson" field. No user id is
		// added to the parameters here.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("locateJson", new Gson().toJson(locationInfo));
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(((ServerResultInfo) msg.obj));
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, WRIST_LOCATION_UPLOAD_PATH,
						"UploadLocate", params, null, true, false);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = responseObj;
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 上传心率数据
	public void submitHeartRateInformation(PostDataCallback postCallback, List<HeartRateInfo> mHeartRateInfo) {
		// The heart-rate samples are sent as one JSON array in the "heart" field. The callback
		// receives the raw response.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("heart", new Gson().toJson(mHeartRateInfo));
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(((ServerResultInfo) msg.obj));
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext,
						WRIST_HEART_RATE_UPLOAD_PATH, "heart_rate_upload", params, null, true, false);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = responseObj;
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取好友列表
	public void getFollowFriends(PostDataCallback postCallback, final String url, String order, String date) {
		// The caller chooses the endpoint URL. Sort is always sent, while Day is sent only when
		// date is non-null. On success the callback receives a FriendsList parsed from the result
		// object.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("MyUID", loginUserId);
		params.put("Sort", order);
		if (date != null) {
			params.put("Day", date);
		}
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, url, "follow_friends",
						params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = FriendsList.parse(responseObj.getResultObj());
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取附近好友
	public void getNearbyFriends(PostDataCallback postCallback, final String url, double latitude, double longitude) {
		// The coordinates are autoboxed to Double inside the map and sent with the current user
		// id. The result is parsed as a FriendsList.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("UserId", loginUserId);
		params.put("latitude", latitude);
		params.put("longitude", longitude);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, url, "nearby_friends",
						params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = FriendsList.parse((responseObj.getResultObj()));
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 搜索好友
	public Runnable searchFriends(PostDataCallback postCallback, final String url, String keywords, boolean fuzzyMatch) {
		// Returns the same Runnable instance that was handed to the pool, so the caller keeps a
		// reference to the queued task. The request starts as soon as a worker thread is free.
		// FuzzyMatch is sent as a boxed Boolean.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("UId", loginUserId);
		params.put("keywords", keywords);
		params.put("FuzzyMatch", fuzzyMatch);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, url, "search_friends",
						params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = FriendsList.parse(responseObj.getResultObj());
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		};
		mExecutor.execute(runnable);
		return runnable;
	}

	// 上传轨迹截图
	public void uploadRouteMapImage(final File routeMapFile, String time, PostDataCallback postCallback) {
		// The capture time is sent under "date" and the screenshot under "file", next to the
		// current user id.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", loginUserId);
		params.put("date", time);
		Map<String, File> fileParams = new HashMap<String, File>();
		fileParams.put("file", routeMapFile);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext,
						WRIST_ROUTE_UPLOAD_PATH, "route_map", params, fileParams, true, false);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = responseObj;
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 关注/取消关注好友
	public void friendAttention(final Boolean attention, String friendUid, PostDataCallback postCallback) {
		// Both user ids are put into the map on the calling thread. The endpoint is picked only
		// when the worker runs: true selects the follow path and false the unfollow path.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("MyUId", loginUserId);
		params.put("FriendUId", friendUid);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				String url;
				if (attention)
					url = WRIST_FRIEND_ATTENTION_PATH;
				else
					url = WRIST_FRIEND_ATTENTION_DEL_PATH;
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, url, "attention", params,
						null, true, false);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = responseObj;
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取用户数据中心
	public void getUserDataCentre(PostDataCallback postCallback, final String url, String uid) {
		// Sends the uid that was passed in rather than loginUserId, so a user other than the
		// logged-in one can be requested. The result is parsed as a DataCentreList.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("UId", uid);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, url, "data_centre",
						params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = DataCentreList.parse(responseObj.getResultObj());
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取对用户数据中心回复的好友列表
	public void getDataCentreReplyUsers(PostDataCallback postCallback, final String url, String uid, String dataCentreId) {
		// Sends the current user id and the data centre id. On success the callback receives a
		// FriendsList.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("UId", loginUserId);
		params.put("DataCenterId", dataCentreId);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, url, "data_centre_reply_user",
						params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = FriendsList.parse((responseObj.getResultObj()));
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取回复信息
	public void getReplyInfos(PostDataCallback postCallback, final String url, String dataCentreId) {
		// Uses the same parameters as the reply-user request, but the result is parsed as a
		// ReplyInfoList.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("UId", loginUserId);
		params.put("DataCenterId", dataCentreId);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, url, "reply_info", params,
						null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = ReplyInfoList.parse((responseObj.getResultObj()));
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 发送好友回复
	public void submitReplys(PostDataCallback postCallback, String replyUid, String dataCentreId, String uid, String message) {
		// MessageTime is stamped by TimeUtils on the calling thread when this method is called,
		// not when the worker sends the request. On success the callback receives getResultObj
		// without any parsing.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ReplyUId", replyUid);
		params.put("DataCenterId", dataCentreId);
		params.put("UId", uid);
		params.put("MessageContent", message);
		params.put("MessageTime", TimeUtils.getCurrentTime());
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, WRIST_USER_REPLY_PATH,
						"reply", params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = responseObj.getResultObj();
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取圈子列表
	public void getSocials(PostDataCallback postCallback, final String url, String keyWords) {
		// The search text is sent as Name. The caller's URL decides whether this lists the user's
		// own groups or searches for groups, and the result is parsed as a SocialList.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("UId", loginUserId);
		params.put("Name", keyWords);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, url, "socials", params, null,
						true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = SocialList.parse(responseObj.getResultObj());
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 生成创建/修改群组的JSON
	private String generateSocialInfo(Boolean create, SocialInfo info) {
		// Builds the group JSON. When create is true it holds four keys: name, creator,
		// description and notice. When create is false the group ID is added as well, so the
		// server can tell which group to update.
		JsonObject object = new JsonObject();
		object.addProperty("GroupName", info.getName());
		object.addProperty("CreateUID", info.getCreateUid());
		object.addProperty("Description", info.getDescription());
		object.addProperty("GroupNotice", info.getNotice());
		if (!create)
			object.addProperty("ID", info.getId());
		return object.toString();
	}

	public void establishOrUpdateSocials(PostDataCallback postCallback, Boolean create, SocialInfo info, File iconFile) {
		// The group JSON goes into one form field. The icon is added only when it is non-null, so
		// when no icon is given the file map stays empty. On success the callback receives a
		// SocialList.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("friendGroupJson", generateSocialInfo(create, info));
		Map<String, File> fileParams = new HashMap<String, File>();
		if (iconFile != null) {
			fileParams.put("file", iconFile);
		}
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext,
						WRIST_SOCIAL_ESTABLISH_PATH, "socials", params, fileParams, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = SocialList.parse(responseObj.getResultObj());
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 操作圈子（关注、退出）
	public void socialAttention(final Boolean attention, String socialId, PostDataCallback postCallback) {
		// Sends the user and group ids. On the worker thread, a true flag selects the leave
		// endpoint and a false flag selects the join endpoint.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", loginUserId);
		params.put("GroupID", socialId);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				String url;
				if (attention)
					url = WRIST_SOCIAL_ATTENTION_DEL_PATH;
				else
					url = WRIST_SOCIAL_ATTENTION_PATH;
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext,
						url, "social_attention", params, null, true, false);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = responseObj;
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取群组成员列表
	public void getSocialMembers(PostDataCallback postCallback, final String url, String id, String sort) {
		// Sends the current user, the group id and the sort order. The members are parsed with
		// FriendsList, the same model used for friend lists.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("MyUId", loginUserId);
		params.put("GroupID", id);
		params.put("Sort", sort);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, url, "socials_members",
						params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = FriendsList.parse((responseObj.getResultObj()));
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取群组聊天信息列表
	public void getSocialMessages(PostDataCallback postCallback, final String url, String groupId) {
		// Sends only the group id, with no user id, and parses the result as a ReplyInfoList.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("GroupID", groupId);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, url, "social_message_info",
						params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = ReplyInfoList.parse((responseObj.getResultObj()));
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取群组回复信息
	public void getSocialReplyInfos(PostDataCallback postCallback, final String url, String groupId) {
		// The group id is sent under GroupTitleID together with the current user id. The result is
		// parsed as a ReplyInfoList.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("UId", loginUserId);
		params.put("GroupTitleID", groupId);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, url, "social_reply_info",
						params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = ReplyInfoList.parse((responseObj.getResultObj()));
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 发送群组回复
	public void submitSocialReplys(PostDataCallback postCallback, String replyUid, String groupId, String uid, String message) {
		// Mirrors submitReplys for groups. The time is stamped when this method is called, and the
		// callback receives the unparsed result object.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ReplyUId", replyUid);
		params.put("GroupTitleId", groupId);
		params.put("UId", uid);
		params.put("MessageContent", message);
		params.put("MessageTime", TimeUtils.getCurrentTime());
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, WRIST_SOCIAL_REPLY_PATH,
						"reply", params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = responseObj.getResultObj();
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 发送SOS信息
	public void submitSosInfor(File audioFile, Double Longitude, Double Latitude, PostDataCallback postCallback) {
		// Sender and receiver are both set to the logged-in user. The position goes as boxed
		// Double values, and the audio file goes under "file". The time is stamped when this
		// method is called.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("SenderUId", loginUserId);
		params.put("AcceptUId", loginUserId);
		params.put("Longitude", Longitude);
		params.put("Latitude", Latitude);
		params.put("CurrentTime", TimeUtils.getCurrentTime());

		Map<String, File> fileParams = new HashMap<String, File>();
		fileParams.put("file", audioFile);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext,
						WRIST_SOS_PATH, "sos", params, fileParams, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = responseObj;
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取SOS信息
	public void getSosInfor(PostDataCallback postCallback) {
		// Asks for the current user's SOS records and parses them with SosInfo.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("UId", loginUserId);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, WRIST_GET_SOS_INFO_PATH,
						"sos_info", params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = SosInfo.parse((responseObj.getResultObj()));
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取类似SOS信息
	public void getMessageInfor(final String url, PostDataCallback postCallback) {
		// The caller chooses the endpoint. Only the current user id is sent, and the result is
		// parsed as MessageInfos.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("UId", loginUserId);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, url, "message_info",
						params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = MessageInfos.parse((responseObj.getResultObj()));
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 绑定百度推送服务
	public void bindBaiduPushServer(String appId, String baiduUserId, String channelId, PostDataCallback postCallback) {
		// Long.parseLong runs on the calling thread. A channel id that is null or not a number
		// throws NumberFormatException here, before any task is queued and before any callback is
		// set up.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("UserId", loginUserId);
		params.put("AppId", appId);
		params.put("BaiduUserId", baiduUserId);
		params.put("BaiduChannelId", Long.parseLong(channelId));
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext,
						WRIST_BIND_BAIDU_PUSH_PATH, "baidu_push_bind", params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = responseObj;
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取 有变更的数据集
	public void getServerDatas(String endsleeptime, String endsportstime, String startsleeptime, String startsportstime,
			PostDataCallback postCallback) {
		// Sends the user id with the sport start and end times only. The result is parsed as
		// HealthDatas.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", loginUserId);
		params.put("endsportstime", endsportstime);
		params.put("startsportstime", startsportstime);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext,
						WRIST_GET_DATAS_PATH, "get_server_datas", params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = HealthDatas.parse(responseObj.getResultObj());
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取 有变更的数据集数量
	public void getServerDatasCount(String endsleeptime, String endsportstime, String startsleeptime,
			String startsportstime, PostDataCallback postCallback) {
		// Sends the user id with all four time bounds, for sleep and for sport. The result is
		// parsed as a HealthDataCount.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", loginUserId);
		params.put("endsleeptime", endsleeptime);
		params.put("endsportstime", endsportstime);
		params.put("startsleeptime", startsleeptime);
		params.put("startsportstime", startsportstime);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext,
						WRIST_GET_DATAS_COUNT_PATH, "get_server_datas_count", params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = HealthDataCount.parse(responseObj.getResultObj());
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 创建跑团
	public void establishOrUpdateRace(RaceInfo info, PostDataCallback postCallback) {
		// The race's stop time is sent under the key EndTime. On success the callback receives a
		// RaceInfo parsed from the result object.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("CreateUId", info.getCreateUid());
		params.put("GoalStep", info.getGoalStep());
		params.put("StartTime", info.getStartTime());
		params.put("EndTime", info.getStopTime());
		params.put("Describe", info.getDes());
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, WRIST_CREATE_RACE_PATH,
						"establish_race", params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = RaceInfo.parse(responseObj.getResultObj());
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 跑团邀请朋友
	public void raceInviteFriends(String raceId, String[] friendIds, String[] socialIds, PostDataCallback postCallback) {
		// Each id array is joined into one comma-separated string. For example, {"a","b"} builds
		// "a,b," and then loses its final comma to become "a,b". A null array omits its key
		// entirely.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("MyUId", loginUserId);
		params.put("orderId", raceId);
		StringBuilder userIds;
		int i;
		if (friendIds != null) {
			userIds = new StringBuilder();
			for (i = 0; i < friendIds.length; i++) {
				userIds.append(friendIds[i] + ",");
			}
			// An empty array leaves the builder empty. There is then no comma to delete, and "" is
			// sent as the value.
			if (userIds.length() > 0) {
				userIds.deleteCharAt(userIds.lastIndexOf(","));
			}
			params.put("ids", userIds.toString());
		}
		// The builder variable is reused for the group ids, starting again from a fresh
		// StringBuilder.
		if (socialIds != null) {
			userIds = new StringBuilder();
			for (i = 0; i < socialIds.length; i++) {
				userIds.append(socialIds[i] + ",");
			}
			if (userIds.length() > 0) {
				userIds.deleteCharAt(userIds.lastIndexOf(","));
			}
			params.put("groupIds", userIds.toString());
		}
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, WRIST_RACE_INVITE_PATH,
						"race_invite_race", params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = responseObj;
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取跑团数据，根据传入的url判断是历史跑团/跑团/推荐跑团
	public void getRaceInfos(final String url, PostDataCallback postCallback) {
		// Only the user id is sent. The kind of race list depends entirely on the URL passed in,
		// and the result is parsed as a RacesList.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("UId", loginUserId);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, url, "get_user_races",
						params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = RacesList.parse((responseObj.getResultObj()));
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取跑团排行榜，根据传入的url判断是历史跑团还是正常跑团
	public void getRaceRankingLists(String raceId, final String url, PostDataCallback postCallback) {
		// Sends the user id and the race id to the caller's URL. The ranking is parsed as a
		// RacesMemberList.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("UId", loginUserId);
		params.put("orderId", raceId);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext,
						url, "race_ranking_list", params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = RacesMemberList.parse((responseObj.getResultObj()));
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取用户数据统计接口
	public void getUserDatasStats(final String uid, final String type, final Boolean isRefresh, PostDataCallback postCallback) {
		// The cache file name combines uid and type. For example, uid "42" and type "week" give
		// getUserDatasStats_platform_lySmartWatch_android_42_week, so each user and type pair has
		// its own cache file.
		final String cacheKey = "getUserDatasStats_platform_lySmartWatch_android_" + uid + "_" + type;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("UId", uid);
		params.put("Type", type);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
						// arg1 == 10: 数据来自服务器，需写入缓存
						if (msg.arg1 == 10) {
							// The stats are written through saveObject on the pool after the
							// callback has run, which keeps the disk write off the handler thread.
							// The compiler accepts this call only because DataStats is
							// Serializable.
							final DataStats saveObj = (DataStats) msg.obj;
							mExecutor.execute(new Runnable() {
								@Override
								public void run() {
									saveObject(saveObj, cacheKey);
								}
							});
						}
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				// The cached copy is used when the file exists and no refresh was requested. If it
				// cannot be deserialized, readObject deletes the file and returns null: the
				// callback then receives null, and the next call goes to the server. A cache hit
				// leaves arg1 at 0, so it is not written back.
				if (isExistDataCache(cacheKey) && !isRefresh) {
					DataStats cachedStats = (DataStats) readObject(cacheKey);
					msg.what = 2;
					msg.obj = cachedStats;
				} else {
					ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext,
							WRIST_GET_DATAS_STATS_PATH, "get_user_datas_stats", params, null, true, true);
					if (responseObj.isResultSucc()) {
						msg.what = 2;
						// The value 10 marks data that came from the server, which tells the
						// handler to write it to the cache.
						msg.arg1 = 10;
						msg.obj = DataStats.parse((responseObj.getResultObj()));
					} else {
						msg.what = 1;
						msg.obj = responseObj;
					}
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 跑团操作（加入、退出、取消）
	public void raceAction(int action, String raceId, PostDataCallback postCallback) {
		// The same map, holding the current user id and the race id, serves all three actions.
		// Only the endpoint changes between them.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("MyUId", loginUserId);
		params.put("orderId", raceId);
		final PostDataCallback callback = postCallback;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					switch (msg.what) {
					case 1:
						callback.PostDataError(((ServerResultInfo) msg.obj));
						break;
					case 2:
						callback.PostDataSucc(msg.obj);
					}
				}
			}
		};
		// 2: 退出, 3: 取消, 其他: 加入
		String url = WRIST_RACE_JOIN_PATH;
		// The action code picks the endpoint. For example, 2 leaves the race, 3 cancels it, and 1
		// or any other value joins it.
		switch (action) {
		case 2:
			url = WRIST_RACE_EXIT_PATH;
			break;
		case 3:
			url = WRIST_RACE_CANCEL_PATH;
			break;
		}
		// url is reassigned in the switch, so it is not effectively final and the anonymous
		// Runnable cannot capture it. Copying it into a final local makes the capture legal.
		final String requestUrl = url;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				ServerResultInfo responseObj = (ServerResultInfo) HttpOperations._post(mContext, requestUrl,
						"race_ranking_list", params, null, true, true);
				if (responseObj.isResultSucc()) {
					msg.what = 2;
					msg.obj = responseObj;
				} else {
					msg.what = 1;
					msg.obj = responseObj;
				}
				handler.sendMessage(msg);
			}

		});
	}

	/**
	 * Both methods run on the thread that made the request. The success object depends on the
	 * method: a parsed model, the raw ServerResultInfo, an unparsed result object, or null. The
	 * error object is a ServerResultInfo, except in getTipInfo, where it is a ResultInfo.
	 */
	public interface PostDataCallback {
		void PostDataSucc(Object resultObj);

		void PostDataError(Object errorObj);
	}

	public interface PostDataToServerResult {
		public void postDataResult(int code);
	}

	/**
	 * Returns true only when the cache file deserializes to a non-null object. Unlike
	 * isExistDataCache, this reads the whole object.
	 */
	private boolean isReadDataCache(String cachefile) {
		return readObject(cachefile) != null;
	}

	// 判断缓存文件是否存在
	private boolean isExistDataCache(String cachefile) {
		// getFileStreamPath resolves the name inside the app's private files directory. Only the
		// file's existence is checked, not its contents.
		boolean exist = false;
		File data = mContext.getFileStreamPath(cachefile);
		if (data.exists())
			exist = true;
		return exist;
	}

	/**
	 * Serializes the object into a private file named after file, replacing any earlier contents.
	 * Returns true only once writeObject and flush have both succeeded. Any exception is printed
	 * and gives false.
	 */
	public boolean saveObject(Serializable ser, String file) {
		boolean flag = false;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = mContext.openFileOutput(file, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(ser);
			oos.flush();
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		} finally {
			// The object stream is closed before the file stream. Exceptions from either close are
			// ignored, including the case where a stream was never opened.
			try {
				oos.close();
			} catch (Exception e) {
			}
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
		return flag;
	}

	// 读取对象
	public Serializable readObject(String file) {
		// A missing file returns null at once, without opening any stream.
		if (!isExistDataCache(file))
			return null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = mContext.openFileInput(file);
			ois = new ObjectInputStream(fis);
			return (Serializable) ois.readObject();
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
			// 反序列化失败 - 删除缓存文件
			if (e instanceof InvalidClassException || e instanceof IOException || e instanceof ClassNotFoundException) {
				// InvalidClassException is a subclass of IOException, so any read failure or class
				// mismatch deletes the file. isExistDataCache then returns false, and
				// getUserDatasStats fetches from the server on its next call.
				File data = mContext.getFileStreamPath(file);
				data.delete();
			}
		} finally {
			try {
				if (ois != null)
					ois.close();
			} catch (Exception e) {
			}
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {
			}
		}
		// Reached after any caught exception, including FileNotFoundException, so every failure
		// gives null.
		return null;
	}
}

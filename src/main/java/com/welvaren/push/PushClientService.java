/*
 * Runs a push-notification client inside a host Android Service. On create and start it opens a
 * socket through ConnCtrl and sends a get-message request built from the app id, app UID and
 * family; if no app UID is stored yet, it first fetches one over HTTP. MonReceiveListener parses
 * each reply and passes message lists to PushMessage. It then either keeps the socket up with a
 * periodic heartbeat or closes it and reopens it after PERIOD. PushMessage acknowledges each
 * message, drops repeats by id using a local SQLite file, drops expired messages, broadcasts
 * update and payload messages, and posts the rest as notifications, with timed ones routed through
 * PushDelayMsg. Static fields such as HOST, APPUID, request, stopFlag and keepAliveFlag are shared
 * between lifecycle callbacks, socket listeners and timer threads.
 */
package com.welvaren.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.google.protobuf.InvalidProtocolBufferException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.push.sdk.SdkService;
import com.lanvelor.push.manager.PushManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle calls are delegated from the Service passed to the constructor. onCreate sets the
 * static context and package name, so it must run before the start and message paths that use
 * them.
 */
public class PushClientService extends ServiceHandler implements NoProguard {

	private NotificationManager mNotificationManager;
	private Notification mNotification;

	@SuppressWarnings("unused")
	private static boolean flogFlag = false;
	/**
	 * Cleared when a non-heartbeat reply asks to disconnect or carries reroute_addr. While it is
	 * false, the socket is closed after each reply and reopened by timer, and status changes never
	 * trigger Reconnection.
	 */
	public static boolean keepAliveFlag = true;
	/**
	 * Read from the UserInfo preferences in onCreate, then overwritten by every non-null start
	 * intent (a missing extra means false). While it is true no connection is opened and
	 * Reconnection is not scheduled.
	 */
	private static boolean stopFlag = false;

	/**
	 * Taken from the start intent and added to the get-message request only when non-empty.
	 */
	private static String family = null;
	/**
	 * Overwritten by any reroute_addr received, so every later open (timer, Reconnection, restart)
	 * goes to the new host.
	 */
	public static String HOST = "push.example";
	public static int PORT = 4800;

	private static String reRouteAddr = null;

	private static Context context;
	private static String localPkgName;

	/**
	 * Falls back to a run of zeros when the telephony service returns no id.
	 */
	private static String did;
	private static String APPID;
	private static String APPUID;
	private static String UID;
	private static String GAMEVERSION;

	/**
	 * Holds the pending two-minute retry of requestAppuid after an HTTP failure; static so a retry
	 * scheduled from a callback can be cancelled in onDestroy.
	 */
	private static Timer requestTimer = null;

	/**
	 * timer reopens the socket after PERIOD when not kept alive, reConnectTimer runs Reconnection,
	 * and heartTimer repeats the heartbeat while connected.
	 */
	private Timer timer;
	private Timer reConnectTimer;
	private Timer requestAppuidTimer;
	private Timer heartTimer;

	/**
	 * Notification id, incremented after each post, so every notification gets its own slot
	 * instead of replacing the previous one.
	 */
	private int NtfCount = 1;

	private final static String key = "YOUR_SIGN_KEY";

	/**
	 * Cached get-message request; it is rebuilt whenever APPUID or family may have changed, and
	 * the timed reopen reuses it when set.
	 */
	private static PushRequest.RequestMessage request;
	private static PushRequest.RequestMessage heartBeat;
	private SQLiteDatabase db;

	private ConnCtrl connCtrl = null;
	/**
	 * connState and lastState keep the two most recent socket states; lastState is -1 until the
	 * first change.
	 */
	private int connState = 0;
	private int lastState = -1;

	/**
	 * Default 30 minutes = 1,800,000 ms; a server get_message_interval in seconds overrides it,
	 * with a floor of 5000 ms.
	 */
	private int PERIOD = 30 * 60 * 1000;
	/**
	 * 4 minutes = 240,000 ms between heartbeats.
	 */
	private int HEARTPERIOD = 4 * 60 * 1000;
	
	/**
	 * Zero delay, so a reconnection is attempted as soon as the timer thread runs.
	 */
	private int reConnectPeriod = 0;

	/**
	 * Kept empty here and passed to InfoManager.UpdateUserInfo.
	 */
	private HashMap<String, String> tag;
	
	private MonStatusChangedListener mOnstatusListener;
	private MonReceiveListener mOnReceiveListener;

	private Service mService;
	
	/**
	 * reConnectTimer is created here because Reconnection and onDestroy call cancel on it without
	 * a null check.
	 */
	public PushClientService(Service service) {
		super(service);
		mService = service;
		reConnectTimer = new Timer();
		tag = new HashMap<String, String>();
		requestAppuidTimer = new Timer();
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.i("SDK PUSH", "====OnBind====");
		// Returning null gives binders no interface; the service is driven through start intents.
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.i("SDK PUSH", "====ON UNBIND====");
		// Returning true asks the system to call onRebind for later binds.
		return true;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		LogUtil.i("SDK PUSH", "====ON Create====");
		context = mService.getApplicationContext();

		did = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.getDeviceId();

		// Keeps did non-null when the device reports no id.
		if (did == null) {
			did = "000000000000";
		}
		localPkgName = mService.getPackageName();
		// MODE_MULTI_PROCESS lets this read see a stop flag written by another process.
		stopFlag = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS).getBoolean("stopFlag", false);
	
		if (!stopFlag) {
			connCtrl = ConnCtrl.getInstance();
			mOnstatusListener = new MonStatusChangedListener();
			mOnReceiveListener = new MonReceiveListener();
			connCtrl.open(HOST, PORT, mOnstatusListener,
					mOnReceiveListener);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		
		if (intent != null) {
			// The previous value detects a stopped-to-running transition, so the socket is
			// reopened only then and not on every start while already running.
			boolean preStopFlag = stopFlag;
			stopFlag = intent.getBooleanExtra("stopFlag", false);

			if (stopFlag) {
				LogUtil.i("PUSH SDK", "STOP SERVICE !");
				connCtrl = ConnCtrl.getInstance();
				connCtrl.close();
			} else if (preStopFlag && !stopFlag){
				LogUtil.i("PUSH SDK", "START Connect !");
				connCtrl = ConnCtrl.getInstance();
				mOnstatusListener = new MonStatusChangedListener();
				mOnReceiveListener = new MonReceiveListener();
				connCtrl.open(HOST, PORT, mOnstatusListener,
						mOnReceiveListener);
			}
			
			// get msg info
			String openType = intent.getStringExtra("trigger_operation");
			// Intents with trigger_operation match those built for notification taps in
			// PushMessage and PushDelayMsg; other intents supply configuration instead.
			if (!isEmpty(openType)) {
				LogUtil.i("PUSH SDK", "openType " + openType);

				Intent openIntent = null;
				if (openType.equals("open_url")) {
					String webAddr = intent.getStringExtra("url");
					openIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(webAddr));

				} else if (openType.equals("open_app")) {
					LogUtil.i("PUSH SDK", "openType " + openType);
					String appName = intent.getStringExtra("package_name");

					// PushMessage puts this app's own package name here, so an open_app tap
					// relaunches this app.
					openIntent = context.getPackageManager()
							.getLaunchIntentForPackage(appName);
				}
				// NEW_TASK is needed because the activity is started from a service context, not
				// from an activity.
				openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(openIntent);
				
			} else {
				// UID set here is replaced by PushManager.GetUid below unless the service is
				// stopped.
				flogFlag = intent.getBooleanExtra("flogFlag", false);

				family = intent.getStringExtra("family");
				UID = intent.getStringExtra("UID");

			}

		}

		// A stopped service skips identity loading and sends no request.
		if (stopFlag){
			LogUtil.i("PUSH SDK", "onStartCommand STOP : " + stopFlag);
			return super.onStartCommand(intent, flags, startId);
		} 
		
		
		LogUtil.i("PUSH SDK", "====ON StartCommand====");

		APPID = PushManager.GetAppId(context);
		APPUID = PushManager.GetAppUid(context);
		UID = PushManager.GetUid(context);
		GAMEVERSION = PushManager.GetGameVersion(context);

		// With an APPUID the request goes out at once; otherwise requestAppuid fetches one and
		// sends the request from its success callback.
		if (!isEmpty(APPUID)) {
			InfoManager.UpdateUserInfo(context, APPID, UID, APPUID,
					GAMEVERSION, 0, tag);
			
			// Rebuilt so the current APPUID and family are sent.
			request = BuildRequestCommon();
			connCtrl = ConnCtrl.getInstance();
			connCtrl.send(request.toByteArray());

			LogUtil.i("PUSH SDK", "request : " + request);

		} else {
			requestAppuid();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		LogUtil.i("PUSH SDK", "====onDestory====");
		 // The instance is fetched again because the field stays null when stopFlag prevented any
		 // open.
		 connCtrl = ConnCtrl.getInstance();
		if (connCtrl != null) {

			connCtrl.close();
			connCtrl = null;

		}
		if (heartTimer != null) {
			heartTimer.cancel();
			heartTimer = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// No null check here; the constructor and Reconnection always leave a Timer in this field.
		reConnectTimer.cancel();
		if (requestAppuidTimer != null) {
			requestAppuidTimer.cancel();
			requestAppuidTimer = null;
		}
		if (requestTimer != null) {
			requestTimer.cancel();
			requestTimer = null;
		}

	}

	/**
	 * Handles a get-message reply in two passes: first it applies server settings from the
	 * key-value pairs, then it handles each JSON message. A JSONException skips only the current
	 * message because the try sits inside the loop.
	 */
	private void PushMessage(PushResponse.ResponseMessage rmsg) {

		Type.Parameter para;
		int i;

		for (i = 0; i < rmsg.getKvPairCount(); i++) {
			para = rmsg.getKvPair(i);

			// indexOf == 0 acts as startsWith. The value is in seconds: "3" gives 3000, which is
			// at most 5000, so PERIOD becomes 5000; "60" gives 60000.
			if (para.getKey().toStringUtf8().indexOf("get_message_interval") == 0) {
				PERIOD = (Integer.parseInt(para.getVal().toStringUtf8())*1000 <= 5000) ? 5000 : Integer.parseInt(para.getVal().toStringUtf8())*1000;
				LogUtil.i("PUSH SDK", "period is " + PERIOD);

			} else {
				LogUtil.i("PUSH SDK", "para.key" + para.getKey().toString());
			}
		}

		// json operation

		JSONObject json;
		String msgId, title, description, triggerOperation, push_type;
		

		int msgCount = rmsg.getMsgCount();
		LogUtil.i("PUSH SDK", "msg count "+ rmsg.getMsgCount());

		for (i = 0; i < msgCount; i++) {

			try {
				json = new JSONObject(rmsg.getMsg(i).toStringUtf8());
				LogUtil.i("PUSH SDK", "msg json " + json);
				
				msgId = json.getString("id");
				title = json.getString("title");
				description = json.getString("description");
				triggerOperation = json.getString("trigger_operation");

				String url = null;
				/***
				 * 给消息发送确认心跳
				 */
				try {
					// An acknowledgement is sent for each non-update message before the duplicate
					// check, so repeats are acknowledged too. An error here, such as a missing
					// push_type, is caught and the message is still handled.
					if (!"update".equals(json.getString("trigger_operation"))) {
						push_type = json.getString("push_type");
						PushRequest.RequestMessage hb = BuildConfirmHeartBeat(msgId, push_type);
						// Only sends when this instance already holds a connection reference.
						if (connCtrl != null) {
							connCtrl = ConnCtrl.getInstance();
							connCtrl.send(hb.toByteArray());
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				LogUtil.i("PUSH SDK", "msgid : " + msgId);
				LogUtil.w("PUSH SDK", "msgid : " + msgId);

				// For update messages the description is split on ';' into version and app id, for
				// example "2.1;1001" gives "2.1" and "1001", and the title travels as the sign
				// extra.
				if (triggerOperation.indexOf("update") == 0) {
					String updateUrl = json.getString("url");
					String [] versionAndAppId = description.split(";");
					Intent updateIntent = new Intent();
					updateIntent.setAction("com.push.PUSH_BASE");
					updateIntent.putExtra("sign",title);
					updateIntent.putExtra("url", updateUrl);
					updateIntent.putExtra("version", versionAndAppId[0]);
					updateIntent.putExtra("appid", versionAndAppId[1]);
					context.sendBroadcast(updateIntent);
				
				} else {

					// Prefix checks: "open_url..." keeps the url for the tap intent. A payload
					// message is broadcast and then skips the duplicate check, expiry check and
					// notification.
					if (triggerOperation.indexOf("open_url") == 0)
						url = json.getString("url");
					else if (triggerOperation.indexOf("open_app") == 0) {
						String pkgName = json.getString("package_name") + ";";
					} else if (triggerOperation.indexOf("payload") == 0) {
						Intent payLoadIntent = new Intent();
						// Action is the package name plus ".action." plus APPID, for example
						// "com.x.app.action.1001", so only receivers for this app id match.
						String act = mService.getPackageName() + ".action." + APPID;
				        LogUtil.i("PUSH SDK", "Get payload msg , set intent action : " + act);
				        payLoadIntent.setAction(act);
				        payLoadIntent.putExtra("payLoadMsg", description);						
				        
						context.sendBroadcast(payLoadIntent);
						LogUtil.i("PUSH SDK", "send payload intent by broadcast : " + payLoadIntent);
						continue;
					}

					/**
					 * check the msg id
					 */
					String dirPath;
					// Uses the external storage root when it exists, else internal files.
					// PushDelayMsg builds the same path, so both share one table of seen ids.
					if (Environment.getExternalStorageDirectory().exists()) {
						dirPath = Environment.getExternalStorageDirectory()
								.toString() + "/welvaren/push/";
						
					} else {
						dirPath = context.getFilesDir().getAbsolutePath() + "/welvaren/push/";
					}
					
					String dbFile = dirPath + "msgid.db";

					try {
						
						File f = new File(dirPath);
						if (!f.exists()) {
							f.mkdirs();
						}
					} catch (Exception e) {
						LogUtil.i("SDK PUSH", "Mkdir Error : " + e);
					}
					
					// The database is opened for each message and closed in the branches below
					// before the next message.
					db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

					String sql = "CREATE TABLE IF NOT EXISTS test_table(msgId text)";
					db.execSQL(sql);

					ContentValues values = new ContentValues();
					values.put("msgId", msgId);
					LogUtil.i("PUSH SDK", "values : " + values);

					sql = "select msgId from test_table where msgId = ?";
					Cursor cursor = db.rawQuery(sql, new String[] { msgId });
					if (cursor == null) {
						LogUtil.i("PUSH SDK", "Msg cursor null");
						continue;
					} else if (cursor.getCount() == 0 || msgId.equals("0")) {
						cursor.close();

						if (!json.has("show_time")) // a delayed msg records its id when PushDelayMsg shows it
							db.insert("test_table", null, values); // insert msg id
						db.close();
						
					} else {
						LogUtil.i("PUSH SDK", "Msg repeat");
						cursor.close();
						db.close();
						continue;
					}

					/**
					 * check msg expire time
					 */
					long expireTime = Long.MAX_VALUE;
					// expire_time is in seconds since the epoch and is compared with the current
					// time in seconds. The id was already recorded above, so an expired message
					// still counts as seen.
					if (json.has("expire_time")) {

						expireTime = json.getLong("expire_time");
						long when = System.currentTimeMillis() / 1000;
						if (expireTime < when) {
							LogUtil.i("PUSH SDK", "msg expired");
							continue;
						}

					}

					/**
					 * delay msg operation
					 */
					if (json.has("show_time")) {
						LogUtil.i("SDK PUSH", "Recive delay Msg id : " + msgId + "  json : " + json);
						long show_time = json.getLong("show_time");
						long now = System.currentTimeMillis();

						// show_time is in seconds and now is in ms; a show_time 100 s ahead gives
						// an interval of 100000 ms. A past show_time gives a negative interval and
						// the message is shown at once.
						long interval = show_time * 1000 - now;

						if (interval < 0) {
							PushDelayMsg(json);
							LogUtil.i("SDK PUSH", "interval < 0 interval: " + interval);
						} else {
							final JSONObject delayMsgjson = json;
							// Each delayed message gets its own Timer, and PushDelayMsg runs on
							// that timer's thread.
							Timer delayTimer = new Timer();
							TimerTask delayTask = new TimerTask() {
								@Override
								public void run() {
									try {
										PushDelayMsg(delayMsgjson);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							};
							delayTimer.schedule(delayTask, interval);
						}
						
					} else {
						
						// Scans installed packages for this app to use its icon; icon stays 0 if
						// the package is not found.
						List<PackageInfo> packages = mService.getPackageManager()	.getInstalledPackages(0);
						int icon = 0;
						for (int j = 0; j < packages.size(); j++) {
							PackageInfo packageinfo = packages.get(j);
							String packagename = packageinfo.packageName;
							if (packagename.equals(mService.getPackageName())) {
								icon = packageinfo.applicationInfo.icon;
								break;
							}
						}

						// HTML line breaks become newlines for the notification text.
						description = description.replace("<br />", "\n");

						mNotification = new Notification();
						mNotification.icon = icon;
						mNotification.flags = Notification.FLAG_AUTO_CANCEL;  // 点击后清除通知
						mNotification.defaults = Notification.DEFAULT_SOUND;

						mNotification.tickerText = title + ":" + description;
						mNotification.when = System.currentTimeMillis();

						// The tap intent targets SdkService and carries the msgId plus the extras
						// that onStartCommand reads for open_url and open_app.
						Intent notificationIntent = new Intent();
						notificationIntent.setClass(context, SdkService.class);
						notificationIntent.putExtra("msgId", msgId);

						if (json.getString("trigger_operation").indexOf(
								"open_url") == 0) {
							LogUtil.i("PUSH SDK", "OPEN URL");
							notificationIntent.putExtra("trigger_operation",
									"open_url");
							notificationIntent.putExtra("url", url);
						} else if (json.getString("trigger_operation").indexOf(
								"open_app") == 0) {
							LogUtil.i("PUSH SDK", "OPEN APP");
							notificationIntent.putExtra("trigger_operation",
									"open_app");
							notificationIntent
							.putExtra("package_name", localPkgName);
							// Skips the notification when this app's package name is empty.
							if (isEmpty(localPkgName))
								continue;
						}

						if (!isEmpty(msgId)) {
							// The id also serves as the PendingIntent request code, and
							// FLAG_ONE_SHOT lets each tap intent fire only once.
							int id = Integer.parseInt(msgId);
							PendingIntent contentIntent = null;
							// These exact-match checks decide whether a tap action is attached;
							// any other operation posts a notification with a null content intent.
							if (notificationIntent != null
									&& (triggerOperation.equals("open_url") || triggerOperation.equals("open_app"))) { // 根据msgid唯一的性质作出intent的唯一性

								contentIntent = PendingIntent.getService(context, id,
										notificationIntent,
										PendingIntent.FLAG_ONE_SHOT);
							}


							mNotification.setLatestEventInfo(context, title,
									description, contentIntent);

							mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);

							// Posts with the current count, then increments it.
							mNotificationManager.notify(NtfCount++, mNotification);
							LogUtil.i("SDK PUSH", "Make notify");
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Runs when a delayed message is due: it checks expiry again, records the id, and posts the
	 * notification. Unlike PushMessage it sends no acknowledgement and returns early on expiry, a
	 * repeat id or an empty package name.
	 */
	protected void PushDelayMsg(JSONObject json) throws JSONException {
		String msgId, title, description, triggerOperation;
		msgId = json.getString("id");
		title = json.getString("title");
		description = json.getString("description");
		triggerOperation = json.getString("trigger_operation");
		String url = null;
		if (triggerOperation.indexOf("open_url") == 0)
			url = json.getString("url");
		else if (triggerOperation.indexOf("open_app") == 0) {
			String pkgName = json.getString("package_name") + ";";
		}

		/**
		 * check msg expire time
		 */
		long expireTime = Long.MAX_VALUE;
		if (json.has("expire_time")) {

			expireTime = json.getLong("expire_time");
			long when = System.currentTimeMillis() / 1000;
			LogUtil.i("test", "now : " + when);
			// Expiry is checked again at display time, so a message that expires between receipt
			// and show_time is dropped.
			if (expireTime < when) {
				LogUtil.i("SDK PUSH", " In delay msg ，msg expired");
				return;
			}

		}

		/**
		 * check the msg id
		 */
		String dirPath;
		if (Environment.getExternalStorageDirectory().exists()) {
			dirPath = Environment.getExternalStorageDirectory()
					.toString() + "/welvaren/push/";
			
		} else {
			dirPath = context.getFilesDir().getAbsolutePath() + "/welvaren/push/";
		}
		
		String dbFile = dirPath + "msgid.db";

		try {
			File f = new File(dirPath);
			if (!f.exists()) {
				f.mkdirs();
			}
		} catch (Exception e) {
			LogUtil.i("SDK PUSH", "In delay Msg . Mkdir Error : " + e);
		}
		
		db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

		String sql = "CREATE TABLE IF NOT EXISTS test_table(msgId text)";
		db.execSQL(sql);

		ContentValues values = new ContentValues();
		values.put("msgId", msgId);

		sql = "select msgId from test_table where msgId = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { msgId });
		if (cursor == null) {
			LogUtil.i("PUSH SDK", "Msg cursor null");
			return;
		} else if (cursor.getCount() == 0 || msgId.equals("0")) {
			cursor.close();

			db.insert("test_table", null, values); // insert msg id
			db.close();
			
		} else {
			LogUtil.i("SDK PUSH", " In delay Msg . Msg repeat");
			cursor.close();
			db.close();
			return;
		}

		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);
		int icon = 0;
		for (int j = 0; j < packages.size(); j++) {
			PackageInfo packageinfo = packages.get(j);
			String packagename = packageinfo.packageName;
			if (packagename.equals(context.getPackageName())) {
				icon = packageinfo.applicationInfo.icon;
				break;
			}
		}

		description = description.replace("<br />", "\n");

		mNotification = new Notification();
		mNotification.icon = icon;
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;  // 点击后清除通知
		mNotification.defaults = Notification.DEFAULT_SOUND;

		mNotification.tickerText = title + ":" + description;
		mNotification.when = System.currentTimeMillis();

		Intent notificationIntent = new Intent();
		notificationIntent.setClass(context, SdkService.class);
		notificationIntent.putExtra("msgId", msgId);

		if (json.getString("trigger_operation").indexOf("open_url") == 0) {
			notificationIntent.putExtra("trigger_operation", "open_url");
			notificationIntent.putExtra("url", url);
		} else if (json.getString("trigger_operation").indexOf("open_app") == 0) {
			notificationIntent.putExtra("trigger_operation", "open_app");
			notificationIntent.putExtra("package_name", localPkgName);
			if (isEmpty(localPkgName))
				return;
		}

		if (!isEmpty(msgId)) {
			int id = Integer.parseInt(msgId);
			PendingIntent contentIntent = null;
			if (notificationIntent != null
					&& (triggerOperation.equals("open_url") || triggerOperation.equals("open_app"))) { // 根据msgid唯一的性质作出intent的唯一性

				contentIntent = PendingIntent.getService(context, id,
						notificationIntent, PendingIntent.FLAG_ONE_SHOT);

			}


			mNotification.setLatestEventInfo(context, title,
					description, contentIntent);

			mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);

			mNotificationManager.notify(NtfCount++, mNotification);
		}

	}

	/**
	 * The did field carries APPUID or an empty string. The APPID pair is always added and family
	 * only when set.
	 */
	private PushRequest.RequestMessage BuildRequestCommon() {
		PushRequest.RequestMessage.Builder builder = PushRequest.RequestMessage.newBuilder();
			
		builder.setCmd(PushRequest.RequestMessage.RequestCmd.CMD_GET_MESSAGE);
		builder.setVer(1);
		builder.setSdkVersion(PushManager.VERSION);
		if (isEmpty(APPUID)) {
			builder.setDid("");
		} else {
			builder.setDid(APPUID);
		}
		
		builder.addKvPair(Common.makeParameter("ssjjGames", APPID));

		if (!isEmpty(family)) {
			builder.addKvPair(Common.makeParameter("family", family));
		}
		return builder.build();
	}

	/**
	 * A heartbeat carries only the command and version.
	 */
	private PushRequest.RequestMessage BuildRequestHeartBeat() {
		PushRequest.RequestMessage.Builder builder = PushRequest.RequestMessage.newBuilder();
		
		builder.setCmd(PushRequest.RequestMessage.RequestCmd.CMD_HEART_BEAT);
		builder.setVer(1);
		
		return builder.build();
	}
	
	/**
	 * Static, so it reads the static APPUID and APPID; it acknowledges one message by id and
	 * push_type.
	 */
	private static PushRequest.RequestMessage BuildConfirmHeartBeat(String msgid, String push_type) {
		PushRequest.RequestMessage.Builder builder = PushRequest.RequestMessage.newBuilder();
		
		builder.setCmd(PushRequest.RequestMessage.RequestCmd.CMD_ACK_MESSAGE);
		builder.setVer(1);
		
		if (isEmpty(APPUID)) {
			builder.setDid("");
		} else {
			builder.setDid(APPUID);
		}
		builder.addKvPair(Common.makeParameter("id", msgid));
		builder.addKvPair(Common.makeParameter("push_type", push_type));
		builder.addKvPair(Common.makeParameter("ssjjGames", APPID));
		return builder.build();
	}
	
	/**
	 * Joins the package names of matching receivers with ';', for example "a.b;c.d", with no
	 * trailing separator; an entry that throws is logged and skipped.
	 */
	public static String getPkgList(Context context) {
		
		List<ResolveInfo> receives = getSsjjReceiverList(context);
		
		StringBuilder sb = new StringBuilder(2048);
		
		for (int i = 0; i < receives.size(); i++) {
			
			try {
				sb.append(receives.get(i).activityInfo.packageName);
				
				if (i != receives.size() - 1) {
					sb.append(";");
				}
					
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		return sb.toString();
	}
	
	/**
	 * Lists every receiver registered for the SDK receiver action.
	 */
	public static List<ResolveInfo> getSsjjReceiverList(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.welvaren.sdk.action.SDK_RECEIVER");
		
		return context.getPackageManager().queryBroadcastReceivers(intent, 0);
	}
	
	
	class MonStatusChangedListener implements
	ConnCtrl.OnStatusChangedListener {

		/**
		 * Records each state change, starts the heartbeat on CONNECTED and stops it on any other
		 * state.
		 */
		@Override
		public void onStatusChanged(int state, String msg) {
			lastState = connState;
			connState = state;
			LogUtil.i("PUSH SDK", "====OnStatusChanged====");

			LogUtil.i("PUSH SDK", "Socket state changed from : "+ lastState + " to : "+ connState + " msg : " + msg);

			if (connState == ConnCtrl.CONNECTED) {
				sendHeartBeat();
				
			} else {
				if (heartTimer != null) {
					heartTimer.cancel();
					heartTimer = null;
					LogUtil.i("HeartBeat", "---------Stop HeartBeat----------");
				}
			}

			
			// Reconnects only after CONNECTED to LOST, CONNECTING to CLOSED or LOST to CLOSED, and
			// only while kept alive and not stopped. Closes made after a disconnect request happen
			// with keepAliveFlag false, so the timed reopen handles those instead.
			if ((lastState == ConnCtrl.CONNECTED && state == ConnCtrl.LOST && keepAliveFlag && !stopFlag)
					|| (lastState == ConnCtrl.CONNECTING && state == ConnCtrl.CLOSED && keepAliveFlag && !stopFlag)
					|| (lastState == ConnCtrl.LOST && state == ConnCtrl.CLOSED && keepAliveFlag && !stopFlag)) {
				Reconnection();
			}

			// While kept alive, any pending timed reopen is cancelled because heartbeat and
			// Reconnection manage the link.
			if (keepAliveFlag) {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
			}
		}
	}


	class MonReceiveListener implements
	ConnCtrl.OnReceiveListener {

		@Override
		public void onReceive(byte[] buf, int offset, int len) {
			try {
				PushResponse.ResponseMessage rmsg = PushResponse.ResponseMessage.parseFrom(buf);
				LogUtil.i("PUSH SDK", "onReceive msg : " + rmsg);

				int cmd = rmsg.getCmd().getNumber();

				// Heartbeat replies leave keepAliveFlag unchanged.
				if (cmd != PushRequest.RequestMessage.RequestCmd.CMD_HEART_BEAT_VALUE) {														
					keepAliveFlag = !rmsg.getWillDisconnect();
				}

				LogUtil.i("PUSH SDK", "keepAliveFlag : " + keepAliveFlag);

				// Only get-message replies are passed to PushMessage.
				if (cmd == PushRequest.RequestMessage.RequestCmd.CMD_GET_MESSAGE_VALUE) {
					PushMessage(rmsg);
				}
				
				final Map<String, String> kvPairs = Common.kvPairAsMap(rmsg.getKvPairList());

				reRouteAddr = kvPairs.get("reroute_addr");
				// A reroute closes the current link through the branch below, and the timed reopen
				// then uses the new HOST.
				if (!isEmpty(reRouteAddr)) {
					keepAliveFlag = false;
					HOST = reRouteAddr;
					reRouteAddr = null; // 置为空，免得影响下次服务器地址的分配判断
				}

				// When not kept alive, the socket is closed now, reopened after PERIOD, and the
				// request is sent again; an interval of "120" gives a 120000 ms wait.
				if (!keepAliveFlag) {
					String tmpPeriod = kvPairs.get("get_message_interval");

					if (!isEmpty(tmpPeriod)) {
						PERIOD = (Integer.parseInt(tmpPeriod)*1000 <= 5000) ? 5000 : Integer.parseInt(tmpPeriod)*1000;
					}

					connCtrl = ConnCtrl.getInstance();
					connCtrl.close();

					// Cancelling first keeps only one reopen pending.
					if (timer != null) {
						timer.cancel();
						timer = null;
					}

					timer = new Timer();
					
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							LogUtil.i("PUSH SDK", "TIMER START");
							connCtrl = ConnCtrl.getInstance();
							
							mOnstatusListener = new MonStatusChangedListener();
							mOnReceiveListener = new MonReceiveListener();
							connCtrl.open(HOST, PORT,
									mOnstatusListener, mOnReceiveListener);

							// Reuses the cached request when one exists.
							if (request == null) {
								request = BuildRequestCommon();								
							}
							connCtrl.send(request.toByteArray());
						}

					}, PERIOD);
				}

			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}

		}

	}

	
	/**
	 * Replaces the Timer instead of reusing it because a cancelled java.util.Timer cannot schedule
	 * new tasks. When APPUID is empty nothing is opened, because the requestAppuid path sends the
	 * request instead.
	 */
	private void Reconnection() {
		LogUtil.i("PUSH SDK", "reconnection");
		
		reConnectTimer.cancel();
		reConnectTimer = null;
		reConnectTimer = new Timer();
		reConnectTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (!isEmpty(APPUID)) {
					connCtrl = ConnCtrl.getInstance();
					mOnstatusListener = new MonStatusChangedListener();
					mOnReceiveListener = new MonReceiveListener();
					
					connCtrl.open(HOST, PORT, mOnstatusListener, mOnReceiveListener);
					request = BuildRequestCommon();
					connCtrl.send(request.toByteArray());
				}
				
			}
			
		}, reConnectPeriod);
		
	}

	/**
	 * Restarts a repeating task whose first heartbeat comes after HEARTPERIOD and then repeats
	 * every HEARTPERIOD. It uses the cached heartBeat when set and builds one otherwise.
	 */
	private void sendHeartBeat() {
		if (heartTimer != null) {
			heartTimer.cancel();
			heartTimer = null;
			
		}
		heartTimer = new Timer();
		heartTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (heartBeat != null) {
					connCtrl = ConnCtrl.getInstance();
					connCtrl.send(heartBeat.toByteArray());
				} else {
					PushRequest.RequestMessage newHeartBeat = BuildRequestHeartBeat();
					connCtrl = ConnCtrl.getInstance();
					connCtrl.send(newHeartBeat.toByteArray());
				}
				
			}
		}, HEARTPERIOD, HEARTPERIOD);
	}

	/**
	 * Sends an asynchronous GET and returns APPUID as it stands at call time, before any response.
	 * The flag is the md5 of APPID, time and key joined; APPID "7" with time 1234 hashes "71234"
	 * followed by key.
	 */
	private String requestAppuid() {

		RequestParams params = new RequestParams();
		
		// 添加登录参数
		long time = System.currentTimeMillis()/1000;
		
		String flag = InfoManager.md5(APPID+time+key);
		
		params.addQueryStringParameter("act",
				URLEncoder.encode("getDid"));
		params.addQueryStringParameter("rectime",
				URLEncoder.encode(""+time));
		params.addQueryStringParameter("appid", URLEncoder.encode(APPID));
		params.addQueryStringParameter("uid", URLEncoder.encode(UID));
		params.addQueryStringParameter("flag",
				URLEncoder.encode(flag));
		
		String server;
		
		// InfoManager.DEBUGENV chooses between the debug and normal server address.
		if (InfoManager.DEBUGENV) {
			server = InfoManager.debugLogAddr;
		} else {
			server = InfoManager.serverAddr;
		}

		HttpUtils http = new HttpUtils(InfoManager.UserAgent);

		// Cached GET responses are kept for only 100 ms, so a retry reaches the server.
		http.configCurrentHttpCacheExpiry(100); // 缓存

		http.send(HttpRequest.HttpMethod.GET, server,
				params, new RequestCallBackLogin() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				super.onSuccess(responseInfo);
				LogUtil.i("PUSH SDK", "HTTP get APPUID Success!");
				JSONObject json;

				try {
					json = new JSONObject(responseInfo.result);
					LogUtil.i("PUSH SDK", "HTTP get APPUID ret = json : " + json);

					// A response without "result" leaves APPUID unchanged and schedules no retry.
					if (json.has("result")) {
						APPUID = json.getString("result");
						
						InfoManager.UpdateUserInfo(context, APPID, UID, APPUID, GAMEVERSION, 0, tag);

						SharedPreferences sp = context
								.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = sp
								.edit();
						// Stored in the same UserInfo preferences that onCreate reads with
						// MODE_MULTI_PROCESS.
						editor.putString("APPUID", APPUID);
						editor.commit();

						// Now that APPUID is known, the get-message request goes out on the
						// current connection.
						request = BuildRequestCommon();
						connCtrl = ConnCtrl.getInstance();
						connCtrl.send(request.toByteArray());
						
						if (requestAppuidTimer != null) {
							requestAppuidTimer.cancel();
							requestAppuidTimer = null;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {

				super.onFailure(error, msg);
				error.printStackTrace();
				LogUtil.i("PUSH SDK", "HTTP get APPUID error， msg : " + msg);
				
				// Each failure replaces any pending retry with one that runs after 2 minutes
				// (120000 ms).
				if (requestTimer != null) {
					requestTimer.cancel();
					requestTimer = null;
				}
				
				requestTimer = new Timer();
				requestTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						requestAppuid();
					}
				}, 2*60*1000);

			}
		});

		return APPUID;
	}

	/**
	 * Counts null, blank strings and the text "null" in any letter case as empty; "Null" and "  "
	 * are empty, but " null" is not because the case-insensitive compare is made on the untrimmed
	 * string.
	 */
	private static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0
				|| "null".equalsIgnoreCase(str);
	}

}

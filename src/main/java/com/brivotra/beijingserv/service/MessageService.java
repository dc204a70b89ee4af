/*
 * Runs a background service that keeps an MQTT connection open with the Eclipse Paho client and
 * turns pushed payloads into stored messages and system notifications. Each start command calls
 * initDatas, which loads the broker address from preferences or fetches it over HTTP in askHttp,
 * then connects and calls doSubTopic to subscribe to the topics kept in the database. A
 * single-thread scheduler checks the link every 3 seconds and calls askHttp again after three
 * failed checks in a row. Arriving messages go through messageArrived, which decrypts, filters,
 * de-duplicates, stores and notifies, and hands urgent alert dialogs to a handler thread. That
 * handler thread also re-runs doSubTopic when a MQTT_SUB_TOPIC broadcast arrives.
 */
package com.brivotra.beijingserv.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings.Secure;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.example.linkedlistmanager.NodeData;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.CzzMsgDetailsActivity;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.database.LinkManager;
import com.brivotra.beijingserv.models.CzzMessage;
import com.brivotra.beijingserv.models.CzzMessageList;
import com.brivotra.beijingserv.models.CzzSubtopic;
import com.brivotra.beijingserv.models.CzzSubtopicList;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.SysUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MqttCallback so that askHttp can register this service on each new MqttClient, which
 * routes pushes into messageArrived.
 */
public class MessageService extends Service implements MqttCallback {
	public static final String DEBUG_TAG = "MessageService";

	/**
	 * Sent by actionStart; onStartCommand does not read the action, so any start intent runs the
	 * same initialisation.
	 */
	public static final String ACTION_START = DEBUG_TAG + ".START";
	private static final String ACTION_STOP = DEBUG_TAG + ".STOP";
	private static final String ACTION_KEEPALIVE = DEBUG_TAG + ".KEEPALIVE";
	private static final String ACTION_RECONNECT = DEBUG_TAG + ".RECONNECT";

	/**
	 * Broadcast action watched by SubtopicReceiver; receiving it leads to a resubscribe through
	 * handler message 291.
	 */
	public static final String MQTT_SUB_TOPIC = "com.brivotra.sub_topic";

	private static final String MQTT_URL_FORMAT = "tcp://%s:%d";
	/**
	 * Prefixes the device's ANDROID_ID, so an id of abc becomes andr_abc, which serves both as the
	 * MQTT client id and as the deviceid query value.
	 */
	private static final String DEVICE_ID_FORMAT = "andr_%s";
	private static final String MQTT_KEEP_ALIVE_TOPIC_FORAMT = "/users/%s/keepalive";
	private static final byte[] MQTT_KEEP_ALIVE_MESSAGE = { 0 };
	private static final int MQTT_KEEP_ALIVE_QOS = 2;
	/**
	 * A persistent session keeps the broker's subscriptions and queued QoS 1 and 2 messages across
	 * reconnects, because the client id stays the same for the device.
	 */
	private static final boolean MQTT_CLEAN_SESSION = false;
	private static final int MQTT_KEEP_ALIVE = 240 * 1000;
	private static final int SERVICE_KEEP_ALIVE = 240 * 1000;

	/**
	 * Handler message code for the urgent alert dialog; code 291 is used for a resubscribe.
	 */
	private static final int MESSAGE_URGENT_HIGH = 0;

	public static final int MQTT_QOS_0 = 0;
	public static final int MQTT_QOS_1 = 1;
	public static final int MQTT_QOS_2 = 2;

	/**
	 * Broadcast sent after a new message has been stored, both in quiet hours and after a
	 * notification.
	 */
	public static final String MESSAGE_NEW_ARRIVED = "com.brivotra.NEW_MSG_COMING";

	private static final String MQTT_THREAD_NAME = "MessageService[MessageService]";

	/**
	 * Static broker URI shared by every instance in the process; it stays null until loaded from
	 * preferences or set by a successful lookup, and askHttp passes it unchanged to MqttClient.
	 */
	private static String MQTT_ADD = null;
	/**
	 * Topic prefix; a subtopic id of 7 is subscribed as RESECMSGNOTIFYNEW/7.
	 */
	private static final String SUBSCRIB_PRIX = "RESECMSGNOTIFYNEW";

	private boolean mStarted = false;
	private String mDeviceId;

	private SubtopicReceiver mSubTopicReceiver;
	private MemoryPersistence mMemStore;
	private MqttDefaultFilePersistence mDataStore;
	private MqttTopic mKeepAliveTopic;
	private MqttClient mClient;
	private MqttConnectOptions mOpts;
	private AlarmManager mAlarmManager;
	private NotificationManager mNotificationManager;
	private ConnectivityManager mConnectivityManager;
	private Vibrator mVibrator;
	private Handler mConnHandler;
	private HandlerThread thread;

	// 重连次数
	private int schedulerTimes1;// 无网络以外的其他可用网络情况下
	/**
	 * Counts consecutive 3-second checks in which mClient is null; schedulerTimes1 counts checks
	 * in which a client exists but is not connected.
	 */
	private int schedulerTimes2;// 连接对象为null的情况下
	// 重连线程池
	private ScheduledExecutorService scheduler;
	/**
	 * Watchdog run every 3 seconds by the scheduler. No network resets both counters, and so does
	 * a connected client. Otherwise the matching counter grows, and at 3 it is reset and askHttp
	 * runs on the scheduler thread. For example, a dropped connection seen at 3 s, 6 s and 9 s
	 * triggers askHttp(true) on the third check.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (!NetworkUtils.isNetworkAvailable1(MessageService.this)) {
				Log.i("yyy", "No Internet");
				schedulerTimes1 = 0;
				schedulerTimes2 = 0;
			} else {
				if (mClient != null && mClient.isConnected()) {
					schedulerTimes1 = 0;
					schedulerTimes2 = 0;
				} else if (mClient == null) {
					schedulerTimes2++;
				} else if (!mClient.isConnected()) {
					schedulerTimes1++;
				}
				if (schedulerTimes1 >= 3) {
					schedulerTimes1 = 0;
					// A client that exists but is disconnected always fetches the broker address
					// again before reconnecting.
					askHttp(true);
				}
				if (schedulerTimes2 >= 3) {
					schedulerTimes2 = 0;
					// With no client yet, an address lookup happens only when no address is known;
					// otherwise it reconnects to the stored address.
					askHttp(MQTT_ADD == null);
				}
			}
		}
	};

	/**
	 * Static entry point used by other components and by onDestroy to start or restart the
	 * service.
	 */
	public static void actionStart(Context ctx) {
		Log.i(DEBUG_TAG, "actionStart(Context ctx)。。。");
		Intent i = new Intent(ctx, MessageService.class);
		i.setAction(ACTION_START);
		ctx.startService(i);
	}

	/**
	 * Prepares the device id, a handler thread for dialogs and resubscribes, file persistence in
	 * the cache directory, the connect options and the system services before any start command
	 * arrives.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(DEBUG_TAG, "onCreate()。。。");
		// Get the device ID.
		mDeviceId = String.format(DEVICE_ID_FORMAT,
				Secure.getString(getContentResolver(), Secure.ANDROID_ID));
		HandlerThread thread = new HandlerThread(MQTT_THREAD_NAME);
		thread.start();
		mConnHandler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Urgent alert: the alert level in arg2 picks the dialog title, and any other
				// level keeps the default title; obj carries the message title.
				if (msg.what == MESSAGE_URGENT_HIGH) {
					String messageItem = "紧急通知";
					if (msg.arg2 == CzzMessage.MESSAGE_URGENT_RED) {
						messageItem = "红色预警";
					} else if (msg.arg2 == CzzMessage.MESSAGE_URGENT_ORANGE) {
						messageItem = "橙色预警";
					}

					// Built with the application context because a service has no activity, so the
					// window type must be set to TYPE_SYSTEM_ALERT before show(), which needs the
					// system-alert-window permission.
					AlertDialog alertDialog = new AlertDialog.Builder(
							getApplicationContext())
							.setTitle(messageItem)
							.setMessage((String) msg.obj)
							.setPositiveButton(R.string.see_message,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Positive button loads every unread message (readFlag
											// 0) and opens the details screen at page 0;
											// FLAG_ACTIVITY_NEW_TASK is required when starting an
											// activity from a service.
											CzzMessageList czzMessageList = getMsgFromDb(
													"readFlag", "0");
											Intent it = new Intent(
													getApplication(),
													CzzMsgDetailsActivity.class);
											it.putParcelableArrayListExtra(
													"msgList", czzMessageList);
											it.putExtra("currentPage", 0);
											it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(it);
										}
									})
							.setNegativeButton(R.string.is_negative,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create(); // 创建对话框
					Window window = alertDialog.getWindow();
					window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

					alertDialog.setCancelable(true);
					alertDialog.show();
				} else if (msg.what == 291) {
					// 刷新订阅的主题
					doSubTopic();
				}
			}
		};
		mDataStore = new MqttDefaultFilePersistence(getCacheDir()
				.getAbsolutePath());
		mOpts = new MqttConnectOptions();
		mOpts.setCleanSession(MQTT_CLEAN_SESSION);
		// Paho takes both values in seconds: a 300-second keep-alive ping interval and a 30-second
		// connect timeout.
		mOpts.setKeepAliveInterval(300);
		mOpts.setConnectionTimeout(30);
		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		registerReceiver(mSubTopicReceiver, new IntentFilter(MQTT_SUB_TOPIC));
	}

	/**
	 * Every start command re-runs initDatas. START_REDELIVER_INTENT asks the system to restart the
	 * service and redeliver the last intent if the process is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		initDatas();
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs only while the static address is null. A stored address leads to askHttp(false), which
	 * connects right away; none leads to askHttp(true), which looks the address up first. Both run
	 * on a new thread because Android forbids network calls on the main thread.
	 */
	private void initMqttAdd() {
		if (MQTT_ADD == null) {
			SharedPreferences sharedPreferences = getSharedPreferences(
					"preference_info", 0);
			MQTT_ADD = sharedPreferences.getString("mqtt_address", null);
			if (MQTT_ADD == null) {// 如果获取失败
				new Thread() {
					@Override
					public void run() {
						askHttp(true);
					}
				}.start();
			} else {
				new Thread() {
					@Override
					public void run() {
						askHttp(false);
					}
				}.start();
			}
		}
	}

	/**
	 * Lazily creates whatever is still missing, so repeated start commands do not create a second
	 * scheduler, receiver or set of options.
	 */
	private void initDatas() {
		if (mDeviceId == null) {
			mDeviceId = String.format(DEVICE_ID_FORMAT,
					Secure.getString(getContentResolver(), Secure.ANDROID_ID));
		}
		initMqttAdd();

		if (scheduler == null) {
			// First check after 3000 ms, then one every 3000 ms at a fixed rate, all on one
			// scheduler thread.
			scheduler = Executors.newSingleThreadScheduledExecutor();
			scheduler.scheduleAtFixedRate(runnable, 3000, 3000,
					TimeUnit.MILLISECONDS);
		}

		if (mDataStore == null) {
			mDataStore = new MqttDefaultFilePersistence(getCacheDir()
					.getAbsolutePath());
		}
		if (mOpts == null) {
			mOpts = new MqttConnectOptions();
			mOpts.setCleanSession(MQTT_CLEAN_SESSION);
			mOpts.setKeepAliveInterval(300);
			mOpts.setConnectionTimeout(30);
		}
		if (thread == null) {
			thread = new HandlerThread(MQTT_THREAD_NAME);
			thread.start();
		}
		// Creates the connection handler only when none exists yet; it shows the same urgent-alert
		// dialog as the onCreate handler.
		if (mConnHandler == null) {
			mConnHandler = new Handler(thread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == MESSAGE_URGENT_HIGH) {
						String messageItem = "紧急通知";
						if (msg.arg2 == CzzMessage.MESSAGE_URGENT_RED) {
							messageItem = "红色预警";

						} else if (msg.arg2 == CzzMessage.MESSAGE_URGENT_ORANGE) {
							messageItem = "橙色预警";
						}

						AlertDialog alertDialog = new AlertDialog.Builder(
								getApplicationContext())
								.setTitle(messageItem)
								.setMessage((String) msg.obj)
								.setPositiveButton(
										R.string.see_message,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												CzzMessageList czzMessageList = getMsgFromDb(
														"readFlag", "0");
												Intent it = new Intent(
														getApplication(),
														CzzMsgDetailsActivity.class);
												it.putParcelableArrayListExtra(
														"msgList",
														czzMessageList);
												it.putExtra("currentPage", 0);
												it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(it);
											}
										})
								.setNegativeButton(
										R.string.is_negative,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).create(); // 创建对话框
						Window window = alertDialog.getWindow();
						window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

						alertDialog.setCancelable(true);
						alertDialog.show();
					}
				}
			};
		}
		if (mAlarmManager == null) {
			mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		}
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (mConnectivityManager == null) {
			mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		// The receiver is created and registered here only once, while the field is still null.
		if (mSubTopicReceiver == null) {
			mSubTopicReceiver = new SubtopicReceiver();
			registerReceiver(mSubTopicReceiver, new IntentFilter(MQTT_SUB_TOPIC));
		}
	}

	/**
	 * onReceive runs on the main thread, so it only posts message 291 when the network is up; the
	 * handler thread then does the MQTT work in doSubTopic.
	 */
	private final class SubtopicReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(DEBUG_TAG, "Sub topics...");
			if (MQTT_SUB_TOPIC.equals(intent.getAction())
					&& NetworkUtils.isNetworkAvailable(MessageService.this)) {
				mConnHandler.sendEmptyMessage(291);
			}
		}
	}
	
	/**
	 * After unregistering the receiver, the service restarts itself through actionStart if the
	 * activity manager no longer lists it as running.
	 */
	@Override
	public void onDestroy() {
		Log.i(DEBUG_TAG, "onDestroy()...");
		unregisterReceiver(mSubTopicReceiver);
		if (!isServiceExist()) {
			actionStart(this);
			Log.i(DEBUG_TAG, "MessageService=onDestroy=MessageService.actionStart");
		}
	}
	
	/**
	 * Scans up to 30 running services for this class's fully qualified name.
	 */
	private boolean isServiceExist() {
		ActivityManager myManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager
				.getRunningServices(30);
		for (int i = 0; i < runningService.size(); i++) {
			if (runningService.get(i).service.getClassName().equals("com.brivotra.beijingserv.service.MessageService")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing unless a connected client and a non-empty subtopic list exist. It subscribes at
	 * QoS 2 to every forced subtopic and to every chosen non-forced one, and records their ids as
	 * an equals-separated string.
	 */
	private void doSubTopic() {
		if (mClient != null && mClient.isConnected()) {
			CzzSubtopicList czzSubtopicList = BeijingServiceDB
					.getCzzSubTopicsFromDB();
			if (czzSubtopicList != null && czzSubtopicList.size() > 0) {
				// Subscribe to the forced and the chosen subtopics.
				ArrayList<String> topicList = new ArrayList<String>();
				ArrayList<Integer> topicQosList = new ArrayList<Integer>();
				StringBuilder sb = new StringBuilder();
				for (CzzSubtopic czzSubtopic : czzSubtopicList) {
					if (czzSubtopic.isIsforcesub()) {
						topicList.add(SUBSCRIB_PRIX + "/"
								+ czzSubtopic.getSubtopicid());
						topicQosList.add(MQTT_QOS_2);
						// Ids 3 and 7 build the string 3=7=; when it is split later the trailing
						// empty piece is dropped, giving ["3","7"].
						sb.append(czzSubtopic.getSubtopicid() + "=");
					} else {
						if (czzSubtopic.isChoose()) {
							topicList.add(SUBSCRIB_PRIX + "/"
									+ czzSubtopic.getSubtopicid());
							topicQosList.add(MQTT_QOS_2);
							sb.append(czzSubtopic.getSubtopicid() + "=");
						}
					}
				}
				String[] subTopicArray = topicList.toArray(new String[topicList
						.size()]);
				int length = topicQosList.size();
				int[] subTopicQosArray = new int[length];
				for (int i = 0; i < length; i++) {
					subTopicQosArray[i] = topicQosList.get(i);
				}
				try {
					SharedPreferences sharedPreferences = getSharedPreferences(
							"preference_info", 0);
					String lastSubString = sharedPreferences.getString(
							"sub_info", null);
					// The previous set, read back from sub_info, is unsubscribed first, so
					// subtopics the user has since deselected stop arriving.
					if (lastSubString != null && lastSubString.length() > 0) {
						String[] tmpSub = lastSubString.split("=");
						int iLength = tmpSub.length;
						if (iLength > 0) {
							String[] cancelSub = new String[iLength];
							for (int i = 0; i < iLength; i++) {
								cancelSub[i] = SUBSCRIB_PRIX + "/" + tmpSub[i];
							}
							mClient.unsubscribe(cancelSub);
						}
					}
					// The new set is saved only after subscribe succeeds; if it throws, sub_info
					// keeps the old list, and the next call unsubscribes those old topics again.
					mClient.subscribe(subTopicArray, subTopicQosArray);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("sub_info", sb.toString());
					editor.commit();
					Log.i(DEBUG_TAG, "Sub topics....sub.....success...! subtopic num="
							+ topicList.size());
				} catch (MqttException e) {
					Log.i(DEBUG_TAG, "Sub topics....sub.....fail...!");
				} catch (Exception e) {
					Log.i(DEBUG_TAG,
							"Sub topics....sub.....fail...unkonow...exception!");
				}
			}
		}
	}

	/**
	 * No handling here; the scheduler runnable sees the drop through isConnected and reconnects
	 * after three checks.
	 */
	public void connectionLost(Throwable arg0) {
	}

	public void deliveryComplete(IMqttDeliveryToken mdt) {

	}

	/**
	 * Called on Paho's thread for each push. The payload is decrypted and parsed, then filtered by
	 * the user's subtopic choice and de-duplicated against the local store. A new message is
	 * stored, and then either only broadcast in quiet hours or shown as a notification.
	 */
	public void messageArrived(String topic, MqttMessage msg)
			throws Exception {
		Log.i(DEBUG_TAG, "  Topic:\t" + topic + "  Message:\t"
				+ new String(msg.getPayload()) + "  QoS:\t" + msg.getQos());
		String strReceive = new String(msg.getPayload());

		strReceive = SysUtils.Decrypt(strReceive, this);
		Log.i(DEBUG_TAG, "收到的推送为：strReceive=" + strReceive);
		// A decrypted result that is null or empty is ignored.
		if (strReceive != null && strReceive.length() > 0) {
			JSONObject jsonObject = new JSONObject(strReceive);
			CzzMessage czzMessage = CzzMessage.fromJSON(jsonObject);
			HashMap<Integer, CzzSubtopic> hashMap = ((CzzApplication) getApplication())
					.getCzzSubtopicHashMap();
			// A message is dropped only when its subtopic is known and not chosen; an unknown
			// subtopic, or a null map, lets it through.
			if (hashMap != null) {
				CzzSubtopic czzSubtopic = hashMap.get(czzMessage
						.getSubtopicid());
				if (czzSubtopic != null && !czzSubtopic.isChoose()) {
					return;
				}
			}
			LinkManager linkManager = new LinkManager(
					getApplicationContext(), "bjservice", 0, null);
			// The duplicate key is the publish time followed by the server id; a message already
			// stored is neither stored nor shown again.
			NodeData nodeData = linkManager.selectOneNode(czzMessage
					.getPublishtime()
					+ czzMessage.getSeversqlid());
			if (nodeData == null) {// 数据库中不存在
				linkManager.insertSuffixNode(strReceive);
				// A non-urgent message in the do-not-disturb window is stored and broadcast but
				// not notified; an urgent message always takes the notification path.
				if (czzMessage.getMsgtype() != CzzMessage.MESSAGE_TYPE_ERGENT
						&& checkInNoBother()) {// 免打扰时段内只发送广播
					Log.i("MessageService.MESSAGE_NEW_ARRIVED", "MessageService");
					sendBroadcast(new Intent(MESSAGE_NEW_ARRIVED));
				} else {
					final AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int max = mAudioManager
							.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
					final int current = mAudioManager
							.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
					boolean isMaxSound = false;
					// Urgent messages above level 2 post the dialog to the handler thread and
					// raise the notification stream to its maximum; the level before that was
					// saved in current for the restore below.
					if (czzMessage.getMsgtype() == CzzMessage.MESSAGE_TYPE_ERGENT
							&& czzMessage.getAlertlevel() > 2) {// 预警
						isMaxSound = true;
						Message msg1 = mConnHandler.obtainMessage();
						msg1.what = MESSAGE_URGENT_HIGH;
						msg1.obj = czzMessage.getTitle();
						msg1.arg1 = czzMessage.getSeversqlid();
						msg1.arg2 = czzMessage.getAlertlevel();
						mConnHandler.sendMessage(msg1);
						mAudioManager.setStreamVolume(
								AudioManager.STREAM_NOTIFICATION, max, 0);
					}
					StringBuilder notifyPri = new StringBuilder();
					// When unread messages exist, the title gets an unread-count prefix and older
					// notifications are cancelled, so only the newest one shows with the count.
					long unReadNum = linkManager.selectUnreadCount();
					if (unReadNum > 0) {
						notifyPri.append("(");
						notifyPri.append(unReadNum);
						notifyPri.append("条未读)");
						mNotificationManager.cancelAll();
					}
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
							getApplication());
					notificationBuilder.setSmallIcon(R.drawable.message_icon);
					notificationBuilder.setContentTitle(notifyPri.toString()
							+ czzMessage.getTitle());
					notificationBuilder.setContentText(czzMessage
							.getContent());
					notificationBuilder.setAutoCancel(true);
					SharedPreferences sharedPreferences = getSharedPreferences(
							"preference_info", 0);
					boolean isSilenceMode = sharedPreferences.getBoolean(
							"silence_mode", false);
					boolean isSilenceVibrateMode = sharedPreferences
							.getBoolean("silence_vibrate_mode", false);
					boolean isRingMode = sharedPreferences.getBoolean(
							"ring_mode", true);
					boolean isRingVibrateMode = sharedPreferences
							.getBoolean("ring_vibrate_mode", false);
					// The first flag that is true wins, in the order silence, silence-vibrate,
					// ring, ring-vibrate; ring_mode defaults to true, so without saved settings
					// the ring branch runs.
					if (isSilenceMode) {
						notificationBuilder.setSound(null);
						notificationBuilder.setVibrate(null);
					} else if (isSilenceVibrateMode) {
						notificationBuilder.setSound(null);
						// Vibration pattern: wait 1000 ms, vibrate 1000 ms, pause 1000 ms, played
						// once.
						notificationBuilder
								.setVibrate(new long[] { 1000, 1000, 1000 });
					} else if (isRingMode) {
						if (isMaxSound) {
							// High-level urgent alerts play a sound bundled in the app's raw
							// resources instead of the system default.
							notificationBuilder.setSound(Uri.parse("android.resource://"
									+ getPackageName()
									+ "/"
									+ R.raw.threatening_remind));
						} else {
							notificationBuilder
									.setDefaults(Notification.DEFAULT_SOUND);
						}
					} else if (isRingVibrateMode) {
						if (isMaxSound) {
							notificationBuilder.setSound(Uri.parse("android.resource://"
									+ getPackageName()
									+ "/"
									+ R.raw.threatening_remind));
						} else {
							notificationBuilder
									.setDefaults(Notification.DEFAULT_SOUND);
						}
						notificationBuilder
								.setVibrate(new long[] { 1000, 1000, 1000 });
					} else {
						if (isMaxSound) {
							notificationBuilder.setSound(Uri.parse("android.resource://"
									+ getPackageName()
									+ "/"
									+ R.raw.threatening_remind));
							notificationBuilder
									.setVibrate(new long[] { 1000, 1000,
											1000 });
						} else {
							notificationBuilder
									.setDefaults(Notification.DEFAULT_ALL);
						}
					}
					// Tapping the notification opens the details screen with every unread message,
					// starting at page 0 and marked as coming from an arrival.
					CzzMessageList czzMessageList = getMsgFromDb(
							"readFlag", "0");
					Intent resultIntent = new Intent(getApplication(),
							CzzMsgDetailsActivity.class);
					resultIntent.putParcelableArrayListExtra("msgList",
							czzMessageList);
					resultIntent.putExtra("currentPage", 0);
					resultIntent.putExtra("arrive", true);
					// Build the back stack from the parents declared for the
					// message details activity.
					TaskStackBuilder stackBuilder = TaskStackBuilder
							.from(this);
					stackBuilder.addParentStack(CzzMsgDetailsActivity.class);
					stackBuilder.addNextIntent(resultIntent);
					// Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share
					// one PendingIntent whose extras are replaced by the latest unread list.
					PendingIntent resultPendingIntent = stackBuilder
							.getPendingIntent(0,
									PendingIntent.FLAG_UPDATE_CURRENT);
					notificationBuilder.setContentIntent(resultPendingIntent);
					// The server id is the notification id, so a later notification with the same
					// id replaces the earlier one.
					mNotificationManager.notify(
							czzMessage.getSeversqlid(),
							notificationBuilder.getNotification());
					// Restores the saved notification volume 2000 ms later on the handler thread;
					// when the volume was not raised, it simply sets the same value back.
					mConnHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mAudioManager
									.setStreamVolume(
											AudioManager.STREAM_NOTIFICATION,
											current, 0);
						}
					}, 2000);
					sendBroadcast(new Intent(MESSAGE_NEW_ARRIVED));
				}
			}
		}
	}

	/**
	 * Loads rows whose column equals value through LinkManager and rebuilds each message from the
	 * JSON stored in its cache detail.
	 */
	private CzzMessageList getMsgFromDb(String column, String value) {
		CzzMessageList czzMessageList = new CzzMessageList();
		LinkManager linkManager = new LinkManager(this, "bjservice", 0, null);
		ArrayList<NodeData> nodeDatas = linkManager.selectNodeByColumn(column,
				value);
		for (NodeData nodeData : nodeDatas) {
			String strJson = nodeData.getCacheDetail();
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(strJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			CzzMessage czzMessage = CzzMessage.fromJSON(jsonObject);
			czzMessageList.add(czzMessage);
		}
		return czzMessageList;
	}

	/**
	 * Compares minutes since midnight and handles windows that cross midnight. With the defaults
	 * of 22:00 to 8:00, from is 1320 and to is 480; since to is less than from, 23:30 (1410) and
	 * 07:00 (420) are inside and 12:00 (720) is outside. Both ends count as inside.
	 */
	private boolean checkInNoBother() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"preference_info", 0);
		int fromhour = sharedPreferences.getInt("bother_from_hour", 22);
		int fromminute = sharedPreferences.getInt("bother_from_min", 0);
		int tohour = sharedPreferences.getInt("bother_to_hour", 8);
		int tominute = sharedPreferences.getInt("bother_to_min", 0);
		Calendar c = Calendar.getInstance();
		int nowhour = c.get(Calendar.HOUR_OF_DAY);
		int nowminute = c.get(Calendar.MINUTE);

		// 转换为分钟后进行计算
		int tominuteinall = tohour * 60 + tominute;
		int fromminuteinall = fromhour * 60 + fromminute;
		int nowminuteinall = nowhour * 60 + nowminute;
		// now 是否在某天的from-to时间内
		if (tominuteinall >= fromminuteinall) {
			return nowminuteinall >= fromminuteinall
					&& nowminuteinall <= tominuteinall;
		} else {
			return nowminuteinall >= fromminuteinall
					|| nowminuteinall <= tominuteinall;
		}
	}

	/**
	 * With ver true, it first asks the server for the broker address, then connects and
	 * subscribes. No network, a non-200 status or a result other than success returns before
	 * connecting; any other lookup exception is only printed, and the connect goes ahead with the
	 * previous address.
	 */
	private void askHttp(boolean ver) {
		if (ver) {
			if (mDeviceId == null) {
				mDeviceId = String.format(
						DEVICE_ID_FORMAT,
						Secure.getString(getContentResolver(),
								Secure.ANDROID_ID));
			}
			String url = AppRunInfo.getServer() + "/mqttid?deviceid=" + mDeviceId;
			if (!NetworkUtils.isNetworkAvailable(this)) {
				return;
			}
			try {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
				HttpConnectionParams.setSoTimeout(httpParameters, 50000);
				DefaultHttpClient httpClient = new DefaultHttpClient(
						httpParameters);
				HttpGet getRequest = new HttpGet(url);
				HttpResponse httpResponse = httpClient.execute(getRequest);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK) {
					return;
				}
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					String jsonString = EntityUtils.toString(entity);
					JSONObject jsonObject = new JSONObject(jsonString);
					// The response must be JSON with result set to success and a non-empty
					// ip_address, which becomes the new broker URI; an empty ip_address keeps the
					// old one.
					String result = jsonObject.getString("result");
					if (result.equals("success")) {
						String content = jsonObject
								.getString("ip_address");
						if (content != null && !content.equals("")) {
							MQTT_ADD = content;
						}
					} else {
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			String url = MQTT_ADD;
			Log.i(DEBUG_TAG, "Connecting with URL: " + url);
			if (!NetworkUtils.isNetworkAvailable1(this)) {
				Log.i(DEBUG_TAG, "网络不可用,无法启动mqtt");
				return;
			}
			try {
				// While file persistence exists, every call builds a new MqttClient and overwrites
				// mClient.
				if (mDataStore != null) {
					Log.i(DEBUG_TAG, "Connecting with DataStore");
					mClient = new MqttClient(url, mDeviceId, mDataStore);
				} else {
					if (mClient == null) {
						Log.i(DEBUG_TAG, "Connecting with MemStore");
						mClient = new MqttClient(url, mDeviceId, mMemStore);
					}
				}
			} catch (MqttException e) {
				e.printStackTrace();
			}
			mClient.setCallback(this);
			if (mClient != null && !mClient.isConnected()) {
				mClient.connect(mOpts);
			}
			// After a fresh lookup the address is saved, so the next start can connect without
			// one; a connected client then subscribes straight away.
			if (mClient != null && mClient.isConnected()) {
				if (ver) {
					SharedPreferences sharedPreferences = getSharedPreferences(
							"preference_info", 0);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("mqtt_address", MQTT_ADD);
					editor.commit();
				}
				doSubTopic();
			}

			mStarted = true;
			Log.i(DEBUG_TAG,
					"Successfully connected and subscribed starting keep alives");
		} catch (MqttException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

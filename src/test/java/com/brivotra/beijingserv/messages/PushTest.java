/*
 * Exercises MessageService under Robolectric against the test servers' HTTP endpoints and MQTT
 * broker. Some tests start the service and wait for its subscriptions, which it records in the
 * sub_info preference. Others call messageArrived directly with a message encrypted the way arrive
 * does it. Stored messages are checked in the shared LinkManager cache, in the shadowed
 * notifications and broadcasts, and through the details activity that a notification or alert
 * opens. Each test gets a fresh device id before the limits are fetched, so broker sessions of
 * other tests' services stay apart.
 */
package com.brivotra.beijingserv.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.TestServers;
import com.brivotra.beijingserv.activity.CzzMsgDetailsActivity;
import com.brivotra.beijingserv.activity.TabMainActivity;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.database.LinkManager;
import com.brivotra.beijingserv.models.CzzSubtopic;
import com.brivotra.beijingserv.service.MessageService;
import com.brivotra.beijingserv.util.DesCoder;
import com.brivotra.beijingserv.util.SysUtils;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push: the service subscribes (again on a changed choice), receives, stores and notifies; the notification or alert opens the details. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Used to count unread rows and to look up messages after the service stores them.
	 */
	private final LinkManager cache = new LinkManager(app, "bjservice", 0, null);

	@After
	public void settle() throws Exception {
		TestServers.settle();
	}

	@Before
	public void subtopics() throws Exception {
		TestServers.start();
		TestServers.reset();
		// each test its own client id, so that services left by earlier tests keep their own sessions
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "push" + System.nanoTime());
		TestServers.fetchLimits();
	}

	/**
	 * Returns all notifications the shadowed NotificationManager currently holds.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Returns the action of the application's most recent broadcast. It throws when no broadcast
	 * has been sent.
	 */
	private String lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	/**
	 * Builds a message shaped like the server's. The id doubles as the day of the publish time, so
	 * only ids 1 to 9 give a valid date; id 1 gives 2014-06-01T08:00:00.
	 */
	private static JSONObject message(int id, int subtopic, int type, int level) throws Exception {
		return new JSONObject().put("seversqlid", id).put("publishTime", "2014-06-0" + id + "T08:00:00")
			.put("title", "通知" + id).put("content", "内容" + id).put("subtopicid", subtopic).put("msgtype", type)
			.put("alerttype", 1).put("alertlevel", level);
	}

	/** Hands a message to the service as the broker does, encrypted as the server sends it. */
	private static void arrive(MessageService service, JSONObject message) throws Exception {
		// The topic ends in the subtopic id, so a message of any subtopic reaches the service on
		// its own topic, as the broker would deliver it.
		service.messageArrived("RESECMSGNOTIFYNEW/" + message.getInt("subtopicid"),
			new MqttMessage(DesCoder.encrypt(message.toString(), 2013).getBytes()));
	}

	/**
	 * Stores a no-disturb window, given as minutes of the day, as hour and minute preferences.
	 * Adding 1440 first wraps values from -1440 up; for example -1 gives 23:59 and 1441 gives
	 * 00:01.
	 */
	private void noDisturb(int fromMinute, int toMinute) {
		app.getSharedPreferences("preference_info", Context.MODE_PRIVATE).edit()
			.putInt("bother_from_hour", (fromMinute + 1440) % 1440 / 60).putInt("bother_from_min", (fromMinute + 1440) % 60)
			.putInt("bother_to_hour", (toMinute + 1440) % 1440 / 60).putInt("bother_to_min", (toMinute + 1440) % 60).commit();
	}

	@Test
	public void aPublishedMessageIsStoredNotifiedAndOpensItsDetails() throws Exception {
		// On start the service subscribes to the subtopics chosen so far, which sub_info records
		// as 101=.
		Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		TestServers.idleUntil(() -> TestServers.prefs().getString("sub_info", "").equals("101="));
		// a subtopic chosen since (SubscriptionTest) is subscribed on the broadcast
		for (CzzSubtopic subtopic : BeijingServiceDB.getCzzSubTopicsFromDB())
			if (subtopic.getSubtopicid() == 102)
				BeijingServiceDB.updateCzzSubTopicChooseState(subtopic.getLocalID(), true);
		// The broadcast makes the service subscribe again with the new choice, so sub_info becomes
		// 101=102=.
		app.sendBroadcast(new Intent(MessageService.MQTT_SUB_TOPIC));
		TestServers.idleUntil(() -> TestServers.prefs().getString("sub_info", "").equals("101=102="));
		// The message is published through the test server on subtopic 101, which this service
		// subscribed to.
		TestServers.publishMessage(new JSONObject().put("title", "大风蓝色预警").put("content", "今天午后有5级大风。")
			.put("subtopicid", 101).put("organizationid", 1).put("msgtype", 3).put("alerttype", 1).put("alertlevel", 1));
		// services left connected by other tests get it too: wait for this one's notification
		TestServers.idleUntil(() -> notifications().size() == 1);

		Notification notification = notifications().get(0);
		// The unread count in the title is 1, because this is the only unread message stored.
		assertEquals("(1条未读)大风蓝色预警", shadowOf(notification).getContentTitle().toString());
		assertEquals("今天午后有5级大风。", shadowOf(notification).getContentText().toString());
		assertEquals(1, cache.selectUnreadCount());

		// Opening the details from the notification's saved intent marks the message read, so the
		// unread count falls to 0.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		CzzMsgDetailsActivity details = Robolectric.buildActivity(CzzMsgDetailsActivity.class, open).setup().get();
		assertEquals("大风蓝色预警", ((TextView) details.findViewById(R.id.tv_news_title)).getText().toString());
		assertEquals(0, cache.selectUnreadCount());
		// Back from details opened by a notification leads to the tab screen.
		details.findViewById(R.id.btn_back).performClick();
		assertEquals(TabMainActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anOrangeWarningRaisesTheAlertWhoseButtonOpensTheDetails() throws Exception {
		MessageService service = Robolectric.buildService(MessageService.class).create().get();
		// Message 1 of type 3 with alert level 3 raises an alert dialog titled with its level,
		// besides posting a notification.
		arrive(service, message(1, 101, 3, 3));
		TestServers.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("橙色预警", shadowOf(alert).getTitle().toString());
		assertEquals(1, notifications().size());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the dialog belongs to the service's thread, which runs the button's listener
		TestServers.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(CzzMsgDetailsActivity.class.getName(), open.getComponent().getClassName());
		// The details get the arrived message as the first entry of msgList.
		assertEquals("通知1", ((com.brivotra.beijingserv.models.CzzMessage) open.getParcelableArrayListExtra("msgList").get(0)).getTitle());
	}

	@Test
	public void theNoDisturbWindowAcrossMidnightHoldsBackAllButWarnings() throws Exception {
		MessageService service = Robolectric.buildService(MessageService.class).create().get();
		Calendar c = Calendar.getInstance();
		// The current time in minutes of the day.
		int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		// The window runs from the next minute round through midnight to now, so the test expects
		// the current minute to be held back.
		noDisturb(now + 1, now);
		arrive(service, message(1, 101, 1, 0));
		// A type 1 message in the window is stored and announced by broadcast but not notified.
		assertEquals(0, notifications().size());
		assertEquals(MessageService.MESSAGE_NEW_ARRIVED, lastBroadcast());
		// A type 3 warning is notified despite the window.
		arrive(service, message(2, 101, 3, 1));
		assertEquals(1, notifications().size());
		// The window now runs from now+2 to now-1, leaving the current minute outside it. Message
		// 3 is then notified, counting all three stored unread messages.
		noDisturb(now + 2, now - 1);
		arrive(service, message(3, 101, 1, 0));
		assertEquals("(3条未读)通知3", shadowOf(notifications().get(0)).getContentTitle().toString());
	}

	@Test
	public void aRepeatedMessageOrOneOfAnUnchosenSubtopicIsDropped() throws Exception {
		MessageService service = Robolectric.buildService(MessageService.class).create().get();
		arrive(service, message(1, 101, 3, 1));
		// The same id again is dropped, and subtopic 102, not chosen after the reset, is dropped
		// as well.
		arrive(service, message(1, 101, 3, 1));
		arrive(service, message(2, 102, 3, 1));
		assertEquals(1, notifications().size());
		assertEquals(1, cache.selectUnreadCount());
		// The stored message is looked up by its cache id, here its publish time followed by its
		// server id 1.
		assertNotNull(cache.selectOneNode("2014-06-01T08:00:001"));
	}

	@Test
	public void aMessageQueuedWhileTheDeviceWasAwayArrivesWhenItConnects() throws Exception {
		// the device's session from an earlier run: subscribed, then gone
		MqttClient earlier = new MqttClient(new JSONObject(TestServers.post("/mqttid", "")).getString("ip_address"),
			SysUtils.getDeviceID(app), new MemoryPersistence());
		MqttConnectOptions session = new MqttConnectOptions();
		// A persistent session keeps the QoS 2 subscription on the broker after the disconnect.
		// Message 5 is then queued for this client id until it reconnects.
		session.setCleanSession(false);
		earlier.connect(session);
		earlier.subscribe("RESECMSGNOTIFYNEW/101", 2);
		earlier.disconnect();
		TestServers.publishMessage(message(5, 101, 3, 1));
		Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		// stored by this test's service (services left by other tests store in their own files)
		TestServers.idleUntil(() -> cache.selectUnreadCount() == 1);
	}

	@Test
	public void aServiceStartedOfflineLooksTheBrokerUpOnceOnline() throws Exception {
		// the broker address an earlier test's service looked up is kept in a static field
		Field address = MessageService.class.getDeclaredField("MQTT_ADD");
		address.setAccessible(true);
		// Clearing the static address makes the next service do the lookup itself.
		address.set(null, null);
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online network info is kept so it can be restored below.
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		// the start's lookup finds no network
		Thread.sleep(1000);
		shadowOf(network).setActiveNetworkInfo(online);
		// Once the network is back, the service must look up the broker and subscribe without a
		// new start command.
		TestServers.idleUntil(() -> TestServers.prefs().getString("sub_info", "").equals("101="));
	}
}

/*
 * Delivers GCM intents and checks the notifications and log lines they cause. deliver broadcasts
 * an intent to the manifest's receivers, idles the main looper so they handle it, then runs the
 * services they started. NotificationReceiver and PushNotification are also driven directly, and
 * the "GCMIntentService" log tag shows which callback each intent reached.
 */
package jp.jalrito.ubimemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import host.Launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	Application app;
	NotificationManager notifications;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// as in a debuggable build, so that the logging callbacks show
		DebugLog.isDebug = true;
		ShadowLog.clear();
	}

	/** A GCM intent as the system broadcasts it to the manifest's receivers; the services they start are run. */
	void deliver(Intent gcm) throws Exception {
		// The package name is added as the category, as GCM broadcasts carry it.
		app.sendBroadcast(gcm.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// Receivers run on the main looper, so it is idled before the services they started are
		// run.
		Launcher.runStartedServices();
	}

	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
		return messages;
	}

	@Test
	public void aGcmMessagePostsTheNotificationThatOpensTheApp() throws Exception {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "T").putExtra("subtitle", "S").putExtra("ticker", "K"));
		// The message is posted under id 123456789, with the title, subtitle and ticker extras as
		// its title, text and ticker.
		Notification posted = shadowOf(notifications).getNotification(123456789);
		assertEquals("T", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("S", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("K", posted.tickerText.toString());
		assertEquals(R.drawable.ic_launcher, posted.getSmallIcon().getResId());
		Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
		// Tapping the notification opens SplashActivity, which starts the group.
		assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void aMessageWithoutExtrasPostsNothing() throws Exception {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE"));
		// Without the title, subtitle and ticker extras nothing is posted under that id.
		assertNull(shadowOf(notifications).getNotification(123456789));
	}

	@Test
	public void registrationAndErrorsAreLogged() throws Exception {
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "r-1"));
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", app.getPackageName()));
		// "registration_id", "unregistered" and "error" each reach a different callback, logged in
		// delivery order. The "unregistered" value is what gets logged as the registration id.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "ACCOUNT_MISSING"));
		assertEquals(Arrays.asList("onRegisted registrationId:r-1", "onUnregistered registrationId:" + app.getPackageName(),
				"onError errorId:ACCOUNT_MISSING"), logs("GCMIntentService"));
	}

	@Test
	public void thePushReceiverReplacesTheAppsNotificationsUnlessTheAppIsOnTop() {
		// An earlier notification of the app under id 5, so that its removal can be seen.
		notifications.notify(5, new Notification.Builder(app).setSmallIcon(R.drawable.ic_launcher).build());
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Hi").putExtra("body", "News");
		new NotificationReceiver().onReceive(app, push);
		assertNull(shadowOf(notifications).getNotification(5));
		// The receiver posts under its own id 1239, using the "body" extra as the text.
		Notification posted = shadowOf(notifications).getNotification(1239);
		assertEquals("News", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(SplashActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, ActivityGroupActivity.class);
		// The group activity is now the top task's top activity.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
		new NotificationReceiver().onReceive(app, push);
		// With the app on top, no notification stays active: the 1239 posted by the first call is
		// gone too, and none is added.
		assertEquals(0, notifications.getActiveNotifications().length);
	}

	@Test
	public void pushNotificationLogsItsCallbacks() {
		Intent unregistered = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "x");
		Robolectric.buildIntentService(PushNotification.class, unregistered).create().handleIntent();
		app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putBoolean("onServer", true).commit();
		// The same unregister intent is handled once before and once after the "onServer"
		// preference is set to true, and together they log "Ignoring unregister callback" only
		// once.
		Robolectric.buildIntentService(PushNotification.class, unregistered).create().handleIntent();
		Robolectric.buildIntentService(PushNotification.class, new Intent("com.google.android.c2dm.intent.RECEIVE")).create().handleIntent();
		// A plain receive logs "Received message", and a message type of "deleted_messages" logs
		// the deleted-messages line instead.
		Robolectric.buildIntentService(PushNotification.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3")).create().handleIntent();
		Robolectric.buildIntentService(PushNotification.class, new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("error", "SERVICE_NOT_AVAILABLE")).create().handleIntent();
		// SERVICE_NOT_AVAILABLE is logged as a recoverable error.
		assertEquals(Arrays.asList("Device unregistered", "Ignoring unregister callback", "Device unregistered", "Received message",
				"Received deleted messages notification", "Received recoverable error: SERVICE_NOT_AVAILABLE"), logs("GCMIntentService"));
	}
}

/*
 * Receives Google Cloud Messaging callbacks as a GCMBaseIntentService subclass. Registration,
 * unregistration and errors are only logged. Each incoming message that carries extras becomes a
 * system notification that opens SplashActivity. The only state kept between calls is the fixed
 * notification id.
 */
package jp.jalrito.ubimemo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * GCM通知受信サービスクラス
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String	TAG			= "GCMIntentService";
	/**
	 * Every message is posted under this fixed id, so each new message replaces the notification
	 * left by the previous one instead of stacking.
	 */
	private static final int	notifId 	= 123456789;
	
	/**
	 * SENDER_IDでコンストラクタを呼び出す
	 */
	public GCMIntentService() {
		super("SENDER_ID");
	}
	
	/**
	 * GCM登録成功
	 * @params Context context
	 * @params String registrationId
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		DebugLog.i(TAG, "onRegisted registrationId:" + registrationId);
	}

	/**
	 * GCM登録解除
	 * @params Context context
	 * @params String registrationId
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		DebugLog.i(TAG, "onUnregistered registrationId:" + registrationId);
	}

	/**
	 * GCM通知受信
	 * @params Context context
	 * @params Intent intent
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();

		// A message with no extras posts nothing.
		if (extras != null) {
			NotificationManager notificationMgr =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent notifyIntent = new Intent(this, SplashActivity.class);
			// SINGLE_TOP reuses SplashActivity when it is already on top of its task instead of
			// starting another copy.
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    // With request code 0 and FLAG_UPDATE_CURRENT, every message reuses the same
		    // PendingIntent and refreshes its extras.
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
		            notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    
			Notification notification = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(extras.getString("title"))
					.setContentText(extras.getString("subtitle"))
					.setTicker(extras.getString("ticker"))
					.setDefaults(Notification.DEFAULT_ALL)
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.build();
			
			notificationMgr.notify(notifId, notification);
		}
	}

	/**
	 * GCMエラー発生
	 * @params Context context
	 * @params String errorId
	 */
	@Override
	protected void onError(Context context, String errorId) {
		DebugLog.e(TAG, "onError errorId:" + errorId);
	}
}

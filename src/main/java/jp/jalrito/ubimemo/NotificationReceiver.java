/*
 * Turns a broadcast carrying title and body extras into a notification that opens SplashActivity.
 * Every broadcast first clears all of the app's notifications. A new notification is posted only
 * when isForegroud finds another app on top.
 */
package jp.jalrito.ubimemo;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.List;

/**
 * プッシュ通知受信
 *
 */
public class NotificationReceiver extends BroadcastReceiver {

	private static final int notifId 	= 1239;

	@Override
	public void onReceive(Context ctx, Intent intent) {

		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		String pushTitle	= intent.getStringExtra("title");		// 「title」を受信
		String pushBody	= intent.getStringExtra("body");		// 「body」を受信

    	Intent newIntent = new Intent(ctx,SplashActivity.class);

    	// Request code 0 with no flags means an existing matching PendingIntent is returned
    	// unchanged.
    	PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
    			newIntent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(pushTitle)
                .setContentText(pushBody)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        	// Runs even when the app is in front, so such a broadcast only removes notifications
        	// already shown, including those posted by GCMIntentService.
        	notificationManager.cancelAll();

			if (!isForegroud(ctx)) {
				notificationManager.notify(notifId, mBuilder.build());
			}
	}

    /**
     * getRunningTasks(1) returns at most the most recent task. The app counts as foreground when
     * that task's top activity belongs to this package.
     */
    public boolean isForegroud(Context _ctx) {
        boolean isTop = false;

        ActivityManager am = (ActivityManager)_ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> cn = am.getRunningTasks(1);
        String packageName = _ctx.getPackageName();
        if (cn != null) {
            for (ActivityManager.RunningTaskInfo task : cn) {
                if (packageName.equals(task.topActivity.getPackageName())) {
                    isTop = true;
                    break;
                }
            }
        }
        return isTop;
    }
}

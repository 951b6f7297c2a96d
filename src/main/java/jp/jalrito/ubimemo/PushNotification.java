/*
 * Receives Google Cloud Messaging callbacks and only logs them. Registration, unregistration,
 * messages, deleted-message notices and errors are each written to DebugLog, and nothing is
 * stored, shown or forwarded.
 */
package jp.jalrito.ubimemo;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class PushNotification extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    /**
     * The string passed to the base constructor is the sender id used by GCMBaseIntentService.
     */
    public PushNotification() {
        super("YOUR_GCM_SENDER_ID");
    }

    // 端末登録が完了すると呼ばれる
    @Override
    protected void onRegistered(Context context, String registrationId) {
        DebugLog.i(TAG, "Device registered: regId = " + registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        DebugLog.i(TAG, "Device unregistered");
        // This only logs in either case. When the device is not marked as registered on the
        // server, the callback is reported as ignored; otherwise nothing more happens.
        if (!GCMRegistrar.isRegisteredOnServer(context)) {
            DebugLog.i(TAG, "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        DebugLog.i(TAG, "Received message");
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        DebugLog.i(TAG, "Received deleted messages notification");

    }

    @Override
    public void onError(Context context, String errorId) {
        DebugLog.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        DebugLog.i(TAG, "Received recoverable error: " + errorId);
        // The base class result is returned unchanged, so its decision on whether to retry stands.
        return super.onRecoverableError(context, errorId);
    }

}

/* Stand-in for the GCM client library's registrar: the registered-on-server flag it stores. */
package com.google.android.gcm;

import android.content.Context;

public class GCMRegistrar {
	public static boolean isRegisteredOnServer(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getBoolean("onServer", false);
	}
}

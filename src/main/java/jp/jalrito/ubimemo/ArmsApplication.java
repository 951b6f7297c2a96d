/*
 * Application subclass that adds nothing to start-up beyond the base onCreate.
 */
package jp.jalrito.ubimemo;

import android.app.Application;

public class ArmsApplication extends Application {
	
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	
	@Override
    public void onCreate() {
        super.onCreate();

    }


}

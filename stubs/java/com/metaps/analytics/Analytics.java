/* Stand-in for the Metaps analytics SDK (its service is not to be had here): events are only logged. */
package com.metaps.analytics;

import android.util.Log;

public class Analytics {
	public static void trackPurchase(String productId, double price, String currency) {
		Log.i("Analytics", "trackPurchase " + productId + " " + price + " " + currency);
	}
}

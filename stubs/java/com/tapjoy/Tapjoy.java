/* Stand-in for the Tapjoy SDK (its service is not to be had here): events are only logged. */
package com.tapjoy;

import android.util.Log;

public class Tapjoy {
	public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
		Log.i("Tapjoy", "trackPurchase " + productId + " " + currencyCode + " " + price + " " + campaignId);
	}
}

/* Stand-in for the in-app billing helper's purchase record (billing service not to be had here). */
package com.android.vending.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String sku;
	private final String orderId;
	private final String developerPayload;
	private final String originalJson;

	/**
	 * Builds its JSON from the fields given, whereas the library's Purchase parses store-supplied
	 * JSON and keeps the store's signature.
	 */
	Purchase(String sku, String orderId, String developerPayload) {
		this.sku = sku;
		this.orderId = orderId;
		this.developerPayload = developerPayload;
		String json;
		try {
			json = new JSONObject().put("orderId", orderId).put("productId", sku)
					.put("developerPayload", developerPayload).toString();
		} catch (JSONException e) {
			json = "";
		}
		this.originalJson = json;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	// This store signs nothing.
	public String getSignature() {
		return "";
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String toString() {
		return "PurchaseInfo:" + originalJson;
	}
}

/*
 * Stand-in for the in-app billing helper and its store (billing service not to be had here). The
 * store answers unpaid: a purchase flow is cancelled by the user. Only a test's own call on
 * setNextPurchasePaid or addOwnedPurchase makes a purchase paid or owned; setOffline makes the
 * inventory query fail as an unreachable store does.
 */
package com.android.vending.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	// The store's side, shared by every helper as one account's store is.
	private static final Map<String, String> prices = new HashMap<String, String>();
	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
	private static boolean nextPurchasePaid = false;
	private static boolean offline = false;

	public static void setPrice(String sku, String price) {
		prices.put(sku, price);
	}

	public static void setNextPurchasePaid() {
		nextPurchasePaid = true;
	}

	public static void setOffline(boolean _offline) {
		offline = _offline;
	}

	public static void addOwnedPurchase(String sku, String developerPayload) {
		owned.put(sku, new Purchase(sku, UUID.randomUUID().toString(), developerPayload));
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Both arguments are ignored, while the library's helper keeps the context and the key for
	 * binding and purchase signature checks.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	/**
	 * Reports success at once without binding any service; the library's helper binds to the
	 * billing service first and calls the listener only once connected.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * Answers on the caller's thread before returning, without any setup check. The library's
	 * helper throws if setup has not run, queries on a background thread and posts the result
	 * back.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		if (offline) {
			listener.onQueryInventoryFinished(new IabResult(6, "Error refreshing inventory (querying owned items)."), null);
			return;
		}
		Inventory inv = new Inventory();
		inv.purchases.putAll(owned);
		if (querySkuDetails) {
			for (String sku : moreSkus) {
				String price = prices.get(sku);
				inv.details.put(sku, new SkuDetails(price == null ? "" : price));
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (owned.containsKey(sku)) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned"), null);
		} else if (nextPurchasePaid) {
			nextPurchasePaid = false;
			Purchase purchase = new Purchase(sku, UUID.randomUUID().toString(), extraData);
			owned.put(sku, purchase);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		owned.remove(purchase.getSku());
		listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}

/*
 * Checks the in-app purchase screens PurchaseActivity and UtilPurchaseActivity under Robolectric.
 * Each test drives them through execute calls named as engine commands and compares the native
 * calls that Engine records, in order. IabHelper keeps its prices, owned items and flags in static
 * fields for the whole run. So each test sets the store state it needs with setPrice,
 * addOwnedPurchase, setNextPurchasePaid or setOffline, and uses its own SKU prefix. The @After
 * hook consumes whatever is left owned.
 */
package jp.jalrito.ubimemo.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;

import host.Engine;
import host.Launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.jalrito.ubimemo.ActivityGroupActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * Both fields are filled anew before every test from a freshly launched activity group.
	 */
	PurchaseActivity shop;
	UtilPurchaseActivity util;

	@Before
	public void start() {
		// Launcher.start runs the splash screen and the group activity it starts; child then looks
		// up a running child of that group by its id.
		ActivityGroupActivity group = Launcher.start().get();
		shop = Launcher.child(group, "TOS_PurchaseActivity");
		util = Launcher.child(group, "TOS_UtilPurchaseActivity");
		// Drops the native calls made while the activities started, so calls() holds only what the
		// test itself causes.
		Engine.clear();
	}

	/** The store stand-in is one for the whole run: what a test left owned is consumed. */
	@After
	public void emptyTheStore() {
		// Goes back online first: while offline, IabHelper's query hands the listener a null
		// inventory, and the loop below would fail on it.
		IabHelper.setOffline(false);
		final IabHelper store = new IabHelper(shop, "");
		// IabHelper answers on this thread, so every owned item is consumed before this method
		// returns. getAllOwnedSkus returns a copy of the keys, so consuming while iterating does
		// not disturb the loop.
		store.queryInventoryAsync(false, new ArrayList<String>(), (result, inventory) -> {
			for (String sku : inventory.getAllOwnedSkus("inapp")) store.consumeAsync(inventory.getPurchase(sku), (purchase, consumed) -> {});
		});
	}

	/** The engine's product list. */
	void products(String prefix) {
		// clearProducts empties the shop's list first, so the gem below is index 0 and the box is
		// index 1 in later buy and inventory calls.
		assertTrue(shop.execute("clearProducts", 0));
		// The boolean appears as 0 or 1 in the sixth field of the matching addInventryData call.
		shop.setProduct(prefix + ".gem", 100, 120, "100 gems", "Gems", false, 5);
		shop.setProduct(prefix + ".box", 1, 480, "a box", "Box", true, 1);
		// The utility screen keeps a separate product list, holding only the gem.
		util.clearProducts();
		util.setProduct(prefix + ".gem", 100, 120, "100 gems", "Gems", false, 5);
	}

	/**
	 * Engine's record since the last Engine.clear(), in call order, as a fixed-size list.
	 */
	static List<String> calls() {
		return Arrays.asList(Engine.calls());
	}

	/**
	 * Throws IndexOutOfBoundsException when nothing was recorded, so call it only after a step
	 * that reaches the engine.
	 */
	static String lastCall() {
		List<String> calls = calls();
		return calls.get(calls.size() - 1);
	}

	/**
	 * Presses the neutral button of the newest alert, then runs whatever that click left queued on
	 * the main looper before the next assertion.
	 */
	static void clickOk() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theShopListsEachProductTheStoreHas() {
		products("list");
		// Only list.gem gets a store price; the box's line ends with an empty field because
		// IabHelper turns a missing price into an empty string.
		IabHelper.setPrice("list.gem", "$1.20");
		assertTrue(shop.execute("getInventry", 0));
		assertEquals(Arrays.asList("initializeInventryData()", "addInventryData(0, 100, 120, 100 gems, Gems, 0, 5, 0, $1.20)",
				"addInventryData(1, 1, 480, a box, Box, 1, 1, 1, )", "getInventryEnd()"), calls());
		// An unknown command name makes execute return false.
		assertFalse(shop.execute("noSuchMethod", 0));
	}

	@Test
	public void anUnpaidPurchaseIsCancelledAndAnOwnedOneRefused() {
		products("buy");
		shop.execute("getInventry", 0);
		// By default the store answers every purchase as cancelled by the user, so buying index 0
		// ends in purchaseCancel().
		shop.execute("buy", 0);
		assertEquals("purchaseCancel()", lastCall());
		// Once buy.box is owned, launchPurchaseFlow answers ITEM_ALREADY_OWNED, and the shop
		// reports an owned error.
		IabHelper.addOwnedPurchase("buy.box", "old");
		shop.execute("buy", 1);
		assertEquals("purchaseOwnedError()", lastCall());
	}

	@Test
	public void aPaidPurchaseIsConsumedAndItsReceiptSentWithThePrice() throws Exception {
		products("paid");
		shop.execute("getInventry", 0);
		// Clears the inventory calls, so the purchase's single engine call sits at index 0.
		Engine.clear();
		ShadowLog.clear();
		// Only the next launchPurchaseFlow succeeds: IabHelper resets the flag and records the gem
		// as owned.
		IabHelper.setNextPurchasePaid();
		shop.execute("buy", 0);
		assertEquals(1, calls().size());
		String sent = calls().get(0);
		assertTrue(sent, sent.startsWith("sendReceiptToGameserver({"));
		// The call ends with the gem's price 120 and an empty signature, since
		// Purchase.getSignature returns an empty string.
		assertTrue(sent, sent.endsWith(", 120, )"));
		assertTrue(sent.contains("\"productId\":\"paid.gem\""));
		assertEquals("trackPurchase paid.gem 1.2 USD", ShadowLog.getLogsForTag("Analytics").get(0).msg);
		assertEquals("trackPurchase paid.gem USD 1.2 null", ShadowLog.getLogsForTag("Tapjoy").get(0).msg);

		// the receipt stays stored until the engine deletes it; the store's item was consumed
		shop.execute("checkReceipt", 0);
		// The receipt kept from the paid purchase is sent again, now as a remaining receipt.
		assertTrue(lastCall().startsWith("sendRemainReceiptToGameserver({"));
		shop.execute("deleteReceipt", 0);
		// With the stored receipt deleted and a fresh inventory that owns nothing, checkReceipt
		// only reports its end.
		shop.execute("getInventry", 0);
		shop.execute("checkReceipt", 0);
		assertEquals("checkReceiptEnd()", lastCall());
	}

	@Test
	public void aPurchaseWithAnotherPayloadIsACancel() {
		products("payload");
		IabHelper.addOwnedPurchase("payload.gem", "not this purchase's");
		shop.execute("getInventry", 0);
		// Calls the shop's listener directly with an OK result, because IabHelper's purchase flow
		// never returns an owned item with OK. The mismatching payload is expected to count as a
		// cancel.
		shop.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), shop.myInventory.getPurchase("payload.gem"));
		assertEquals("purchaseCancel()", lastCall());
	}

	@Test
	public void anOwnedItemIsRecoveredAndAStoredReceiptComesFirst() throws Exception {
		products("remain");
		// An owned box with no stored receipt: checkReceipt is expected to send the store's
		// purchase, priced at the box's 480.
		IabHelper.addOwnedPurchase("remain.box", "p");
		shop.execute("getInventry", 0);
		Engine.clear();
		shop.execute("checkReceipt", 0);
		assertEquals(1, calls().size());
		// The regex lets .* span the purchase JSON. The trailing ", 480, )" shows the signature
		// field is empty.
		assertTrue(lastCall(), lastCall().matches("sendRemainReceiptToGameserver\\(.*\"productId\":\"remain.box\".*, 480, \\)"));

		// the receipt of another product is stored: it is sent, not the store's owned item
		IabHelper.addOwnedPurchase("remain.gem", "p");
		// Writes the receipt that the shop is expected to read from these preferences. commit
		// writes synchronously, so the next checkReceipt already sees it.
		shop.getSharedPreferences("remain_product_receipt", Context.MODE_PRIVATE).edit().putString("receipt_data", "{stored}")
				.putString("product_id", "remain.box").putString("order_id", "o-1").putString("signature", "s").commit();
		shop.execute("getInventry", 0);
		shop.execute("checkReceipt", 0);
		// The stored receipt, order id and signature reach the engine unchanged, with the box's
		// price 480.
		assertEquals("sendRemainReceiptToGameserver({stored}, o-1, 480, s)", lastCall());
	}

	@Test
	public void theUtilityRecoversRemainingReceipts() {
		products("util");
		// On the utility screen, getInventry goes on to a receipt check; with nothing owned, it
		// reports only the end.
		assertTrue(util.execute("getInventry", 0));
		assertEquals("checkUtilRemainReceiptEnd()", lastCall());
		IabHelper.addOwnedPurchase("util.gem", "p");
		util.execute("getInventry", 0);
		// The owned gem is sent with the utility list's price of 120.
		assertTrue(lastCall(), lastCall().matches("sendRemainReceiptToGameserver\\(.*\"productId\":\"util.gem\".*, 120, \\)"));
		util.execute("deleteReceipt", 0);
		util.execute("getInventry", 0);
		assertEquals("checkUtilRemainReceiptEnd()", lastCall());
		// The utility screen does not accept the buy command.
		assertFalse(util.execute("buy", 0));
	}

	@Test
	public void anInventoryFailureAlertsAndItsOkEndsTheFlow() {
		products("offline");
		// From here on, IabHelper's inventory query fails with a null inventory.
		IabHelper.setOffline(true);
		shop.execute("getInventry", 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The failure alone reaches no engine call; it only shows an alert.
		assertTrue(calls().isEmpty());
		// Pressing the alert's OK is what reports purchaseError().
		clickOk();
		assertEquals("purchaseError()", lastCall());

		util.execute("getInventry", 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The utility screen shows this message for the same failure, and its OK ends the receipt
		// check rather than reporting an error.
		assertEquals("Inventory get error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickOk();
		assertEquals("checkUtilRemainReceiptEnd()", lastCall());
	}
}

/*
 * Runs Google Play in-app billing for a native caller. Products go into a static list, then
 * getInventry sets up IabHelper and queries those ids, and the inventory listener stores the
 * result and starts the leftover-receipt check. At most one leftover receipt is kept in the
 * remain_product_receipt SharedPreferences file. checkRemainReceipts consumes that saved receipt,
 * or else saves and consumes the first owned inapp purchase, and the consume callback hands the
 * saved fields to sendRemainReceiptToGameserver. setProduct must run before getInventry, and the
 * inventory query must finish before anything reads myInventory.
 */
package jp.jalrito.ubimemo.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;
import com.metaps.analytics.Analytics;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.jalrito.ubimemo.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UtilPurchase : アプリ内課金 グーグルプレイ
 * The purchase block is for the google iab util used for in-app purchases.
 */
public class UtilPurchaseActivity extends Activity {

	private static final String TAG = "Purchase";

	/**
	 * Passed to IabHelper.enableDebugLogging in getInventry, so the helper's own logging stays
	 * off.
	 */
	private final Boolean ENABLE_DEBUG_LOGGING = false;

	/* base64EncodedPublicKey should be YOUR APPLICATION'S PUBLIC KEY
	* (that you got from the Google Play developer console). This is not your
	* developer public key, it's the *app-specific* public key.
	**/

	private final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	/**
	 * Created only in getInventry and null until then; onActivityResult, both consume listeners
	 * and the consumeRemainPurchase runnable check it for null before use.
	 */
	IabHelper mHelper;
	UtilPurchaseActivity m_Instance;
	/**
	 * Set by mGotInventoryListener after a successful query; checkGoogleRemainReceipts and
	 * consumeRemainPurchase dereference it, so they must run only after that point.
	 */
	Inventory myInventory;

	private static final String ITEM_PRICE = "price";
	private static final String ITEM_COUNT = "itemCount";
	/**
	 * PRODUCT_ID is used as a key in the product maps and also in the saved-receipt preferences
	 * and JSON objects.
	 */
	private static final String PRODUCT_ID = "product_id";
	private static final String DESCRIPTION = "description";
	private static final String PRODUCT_NAME = "product_name";
	private static final String IS_SPECIAL = "is_special";
	private static final String REMAIN_COUNT = "remain_count";

	/**
	 * Name of the private preferences file that holds the receipt fields under the keys below;
	 * deleteReceipt clears the whole file.
	 */
	private static final String REMAIN_PRODUCT_RECEIPT = "remain_product_receipt";
	private static final String RECEIPT_DATA_JSON_KEY = "receipt_data";
	private static final String ORDER_ID_JSON_KEY = "order_id";
	private static final String SIGNATURE_JSON_KEY = "signature";

	/**
	 * Static, so products registered through any instance are shared by all; each entry maps the
	 * keys above to strings, with numbers converted by String.valueOf.
	 */
	static private ArrayList<HashMap> _productList = new ArrayList<HashMap>();
	private String mPayload = "";
	/**
	 * Currency code sent with the price to both trackers in sendMetapsPurchaseEvent.
	 */
	final String productCurrency = "USD";

	public UtilPurchaseActivity() {
		// Registers this object with the native side during construction, before onCreate runs.
		SetUtilPurchaseJavaObject();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_Instance = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent data) {
		// Before getInventry has created a helper, the result is dropped without calling super.
		if (mHelper == null) {
			return;
		}

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			DebugLog.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * コンストラクタから呼ばれ、このオブジェクトをネイティブ側に渡す
	 */
	private native void SetUtilPurchaseJavaObject();

	/**
	 * setProduct により登録された商品を、念のため削除する
	 */
	public void clearProducts() {
		_productList.clear();
	}

	/**
	 * Matches the command name exactly and returns false for any name not listed. An
	 * IllegalStateException from the called method is shown in a dialog, and true is still
	 * returned in that case.
	 */
	public boolean execute(String action, int id) {
		Boolean isValidAction = true;
		try {
			if ("clearProducts".equals(action)) {
				clearProducts();
			} else if ("getInventry".equals(action)) {
				getInventry();
			} else if ("checkRemainReceipts".equals(action)) {
				checkRemainReceipts();
			} else if ("sendRemainReceipt".equals(action)) {
				sendRemainReceipt();
			} else if ("checkUtilRemainReceiptEnd".equals(action)) {
				checkUtilRemainReceiptEnd();

			} else if ("deleteReceipt".equals(action)) {
				deleteReceipt();
			} else {
				isValidAction = false;
			}
		} catch (IllegalStateException e) {
			showDialog(e.getMessage());
		}

		return isValidAction;
	}

	/*
	* 起動中に未精算分の課金処理があるときは、それを処理をする。
	**/
	public void checkRemainReceipts() {

		Boolean remain = false;
		SharedPreferences pref1 = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, MODE_PRIVATE);
		String REMAIN_RECEIPT = pref1.getString(RECEIPT_DATA_JSON_KEY, "");
		// A saved receipt takes priority: when one exists, Google's owned purchases are not
		// checked in this call.
		if (!REMAIN_RECEIPT.equals("")) {

			DebugLog.d("Purchase===================RECEIPT_DATA:", pref1.getString(RECEIPT_DATA_JSON_KEY, ""));
			DebugLog.d("Purchase===================ORDER_ID:", pref1.getString(ORDER_ID_JSON_KEY, ""));
			// The logged price comes from _productList and is "0" when the saved id was never
			// registered.
			DebugLog.d("Purchase===================PRICE:", getPriceByProductId(pref1.getString(PRODUCT_ID, "")));
			DebugLog.d("Purchase===================SIGNATURE:", pref1.getString(SIGNATURE_JSON_KEY, ""));

			remain = true;
			consumeRemainPurchase(pref1.getString(PRODUCT_ID, ""));
		}

		if (!remain) {
			checkGoogleRemainReceipts();
		}
	}

	/*
* GoogleServerの残レシートをチェックする
**/
	public void checkGoogleRemainReceipts() {
		Boolean remain = false;

		// Only the first owned inapp SKU is handled per call, because the loop breaks after one;
		// its consume callback then sends the receipt.
		List<String> ownedSkus = myInventory.getAllOwnedSkus("inapp");
		for (String sku : ownedSkus) {
			Purchase purchase = myInventory.getPurchase(sku);
			// Saving first means the product id read back on the next lines, and the fields
			// sendRemainReceipt reads later, all come from this purchase.
			saveReceipt(purchase);
			SharedPreferences pref2 = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, MODE_PRIVATE);
			consumeRemainPurchase(pref2.getString(PRODUCT_ID, ""));
			remain = true;
			break;
		}

		if (!remain) {
			// Nothing saved and nothing owned, so the native side is told the leftover-receipt
			// check has ended.
			execute("checkUtilRemainReceiptEnd", 0);
		}
	}


	/*
* 処理済みのレシートを消す
**/
	public void deleteReceipt() {
		SharedPreferences pref1 = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, MODE_PRIVATE);
		// commit writes synchronously, so the cleared state is stored before this returns.
		pref1.edit().clear().commit();
	}


	/**
	 * Appends without checking for duplicates; if an id is added twice, getPriceByProductId
	 * returns the first entry's price. Example: count 100 and price 120 are stored as the strings
	 * "100" and "120".
	 */
	public void setProduct(String product_id, int count, int price, String description, String product_name, boolean is_special, int remain_count) {
		HashMap<String, String> hash = new HashMap<String,String>();

		hash.put(PRODUCT_ID, product_id);
		hash.put(ITEM_COUNT, String.valueOf(count));
		hash.put(ITEM_PRICE, String.valueOf(price));
		hash.put(DESCRIPTION, description);
		hash.put(PRODUCT_NAME, product_name);
		hash.put(IS_SPECIAL, String.valueOf(is_special));
		hash.put(REMAIN_COUNT, String.valueOf(remain_count));

		_productList.add(hash);
	}

	public String getPriceByProductId(String product_id) {
		String price = "0";
		int i = 0;
		// Linear search in insertion order; an unknown id returns "0". Every entry needs a
		// non-null id, because equals is called on it.
		while (i < _productList.size()) {
			HashMap<String,String> hash = _productList.get(i);
			if (hash.get(PRODUCT_ID).equals(product_id)) {
				price = hash.get(ITEM_PRICE);
				break;
			}
			i++;
		}
		return price;
	}

	// 課金ヘルパーを初期化し、登録商品の在庫を問い合わせる
	public void getInventry() {
		// A new helper is made on each call and replaces any earlier one.
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(ENABLE_DEBUG_LOGGING);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// 3: 課金が利用できない
				if (result.getResponse() == 3) {
					execute("purchaseError", 0);
					return;
				} else if (mHelper == null) {
					showDialog("The billing helper has been disposed");
				}

				// Queries exactly the ids registered with setProduct; the true argument asks for
				// item details as well.
				List<String> products = new ArrayList<String>();

				for (HashMap hash : _productList) {
					products.add((String) hash.get(PRODUCT_ID));
				}

				mHelper.queryInventoryAsync(true, products, mGotInventoryListener);
			}
		});
	}

	/*
	 * 残レシートの消費完了後、レシートをサーバーへ送る
	 */
	IabHelper.OnConsumeFinishedListener mRemainConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Ignores whether the consume succeeded, so the saved receipt is sent in either case.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			DebugLog.d(TAG, "Remain Consume finished. Purchase: " + purchase + ", result: " + result);
			if (mHelper != null) execute("sendRemainReceipt", 0);
		}
	};
	/*
	 * 消費完了後、レシートをサーバーへ送る
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			DebugLog.d(TAG, "Consume finished. Purchase: " + purchase + ", result: " + result);
			// Like the leftover listener, it sends the saved receipt without looking at the
			// result.
			if (mHelper != null) execute("sendRemainReceipt", 0);
		}
	};

	/*
 * 残ってるレシートサーバーに送る
 **/
	private void sendRemainReceipt() {

		// Reads the receipt back from preferences, where missing fields come back as empty
		// strings; the price is looked up in _productList.
		JSONObject prefReceipt = getPrefReceipt();
		try {
			String product_id = prefReceipt.getString(PRODUCT_ID);
			String price =  getPriceByProductId(product_id);
			sendRemainReceiptToGameserver(prefReceipt.getString(RECEIPT_DATA_JSON_KEY), prefReceipt.getString(ORDER_ID_JSON_KEY), price, prefReceipt.getString(SIGNATURE_JSON_KEY));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// レシート保存
	private void saveReceipt(Purchase purchase) {

		// Writes the four receipt fields, overwriting any earlier ones, so only one receipt is
		// held at a time.
		JSONObject purchases = getJsonPurchaseResult(purchase);

		SharedPreferences pref2;
		try {
			pref2 = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, MODE_PRIVATE);
			SharedPreferences.Editor ed2 = pref2.edit();
			ed2.putString(RECEIPT_DATA_JSON_KEY, purchases.getString(RECEIPT_DATA_JSON_KEY));
			ed2.putString(PRODUCT_ID, purchases.getString(PRODUCT_ID));
			ed2.putString(ORDER_ID_JSON_KEY, purchases.getString(ORDER_ID_JSON_KEY));
			ed2.putString(SIGNATURE_JSON_KEY, purchases.getString(SIGNATURE_JSON_KEY));
			ed2.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds the saved receipt as JSON, with each field defaulting to an empty string when
	 * absent.
	 */
	private JSONObject getPrefReceipt() {
		SharedPreferences pref2 = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, MODE_PRIVATE);

		JSONObject purchases = null;
		try {

			purchases = new JSONObject();
			purchases.put(RECEIPT_DATA_JSON_KEY, pref2.getString(RECEIPT_DATA_JSON_KEY, ""));
			purchases.put(PRODUCT_ID, pref2.getString(PRODUCT_ID, ""));
			purchases.put(ORDER_ID_JSON_KEY, pref2.getString(ORDER_ID_JSON_KEY, ""));
			purchases.put(SIGNATURE_JSON_KEY, pref2.getString(SIGNATURE_JSON_KEY, ""));

		} catch (JSONException e) {
			e.printStackTrace();
			purchases = null;
		}

		return purchases;
	}

	/**
	 * Packs the purchase's raw JSON, order id, SKU and signature under the keys that saveReceipt
	 * stores; any exception yields null.
	 */
	private JSONObject getJsonPurchaseResult(Purchase purchase) {
		JSONObject purchases;
		try {
			String jsonResult = purchase.getOriginalJson();
			String orrderId = purchase.getOrderId();
			String productId = purchase.getSku();
			String signature = purchase.getSignature();

			JSONObject json = new JSONObject();
			json.put(PRODUCT_ID, productId);
			json.put(RECEIPT_DATA_JSON_KEY, jsonResult);
			json.put(ORDER_ID_JSON_KEY, orrderId);
			json.put(SIGNATURE_JSON_KEY, signature);

			purchases = json;
		} catch (Exception e) {
			purchases = null;
		}

		return purchases;
	}

	/*
	* 直近の購入レシートを、アプリ内課金レシートから削除
	**/
	private void consumeRemainPurchase(String product_id) {
		// The purchase is looked up in the latest inventory; when none is found, the saved receipt
		// is sent directly without consuming.
		final Purchase purchase = myInventory.getPurchase(product_id);

		if (purchase != null) {
			// consumeAsync is started on the UI thread, and mRemainConsumeFinishedListener then
			// sends the receipt.
			UtilPurchaseActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if (mHelper != null) mHelper.consumeAsync(purchase, mRemainConsumeFinishedListener);
				}
			});
		} else {
			execute("sendRemainReceipt", 0);
		}
	}

	/*
	* Native側の処理。
	* 残レシートをゲームサーバーへ送る
	**/
	private native void sendRemainReceiptToGameserver(String receiptData, String odrderId, String price, String signature);

	/*
	* Native側の処理。
	* 残レシート処理完了時にゲーム側に通知する
	**/
	private native void checkUtilRemainReceiptEnd();


	/* Metaps Event 送出 */
	public void sendMetapsPurchaseEvent() {
		JSONObject prefReceipt = getPrefReceipt();
		try {
			String productId = prefReceipt.getString(PRODUCT_ID);
			String productPrice = getPriceByProductId(productId);
			// An unregistered id gives price 0; a non-numeric stored price throws
			// NumberFormatException out of this method, since only JSONException is caught.
			int price = Integer.parseInt(productPrice);

			Analytics.trackPurchase(productId, price, productCurrency);

			//Tapjoy
			Tapjoy.trackPurchase(productId, productCurrency, price, null);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//UtilPurchaseActivity初期化監理
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// On error, myInventory keeps its old value and only the dialog appears; pressing its
			// OK button ends the receipt check.
			if (hasErrorsAndUpdateInventory(result, inventory)) {
				showDialog("Inventory get error");
				return;
			}

			//プロダクトリスト取得
			myInventory = inventory;
			// The inventory must be stored before this, because the receipt check reads
			// myInventory.
			execute("checkRemainReceipts", 0);
		}
	};
	//エラーの有無を返す
	private Boolean hasErrorsAndUpdateInventory(IabResult result, Inventory inventory) {
		// Returns true when the query failed or the helper is null; the inventory argument is not
		// read.
		if (result.isFailure()) {
			return true;
		}

		if (mHelper == null) {
			return true;
		}

		//OK
		return false;
	}

	//購入payloadを確認する
	boolean verifyDeveloperPayload(Purchase purchase) {
		String payload = purchase.getDeveloperPayload();
		DebugLog.d(TAG, "payload check  mPayload ====" + mPayload);
		DebugLog.d(TAG, "payload check  payload ====" + payload);

		// Exact string match against mPayload; a null payload from the purchase gives false.
		return mPayload.equals(payload);
	}


	/**
	 * Can be called from any thread, because the dialog is built inside runOnUiThread.
	 */
	private void showDialog(final String message) {
		DebugLog.d(TAG, "showDialog ====" + message);
		final UtilPurchaseActivity activity = this;

		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder bld = new AlertDialog.Builder(activity);
				bld.setMessage(message);
				bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Pressing OK ends the receipt check on the native side, so each error
						// shown here also finishes the flow.
						execute("checkUtilRemainReceiptEnd", 0);
					}
				});
				bld.create().show();
			}
		});
	}
}

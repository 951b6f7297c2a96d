/*
 * Connects native code to Google Play in-app billing through IabHelper. Native code registers
 * products with setProduct and then drives every step by name through execute. getInventry sets up
 * the helper and queries the inventory, keeps the result in myInventory, and sends each product
 * that has store details back to native code, ending with getInventryEnd. buy starts a purchase
 * with a new UUID payload; a verified purchase is saved to SharedPreferences, consumed, and the
 * saved receipt is then passed to native code for the game server. checkReceipts recovers a
 * receipt left in preferences, or an item Google Play still reports as owned, so it needs the
 * inventory query to have finished first.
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
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalrito.ubimemo.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native code holds one instance, registered by the constructor, and calls execute and setProduct
 * on it; native methods declared at the end carry results back.
 */
public class PurchaseActivity extends Activity {

    PurchaseActivity m_Instance;
    
    /**
     * Passed to IabHelper.enableDebugLogging each time getInventry creates a helper.
     */
    private final Boolean ENABLE_DEBUG_LOGGING = false;
    
    private final static String TAG = "Purchase";
    
    // ---------------------------------------------------------------------
    // Google Play連携のためのメンバ変数
    // ---------------------------------------------------------------------
    // IABUtil(InApp Billing Libraryのラッパー ライブラリ）
    IabHelper mHelper;

    // リクエストコード
    static final int RC_REQUEST = 10001;

    // ---------------------------------------------------------------------
    // Google Play Developer Consoleに設定した値を指定してください。
    // ---------------------------------------------------------------------
    private final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmlT107G73c7SgOQDFjPDF+ENbnjATF+BbteQVf9hQG19fVGnJKGfJ7ZtiTCWz6Q0hlKz0E9HCynaaNX+T8eeXi5BMgOoccMDIPmMSO5PavepNXzyk+I1e1LuDwV+xOCHf851b9zWCRVE+hVurvqQhqKVizOq0xenpKtiLipYZfFjcohZwT8tuH0F+TCU9skIrihoqMFVH2Uub1mwgqO0VAIMiVwV1b8xKkN+Y3UklkvCTv9reZHDfjJd5O/BJpmDrTiXPv5jtnqlk1kN/z9ZkWnNVXBtIo6uMQkDbZnb29WvSvi5YYrLU9uFNmRun3ntCK5pKGI/HuVQTLyMEUKkXQIDAQAB";

    private boolean isBuyEnd = false;

    // 商品情報のキー
    private static final String PRODUCT_ID = "product_id";
    /**
     * Keys of the per-product HashMap built by setProduct; every value is stored as a String and
     * parsed back in pushInventryData.
     */
    private static final String ITEM_PRICE = "price";
    private static final String ITEM_COUNT = "itemCount";
    private static final String DESCRIPTION = "description";
    private static final String ITEM_NAME = "item_name";
    private static final String IS_SPECIAL = "is_special";
    private static final String REMAIN_COUNT = "is_count";

    // 未処理アイテム復旧用のSharedPreferences名
    private static final String REMAIN_PRODUCT_RECEIPT = "remain_product_receipt";

    // 商品リスト
    private static ArrayList<HashMap> _productList = new ArrayList<HashMap>();
    
    /**
     * These keys name the fields in both the JSONObject built from a Purchase and the receipt
     * preferences file, so saveReceipt and getPrefReceipt copy field by field under the same
     * names, together with PRODUCT_ID.
     */
    private static final String RECEIPT_DATA_JSON_KEY = "receipt_data";
    private static final String ORDER_ID_JSON_KEY = "order_id";
    private static final String SIGNATURE_JSON_KEY = "signature";

    /**
     * Runs at construction, before onCreate, so native code can reach this object as soon as it
     * exists.
     */
    public PurchaseActivity() {
        // ネイティブ側にこのJavaオブジェクトを登録
        SetPurchaseGatewayJavaObject();
    }

    // ---------------------------------------------------------------------
    // C++から呼び出されるメソッド定義
    // ---------------------------------------------------------------------

    // 純粋な「アプリ」としての起動
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Android端末から購入確認レスポンスの受信後
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper == null) {
            // Without a helper no purchase flow can have been launched, because buy refuses to
            // start one, so the result is dropped.
            return;
        }
        else if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            // The helper consumed the result and will call mPurchaseFinishedListener.
            DebugLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * C++からJava側のメソッド実行用インターフェース
     * 
     * @param methodName
     * @param id
     * @return 既知のメソッド名ならtrue
     */
    public boolean execute(String methodName, int id) {
        // Stays true for every known name, including when an IllegalStateException is caught
        // below; only an unknown name returns false.
        Boolean result = true;

        // if methodName is included list, success and run.
        try {
            if ("clearProducts".equals(methodName)) {
                clearProducts();
            } else if ("getInventry".equals(methodName)) {
                getInventry();
            } else if ("getInventryEnd".equals(methodName)) {
                DebugLog.d(TAG, "execute === getInventoryEnd=====================================");
                getInventryEnd();
            } else if ("checkReceipt".equals(methodName)) {
                checkReceipts();
            } else if ("sendRemainReceipt".equals(methodName)) {
                sendRemainReceipt();
            } else if ("checkReceiptEnd".equals(methodName)) {
                checkReceiptEnd();
            } else if ("deleteReceipt".equals(methodName)) {
                deleteReceipt();
            } else if ("buy".equals(methodName)) {
                // id is the position in _productList in setProduct order, the same index
                // pushInventryData sends as id. The product id is read on the calling thread and
                // only the purchase flow is posted to the UI thread.
                final String product_id = (String) _productList.get(id).get(PRODUCT_ID);
                runOnUiThread(new Runnable() {
                    public void run() {
                        buy(product_id);
                    }
                });
            } else if ("purchaseCancel".equals(methodName)) {
                purchaseCancel();
            } else if ("alreadyOwnd".equals(methodName)) {
                purchaseOwnedError();
            } else if ("purchaseError".equals(methodName)) {
                purchaseError();
            } else {
                // if method is unknown, return false.
                result = false;
            }
        } catch (IllegalStateException e) {
            // The alert's OK button reports purchaseError to native code.
            alert(e.getMessage());
        }

        return result;
    }

    /**
     * 商品リストをクリアする
     */
    public void clearProducts() {
        // The list is static, so clearing it affects every instance.
        _productList.clear();
    }

    /**
     * 端末内にレシートが格納されているかチェックする
     */
    public void checkReceipts() {
        boolean isRemain = false; // 未受注をチェックするときはfalseで
        
        // SharedPreferencesから復旧（端末内に一時保存）
        SharedPreferences pref = this
         .getSharedPreferences(REMAIN_PRODUCT_RECEIPT, MODE_PRIVATE);


        // A non-empty stored receipt means an earlier purchase was saved and never removed by
        // deleteReceipt. That product is consumed if still owned and then re-sent. This needs
        // myInventory from a finished inventory query.
        if (!pref.getString(RECEIPT_DATA_JSON_KEY, "").equals("")) {
            DebugLog.d("Purchase===================RECEIPT_DATA:", pref.getString(RECEIPT_DATA_JSON_KEY, ""));
            DebugLog.d("Purchase===================ORDER_ID:", pref.getString(ORDER_ID_JSON_KEY, ""));
            DebugLog.d("Purchase===================PRICE:", getPriceByProductId(pref.getString(PRODUCT_ID, "")));
            DebugLog.d("Purchase===================SIGNATURE:", pref.getString(SIGNATURE_JSON_KEY, ""));
            
            isRemain = true;
            consumeRemainPurchase(pref.getString(PRODUCT_ID, ""));
        }

        // 端末内から復旧できなかった場合
        if (!isRemain) {
            checkGoogleRemainReceipt();
        }
    }

    /**
     * Only the first owned SKU is handled per call, because of the break. saveReceipt overwrites
     * the preferences and the product id is then read back from them.
     */
    public void checkGoogleRemainReceipt() {
        boolean isRemain = false; // 未受注をチェックするときはfalseで

        // 受信未完了（所有アイテム）があれば処理
        List<String> itemSkus = myInventory.getAllOwnedSkus("inapp");

        for (String sku : itemSkus) {
            Purchase purchase = myInventory.getPurchase(sku);

            //未処理受注が存在するのでPurchaseData内に保持（永続化）する
            saveReceipt(purchase);

            SharedPreferences pref = this
            .getSharedPreferences(REMAIN_PRODUCT_RECEIPT, MODE_PRIVATE);

            isRemain = true;
            consumeRemainPurchase(pref.getString(PRODUCT_ID, ""));
            break;
        }

        // No owned items, so native code is told the receipt check is done.
        if (!isRemain) {
            execute("checkReceiptEnd", 0);
        }
    }

    // レシート情報を削除する（アプリ内で処理が完了した場合）
    public void deleteReceipt() {
        SharedPreferences pref = this
        .getSharedPreferences(REMAIN_PRODUCT_RECEIPT, MODE_PRIVATE);

        // Removes all four receipt keys; commit writes synchronously. After this, checkReceipts
        // falls through to asking the inventory.
        pref.edit().clear().commit();
    }

    /**
     * 商品リスト登録
     * 
     * @param product_id
     * @param count
     * @param price
     * @param description
     * @param itemName
     * @param isSpecial
     * @param count_num
     */
    public void setProduct(String product_id, int count, int price, String description, String itemName,
                           boolean isSpecial, int count_num) {

        // Duplicates are not checked; each call appends one entry, and its list index becomes the
        // id used for buying and for addInventryData.
        HashMap<String, String> product = new HashMap();
        product.put(PRODUCT_ID, product_id);
        product.put(ITEM_COUNT, String.valueOf(count));
        product.put(ITEM_PRICE, String.valueOf(price));
        product.put(DESCRIPTION, description);
        product.put(ITEM_NAME, itemName);
        product.put(IS_SPECIAL, String.valueOf(isSpecial));
        product.put(REMAIN_COUNT, String.valueOf(count_num));
        _productList.add(product);
    }

    /**
     * 未処理復旧用の販売アイテム情報の取得
     */
    public String getPriceByProductId(String product_id) {
        // Linear scan returning the first match's price string as given to setProduct, or "0" when
        // the id is unknown or empty. For example, a product set with price 120 yields "120".
        String itemPrice = "0";
        
        for (int i = 0; i < _productList.size(); i++) {
            HashMap<String, String> product; 
            product = _productList.get(i);
            if (product.get(PRODUCT_ID).equals(product_id)) {
                itemPrice = product.get(ITEM_PRICE);
                break;
            }
        }
        return itemPrice;
    }
    
    // 商品情報の取得処理
    public void getInventry() {
        // Builds a new helper on each call; the key is the app's licence key from the developer
        // console.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(ENABLE_DEBUG_LOGGING);


        // Start setup.
        // This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                /*
                 * getResponse()の値に応じた対応を記述する
                 * 3 以外はセットアップ成功として扱う
                 */
                if (result.getResponse() != 3) {
                    if (mHelper == null) {
                        alert("The billing helper has been disposed");
                    }

                    // IAB Helper is set up.
                    // You can now safely query the inventory or start purchase
                    // flow.

                    // クエリーの実施
                    List<String> additionalSkuList = new ArrayList<String>();
                    // The literal "product_id" matches PRODUCT_ID, so every registered product is
                    // queried.
                    for (HashMap hashMap : _productList) {
                        additionalSkuList.add((String) hashMap.get("product_id"));
                    }
                    // true asks for SKU details too, which pushInventryData needs for hasDetails
                    // and the store price string.
                    mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
                } else {
                    execute("purchaseError", 0);
                }
            }
        });
    }

    // ---------------------------------------------------------------------
    // PRIVATE EXECUTE METHOD
    // ---------------------------------------------------------------------
    
    Inventory myInventory;

    // クエリーの結果に対する処理を実行するリスナー
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Order matters: the inventory is kept for later receipt recovery, native data is
            // reset, and only then are products pushed. On error the alert's OK button sends
            // purchaseError.
            if (!hasErrorsAndUpdateInventory(result, inventory)) {
                myInventory = inventory;
                initializeInventryData();

                pushInventryData(inventory);

            } else {
                alert("Inventory get error");
            }
        }

    }; // mGotInventoryListenerの終了

    // エラーに関する処理
    private Boolean hasErrorsAndUpdateInventory(IabResult result, Inventory inventory) {

        // エラーがあるかどうかを表す変数
        Boolean has_errors = false;

        // A failed query is checked first; a null helper is reported only when the query itself
        // succeeded.
        if (result.isFailure()) {
            // クエリーが失敗
            alert("Failed to query inventory: " + result);
            has_errors = true;

        } else if (mHelper == null) {
            // Setupに失敗してる場合や、disposeの後に参照した場合などが該当
            alert("The billing helper has been disposed");
            has_errors = true;
        } else {
            // do nothing.
        }

        return has_errors;
    }

    /**
     * 商品情報（マスター）に対する実在確認と情報の取得処理
     * 
     * @param inventory
     */
    private void pushInventryData(Inventory inventory) {


         // i is the list position and goes to native code as the product id, matching
         // execute("buy", id).
         for (int i = 0; i < _productList.size(); i++) {
            HashMap<String, String> hashMap = _productList.get(i);
            String product_id = hashMap.get(PRODUCT_ID);


            try {
                // インベントリに詳細情報が存在するアイテムか判断する
                if (inventory.hasDetails(product_id)) {
                    String priceName;
                    int price;
                    int count;
                    String description;
                    String itemName;
                    boolean isSpecial;
                    int count_num;

                    // ITEM PRICEを取得
                    price = Integer.parseInt((String) hashMap.get(ITEM_PRICE));

                    // ITEM COUNTを取得
                    count = Integer.parseInt((String) hashMap.get(ITEM_COUNT));

                    // ITEM DESCRIPTIONを取得
                    description = (String) hashMap.get(DESCRIPTION);
                    
                    itemName = (String) hashMap.get(ITEM_NAME);

                    // priceName is the store's formatted price string, while price is the integer
                    // registered by setProduct.
                    priceName = inventory.getSkuDetails(product_id).getPrice();
                    String special = (String) hashMap.get(IS_SPECIAL);
                    isSpecial = Boolean.valueOf(special);

                    count_num = Integer.parseInt((String) hashMap.get(REMAIN_COUNT));
                    boolean isLast = false;
                    // isLast marks only the final list position, so it reaches native code only if
                    // that last product has details.
                    if (i == _productList.size() - 1) {
                        isLast = true;
                    }

                    addInventryData(i, count, price, description, itemName, isSpecial, count_num, isLast, priceName);
                }
            } catch (Exception e) {
                DebugLog.d(TAG, "PushInventoryData Error has occered    ====== ===== ");
            }
        }

        // 準備処理の終了
        execute("getInventryEnd", 0);
    }

    // -----------------------------------------------------------
    // 購入処理の実行
    // -----------------------------------------------------------
    
    
    // Used to keep track of a single purchase request made to the Billing service.
    // It's generated, returned to us with the Google Play response and then
    // used to verify that the purchase data returned to us actually matches
    // the purchase we requested.
    private String mPayload = "";

    /**
     * 購入実行処理
     * 
     * @param product_id
     */
    public boolean buy(String product_id) {

        // 購入ごとにランダムなペイロードを設定
        mPayload = "";
        // A new UUID for each call replaces the previous one, so if buy is called again before the
        // first result comes back, only the latest purchase passes verifyDeveloperPayload.
        String payload = UUID.randomUUID().toString();
        mPayload = payload;


        boolean isBegin = false;

        // Returns false without starting a flow when getInventry has not created a helper.
        if (mHelper == null) {
            alert("Billing plugin was not initialized");
             isBegin = false;
        } else {
            mHelper.launchPurchaseFlow(this, product_id, RC_REQUEST, mPurchaseFinishedListener, payload);
         isBegin = true;
        }
        
        return isBegin;
    }

    // 購入確認レスポンスの受信後のコールバック
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Response codes 3 and 7 go to alreadyOwnd. A missing purchase or a payload mismatch
            // goes to purchaseCancel. Only a verified purchase is saved and consumed.
            DebugLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // レスポンス 3, 7 は所有済みとして扱う
            if (result.getResponse() == 3 || result.getResponse() == 7) {
                // 受注未処理にも関わらず消費処理が発生した場合
                execute("alreadyOwnd", 0);
            } 
            else if (purchase == null || !verifyDeveloperPayload(purchase)) {
                // 呼出元にエラーを返して購入フラグを下げて終了
                execute("purchaseCancel", 0);
            }
            else {
            	
                // The receipt is saved before consuming, so if consumption or sending is
                // interrupted, checkReceipts can recover it from preferences.
                // sendMetapsPurchaseEvent also reads the product id back from those saved
                // preferences.
                DebugLog.d(TAG, "Purchase successful.");

                // 受注データを一時保存
                saveReceipt(purchase);

                // Consuming lets the same product be bought again; mConsumeFinishedListener then
                // sends the receipt.
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);

                sendMetapsPurchaseEvent();

            }
        }
    };

    // 消費完了時のコールバック
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            DebugLog.d(TAG, "Consume finished. Purchase: " + purchase + ", result: " + result);

            // The result is not checked, so the saved receipt is sent whether or not consumption
            // succeeded.
            if (mHelper == null) return;
            
            // ここで購入実行後のC処理を実行
            sendReceipt();
        }
    };

    // 未処理の消費処理時のコールバック
    IabHelper.OnConsumeFinishedListener mRemainConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            DebugLog.d(TAG, "Remain Consume finished. Purchase: " + purchase + ", result: " + result);

            // As above, the recovered receipt is re-sent regardless of the consume result.
            if (mHelper == null) return;
            
            // 未処理レシートの送信
            execute("sendRemainReceipt", 0);
        }
    };
    
    
    /**
     * SharedPreferenceに保存したレシートをゲームサーバーへ送信
     */
    private void sendReceipt() {
        // Fields missing from preferences arrive as empty strings. The price is looked up from the
        // registered product list, so an unregistered product sends "0".
        JSONObject jsonPurchase = getPrefReceipt();

        try {
            sendReceiptToGameserver(jsonPurchase.getString(RECEIPT_DATA_JSON_KEY),
                                    jsonPurchase.getString(ORDER_ID_JSON_KEY),
                                    getPriceByProductId(jsonPurchase.getString(PRODUCT_ID)),
                                    jsonPurchase.getString(SIGNATURE_JSON_KEY));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private void sendRemainReceipt() {
        // Same data as sendReceipt, but native code is called through the remain-receipt path used
        // by recovery.
        JSONObject jsonPurchase = getPrefReceipt();

        try {
         sendRemainReceiptToGameserver(jsonPurchase.getString(RECEIPT_DATA_JSON_KEY),
                                  jsonPurchase.getString(ORDER_ID_JSON_KEY),
                                  getPriceByProductId(jsonPurchase.getString(PRODUCT_ID)),
                                  jsonPurchase.getString(SIGNATURE_JSON_KEY));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * GooglePlayから返された情報をSharedPreferenceに保存
     * @param purchase
     */
    private void saveReceipt(Purchase purchase) {
        // 受注データを一時保存
        JSONObject jsonPurchase = getJsonPurchaseResult(purchase);
        // SharedPreferencesに保存
        SharedPreferences pref;
        SharedPreferences.Editor e;

        try {
            pref = this
            .getSharedPreferences(REMAIN_PRODUCT_RECEIPT, MODE_PRIVATE);

            e = pref.edit();

            e.putString(RECEIPT_DATA_JSON_KEY, jsonPurchase.getString(RECEIPT_DATA_JSON_KEY));
            e.putString(PRODUCT_ID, jsonPurchase.getString(PRODUCT_ID));                     // 購入したアイテムの種別情報
            e.putString(ORDER_ID_JSON_KEY, jsonPurchase.getString(ORDER_ID_JSON_KEY));
            e.putString(SIGNATURE_JSON_KEY, jsonPurchase.getString(SIGNATURE_JSON_KEY));

            // 「shared_prefs/remain_product_receipt.xml」に保存される
            e.commit();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
    
    /**
     * SharedPreferenceから復元
     * @return 受注データ
     */
    private JSONObject getPrefReceipt() {
        SharedPreferences pref;

        JSONObject jsonPurchase = null;

        try {
            // 端末内に一時保存した受注データを読み出す
            pref = this
            .getSharedPreferences(REMAIN_PRODUCT_RECEIPT, MODE_PRIVATE);
    
            // Missing keys default to "", so a cleared store yields four empty strings rather than
            // an error.
            jsonPurchase = new JSONObject();
    
            jsonPurchase.put(RECEIPT_DATA_JSON_KEY, pref.getString(RECEIPT_DATA_JSON_KEY, ""));
            jsonPurchase.put(PRODUCT_ID, pref.getString(PRODUCT_ID, ""));                     // 購入したアイテムの種別情報
            jsonPurchase.put(ORDER_ID_JSON_KEY, pref.getString(ORDER_ID_JSON_KEY, ""));
            jsonPurchase.put(SIGNATURE_JSON_KEY, pref.getString(SIGNATURE_JSON_KEY, ""));
        } catch (JSONException e) {
            e.printStackTrace();
            jsonPurchase = null;
        }
        return jsonPurchase;
    }
    
    /**
     * 購入情報をJSONObjectに変換
     * @param purchase
     * @return 変換に失敗した場合はnull
     */
    private JSONObject getJsonPurchaseResult(Purchase purchase) {
        String packagedOriginalJson;
        String orderId;
        String skuId;
        String signature;
        JSONObject jpurchase = null;
        try {
            // The original JSON is the signed purchase data, and the signature travels with it for
            // server-side checking.
            packagedOriginalJson = purchase.getOriginalJson();
            orderId = purchase.getOrderId();
            skuId = purchase.getSku();
            signature = purchase.getSignature();

            jpurchase = new JSONObject();

            jpurchase.put(PRODUCT_ID,                skuId);                     // 購入したアイテムの種別情報
            jpurchase.put(RECEIPT_DATA_JSON_KEY, packagedOriginalJson);
            jpurchase.put(ORDER_ID_JSON_KEY,     orderId);
            jpurchase.put(SIGNATURE_JSON_KEY,    signature);
            
        } catch (Exception e) {
            // Any exception, such as a null purchase, yields null instead of a partial object.
            jpurchase = null;
        }
        return jpurchase;
    }

    /**
     * 未処理の購入を消費する（インベントリに無ければそのまま送信）
     * @param product_id
     */
    private void consumeRemainPurchase(String product_id) {
        DebugLog.d("Purchase===================preference:", "remain consume purchase");
        // If the inventory has no purchase for this id, for example because it was already
        // consumed before the receipt was deleted, the stored receipt is sent directly. Otherwise
        // it is consumed first on the UI thread.
        final Purchase purchase = myInventory.getPurchase(product_id);
        if (purchase != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mHelper != null) {
                        mHelper.consumeAsync(purchase, mRemainConsumeFinishedListener);
                    }
                }
            });
        } else {
            execute("sendRemainReceipt", 0);
        }
    }

    
    // ---------------------------------------------------------------------
    // PRIVATE UTIL METHOD
    // ---------------------------------------------------------------------

    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // 購入開始時に生成したペイロードと一致するか判別する
        DebugLog.d(TAG, "payload check  mPayload ====" + mPayload);
        DebugLog.d(TAG, "payload check  payload ====" + payload);
        
        
        // Exact string match against the payload set by the most recent buy call.
        return mPayload.equals(payload);
    }

    private void alert(final String message) {
        final Activity activity = this;
        // Posted to the UI thread because callers include billing callbacks. Every dismissal
        // reports purchaseError, so native code always hears of the failure.
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                bld.setMessage(message);
                bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        execute("purchaseError", 0);
                    }
                });
                bld.create().show();
            }
        });
    }
    
    //////////
    // その他...
    
    // 数字成分のみを取得
    private int toMatchInt(String value) {
        // The pattern also matches empty runs, which add nothing. All digit runs are joined, so
        // "1,200 yen" becomes "1200" and returns 1200; text with no digits returns 0.
        Pattern pattern = Pattern.compile("([0-9]*)");
        Matcher matcher = pattern.matcher(value);
        String realCount = "";
        while (matcher.find()) {
            realCount = realCount + matcher.group().toString();
        }
        if (!PurchaseActivity.isEmpty(realCount)) {
            return Integer.parseInt(realCount);
        }
        else {
            return 0;
        }
    }
    
    /**
     * True for null or zero length only; whitespace counts as content.
     */
    public static boolean isEmpty(String target) {
        // null or 空文字チェック
        if (target == null || target.length() == 0) {
            return true;
        }
        else {
            return false;
        }
    };

    
    // ---------------------------------------------------------------------
    // CPPからのリターン　ネイティブコード呼び出し定義
    // ---------------------------------------------------------------------
    private native void initializeInventryData();
    private native void getInventryEnd();
    private native void checkReceiptEnd();

    /**
     * id is the _productList index; num and price come from setProduct, and priceName is the
     * store's formatted price.
     */
    private native void addInventryData(int id, int num, int price, String description, String name, boolean isSpecial, int count_num, boolean isLast, String priceName);
    private native void SetPurchaseGatewayJavaObject();
    /**
     * Both send functions take the price as the registered string, not the store's formatted
     * price.
     */
    private native void sendReceiptToGameserver(String receipt_data, String order_id, String price, String signature);
    private native void sendRemainReceiptToGameserver(String receipt_data, String order_id, String price, String signature);
    private native void purchaseCancel();
    private native void purchaseOwnedError();
    private native void purchaseError();
    private native void fetchProductsFromGameserver();
    
    public void sendMetapsPurchaseEvent() {
    	
    	// Reads the product from the receipt that saveReceipt has just stored.
    	JSONObject prefOrder = getPrefReceipt();

    	try {
    		String productId = prefOrder.getString(PRODUCT_ID);
    		// The registered price is divided by 100, so "120" is reported as 1.2 in
    		// productCurrency.
    		Double productPrice = Double.parseDouble(getPriceByProductId(productId)) /100;
    		Analytics.trackPurchase(productId,
    				productPrice,
    				productCurrency);
    		// Tapjoy takes currency before price, unlike Analytics.trackPurchase above.
    		Tapjoy.trackPurchase(productId, productCurrency, productPrice, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Declared after its use in the source, but it is an instance field set at construction,
     * before any method runs.
     */
    final String productCurrency = "USD";
    
}

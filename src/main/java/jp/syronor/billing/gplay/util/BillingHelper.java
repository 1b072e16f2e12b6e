/*
 * Wraps the version 3 billing binder for the inapp item type. startSetup binds and checks support,
 * and only a successful check sets setupDone, which queries, purchases and consumes require.
 * Inventory queries and consumes run on new worker threads, and their results go through post to
 * the main looper, where they are dropped once dispose has run. Only one purchase flow can be
 * pending at a time, held in purchaseCallback until handleActivityResult takes it.
 */
package jp.syronor.billing.gplay.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * ストアのアプリ内課金サービスとのやり取りをまとめたヘルパーです。
 * startSetupでサービスに接続し、結果はすべてUIスレッドのコールバックで返します。
 * 購入データはbase64Key（ストアの公開鍵）で署名を検証し、検証できないものは購入として扱いません。
 */
public class BillingHelper {
	static final String TAG = "BillingHelper";

	/**
	 * These codes are compared with the RESPONSE_CODE values in the service's bundles, and
	 * RESULT_ERROR is also the default when a bundle lacks that key.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ERROR = 6;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;

	/** BillingHelper自身のエラー */
	public static final int HELPER_REMOTE_EXCEPTION = -1001;
	public static final int HELPER_BAD_RESPONSE = -1002;
	public static final int HELPER_VERIFICATION_FAILED = -1003;
	public static final int HELPER_NOT_SET_UP = -1004;

	/**
	 * The bind intent is also limited with setPackage to STORE_PACKAGE, so only that package's
	 * service can answer it.
	 */
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String STORE_PACKAGE = "com.android.vending";
	/**
	 * API_VERSION and ITEM_TYPE go with every service call, so all queries, purchases and consumes
	 * are for version 3 inapp items.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE = "inapp";
	/**
	 * verify uses this algorithm, so the store's signature must be RSA over SHA-1 of the JSON
	 * bytes.
	 */
	static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	final Context context;
	final String base64Key;
	/**
	 * Bound to the main looper whatever thread builds the helper, so post always delivers on the
	 * UI thread.
	 */
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Worker threads read this field without locking, and disconnect or dispose can clear it at
	 * any time.
	 */
	IInAppBillingService service;
	ServiceConnection connection;
	/**
	 * True only after a successful setup and false again after dispose; queries, purchases and
	 * consumes check it first.
	 */
	boolean setupDone = false;
	/**
	 * Once true, connection callbacks and posted results are ignored.
	 */
	boolean disposed = false;

	/** 購入フローの要求コード */
	static final int PURCHASE_REQUEST_CODE = 10001;

	/** 購入フローの途中のコールバック */
	PurchaseCallback purchaseCallback;

	public BillingHelper(Context context, String base64Key) {
		// Binding and package queries use the application context instead of the caller's
		// activity.
		this.context = context.getApplicationContext();
		this.base64Key = base64Key;
	}

	/**
	 * セットアップ前の準備。接続はstartSetupで行うので、ここでする事はありません。
	 */
	public void prepare() {
	}

	/**
	 * ストアの課金サービスに接続し、アプリ内アイテムの課金が使えるかを確かめます。
	 * サービスが端末に無ければ RESULT_BILLING_UNAVAILABLE で終わります。
	 */
	public void startSetup(final SetupCallback callback) {
		Intent intent = new Intent(BIND_ACTION);
		intent.setPackage(STORE_PACKAGE);
		// Setup ends at once with RESULT_BILLING_UNAVAILABLE when no installed service answers the
		// bind intent, whether the list is null or empty.
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		if (services == null || services.isEmpty()) {
			callback.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}

		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connect that arrives after dispose is ignored, so no setup result reaches the
				// caller.
				if (disposed) {
					return;
				}
				// asInterface gives the service proxy for the raw binder, and a null result is
				// reported as billing unavailable.
				service = IInAppBillingService.Stub.asInterface(binder);
				if (service == null) {
					callback.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					// Any non-zero code is passed on unchanged; for example a 3 reaches the
					// callback as RESULT_BILLING_UNAVAILABLE with the support-check message.
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
					if (response != RESULT_OK) {
						callback.onSetupFinished(new BillingResult(response, "Error checking for billing support."));
						return;
					}
				} catch (RemoteException e) {
					callback.onSetupFinished(new BillingResult(HELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				// setupDone is set before the callback, so the callback can already query or buy.
				setupDone = true;
				callback.onSetupFinished(new BillingResult(RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the binder is dropped here; setupDone keeps its value.
				service = null;
			}
		};
		// A refused bind clears connection, so dispose does not try to unbind it.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			connection = null;
			callback.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * 所持している購入と、skusの商品情報を問い合わせます。
	 *
	 * @param skus 商品情報を問い合わせる商品ID。nullなら購入だけ
	 */
	public void queryInventory(final List<String> skus, final InventoryCallback callback) {
		// Without setup the callback runs directly on the caller's thread with a null inventory,
		// not through post.
		if (!setupDone) {
			callback.onQueryInventoryFinished(new BillingResult(HELPER_NOT_SET_UP, "Billing helper is not set up."), null);
			return;
		}
		// Binder calls block until the service answers, so the whole query runs on a new thread
		// and only the result goes back through post.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final PurchaseInventory inventory = new PurchaseInventory();
				BillingResult result;
				try {
					result = queryPurchases(inventory);
					// Product details are requested only after the owned purchases succeed and
					// only when skus has entries, so a null or empty list leaves skuMap empty.
					if (result.isSuccess() && skus != null && !skus.isEmpty()) {
						result = querySkuDetails(skus, inventory);
					}
				} catch (RemoteException e) {
					result = new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new BillingResult(HELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final BillingResult finalResult = result;
				post(new Runnable() {
					@Override
					public void run() {
						// A failed result always comes with a null inventory, even when some
						// purchases were already added.
						callback.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
					}
				});
			}
		}).start();
	}

	/**
	 * Adapts a QueryInventoryListener to InventoryCallback, and the PurchaseInventory reaches it
	 * typed as its Inventory base class.
	 */
	public void queryInventory(List<String> skus, final QueryInventoryListener listener) {
		queryInventory(skus, new InventoryCallback() {
			@Override
			public void onQueryInventoryFinished(BillingResult result, PurchaseInventory inventory) {
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	/**
	 * The data and signature lists are matched by index, so both must be present and of equal
	 * size. Purchases that fail verify are logged and left out while the result stays RESULT_OK.
	 */
	private BillingResult queryPurchases(PurchaseInventory inventory) throws RemoteException, JSONException {
		Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE);
		int response = owned.getInt("RESPONSE_CODE", RESULT_ERROR);
		if (response != RESULT_OK) {
			return new BillingResult(response, "Error refreshing inventory (querying owned items).");
		}
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		if (data == null || signatures == null || data.size() != signatures.size()) {
			return new BillingResult(HELPER_BAD_RESPONSE, "Bad response while querying owned items.");
		}
		for (int i = 0; i < data.size(); i++) {
			if (verify(data.get(i), signatures.get(i))) {
				PurchaseData purchase = new PurchaseData(data.get(i), signatures.get(i));
				// purchaseMap is keyed by sku, so a later purchase of the same sku replaces the
				// earlier one.
				inventory.purchaseMap.put(purchase.getSku(), purchase);
			} else {
				Log.w(TAG, "Purchase signature verification failed, not added: " + data.get(i));
			}
		}
		return new BillingResult(RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Requests all skus in one bundle, and each JSON entry becomes a SkuInfo keyed by its
	 * productId; skus the store does not return are simply absent. A malformed entry throws
	 * JSONException, which queryInventory turns into HELPER_BAD_RESPONSE.
	 */
	private BillingResult querySkuDetails(List<String> skus, PurchaseInventory inventory) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		// Copied into a new ArrayList because putStringArrayList takes an ArrayList, while the
		// caller may pass any List.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE, query);
		int response = details.getInt("RESPONSE_CODE", RESULT_ERROR);
		if (response != RESULT_OK) {
			return new BillingResult(response, "Error refreshing inventory (querying prices of items).");
		}
		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		if (list == null) {
			return new BillingResult(HELPER_BAD_RESPONSE, "Bad response while querying prices of items.");
		}
		for (String json : list) {
			SkuInfo info = new SkuInfo(json);
			inventory.skuMap.put(info.getSku(), info);
		}
		return new BillingResult(RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * skuを購入します。結果はストアからの応答としてhandleActivityResultで処理され、callbackに返ります。
	 */
	public void launchPurchaseFlow(Activity activity, String sku, PurchaseCallback callback, String payload) {
		if (!setupDone) {
			callback.onPurchaseFinished(new BillingResult(HELPER_NOT_SET_UP, "Billing helper is not set up."), null);
			return;
		}
		// Stored before buy so that the handleActivityResult call below finds it, and a
		// RemoteException clears it again.
		purchaseCallback = callback;
		Bundle answer;
		try {
			answer = service.buy(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, payload);
		} catch (RemoteException e) {
			purchaseCallback = null;
			callback.onPurchaseFinished(new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
			return;
		}
		// The answer bundle is copied into an Intent and passed straight to handleActivityResult,
		// so the purchase result is read from this bundle. A non-zero code becomes
		// RESULT_CANCELED; for example 7 reaches the callback as a result with response 7 and the
		// problem message.
		int response = answer.getInt("RESPONSE_CODE", RESULT_ERROR);
		Intent data = new Intent();
		data.putExtras(answer);
		handleActivityResult(PURCHASE_REQUEST_CODE, response == RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
	}

	/**
	 * 購入フローの結果を処理します。
	 *
	 * @return この要求コードの購入フローを待っていて、処理したらtrue
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false, leaving the result to other handlers, when no purchase is waiting or the
		// request code is a different one.
		if (purchaseCallback == null || requestCode != PURCHASE_REQUEST_CODE) {
			return false;
		}
		PurchaseCallback callback = purchaseCallback;
		// Cleared before any callback runs, so each flow reports once and the callback can start a
		// new purchase.
		purchaseCallback = null;
		if (data == null) {
			callback.onPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE, "Null data in purchase result."), null);
			return true;
		}
		// A missing RESPONSE_CODE reads as RESULT_ERROR, so absent data never looks like success.
		int response = data.getIntExtra("RESPONSE_CODE", RESULT_ERROR);
		if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
			// The store's code is passed on as the response, and only code 1 gets the
			// user-canceled message.
			callback.onPurchaseFinished(new BillingResult(response, response == RESULT_USER_CANCELED ? "User canceled." : "Problem purchasing item."), null);
			return true;
		}
		String json = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (json == null || signature == null) {
			callback.onPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE, "Purchase data or signature missing."), null);
			return true;
		}
		// The raw JSON string is checked before it is parsed, so the bytes verified are exactly
		// the ones received.
		if (!verify(json, signature)) {
			callback.onPurchaseFinished(new BillingResult(HELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
			return true;
		}
		PurchaseData purchase;
		try {
			purchase = new PurchaseData(json, signature);
		} catch (JSONException e) {
			callback.onPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		callback.onPurchaseFinished(new BillingResult(RESULT_OK, "Success"), purchase);
		return true;
	}

	/**
	 * Consumes on a new thread and posts the result back together with the same purchase object.
	 */
	public void consume(final PurchaseData purchase, final ConsumeCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BillingResult result = consumeNow(purchase);
				post(new Runnable() {
					@Override
					public void run() {
						callback.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Consumes one after another on a single thread, and a failure does not stop the rest, so
	 * every purchase gets a result in the same order as the list it came from.
	 */
	public void consumeAll(final List<PurchaseData> purchases, final ConsumeAllCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<BillingResult> results = new ArrayList<BillingResult>();
				for (PurchaseData purchase : purchases) {
					results.add(consumeNow(purchase));
				}
				post(new Runnable() {
					@Override
					public void run() {
						callback.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	private BillingResult consumeNow(PurchaseData purchase) {
		// Read once into a local so that a dispose or disconnect on another thread cannot clear it
		// between the null check and the call.
		IInAppBillingService s = service;
		if (!setupDone || s == null) {
			return new BillingResult(HELPER_NOT_SET_UP, "Billing helper is not set up.");
		}
		// A purchase whose JSON lacked purchaseToken has an empty token and is refused before the
		// service is called.
		if (TextUtils.isEmpty(purchase.getToken())) {
			return new BillingResult(HELPER_BAD_RESPONSE, "PurchaseData is missing a token for sku " + purchase.getSku());
		}
		try {
			int response = s.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
			if (response != RESULT_OK) {
				return new BillingResult(response, "Error consuming sku " + purchase.getSku());
			}
			return new BillingResult(RESULT_OK, "Successful consume of sku " + purchase.getSku());
		} catch (RemoteException e) {
			return new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
		}
	}

	/**
	 * サービスから切断します。以後の結果はコールバックに返しません。
	 */
	public void dispose() {
		// disposed is set first, so results already posted to the main looper are dropped when
		// they run.
		disposed = true;
		setupDone = false;
		purchaseCallback = null;
		if (connection != null) {
			try {
				// unbindService throws IllegalArgumentException for a connection that is not
				// bound, which is logged while dispose carries on.
				context.unbindService(connection);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "unbindService: " + e);
			}
			connection = null;
		}
		service = null;
	}

	/**
	 * The disposed check happens when the Runnable runs on the main thread, not when it is posted,
	 * so a dispose in between suppresses the callback.
	 */
	private void post(Runnable r) {
		final Runnable callback = r;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					callback.run();
				}
			}
		});
	}

	/**
	 * 購入データの署名を公開鍵で検証します。鍵が無い・読めない、署名が無い・合わない場合はfalse。
	 */
	boolean verify(String data, String signature) {
		// An empty key or signature fails before any key is decoded, and a null data string throws
		// inside the try and also ends as false.
		if (TextUtils.isEmpty(base64Key) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key text is base64-decoded and read as an X.509-encoded RSA public key.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(key);
			// The signed bytes are the UTF-8 encoding of the JSON exactly as received.
			verifier.update(data.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Signature verification failed: " + e);
			return false;
		}
	}
}

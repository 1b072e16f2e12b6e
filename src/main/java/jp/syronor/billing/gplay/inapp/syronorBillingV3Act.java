/*
 * Activity that runs one billing session from launch to result. onCreate reads the stored uid and
 * item code from UuidStore to set flowState (0 with no uid, 1 with a uid only, 2 with both), then
 * reads the public key and starts billing setup. The listener classes then drive the session
 * through advanceFlow, onAccessResult and postRequest, sharing state through this activity's
 * fields. finishWithResult releases resources, sets flowState to 3 and returns its text under the
 * RESPONS extra.
 */
package jp.syronor.billing.gplay.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import jp.syronor.billing.BillingSettings;
import jp.syronor.billing.SyronorBillingBaseActivity;
import jp.syronor.billing.LayoutIds;
import jp.syronor.billing.gplay.util.BillingHelper;
import jp.syronor.billing.gplay.util.ConsumeAllCallback;
import jp.syronor.billing.gplay.util.ConsumeCallback;
import jp.syronor.billing.gplay.util.InventoryCallback;
import jp.syronor.billing.gplay.util.PurchaseCallback;
import jp.syronor.billing.gplay.util.PurchaseInventory;
import jp.syronor.billing.gplay.util.ServerVerifier;
import jp.syronor.billing.http.HttpRequestTask;

public class syronorBillingV3Act extends FragmentActivity {
	Context context;
	String itemId;
	String publicKey;
	String packageName;
	UuidStore uuidStore;
	String uid;
	String deviceModel;
	HttpRequestTask httpTask;

	ProgressDialog progressDialog;
	AlertDialog alertDialog;

	/**
	 * Server item list set by InventoryHttpTask; it stays null until that reply arrives.
	 */
	ServerItemList inventory = null;
	/**
	 * Store inventory set by InventoryListener after a successful query, and read by the purchase
	 * and provisioning code.
	 */
	PurchaseInventory purchases = null;

	/**
	 * Each listener is created once per activity and holds this activity so it can reach these
	 * fields.
	 */
	InventoryCallback inventoryListener = new InventoryListener(this);
	PurchaseCallback purchaseListener = new PurchaseListener(this);
	ConsumeCallback consumeListener = new ConsumeResultListener(this);
	ConsumeAllCallback consumeFlowListener = new ConsumeFlowListener(this);
	
	ServerVerifier serverVerifier;
	
	/**
	 * Session step shared with the listeners: 0 fetches a uid, 1 purchases, 2 sends payment info,
	 * 3 is finished, matching the START, INAPP, PAYINFO and END logs.
	 */
	int flowState = 0;
	
	/**
	 * Timer created in onCreate, paused and resumed with the activity, and set to null by
	 * releaseResources.
	 */
	public Item timeoutHandler;
	BillingHelper billingHelper;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		Log.d("V3Act", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The billing helper sees results first so it can complete its purchase flow; results it
		// does not handle go to the default handling.
		if (billingHelper
				.handleActivityResult(requestCode, resultCode, data)) {
			Log.d("V3Act", "onActivityResult handled by IABUtil.");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 skips the call; any other cached value is passed on as the requested orientation.
		if (BillingSettings.getCachedMarket() != -1) {
			setRequestedOrientation(BillingSettings.getCachedMarket());
		}

		flowState = 0;
		// requestWindowFeature has to run before setContentView, which is why the window setup
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(LayoutIds.billingLayout);

		packageName = getPackageName();
		uuidStore = new UuidStore(this, packageName);

		String mod = "";
		try {
			// The model is URL-encoded because it goes into the getuuid query string; if encoding
			// fails it stays empty.
			mod = URLEncoder.encode(Build.MODEL, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.d("error", "" + e);
		}
		deviceModel = mod;
		timeoutHandler = new Item(this);

		uid = uuidStore.getUid();
		Log.i("V3Act", uid);
		if (uid.equals("") || uid == null) {
			Log.i("V3Act", "Act - uid is empty");
			flowState = 0;
		} else {
			String itemsinfo = uuidStore.getItemCode();
			if (itemsinfo.equals("") || itemsinfo == null) {
				flowState = 1;
			} else {
				flowState = 2;
			}
		}

		context = this;
		itemId = getIntent().getStringExtra("SYRONOR_ITEM_ID");

		ApplicationInfo appInfo = null;
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			final String message = "No public key";
			finishWithResult(message);
			e.printStackTrace();
		}
		// The key comes from the application meta-data and is also passed to ServerVerifyTask by
		// PurchaseListener.
		publicKey = appInfo.metaData.getString("android.publickey");
		
		billingHelper = new BillingHelper(this, publicKey);
		billingHelper.prepare();

		// SetupListener continues the flow when setup finishes, starting with the inventory query.
		billingHelper.startSetup(new SetupListener(this));
		Log.i("TAG", "https://api.billing.example/app/item/paymentcheck.php?pname=" + packageName + "&u_id=" + uid);
	}


	@Override
	protected void onDestroy() {
		Log.d("V3Act", "On destroy");

		// The billing helper and the verifier are shut down before super.onDestroy, and the HTTP
		// task, dialogs and timer follow in releaseResources.
		if (billingHelper != null)
			billingHelper.dispose();
		billingHelper = null;
		
		if (serverVerifier != null)
		{
			serverVerifier.cancel(true);
			serverVerifier = null;
		}
		
		super.onDestroy();

		releaseResources();

		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Neither branch calls super.onKeyDown, so the superclass's default key handling does not
		// run for any key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return true;
	}
	
	@Override
	protected void onPause() {
        Log.i("V3Act","onPause");
		super.onPause();

        //未完了命令を一時停止
        if(timeoutHandler != null)
        	timeoutHandler.cancelTimeout();
	}

	@Override
	protected void onResume() {
        Log.i("V3Act","onResume");
		super.onResume();

        //未完了命令を再開
        if(timeoutHandler != null)
        	timeoutHandler.scheduleTimeout(0);
        else
        	finishWithResult("SUSPENSION");
	}

	@Override
	protected void onStart() {
		Log.i("V3Act", "onStart");
        super.onStart();
	}

	/**
	 * Pads 0 to 9 with a leading zero; for example 7 becomes "07" and 12 stays "12".
	 */
	private static String twoDigits(int x) {
		if (x < 10)
			return "0" + x;
		else
			return "" + x;
	}
	
	/**
	 * Formats epoch milliseconds in the default time zone as year-month-day hour:minute:second;
	 * Calendar months count from 0, so month index 2 becomes 3 and prints as "03".
	 */
	public static String formatDate(long _date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(_date);

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		String date = "" + year + "-" + twoDigits(month) + "-" + twoDigits(day) + " "
				+ twoDigits(hour) + ":" + twoDigits(min) + ":"
				+ twoDigits(sec);
		Log.i("V3Act", "long_date = " + date);
		return date;
	}

	/**
	 * Each resource is cancelled or dismissed and then nulled, so a second call does nothing.
	 */
	private void releaseResources() {
		if (httpTask != null) {
			httpTask.cancelRequest();
			httpTask = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		if (timeoutHandler != null) {
			timeoutHandler.cancelTimeout();
			timeoutHandler = null;
		}
	}

	public final void postRequest(String aUrl, String aUid, String aItemcode,
			String aData) {
		Log.i("TAG", "entering accessHttp_post");
		
		// httpTask holds only one task, so any running request is cancelled before it is replaced.
		if (httpTask != null) {
			httpTask.cancelRequest();
			httpTask = null;
		}
		
		// ContextよりConnectivityManagerを取得
		ConnectivityManager connectivity = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// ConnectivityManagerからNetworkInfoを取得
		NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();

		// ネットワークが接続されているか
		if (networkInfo != null && networkInfo.isConnected()) {
			httpTask = new Sprite(this, this, aUrl);
			
			Log.i("V3Act", "uid: " + aUid);
			Log.i("V3Act", "item code: " + aItemcode);
			Log.i("V3Act", "time: " + aData);
			
			// Sends u_id, item_code, time and pname as parameters; without a connection the
			// activity finishes with NOTACCESS.
			httpTask.addParam("u_id", aUid);
			httpTask.addParam("item_code", aItemcode);
			httpTask.addParam("time", aData);
			httpTask.addParam("pname", packageName);

			httpTask.execute("start");

		} else {
			String message = "NOTACCESS";
			finishWithResult(message);
		}
	}

	/**
	 * アクセスの結果
	 *
	 * @param result
	 */
	public final void onAccessResult(final String result) {

        Log.i("V3Act",result + flowState);

		switch (flowState) {
		case 0:
			// In state 0, a reply of exactly 32 bytes in the default charset becomes the new uid,
			// is saved, and moves the state to 1; any other non-empty reply ends the session with
			// that text.
			if (result.getBytes().length == 32) {
				uid = result.toString();
				uuidStore.saveUid(uid);
				flowState = 1;
			} else if (!result.equals("") && result != null) {
				final String message = result;
				finishWithResult(message);
			} else {
				final String message = "ACCESSERROR";
				finishWithResult(message);
			}
			break;
		case 1:
			{Log.i("V3Act","INAPP");}
			break;
		case 2:
			{Log.i("V3Act","PAYINFO");
			}
			// The state becomes 3 before any outcome, so a later reply falls into case 3 and does
			// nothing.
			flowState = 3;
			if (result.equals("OK")) {
				// An OK reply clears the stored payment info and ends with RESULT.
				uuidStore.clearPaymentInfo();
				final String message = "RESULT";
				finishWithResult(message);
				break;
			}
			if (!result.equals("") && result != null) {
				final String message = result;
				finishWithResult(message);
				break;
			} else {
				final String message = "ACCESSERROR";
				finishWithResult(message);
				break;
			}

		case 3:
			break;
		default:
			break;
		}
		// After finishWithResult the state is 3 and this call only logs END; after a new uid it
		// runs state 1, which either starts the purchase or moves to 2.
		advanceFlow();
	}

	/**
	 * アクセスエラー
	 */
	public final void onError(final String text) {
		final String message = text;
		finishWithResult(message);
	}

	/**
	 * 次のフローへ進む
	 */
	public final void advanceFlow() {
		switch (flowState) {
		case 0://STARTの場合
		{
			Log.i("V3Act", "next act: START");
			// Requests a new uid using the package name and the encoded device model.
			String access_url = "https://api.billing.example/app/item/getuuid.php?pname=" + packageName + "&dev=" + deviceModel;
			if (httpTask != null) {
				httpTask.cancelRequest();
				httpTask = null;
			}
			ConnectivityManager connectivity = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// ConnectivityManagerからNetworkInfoを取得
			NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
			// ネットワークが接続されているか
			if (networkInfo != null && networkInfo.isConnected()) {
				httpTask = new ResultHandler(this, this, access_url);
				httpTask.execute("start");
			} else {
				finishWithResult("NOTACCESS");
			}
			break;
		}
		case 1://アイテムを購入する場合
		{
			// With no item id and a known uid nothing is bought: the state only moves to 2, and
			// InventoryHttpTask then posts the stored items.
			if(itemId.equals("") && !uid.equals("")){
				flowState = 2;
				Log.i("V3Act", "next act: PAYINFO");
			}else{
				Log.i("V3Act", "next act: INAPP");
				// The in-progress flag is set here and cleared when a purchase is recorded or when
				// onTimeout runs.
				uuidStore.setPurchaseInProgress(true);
				billingHelper.launchPurchaseFlow(this, itemId, purchaseListener, "");
			}
			break;
		}
		case 2:
			Log.i("V3Act", "next act: PAYINFO");
			break;
		case 3:
			Log.i("V3Act", "next act: END");
			break;
		}
	}

	/**
	 * アクティビティを終了する
	 */
	public final void finishWithResult(String text) {
		// The caller always receives RESULT_OK, and the outcome is carried only by the RESPONS
		// text.
		releaseResources();
		
		flowState = 3;
		Intent intent = new Intent(getApplicationContext(),
				SyronorBillingBaseActivity.class);
		intent.putExtra("RESPONS", text);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * タイムアウト
	 */
	public final void onTimeout() {
		uuidStore.setPurchaseInProgress(false);
		// タイムアウト
		String message = "";
		// An empty itemId gives NOTPAY; any other value gives TIMEOUT.
		if(itemId.equals("")){
			message = "NOTPAY";
		}else{
			message = "TIMEOUT";
		}

		finishWithResult(message);
	}

	/**
	 * アイテム使用権限確認
	 */
	public final void checkItemAccess() {
		Log.i("TAG", "entering access_info");
		String access_url = "https://api.billing.example/app/item/paymentreg.php";
		String item_code = uuidStore.getItemCode();
		String data_str = uuidStore.getDataString();
		Log.i("TAG", "access_info - item code: " + item_code);
		// Posts only when both an item code and a uid are stored; otherwise the method returns
		// without changing state.
		if (!item_code.equals("") && !uid.equals("")) {
			if (timeoutHandler != null) {
				timeoutHandler.cancelTimeout();
			}
			// The timer is stopped and the state set to 2, the state in which onAccessResult
			// treats a reply as the payment-info result.
			flowState = 2;
			Log.d("V3Act", "POST_URL access_info");
			postRequest(access_url, uid, item_code, data_str);
		}
	}
}

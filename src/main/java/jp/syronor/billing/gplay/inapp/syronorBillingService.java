/*
 * Binds to the store's legacy market billing service and keeps the connection in static fields, so
 * all instances share one marketService and at most one pendingRequest. onServiceConnected keeps
 * the binder only when it implements IMarketBillingService, then takes and runs the waiting
 * request, and a disconnect drops the service again. onCreate hands BillingResponseHandler the
 * application context, and onBind returns no binder.
 */
package jp.syronor.billing.gplay.inapp;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

/**
 * 旧（v2）マーケット課金サービスとの接続。API 7以下（GPlayRestoreHelper）でのみ使われます。
 * 接続前の要求はpendingRequestに1件だけ置かれ、接続できたら送られます。
 */
public class syronorBillingService extends Service implements ServiceConnection {
	static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	static final String MARKET_PACKAGE = "com.android.vending";

	static IMarketBillingService marketService;
	static BillingRequest pendingRequest;

	static void resetService() {
		marketService = null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		BillingResponseHandler.context = getApplicationContext();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * @return 接続を始められたらtrue
	 */
	boolean bindToMarketBilling() {
		try {
			Intent intent = new Intent(BIND_ACTION);
			intent.setPackage(MARKET_PACKAGE);
			// bindService can throw SecurityException when binding is not permitted, and that case
			// is reported as false, the same as a refused bind.
			return bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			return false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		marketService = binder instanceof IMarketBillingService ? (IMarketBillingService) binder : null;
		if (marketService != null && pendingRequest != null) {
			BillingRequest request = pendingRequest;
			// The slot is emptied before the request runs, so a later connect cannot send the same
			// request a second time.
			pendingRequest = null;
			request.tryExecute();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		resetService();
	}
}

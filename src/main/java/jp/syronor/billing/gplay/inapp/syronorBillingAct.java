/*
 * Shows the legacy purchase screen and only watches the clock. onCreate reads the item id extra,
 * turning a missing one into an empty string, and builds a TimeoutHandler for this activity.
 * onResume schedules the timeout and onPause cancels it, so time passes only while the screen is
 * in front. On expiry the activity returns RESULT_OK with a RESPONS extra that depends on whether
 * an item id was given, then finishes.
 */
package jp.syronor.billing.gplay.inapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import jp.syronor.billing.SyronorBillingBaseActivity;

/**
 * 旧（v2）課金画面。応答はsyronorBillingService側に届くので、ここでは30秒のタイムアウトだけを見ます。
 * 結果は syronorBillingV3Act と同じく "RESPONS" で返します。
 */
public class syronorBillingAct extends Activity {
	String itemId;
	TimeoutHandler timeoutHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		itemId = getIntent().getStringExtra("SYRONOR_ITEM_ID");
		if (itemId == null) {
			// An empty id is what later selects NOTPAY instead of TIMEOUT in onTimerExpired.
			itemId = "";
		}
		timeoutHandler = new TimeoutHandler(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (timeoutHandler != null) {
			// Scheduling again on every resume restarts the wait after the screen comes back.
			timeoutHandler.scheduleTimeout(0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (timeoutHandler != null) {
			timeoutHandler.cancelTimeout();
		}
	}

	/**
	 * 1秒毎の呼び出し
	 */
	public final void onTimerTick() {
		Log.d("BillingAct", "tick");
	}

	/**
	 * タイムアウト（未払いなら NOTPAY、購入中なら TIMEOUT）
	 */
	public final void onTimerExpired() {
		// TimeoutHandler keeps ticking until onPause stops it, so later expiries are ignored.
		if (isFinishing()) {
			return;
		}
		Intent intent = new Intent(getApplicationContext(), SyronorBillingBaseActivity.class);
		intent.putExtra("RESPONS", itemId.equals("") ? "NOTPAY" : "TIMEOUT");
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}

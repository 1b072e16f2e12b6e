/*
 * Handles the getuuid reply for InAppBillingV3. A reply of exactly 32 bytes is saved as the user
 * id through UuidStore, and the billing activity launches without a payment check. Any other
 * non-empty reply is passed to resetAndFail as the error text, and an empty reply becomes
 * "ACCESSERROR".
 */
package jp.syronor.billing.gplay;

import android.content.Context;

import jp.syronor.billing.gplay.inapp.UuidStore;
import jp.syronor.billing.http.HttpRequestTask;

final class UuidFetchTask extends HttpRequestTask {

	final InAppBillingV3 owner;

	UuidFetchTask(InAppBillingV3 context, Context context1, String url) {
		super(context1, url, false);
		this.owner = context;
	}

	@Override
	public final void onResult(String s) {

		// Length is counted in bytes of the default charset, so a 32-character reply containing
		// non-ASCII characters fails this test.
		if (s.getBytes().length == 32) {
			(new UuidStore(owner.activity, owner.packageName)).saveUuid(s.toString());
			owner.launchBillingActivity();

		} else if (!s.equals("") && s != null) {
			owner.resetAndFail(s);

		} else {
			owner.resetAndFail("ACCESSERROR");

		}
	}
}

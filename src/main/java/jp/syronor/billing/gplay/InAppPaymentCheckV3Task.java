/*
 * Applies the same parse as InAppPaymentCheckTask but is bound to InAppBillingV3 and logs each raw
 * reply first. The DATAOK1 field becomes the first list and the DATAOK2 field the second. An
 * unparsable status or a misplaced marker sends the raw reply to resetAndFail.
 */
package jp.syronor.billing.gplay;

import android.content.Context;
import android.util.Log;

import jp.syronor.billing.http.HttpRequestTask;

final class InAppPaymentCheckV3Task extends HttpRequestTask {

	final InAppBillingV3 owner;

	InAppPaymentCheckV3Task(InAppBillingV3 context, Context context1, String url) {
		super(context1, url, false);
		this.owner = context;
	}

	@Override
	public final void onResult(String s) {
		Log.i("httpres", "http res: " + s);
		String itemIds = "";
		String itemIds2 = "";
		boolean flag = true;

		String[] httpResult = s.split(":", 0);
		int httpResultLen = httpResult.length;
		int index = owner.parseIntSafe(httpResult[0]);
		// "1:DATAOK2" has status 1, and its second field lacks DATAOK1 but holds DATAOK2, so
		// onPayResult(1, "", "DATAOK2") runs. Since the status is not 0, this reaches
		// onPayResultParsed.
		if (index == -1 || httpResultLen <= 1 || httpResult[1].indexOf("DATAOK1") == -1) {
			if (index == -1 || (httpResultLen > 1 && httpResult[1].indexOf("DATAOK2") == -1)) {
				owner.resetAndFail(s);
				flag = false;
			} else if (httpResultLen > 1) {
				itemIds2 = httpResult[1];
			}
		} else {
			itemIds = httpResult[1];
			if (httpResultLen > 2) {
				if (httpResult[2].indexOf("DATAOK2") != -1) {
					itemIds2 = httpResult[2];
				} else {
					owner.resetAndFail(s);
					flag = false;
				}
			}
		}
		if (flag)
			owner.onPayResult(index, itemIds, itemIds2);
	}
}

/*
 * Parses the same status:list[:list] reply as the browser task and forwards it to
 * InAppBilling.onPayResult, using the owner's parseIntSafe and resetAndFail. Here itemIds holds
 * the DATAOK1 field and itemIds2 the DATAOK2 field.
 */
package jp.syronor.billing.gplay;

import android.content.Context;

import jp.syronor.billing.http.HttpRequestTask;

final class InAppPaymentCheckTask extends HttpRequestTask {

	final InAppBilling owner;

	InAppPaymentCheckTask(InAppBilling context, Context context1, String url) {
		super(context1, url, false);
		this.owner = context;
	}

	@Override
	public final void onResult(String s) {
		String itemIds = "";
		String itemIds2 = "";
		boolean flag = true;

		String[] httpResult = s.split(":", 0);
		int httpResultLen = httpResult.length;
		int index = owner.parseIntSafe(httpResult[0]);
		// "0:x DATAOK1:y DATAOK2" gives onPayResult(0, "x DATAOK1", "y DATAOK2"). "0:x DATAOK1:z"
		// fails because the third field lacks DATAOK2, and the raw reply goes to resetAndFail.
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

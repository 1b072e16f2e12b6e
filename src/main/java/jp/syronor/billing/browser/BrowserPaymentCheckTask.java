/*
 * Parses a colon-separated check reply of the form status:list[:list] and forwards it to
 * BrowserBilling. The status field must parse as an int. A field containing DATAOK1 becomes the
 * first list, and one containing DATAOK2 becomes the second. A reply matching neither pattern goes
 * to onFailure with its raw text.
 */
package jp.syronor.billing.browser;

import android.content.Context;

import jp.syronor.billing.http.HttpRequestTask;

final class BrowserPaymentCheckTask extends HttpRequestTask {

	final BrowserBilling owner;

	BrowserPaymentCheckTask(BrowserBilling context, Context context1, String s) {
		super(context1, s, false);
		this.owner = context;
	}

	@Override
	public final void onResult(String s) {
		String itemIds2 = "";
		String itemIds = "";
		boolean flag = true;
		String[] response = s.split(":", 0);
		int responseLen = response.length;
		int index = BrowserBilling.parseIntSafe(response[0]);
		// "0:A,DATAOK1" gives handleResult(0, "A,DATAOK1", ""). "0" alone sets neither list and
		// gives handleResult(0, "", ""). "x:DATAOK1" fails because parseIntSafe returns -1.
		if (index == -1 || responseLen <= 1 || response[1].indexOf("DATAOK1") == -1) {
			if (index == -1 || (responseLen > 1 && response[1].indexOf("DATAOK2") == -1)) {
				owner.onFailure(s);
				flag = false;
			} else if (responseLen > 1) {
				itemIds = response[1];
			}
		} else {
			itemIds2 = response[1];
			if (responseLen > 2) {
				if (response[2].indexOf("DATAOK2") != -1) {
					itemIds = response[2];
				} else {
					owner.onFailure(s);
					flag = false;
				}
			}
		}

		if (flag)
			owner.handleResult(index, itemIds2, itemIds);
	}

}

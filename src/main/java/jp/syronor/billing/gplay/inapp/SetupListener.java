/*
 * Starts the inventory query once billing setup succeeds, or ends the activity with the error
 * message. For a GET_ITEM_LIST request, the SKUs after the first comma-separated element are
 * passed so their details are queried; otherwise null is passed.
 */
package jp.syronor.billing.gplay.inapp;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.syronor.billing.gplay.util.BillingResult;
import jp.syronor.billing.gplay.util.SetupCallback;

final class SetupListener implements SetupCallback {
	final syronorBillingV3Act activity;

	SetupListener(syronorBillingV3Act act) {
		activity = act;
	}

	@Override
	public final void onSetupFinished(BillingResult result) {
		Log.d("V3Act", "Setup finished.");

		if (!result.isSuccess()) {
			String act = result.getMessage();
			activity.onError(act);
			return;
		}

		if (activity.itemId.indexOf("GET_ITEM_LIST") == -1)
			activity.billingHelper.queryInventory(null, activity.inventoryListener);
		else {
			// For example, "GET_ITEM_LIST,a,b" queries [a, b].
			List<String> itemList = new ArrayList<String>();
			String[] items = activity.itemId.split(",", 0);
			for (int i=0; i<items.length; i++)
			{
				if (i!=0)
				{
					itemList.add(items[i]);
					Log.d("V3Act", items[i]);
				}
			}
			activity.billingHelper.queryInventory(itemList, activity.inventoryListener);
		}
	}
}

/*
 * Continues after the store inventory query. A failed query ends the activity with the error
 * message. Otherwise the inventory is stored on the activity and the next step is chosen from
 * itemId, uid and flowState. A GET_ITEM_LIST request returns prices at once, and a missing uid in
 * state 0 starts fetching a uid. Every other case downloads the server item list through
 * InventoryHttpTask when a network is connected.
 */
package jp.syronor.billing.gplay.inapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import jp.syronor.billing.gplay.util.BillingResult;
import jp.syronor.billing.gplay.util.InventoryCallback;
import jp.syronor.billing.gplay.util.PurchaseInventory;
import jp.syronor.billing.gplay.util.SkuInfo;

final class InventoryListener implements InventoryCallback {
	final syronorBillingV3Act activity;

	InventoryListener(syronorBillingV3Act act) {
		activity = act;
	}

	@Override
	public final void onQueryInventoryFinished(BillingResult result, PurchaseInventory inventory) {
		Log.d("V3Act", "Query inventory finished.");
		if (result.isFailure()) {
			String act = result.getMessage();
			activity.onError(act);
			return;
		}
		activity.purchases = inventory;
		Log.d("V3Act", "Query inventory was successful.");
		String path = "https://api.billing.example/app/item/getitemlist.php?pname=" + activity.packageName;
		Log.d("V3Act", "Item list at: " + path);
		Log.d("V3Act", "Unlocked data: " + activity.uuidStore.getUnlockedData());
		
		// With no item id and a known uid only stored payment info is to be sent, so the state
		// jumps to 2 before the item list is fetched.
		if(activity.itemId.equals("") && !activity.uid.equals("")) {
			activity.flowState = 2;
		}
		else {
			if (activity.itemId.indexOf("GET_ITEM_LIST") != -1)
			{
				String result_string = "GET_ITEM_LIST:";
				// Element 0 is skipped as the marker; for example "GET_ITEM_LIST,a,b", with a
				// priced "100" and no info for b, gives "GET_ITEM_LIST:a=100,".
				String[] items = activity.itemId.split(",", 0);
				for (int i=0; i<items.length; i++)
				{
					if (i!=0)
					{
						SkuInfo skuDetails = activity.purchases.getSkuInfo(items[i]);
						if (skuDetails != null)
							result_string += items[i] + "=" + skuDetails.getPrice() + ",";
					}
				}
				activity.finishWithResult(result_string);
				return;
			}
			else if (activity.uid.equals("") && activity.flowState == 0)
			{
				activity.advanceFlow();
				return;
			}
		}
		
		ConnectivityManager connectivity = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();

		// Without an active, connected network the activity finishes with NOTACCESS.
		if (networkInfo != null && networkInfo.isConnected()) {
			activity.httpTask = new InventoryHttpTask(this, activity.context,
					path);
			activity.httpTask.execute("start");
		} else {
			String msg = "NOTACCESS";
			activity.onError(msg);
		}
	}
}

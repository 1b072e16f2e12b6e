/*
 * Handles the server's item list reply that follows the store inventory query. The reply replaces
 * the activity's inventory. If that list is non-empty, every consumable SKU the user owns is
 * collected and all are consumed in one call; when none are owned, the flow advances instead. If
 * flowState is then 2, owned SKUs missing from the stored unlocked data are added to UuidStore,
 * and the stored item code and data string are posted to the payment registration endpoint.
 */
package jp.syronor.billing.gplay.inapp;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.syronor.billing.gplay.util.PurchaseData;
import jp.syronor.billing.http.HttpRequestTask;

final class InventoryHttpTask extends HttpRequestTask {
	final InventoryListener listener;

	InventoryHttpTask(InventoryListener list, Context con, String path) {
		super(con, path, false);
		listener = list;
	}

	@Override
	public final void onResult(String result) {
		Log.i("httpres", "https res: " + result);
		listener.activity.inventory = new ServerItemList(result);
		// An empty list skips provisioning and only advances the flow.
		if (!listener.activity.inventory.isEmpty()) {
			// プロビジョニング処理
			syronorBillingV3Act act = listener.activity;
			List<PurchaseData> purchasesToConsume = new ArrayList<PurchaseData>();
			Iterator<String> iterator = act.inventory.getConsumableSkus().iterator();
			while (iterator.hasNext()) {
				String sku = iterator.next();
				String log = "Consumable SKUs: " + sku;
				Log.i("V3Act", log);

				if (act.purchases.hasPurchase(sku)) {
					Log.i("V3Act", "purchasesToConsume: +１");
					PurchaseData data = act.purchases
							.getPurchase(sku);
					purchasesToConsume.add(data);
				}
			}
			String log2 = "purchasesToConsume size: " + purchasesToConsume.size();
			Log.i("V3Act", log2);

			if (purchasesToConsume.size() > 0) {
				Log.i("V3Act", "consuming!");
				act.billingHelper.consumeAll(
						purchasesToConsume, act.consumeFlowListener);
			
			} else {
				// From state 1 with an empty item id and a known uid, advanceFlow sets flowState
				// to 2, and the check below depends on that.
				act.advanceFlow();
			}
			if (act.flowState == 2) {
				Log.i("V3Act", "Entered checkUnlockedItems");
				// Unlocked data is comma-separated; for example "a,b" becomes [a, b], so an owned
				// SKU c is added while a and b are skipped.
				List<String> unlockedData = new ArrayList<String>(Arrays.asList(act.uuidStore.getUnlockedData().split(",")));
				Iterator<String> purchases = act.purchases.getOwnedSkus().iterator();
				while (purchases.hasNext()) {
					String purchase = purchases.next();
					if (!unlockedData.contains(purchase))
					{
						Log.i("V3Act", "checkUnlockedItems - sending item " + purchase);
						act.uuidStore.addItem(purchase, syronorBillingV3Act.formatDate(act.purchases.getPurchase(purchase).getPurchaseTime()), "");
					}
				}
				
				String item_code = act.uuidStore.getItemCode();
				String data_str = act.uuidStore.getDataString();
				Log.d("checkUnlockedItems", "item_code=" + item_code);
				Log.d("checkUnlockedItems", "data_str=" + data_str);
				// Nothing is posted when the stored item code is empty.
				if (!item_code.equals("") && item_code != null)
				{
					String access_url = "https://api.billing.example/app/item/paymentreg.php";
					Log.d("V3Act", "POST_URL checkUnlockedItems");
					act.postRequest(access_url, act.uid, item_code, data_str);
				}
			}
		} else {
			listener.activity.advanceFlow();
		}
	}
}

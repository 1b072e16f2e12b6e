/*
 * Adds owned purchases to the product details, keyed by sku in a LinkedHashMap so getOwnedSkus
 * lists them in the order they were added. getSkuInfo casts, which holds because BillingHelper
 * stores only SkuInfo objects in skuMap, and getOwnedSkus returns a new list each call.
 */
package jp.syronor.billing.gplay.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 問い合わせた商品の情報と、所持している（消費されていない）購入。
 */
public class PurchaseInventory extends Inventory {
	final Map<String, PurchaseData> purchaseMap = new LinkedHashMap<String, PurchaseData>();

	public SkuInfo getSkuInfo(String sku) {
		return (SkuInfo) skuMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}

	/** @return 購入。所持していなければnull */
	public PurchaseData getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public List<String> getOwnedSkus() {
		return new ArrayList<String>(purchaseMap.keySet());
	}
}

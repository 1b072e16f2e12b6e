/*
 * Same fields as SkuDetails; this subclass is the type PurchaseInventory hands out.
 */
package jp.syronor.billing.gplay.util;

import org.json.JSONException;

/**
 * PurchaseInventoryが返す商品情報。
 */
public class SkuInfo extends SkuDetails {
	public SkuInfo(String json) throws JSONException {
		super(json);
	}
}

/*
 * Holds product details keyed by sku in a HashMap that BillingHelper fills directly through the
 * package-visible field.
 */
package jp.syronor.billing.gplay.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 問い合わせた商品の情報。
 */
public class Inventory {
	final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

	/** @return 商品情報。ストアが知らない商品ならnull */
	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}
}

/*
 * Parses one store purchase JSON and keeps the original text and signature beside the fields read
 * from it. Missing keys do not fail: optString gives an empty string and optLong gives 0, so only
 * text that is not a JSON object throws JSONException.
 */
package jp.syronor.billing.gplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入1件（ストアの購入データJSONと署名）。
 */
public class PurchaseData {
	final String json;
	final String signature;
	final String orderId;
	final String sku;
	final long purchaseTime;
	final String token;

	public PurchaseData(String json, String signature) throws JSONException {
		this.json = json;
		this.signature = signature;
		JSONObject o = new JSONObject(json);
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		purchaseTime = o.optLong("purchaseTime");
		token = o.optString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getToken() {
		return token;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	@Override
	public String toString() {
		return "PurchaseData: " + json;
	}
}

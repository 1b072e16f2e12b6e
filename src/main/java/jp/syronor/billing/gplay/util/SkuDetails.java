/*
 * Parses one entry of the store's details list into sku, price, title and description. Each
 * missing key becomes an empty string through optString, so only text that is not a JSON object
 * throws.
 */
package jp.syronor.billing.gplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ストアの商品情報1件。
 */
public class SkuDetails {
	final String sku;
	final String price;
	final String title;
	final String description;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}

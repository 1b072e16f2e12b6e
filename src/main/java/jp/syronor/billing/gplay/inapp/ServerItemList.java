/*
 * Parses the item list text once in the constructor into an ordered map of sku to quantity; the
 * other methods only read that map.
 */
package jp.syronor.billing.gplay.inapp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * getitemlist.phpの応答（"商品ID=価格=数量,..."、失敗時は"ERR"）。数量が1以上の商品（ポイント）が消費型です。
 */
final class ServerItemList {
	/** 商品ID → 数量 */
	final Map<String, Integer> quantities = new LinkedHashMap<String, Integer>();

	ServerItemList(String body) {
		// null, empty and "ERR" all leave the map empty, so isEmpty returns true.
		if (body == null || body.equals("") || body.equals("ERR")) {
			return;
		}
		for (String entry : body.split(",", 0)) {
			String[] keyValue = entry.split("=", 0);
			// Entries without exactly three parts are skipped; for "a=100=5,b=200=0" a gets 5 and
			// b gets 0, so only a is consumable, and a repeated sku keeps its last quantity.
			if (keyValue.length == 3) {
				try {
					quantities.put(keyValue[0], Integer.parseInt(keyValue[2]));
				} catch (NumberFormatException e) {
					// 数値でない行は商品として扱わない
				}
			}
		}
	}

	boolean isEmpty() {
		return quantities.isEmpty();
	}

	boolean contains(String sku) {
		return quantities.containsKey(sku);
	}

	boolean isConsumable(String sku) {
		Integer quantity = quantities.get(sku);
		return quantity != null && quantity > 0;
	}

	List<String> getConsumableSkus() {
		List<String> skus = new ArrayList<String>();
		// LinkedHashMap keeps the server's order, so the returned list follows it.
		for (Map.Entry<String, Integer> e : quantities.entrySet()) {
			if (e.getValue() > 0) {
				skus.add(e.getKey());
			}
		}
		return skus;
	}
}

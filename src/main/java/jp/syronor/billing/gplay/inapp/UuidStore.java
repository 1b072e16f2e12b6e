/*
 * Keeps billing state in the app's private SharedPreferences: the user id, a queue of unsent
 * purchases held as two parallel comma-separated strings, the list of sent item codes, and an
 * in-progress flag. addItem appends to the queue, and clearPaymentInfo moves the queued codes to
 * the sent list and empties the queue. Every write uses commit, so it is stored by the time the
 * call returns.
 */
package jp.syronor.billing.gplay.inapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 課金サーバー用のユーザーID（u_id）と、サーバーにまだ送っていない購入（商品IDと日時）を保存します。
 * 保存先はパッケージ名のSharedPreferencesで、SYRONOR_UUIDはブラウザ課金（SyronorBillingObserver.loadUserKeys）と共通です。
 */
public final class UuidStore {
	static final String KEY_UUID = "SYRONOR_UUID";
	static final String KEY_ITEM_CODE = "SYRONOR_ITEM_CODE";
	static final String KEY_DATA = "SYRONOR_ITEM_DATA";
	static final String KEY_UNLOCKED = "SYRONOR_UNLOCKED";
	static final String KEY_IN_PROGRESS = "SYRONOR_PURCHASE_IN_PROGRESS";

	final SharedPreferences prefs;

	public UuidStore(Context context, String packageName) {
		prefs = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
	}

	public String getUuid() {
		return prefs.getString(KEY_UUID, "");
	}

	/**
	 * getUid and saveUid are aliases for the uuid methods and share KEY_UUID.
	 */
	public String getUid() {
		return getUuid();
	}

	public void saveUuid(String uuid) {
		prefs.edit().putString(KEY_UUID, uuid).commit();
	}

	public void saveUid(String uid) {
		saveUuid(uid);
	}

	/** @return サーバーに送る商品IDのカンマ区切り */
	public String getItemCode() {
		return prefs.getString(KEY_ITEM_CODE, "");
	}

	/** @return getItemCodeと同じ順の購入日時のカンマ区切り */
	public String getDataString() {
		return prefs.getString(KEY_DATA, "");
	}

	/** @return サーバーに送り終えた商品IDのカンマ区切り */
	public String getUnlockedData() {
		return prefs.getString(KEY_UNLOCKED, "");
	}

	/**
	 * 送る購入を1件追加します。
	 *
	 * @param sku 商品ID
	 * @param date 購入日時（syronorBillingV3Act.formatDate）
	 * @param extra 使いません
	 */
	public void addItem(String sku, String date, String extra) {
		// Both strings are appended in one edit so codes and dates stay in step; values must not
		// contain commas, or the lists would split wrongly.
		prefs.edit()
				.putString(KEY_ITEM_CODE, append(getItemCode(), sku))
				.putString(KEY_DATA, append(getDataString(), date))
				.commit();
	}

	/**
	 * サーバーが受け取った（"OK"）後に呼びます。送った商品IDを送信済みに移し、送る購入を空にします。
	 */
	public void clearPaymentInfo() {
		// The current lists are read before the edit, then all three keys are written together;
		// with sent "a" and queued "b,c" the sent list becomes "a,b,c".
		prefs.edit()
				.putString(KEY_UNLOCKED, append(getUnlockedData(), getItemCode()))
				.putString(KEY_ITEM_CODE, "")
				.putString(KEY_DATA, "")
				.commit();
	}

	public void setPurchaseInProgress(boolean inProgress) {
		prefs.edit().putBoolean(KEY_IN_PROGRESS, inProgress).commit();
	}

	private static String append(String list, String value) {
		// An empty value leaves the list unchanged; otherwise it is joined with a comma, so
		// append("", "x") gives "x" and append("x", "y") gives "x,y".
		if (value.equals("")) {
			return list;
		}
		return list.equals("") ? value : list + "," + value;
	}
}

/*
 * Maps service response numbers to names by position, so reordering the constants would change the
 * mapping.
 */
package jp.syronor.billing.gplay.inapp;

/**
 * 旧（v2）課金サービスのRESPONSE_CODE。順序がサービスの数値と一致します。
 */
public enum BillingResponseCode {
	RESULT_OK,
	RESULT_USER_CANCELED,
	RESULT_SERVICE_UNAVAILABLE,
	RESULT_BILLING_UNAVAILABLE,
	RESULT_ITEM_UNAVAILABLE,
	RESULT_DEVELOPER_ERROR,
	RESULT_ERROR;

	/** 範囲外はRESULT_ERROR */
	public static BillingResponseCode fromOrdinal(int ordinal) {
		// For example 1 gives RESULT_USER_CANCELED, while -1 or 7 give RESULT_ERROR instead of
		// throwing.
		BillingResponseCode[] values = values();
		if (ordinal < 0 || ordinal >= values.length) {
			return RESULT_ERROR;
		}
		return values[ordinal];
	}
}

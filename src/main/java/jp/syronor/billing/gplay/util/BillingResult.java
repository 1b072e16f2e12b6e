/*
 * Holds an immutable response code and message; success means only equality with
 * BillingHelper.RESULT_OK, and isFailure is its exact negation.
 */
package jp.syronor.billing.gplay.util;

/**
 * ストアまたはBillingHelperの処理結果。response 0 が成功、7 は購入済み。負の値はBillingHelper自身のエラー。
 */
public class BillingResult {
	final int response;
	final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == BillingHelper.RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "BillingResult: " + message + " (response " + response + ")";
	}
}

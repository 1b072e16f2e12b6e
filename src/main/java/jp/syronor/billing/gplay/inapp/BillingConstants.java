/*
 * Shared constant for the older billing service code.
 */
package jp.syronor.billing.gplay.inapp;

final class BillingConstants {
	/** サービスが要求IDを返さない時の値 */
	static final long DEFAULT_REQUEST_ID = -1L;
}

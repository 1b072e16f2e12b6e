/*
 * Forwards to SyronorBilling.getCachedMarket, so screen code can read the cached market value.
 */
package jp.syronor.billing;

/**
 * 課金画面の設定値。
 */
public final class BillingSettings {
	public static int getCachedMarket() {
		return SyronorBilling.getCachedMarket();
	}
}

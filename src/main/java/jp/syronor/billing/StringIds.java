/*
 * Holds the string resource ids used by the billing screens and the web dialog, so code passes
 * these fields to getString or setText.
 */
package jp.syronor.billing;

/**
 * Billingライブラリ（とWebDialog）内で利用する文字列のResource Id。
 */
public final class StringIds {
	public static final int A = R.string.billing_gplay_setup_failed;
	public static final int G = R.string.billing_item_list_failed;
	public static final int S = R.string.billing_already_entitled;
	public static final int T = R.string.billing_item_data_failed;
	public static final int U = R.string.billing_not_supported;
	public static final int V = R.string.billing_purchase_failed;
	public static final int W = R.string.billing_updates_failed;
	public static final int X = R.string.billing_user_id_failed;
	public static final int Y = R.string.billing_invalid_sku;
	public static final int v = R.string.billing_purchase_done;
	public static final int a = R.string.billing_added;
	public static final int g = R.string.billing_price_prefix;
	public static final int c = R.string.billing_price_suffix;
	public static final int h = R.string.billing_quantity_prefix;
	public static final int d = R.string.billing_quantity_suffix;
	public static final int t = R.string.billing_no_stock;
	public static final int f = R.string.billing_connecting;
	public static final int w = R.string.billing_timeout;
	public static final int z = R.string.billing_yes;
	public static final int i = R.string.billing_no;
	public static final int ageCheckLoadError = R.string.billing_age_check_load_error;
	public static final int inventoryLoadError = R.string.billing_inventory_load_error;
	public static final int networkUnavailable = R.string.billing_network_unavailable;
	/**
	 * unitPrefix and unitSuffix are read once in SyronorBillingBaseActivity.onCreate and wrap the
	 * point count in the screen title.
	 */
	public static final int unitPrefix = R.string.billing_unit_prefix;
	public static final int unitSuffix = R.string.billing_unit_suffix;
	public static final int nothingToBuy = R.string.billing_nothing_to_buy;
	public static final int itemUnavailable = R.string.billing_item_unavailable;
	/**
	 * monthlyLimit is formatted with the limit and then the points used this month, so the
	 * resource needs two format arguments in that order; maxPoint takes the maximum point value.
	 */
	public static final int monthlyLimit = R.string.billing_monthly_limit;
	public static final int maxPoint = R.string.billing_max_point;
	/**
	 * error is the fallback text for any code that showError does not recognise;
	 * networkUnavailable covers NOTACCESS.
	 */
	public static final int error = R.string.billing_error;
	/**
	 * cheatApp is shown when SyronorBilling.hasFreedomApp reports a match, in a dialog that closes
	 * the screen.
	 */
	public static final int cheatApp = R.string.billing_cheat_app;
	/**
	 * legalNotice replaces the point count in the title while the legal notice overlay is open.
	 */
	public static final int legalNotice = R.string.billing_legal_notice;
	public static final int CONNECTION_ERROR = R.string.webdialog_connection_error;
	public static final int LOADING = R.string.webdialog_loading;
	public static final int RETRY = R.string.webdialog_retry;
}

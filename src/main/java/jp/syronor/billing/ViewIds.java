/*
 * Holds the billing view resource ids looked up with findViewById; title is optional, since
 * updateTitle returns when it is missing, and list is attached only in purchase mode.
 */
package jp.syronor.billing;

/**
 * Billingライブラリ内で利用するビューのResource Id。
 */
public final class ViewIds {
	public static final int title = R.id.billing_title;
	public static final int list = R.id.billing_list;
	public static final int container = R.id.billing_container;
	public static final int e = R.id.billing_item_icon;
	public static final int f = R.id.billing_item_title;
	public static final int g = R.id.billing_item_price;
	public static final int h = R.id.billing_item_status;
	public static final int ageCheckMessage = R.id.billing_age_check_message;
	public static final int ageCheckButtonList = R.id.billing_age_check_button_list;
	public static final int ageText = R.id.billing_age_text;
	public static final int pLimitText = R.id.billing_p_limit_text;
}

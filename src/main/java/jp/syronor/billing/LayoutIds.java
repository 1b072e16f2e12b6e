/*
 * Holds the billing layout resource ids; SyronorBillingBaseActivity passes screen to
 * setContentView, and ageCheckDialog and ageCheckButtonItem serve the age check.
 */
package jp.syronor.billing;

/**
 * Billingライブラリ内で利用するレイアウトのResource Id。
 */
public final class LayoutIds {
	public static final int billingLayout = R.layout.billing_v3;
	public static final int screen = R.layout.billing_screen;
	public static final int g = R.layout.billing_item_row;
	public static final int d = R.layout.billing_footer_row;
	public static final int ageCheckDialog = R.layout.billing_age_check_dialog;
	public static final int ageCheckButtonItem = R.layout.billing_age_check_button_item;
}

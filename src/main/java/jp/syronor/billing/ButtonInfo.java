/*
 * Plain data holder filled for each age button; the text fields default to empty strings, but
 * dialogYes and dialogNo start as null.
 */
package jp.syronor.billing;

/**
 * 年齢制限JSONのボタン1つ分（年齢区分）。
 * flag 0 はそのまま同意、1 は確認ダイアログ（dialogTitle/dialogText/dialogYes/dialogNo）を先に出す。
 * pLimit は月額での上限ポイント。
 */
public final class ButtonInfo {
	public int flag;
	public int ageMin;
	public int ageMax;
	public int pLimit;
	public String ageText = "";
	public String pLimitText = "";
	public String dialogTitle = "";
	public String dialogText = "";
	public String dialogYes = null;
	public String dialogNo = null;
}

/*
 * Holds one parsed age-check response: title, message text, server date and the ButtonInfo
 * choices.
 */
package jp.syronor.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 年齢制限を問うJSONをロードした時のレスポンス
 */
public final class AgeCheckData {
	
	public List buttons = new ArrayList();
	public String ageTitle = "";
	public String text = "";
	public Date date = null;
}

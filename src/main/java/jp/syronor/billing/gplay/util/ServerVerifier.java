/*
 * Sends one POST from the AsyncTask background thread with the order id, token and package name as
 * form fields. The execute arguments are not read, and every input is fixed at construction. Only
 * a successful response whose body, trimmed of whitespace, is exactly 1 counts; for example a body
 * of 1 followed by a newline passes, and true does not.
 */
package jp.syronor.billing.gplay.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

import jp.syronor.billing.HttpResponse2;
import jp.syronor.billing.HttpUtil;

/**
 * 購入（注文IDとトークン）を課金サーバーに確認してもらいます。公開鍵による署名の検証はBillingHelperが済ませています。
 * 結果はLongで、1が確認済み、0がそれ以外（サーバーが拒否、通信失敗）。onPostExecuteで受け取ってください。
 */
public abstract class ServerVerifier extends AsyncTask<String, Void, Object> {
	static final String VERIFY_URL = "https://api.billing.example/app/item/verify.php";

	final String packageName;
	final String orderId;
	final String token;

	public ServerVerifier(Context context, String publicKey, String orderId, String token) {
		this.packageName = context.getPackageName();
		this.orderId = orderId;
		this.token = token;
	}

	@Override
	protected Object doInBackground(String... params) {
		HashMap<String, String> query = new HashMap<String, String>();
		query.put("order_id", orderId);
		query.put("token", token);
		query.put("pname", packageName);
		HttpResponse2 response = HttpUtil.request("POST", VERIFY_URL, null, query, null);
		Log.i("SyronorServerVerifier", "verify: " + response.statusCode + " " + response.body);
		if (response.success && response.body != null && response.body.trim().equals("1")) {
			return Long.valueOf(1);
		}
		return Long.valueOf(0);
	}
}

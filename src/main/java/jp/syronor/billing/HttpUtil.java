/*
 * Performs blocking HTTP GET and POST requests with HttpURLConnection and wraps the outcome in
 * HttpResponse2, plus helpers for form encoding, connectivity checks and asynchronous starts.
 * request never throws for network trouble: every such failure becomes an HttpResponse2 whose
 * success is false. requestAsync wraps request in HttpRequestTask so the callback gets the result
 * after the background work finishes.
 */
package jp.syronor.billing;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

public final class HttpUtil {
	
	public static String ENCODING = "UTF-8";

	/**
	 * パラメータのハッシュをクエリ文字列に変換する
	 * @param params パラメータのハッシュ
	 * @return クエリ文字列に変換されたパラメータ
	 */
    public static String buildQuery(HashMap params) {
        StringBuilder qb = new StringBuilder();
        boolean first = true;

        Set<Map.Entry> set = params.entrySet();

        for (Map.Entry e : set) {
            if (first) {
                first = false;
            } else {
                qb.append("&");
            }
            try {
				qb.append(URLEncoder.encode((String)e.getKey(), ENCODING));
				qb.append("=");
	            qb.append(URLEncoder.encode((String)e.getValue(), ENCODING));
			} catch (UnsupportedEncodingException dontCare) {
			}
        }
        return qb.toString();
    }
    
    /**
     * 現在の端末がネットワークと繋がっているかを確認
     * @param context コンテキスト
     * @return 繋がっていればTrue、繋がっていなければfalse
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as offline.
        return cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().isConnected() : false;
    }
	
	/**
	 * 
	 * @param method メソッド名
	 * @param url URL
	 * @param header ヘッダのハッシュ
	 * @param params パラメータのハッシュ
	 * @param payload リクエスト時に添付する本文
	 * @return リクエストに対するレスポンス
	 */
	public static HttpResponse2 request(String method, String url, HashMap header, HashMap params, String payload) {
		HttpResponse2 result = new HttpResponse2();
		HttpURLConnection conn;
        InputStream is;

        // Checked before any connection is opened, so other methods throw instead of yielding a
        // failed response.
        if (!method.equals("GET") && !method.equals("POST")) {
            throw new IllegalArgumentException("Not implemented Method");
        }
		try {
			// For GET the params go into the query string; for POST they become the body.
			if (method.equals("GET") && params != null) {
                url += "?" + buildQuery(params);
            }

            conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			// Connect and read each wait at most 10000 ms; redirects are not followed.
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setInstanceFollowRedirects(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);

            if (header != null) {
                Set<String> headerKeys = header.keySet();
                for (String k : headerKeys) {
                    conn.setRequestProperty(k, (String)header.get(k));
                }
            }

            if (method.equals("POST")) {
                byte[] payloadBytes = null;
                // params win over payload: a POST with both sends only the encoded params.
                if (params != null) {
                    payloadBytes = buildQuery(params).getBytes(ENCODING);
                } else if (payload != null) {
                    payloadBytes = payload.getBytes(ENCODING);
                }
                if (payloadBytes != null) {
                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    out.write(payloadBytes);
                    out.close();
                }
            }
		} catch (SSLException e) {
			// Failures while setting up return an empty response with success false and statusCode
			// 0.
			return new HttpResponse2();
		} catch (IOException e) {
			return new HttpResponse2();
		} catch (Exception e) {
			return new HttpResponse2();
		}

		try {
			conn.connect();
            result.statusCode = conn.getResponseCode();

            // Status 400 and above keep success false but still carry statusCode; body and headers
            // stay null.
            if (result.statusCode < 400) {
                is = conn.getInputStream();
                StringBuilder sb = new StringBuilder();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(is));
                String line_buffer;
                // readLine drops line breaks, so a multi-line body comes back joined into one
                // line.
                while ((line_buffer = bufReader.readLine()) != null) {
                    sb.append(line_buffer);
                }
                String body = sb.toString();
                is.close();

                // レスポンスヘッダとボディの設定
                HashMap<String, String> headers = new HashMap<String, String>();
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                for (String key : headerFields.keySet()) {
                    // Only the first value of each header is kept.
                    headers.put(key, headerFields.get(key).get(0));
                }

                result.headers = headers;
                result.body = body;
                result.success = true;
            }
			
		} catch (SSLException e) {
			// A failure after connecting discards any status code read so far.
			result = new HttpResponse2();
		} catch (IOException e) {
			result = new HttpResponse2();
		} catch (Exception e) {
			result = new HttpResponse2();
		} finally {
			conn.disconnect();
		}
		return result; 
	}
	
    /**
     * 
     * @param activity UIスレッドで実行を開始するためのアクティビティ
     * @param cb コールバック
     * @param url リクエスト先のURL
     * @param query クエリ文字列に変換されるパラメータのハッシュ
     */
    public static void requestAsync(Activity activity, HttpCallback cb, String url, HashMap query) {
        // Always a GET; query becomes the URL's query string.
        AsyncTask<Void, Void, HttpResponse2> async = new HttpRequestTask("GET", url, query, cb);
        
        // With an activity the task is started from the UI thread, as AsyncTask requires; without
        // one it is executed on the calling thread.
        if (activity != null) {
	        activity.runOnUiThread(new TaskStarter(async));
        } else {
            async.execute((Void)null);
        }
    }

}

/*
 * Public entry point of the billing library. All of its state is kept in the private
 * "SyronorBilling" preferences file: the market number, a point cap, a debug flag, a monthly point
 * total and limit, the last server time, the entitled item list and the point balance. The balance
 * is stored AES-encrypted and Base64-encoded under an encrypted key. requestBilling and
 * openRestoreScreen first resolve the market, then start SyronorBillingBaseActivity with the
 * market and the caller class name as extras. Every balance access runs migratePoint first, so a
 * plain integer "POINT" entry is moved into the encrypted form.
 */
package jp.syronor.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.security.Key;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 課金APIです。
 * 決済処理は<code>requestBilling</code>を呼ぶことで「SyronorBillingBaseActivity」という課金画面用のActivityをstartActivityしてもらい、
 * 購入する商品のIDを持つ画面遷移のIntentを送出することによって行います。
 */
public final class SyronorBilling {

	/**
	 * Used for every preferences access and to start the billing activity. Per the constructor
	 * docs, it should be the calling Activity.
	 */
	protected Context context = null;
	/**
	 * Key bytes shared by encrypt and decrypt. Changing them also changes encrypt("POINT"), so an
	 * existing stored balance is no longer found and reads as 0.
	 */
	public static final byte[] AES_KEY = "PLACEHOLDER_KEY_".getBytes();
	private static int cachedMarket = -1;
	/**
	 * Static, and set to true by the two-argument constructor. Until then, migratePoint checks for
	 * a plain "POINT" entry on every balance access in this process.
	 */
	private static boolean initialized = false;
	/**
	 * Static, so one listener is shared by all instances. setListener replaces it.
	 */
	static BillingListener listener;

	/**
	 * コンストラクタです。
	 *
	 * @param context Activity のインスタンスです。常に<code>this</code>を指定してください。
	 */
	public SyronorBilling(Context context) {
		this.context = context;
	}
	/**
	 * Each call writes market 0 and the 13000 cap, which undoes any market chosen earlier until
	 * selectMarket runs again. It also stores the debug flag that isDebug reads.
	 */
	public SyronorBilling(Context context, boolean isDebug) {
		this.context = context;
		setMarket(0);
		initMaxPoint();

		SharedPreferences sp = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("KB_IS_DEBUG", isDebug);
		editor.commit();

		initialized = true;
	}

	/**
	 * 決済を要求します。
	 * @param itemID 商品ID
	 */
	public final void requestBilling(String[] itemID) {
		Log.d("SyronorBilling", "requestBillingの最初");
		// Must run before the intent is built, so that the MARKET extra carries the resolved
		// number rather than an unset 0.
		selectMarket();

		Intent intent = new Intent(context, SyronorBillingBaseActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("ITEM_ID", itemID);
		intent.putExtra("CLASS_NAME", context.getClass().getName());
		intent.putExtra("MARKET", getMarket());

		Log.d("SyronorBilling", "startActivityで購入画面に遷移します");
		context.startActivity(intent);
	}


	/**
	 * 決済の復元画面を開きます。
	 */
	public final void openRestoreScreen() {
		selectMarket();

		// Builds the same intent as requestBilling, but without an ITEM_ID extra.
		Intent intent = new Intent(context, SyronorBillingBaseActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("CLASS_NAME", context.getClass().getName());
		intent.putExtra("MARKET", getMarket());

		Log.d("SyronorBilling", "startActivityで復元画面に遷移します");
		context.startActivity(intent);
	}

	/**
	 * 検出対象のアプリのパッケージ名
	 */
	static List<String> friendApps = Arrays.asList(
			"cc.madkite.freedom"
	);

	/**
	 * インストール済みアプリのパッケージ名を取得
	 */
	private static Set<String> getInstalledApps(Context context) {
		// Collects every installed package name into a set, so each name checked in hasFreedomApp
		// is a single set lookup.
		Set<String> installedApps = new HashSet<>();
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo app : apps) {
			installedApps.add(app.packageName);
		}
		return installedApps;
	}


	/**
	 * 検出対象のアプリをインストール済みか否かを返す。
	 */
	protected static boolean hasFreedomApp(Context context) {
		Set<String> installedApps = getInstalledApps(context);

		// Returns true at the first listed package that is installed. It returns false when none
		// are installed or the list is empty.
		for (String friendApp : SyronorBilling.friendApps) {
			if (installedApps.contains(friendApp)) return true;
		}

		return false;
	}
	/**
	 * 使用するマーケットを設定します。
	 * 環境に応じて自動で使い分けを行います。
	 */
	private void selectMarket() {
		// Market 0 means unset. A package name containing "teikoku" gives 2, and this is checked
		// before "amazon", which gives 3. A stored 2 or 3 is kept as is, and everything else
		// becomes 1. Example: with market 0 and package "x.amazon.app", the market becomes 3, and
		// later calls keep 3.
		int market = getMarket();

		if (market == 0 && context.getPackageName().contains("teikoku")) {
			setMarket(2);
		} else if(market == 2){
			setMarket(2);
		} else if(market == 0 && context.getPackageName().contains("amazon")){
			//パッケージ名でAmazon版を判別
			setMarket(3);
		} else if( market == 3 ){
			setMarket(3);
		}else {
			//GooglePlay
			setMarket(1);
		}
	}

	/**
	 * 現在の体制にマーケットを変更します。
	 *
	 * @param market マーケット番号です。
	 */
	private synchronized int setMarket(int market) {
		// Writes synchronously with commit and returns the value read back. The callers here
		// ignore the return value.
		SharedPreferences sa = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		Editor e = sa.edit();

		e.putInt("MARKET", market);
		e.commit();

		return sa.getInt("MARKET", 0);
	}

	/**
	 * 現在設定されているマーケットを取得します。
	 *
	 * @return マーケット番号返します。
	 */
	public final synchronized int getMarket() {
		SharedPreferences sa = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);

		// Returns 0 when nothing has been stored, which selectMarket treats as unset.
		return sa.getInt("MARKET", 0);
	}


	/**
	 * 最大ポイントを初期化します。
	 */
	private synchronized int initMaxPoint() {
		SharedPreferences sa = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		Editor e = sa.edit();

		// Overwrites any stored cap with 13000 each time the two-argument constructor runs.
		e.putInt("MAX_POINT", 13000);
		e.commit();

		return sa.getInt("MAX_POINT", 13000);
	}


	/**
	 * 最大制限ポイントを返す
	 *
	 * @return 最大制限ポイント
	 */
	public final synchronized int getMaxPoint() {
		SharedPreferences sa = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		// Falls back to 13000 when the cap was never stored.
		return sa.getInt("MAX_POINT", 13000);
	}


	/**
	 * 現在のポイントをセットします。
	 *
	 * @param point ポイントです。
	 */
	public final void setPoint(int point) {
		// Migration must run first. Otherwise a leftover plain "POINT" entry would be migrated on
		// the next access and overwrite the value written here.
		migratePoint(context);

		SharedPreferences sa = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		Editor e = sa.edit();

		//現在のポイントをセットします
		e.putString(encrypt("POINT"), encrypt(String.valueOf(point)));
		e.commit();
	}

	/**
	 * 現在のポイントを取得します。
	 *
	 * @return 現在どれだけポイントを持っているのかを返します。
	 */
	public final int getPoint() {
		migratePoint(context);

		SharedPreferences sa = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		String pointStr ="";
		// The lookup depends on encrypt("POINT") producing the same text on every call, because
		// that text is the preference key.
		pointStr = sa.getString(encrypt("POINT"), pointStr);
		// An empty string means no balance has been stored, which reads as 0. A stored value that
		// fails to decrypt becomes "Error", and parseInt then throws NumberFormatException.
		if (!pointStr.equals("")) {
			return Integer.parseInt(decrypt(pointStr));
		}
		return 0;
	}


	/**
	 * デバッグかリリースかを返します。
	 */
	protected static boolean isDebug(Context context) {
		SharedPreferences sa = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		// Returns false when the two-argument constructor never stored the flag.
		return sa.getBoolean("KB_IS_DEBUG", false);
	}

	public static int getCachedMarket() {
		return cachedMarket;
	}

	private static void setMonthlyPoint(int p, Context context) {
		SharedPreferences sa = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		Editor e = sa.edit();

		//月額でのポイントをセットします
		e.putInt("MONTHLY_POINT", p);
		e.commit();
	}
	/**
	 * 現在の月額でのポイントを返します
	 */
	public static int getMonthlyPoint(Context context) {
		SharedPreferences sa = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		// Returns 0 until something is added, and again after updateServerTime detects a new
		// month.
		return sa.getInt("MONTHLY_POINT", 0);
	}

	/**
	 * 月額でのポイント処理
	 */
	protected static void addMonthlyPoint(int p, Context context) {
		// Adds to the stored total, starting from 0 when none is stored. A negative p lowers the
		// total.
		setMonthlyPoint(getMonthlyPoint(context) + p, context);
	}

	/**
	 * サーバー時刻を保存し、月が変わっていれば月額でのポイントを0に戻します。
	 */
	protected static void updateServerTime(Date serverTime, Context context) {
		SharedPreferences sa = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		// Returns 0 when no time has been saved, which Date reads as the epoch. The first call
		// therefore resets the monthly total unless the server time falls in that same month and
		// year.
		long s_time = sa.getLong("SERVER_TIME", 0);

		Calendar _old = Calendar.getInstance();
		Date old = new Date(s_time);
		_old.setTime(old);

		Calendar now = Calendar.getInstance();
		now.setTime(serverTime);

		Editor e = sa.edit();
		// Month and year are compared in the default time zone. Example: a saved March time
		// followed by an April server time resets the total. The same month in different years
		// also resets it.
		if (_old.get(Calendar.MONTH) != now.get(Calendar.MONTH) || _old.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			//月額でのポイントを0に変更
			setMonthlyPoint(0, context);
		}

		//serverTime をセット --------------------------------
		e.putLong("SERVER_TIME", serverTime.getTime());
		e.commit();
	}

	public static void setListener(BillingListener l) {
		listener = l;
	}

	/**
	 * ポイントを加算します。
	 *
	 * @param point 加算するポイント
	 */
	protected static int addPointStored(int point, Context context) {
		// Adding is done as subtracting the negated amount. For example, 50 becomes
		// subtractStoredPoint(-50), so a balance of 100 becomes 150.
		return subtractStoredPoint(-point, context);
	}

	/**
	 * ポイントを加算します。
	 *
	 * @param point 加算するポイント
	 */
	public final int addPoint(int point) {
		// Uses the same negation as addPointStored, with this instance's context, and returns the
		// new balance.
		return subtractPoint(-point);
	}


	/**
	 * 指定されたアイテムたちのアイテムIDを有効なアイテムとして保存します。
	 *
	 * @param items  アイテムID。
	 * @param context 呼び出し元のActivity
	 */
	public static void addEntitledItems(String[] items, Context context) {
		// Merges the new IDs into the stored set, so duplicates collapse and existing entries are
		// kept.
		HashSet set = getEntitledItems(context);

		for (String item : items) {
			set.add(item);
		}

		// Joins the set with commas and no trailing comma. For example, {a, b} gives "a,b". The
		// order follows HashSet iteration, so it is not stable between saves.
		StringBuffer sb = new StringBuffer();
		int i = 0;
		Iterator I = set.iterator();

		while(I.hasNext()) {
			String entry = (String) I.next();
			sb.append(entry);
			i += 1;
			if (i != set.size()) {
				sb.append(",");
			} else {
				break;
			}
		}

		SharedPreferences sa = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		Editor e = sa.edit();

		String value = sb.toString();
		e.putString("ENTITLED_ITEM", value);
		e.commit();
	}

	/**
	 * 保持している有効アイテムを取得します。
	 *
	 * @param context 呼び出し元のActivity
	 */
	public static HashSet getEntitledItems(Context context) {
		SharedPreferences sa = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		String items = "";
		items = sa.getString("ENTITLED_ITEM", items);
		HashSet set = new HashSet<String>();
		// An ID that contains a comma is read back as two entries. When nothing is stored, the
		// split yields one empty string, so the set then holds "".
		String[] itemList = items.split(",");
		for (String item : itemList) {
			set.add(item);
		}
		return set;
	}


	protected static int getMonthlyLimit(Context context) {
		SharedPreferences sa = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		// Returns 0 when no limit has been set.
		return sa.getInt("MONTHLY_LIMIT", 0);
	}

	protected static void setMonthlyLimit(int limit, Context context) {
		SharedPreferences sa = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		Editor e = sa.edit();
		e.putInt("MONTHLY_LIMIT", limit);
		e.commit();
	}


	/**
	 * ポイントを減算します。
	 *
	 * @param point 減算するポイント
	 */
	public final int subtractPoint(int point) {
		// Returns the new balance. Nothing here clamps it, so it can drop below zero.
		return subtractStoredPoint(point, context);
	}

	/**
	 * 初期化前にポイントを設定した場合に
	 * 未アクセスで暗号化されてないものを暗号化する
	 *
	 * @param context Activity
	 */
	private static synchronized void migratePoint(Context context) {
		//初期化されてない場合
		if(!initialized) {
			// Runs only before the two-argument constructor in this process. The plain integer is
			// copied into the encrypted entry, replacing any encrypted balance already stored, and
			// the plain entry is removed.
			SharedPreferences sa = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);

			if (sa.contains("POINT")) {
				Editor e = sa.edit();

				//暗号化しないままで使用されたポイントまで暗号化
				int point = sa.getInt("POINT", 0);

				//暗号化して保存
				e.putString(encrypt("POINT"),encrypt(String.valueOf(point)));
				//暗号化していないいままのポイントを削除
				e.remove("POINT");

				e.commit();
			}
		}
	}

	private static synchronized int subtractStoredPoint(int point, Context context) {
		// This method is static synchronized and shares the class lock with migratePoint. Because
		// of that, two adjustments through here cannot interleave their read and their write.
		migratePoint(context);

		SharedPreferences sa = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);

		String pointStr ="";
		pointStr = sa.getString(encrypt("POINT"), pointStr);
		int hasPoint = 0;
		if (!pointStr.equals("")) {
			hasPoint = Integer.parseInt(decrypt(pointStr));
		}else{
			//pointがセットされていない
			hasPoint = 0;
		}

		// Example: a stored 100 with point 30 gives 70. A point of -30, as passed by addPoint(30),
		// gives 130.
		point = hasPoint - point;

		Editor e = sa.edit();

		e.putString(encrypt("POINT"), encrypt(String.valueOf(point)));
		e.commit();

		return point;
	}

	/**
	 * AES暗号化
	 *
	 * @param message 暗号化したい文字列
	 * @return 暗号化したデータを文字列データとして返す
	 */
	private static String encrypt(String message) {
		// On any failure this returns the literal "Error" instead of throwing, so callers would
		// store that text or look it up.
		try {
			Key key = new SecretKeySpec(AES_KEY, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// getBytes here and new String in decrypt both use the default charset, so encrypt and
			// decrypt must run with the same charset.
			byte[] cipherByte = cipher.doFinal(message.getBytes());
			// NO_WRAP keeps the Base64 text on one line, which lets it serve directly as a
			// preference key.
			return new String(Base64.encode(cipherByte, Base64.NO_WRAP));
		} catch (Exception e) {
			e.printStackTrace();
			return "Error";
		}
	}

	/**
	 * AES復号化
	 *
	 * @param encode 復号化したいString形式のデータを指定
	 * @return 復号した文字列を返す
	 */
	private static String decrypt(String encode) {
		try {
			// Reverses encrypt: Base64-decodes, then decrypts with the same key. Input written
			// with another key, or input that is not Base64, returns "Error".
			byte[] cipherByte = Base64.decode(encode.getBytes(), Base64.NO_WRAP);
			Key key = new SecretKeySpec(AES_KEY, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] plain = cipher.doFinal(cipherByte);
			String decrypted = new String(plain);
			return decrypted;
		} catch (Exception e) {
			e.printStackTrace();
			return "Error";
		}
	}
}

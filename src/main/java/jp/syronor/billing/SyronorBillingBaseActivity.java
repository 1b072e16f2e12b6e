/*
 * Runs the billing screen: onCreate reads the ITEM_ID array and MARKET from the intent, and a
 * missing array means restore mode, where no item list is attached. After a check that stops at
 * once if SyronorBilling.hasFreedomApp matches, restore mode creates the market observer
 * immediately and calls onComplete, while purchase mode runs the age check first. onItemsLoaded,
 * onPurchaseSuccess, onPurchaseFailed, onCancelled and showError are where results are reported;
 * they close the progress dialog, and the success and failure paths also tell the static
 * SyronorBilling.listener. canPurchase and buildMessage apply the same monthly and maximum point
 * rules, one to decide and one to explain.
 */
package jp.syronor.billing;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 課金画面です。
 * <code>SyronorBilling.requestBilling</code>（商品IDあり: 購入）または<code>openRestoreScreen</code>（商品IDなし: 復元）から開かれ、
 * マーケットごとのObserverに処理を任せます。
 * Observerのメソッド名: onSuccess = 商品情報の読み込み、onFailure(sku) = 購入、onComplete = 復元、onCancelled = 画面に戻った時。
 */
public class SyronorBillingBaseActivity extends android.support.v4.app.FragmentActivity implements DialogResultListener {

	/** 閉じるだけのメッセージのダイアログID */
	static final int DIALOG_MESSAGE = 1;
	/** OKで画面を閉じるダイアログID（年齢制限JSONの読み込み失敗: AgeCheckFragment.showLoadError） */
	static final int DIALOG_FINISH = 5;

	/**
	 * Filled from the intent's product ids in the order given, and left empty in restore mode.
	 */
	ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
	/** リストの行 → itemsの添字 */
	HashMap<Integer, Integer> itemMap = new HashMap<Integer, Integer>();
	ProgressDialog progressDialog;
	Handler handler;
	/**
	 * hideProgress and onDestroy remove it from handler and set it to null, so it cannot fire once
	 * the progress or the screen is gone.
	 */
	Runnable timeoutRunnable;
	/** 特定商取引法の表示（表示中のみ非null） */
	LoadingOverlay session;
	String unitPrefix = "";
	String unitSuffix = "";

	private BillingCallback observer;
	private ItemListAdapter adapter;
	/**
	 * Market number from the intent, 1 by default; initBillingHandler picks the observer from it.
	 */
	private int market;
	private boolean restore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		unitPrefix = getString(StringIds.unitPrefix);
		unitSuffix = getString(StringIds.unitSuffix);

		Intent intent = getIntent();
		String[] itemIds = intent.getStringArrayExtra("ITEM_ID");
		market = intent.getIntExtra("MARKET", 1);
		// A missing ITEM_ID array, not an empty one, selects restore mode; an empty array opens
		// purchase mode with no items.
		restore = itemIds == null;
		if (itemIds != null) {
			for (String id : itemIds) {
				ItemInfo item = new ItemInfo();
				item.sku = id;
				items.add(item);
			}
		}

		setContentView(LayoutIds.screen);
		adapter = new ItemListAdapter(this);
		// Only purchase mode attaches the adapter and the click handler.
		if (!restore) {
			ListView listView = (ListView) findViewById(ViewIds.list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new ItemClickHandler(this));
		}
		updateTitle();

		// 課金内容を書き換えるアプリが入っている端末では購入も復元も行わない
		if (SyronorBilling.hasFreedomApp(this)) {
			// DIALOG_FINISH makes either button close the screen, and the early return means no
			// progress dialog and no observer are ever created.
			AlertDialogFragment.showFragment(AlertDialogFragment.newInstance(DIALOG_FINISH, "", getString(StringIds.cheatApp), false, this), this);
			return;
		}

		showProgress(getString(StringIds.f));
		// Restore mode skips the age check and goes straight to the observer's restore; purchase
		// mode waits for the age check result.
		if (restore) {
			initBillingHandler();
			observer.onComplete();
		} else {
			AgeCheckFragment.requestAgeCheck(this, new PurchaseDialogListener(this));
		}
	}

	/**
	 * マーケットに応じたObserverを作り、商品情報の読み込みを始めます。
	 */
	void initBillingHandler() {
		// 3 selects Amazon, 2 selects PurchaseFlowObserver, and every other value, the default 1
		// included, selects Google Play.
		if (market == 3) {
			AmazonBillingObserver amazon = new AmazonBillingObserver(this);
			com.amazon.device.iap.b.a(this, amazon);
			com.amazon.device.iap.b.a();
			observer = amazon;
		} else if (market == 2) {
			observer = new PurchaseFlowObserver(this);
		} else {
			observer = new GooglePlayBillingObserver(this);
		}
		// Following the naming in the class comment, onSuccess starts loading item information for
		// whichever market was chosen.
		observer.onSuccess();
	}

	void startPurchase(String sku) {
		showProgress(getString(StringIds.f));
		// Following the naming in the class comment, onFailure(sku) is the observer's purchase
		// entry point; the progress dialog is requested first.
		observer.onFailure(sku);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// observer is null until initBillingHandler runs; restore mode sets it in onCreate, so
		// onCancelled already runs on the first resume there.
		if (observer != null) {
			observer.onCancelled();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (observer != null) {
			// Only requestCode and data are forwarded; resultCode is not passed on.
			observer.onActivityResult(requestCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		if (timeoutRunnable != null) {
			handler.removeCallbacks(timeoutRunnable);
			timeoutRunnable = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * 購入できる商品か（表示中・販売中で、月額の上限と最大ポイントを超えないもの）。
	 */
	boolean canPurchase(ItemInfo item) {
		if (!item.visible || !item.available) {
			return false;
		}
		int limit = SyronorBilling.getMonthlyLimit(this);
		// A limit of 0 or below turns the monthly check off; with limit 1000, 900 points this
		// month and an item of 200, the total of 1100 exceeds it and the item is refused.
		if (limit > 0 && SyronorBilling.getMonthlyPoint(this) + item.quantity > limit) {
			return false;
		}
		SyronorBilling billing = new SyronorBilling(this);
		// The item fits when current points plus its quantity are at most the maximum, so reaching
		// the maximum exactly is allowed.
		return billing.getPoint() + item.quantity <= billing.getMaxPoint();
	}

	/**
	 * 購入できない理由を返します。
	 *
	 * @param list 対象の商品（1件）。nullなら購入できる商品が無い場合のメッセージ。
	 */
	String buildMessage(ArrayList<ItemInfo> list) {
		int limit = SyronorBilling.getMonthlyLimit(this);
		int monthly = SyronorBilling.getMonthlyPoint(this);
		// A null or empty list means nothing was purchasable; the monthly message wins when this
		// month's points already reach the limit.
		if (list == null || list.isEmpty()) {
			if (limit > 0 && monthly >= limit) {
				return getString(StringIds.monthlyLimit, limit, monthly);
			}
			return getString(StringIds.nothingToBuy);
		}
		ItemInfo item = list.get(0);
		if (!item.visible || !item.available) {
			return getString(StringIds.itemUnavailable);
		}
		if (limit > 0 && monthly + item.quantity > limit) {
			return getString(StringIds.monthlyLimit, limit, monthly);
		}
		// The checks run in canPurchase's order, so reaching here means only the maximum point
		// rule was left to fail.
		return getString(StringIds.maxPoint, new SyronorBilling(this).getMaxPoint());
	}

	ItemInfo findItem(String sku) {
		for (ItemInfo item : items) {
			// Returns the first item whose sku matches exactly, or null when none does; every
			// item's sku must be non-null.
			if (item.sku.equals(sku)) {
				return item;
			}
		}
		return null;
	}

	void showProgress(String message) {
		// runOnUiThread lets showProgress be called from any thread.
		runOnUiThread(new ProgressDialogRunnable(this, message));
	}

	void hideProgress() {
		// The timeout is cancelled before the dismiss is posted, so it cannot fire after the
		// progress is hidden.
		if (timeoutRunnable != null) {
			handler.removeCallbacks(timeoutRunnable);
			timeoutRunnable = null;
		}
		runOnUiThread(new DismissProgressRunnable(this));
	}

	void showMessage(String message) {
		hideProgress();
		AlertDialogFragment.showFragment(AlertDialogFragment.newInstance(DIALOG_MESSAGE, "", message, false, this), this);
	}

	/**
	 * 決済処理のエラーを表示します。NOTPAY（未払い）は進捗表示を閉じるだけです。
	 *
	 * @param code エラーコード、またはサーバーからの応答
	 */
	void showError(String code) {
		// NOTPAY only hides the progress, with no dialog.
		if ("NOTPAY".equals(code)) {
			hideProgress();
			return;
		}
		String text;
		if ("NOTACCESS".equals(code)) {
			text = getString(StringIds.networkUnavailable);
		} else if ("TIMEOUT".equals(code)) {
			text = getString(StringIds.w);
		} else {
			text = getString(StringIds.error);
		}
		// The raw code is appended in parentheses; for example TIMEOUT gives
		// getString(StringIds.w) followed by "(TIMEOUT)".
		showMessage(text + "(" + code + ")");
	}

	void onItemsLoaded() {
		hideProgress();
		adapter.refreshItems();
		updateTitle();
	}

	/**
	 * @param sku 購入した商品ID。サーバーからの付与や復元の後は""。
	 */
	void onPurchaseSuccess(String sku) {
		// The list and title are refreshed before the optional static listener hears of the
		// success.
		onItemsLoaded();
		if (SyronorBilling.listener != null) {
			SyronorBilling.listener.onSuccess(sku);
		}
	}

	void onPurchaseFailed(String message) {
		showMessage(message);
		if (SyronorBilling.listener != null) {
			SyronorBilling.listener.onFailure(message);
		}
	}

	/**
	 * ストアが購入をキャンセル扱いで返した時。
	 */
	void onCancelled() {
		hideProgress();
	}

	void updateTitle() {
		TextView title = (TextView) findViewById(ViewIds.title);
		if (title == null) {
			return;
		}
		if (session != null) {
			// While the legal notice overlay is up, the title shows that notice instead of the
			// point count, so session must be set before this call for the switch to take effect.
			title.setText(StringIds.legalNotice);
		} else {
			// Otherwise the title is unitPrefix, the current points read from a new
			// SyronorBilling, then unitSuffix.
			title.setText(unitPrefix + new SyronorBilling(this).getPoint() + unitSuffix);
		}
	}

	@Override
	public void onPositive(int dialogId) {
		// Only DIALOG_FINISH closes the screen; any other id, such as DIALOG_MESSAGE, is ignored.
		if (dialogId == DIALOG_FINISH) {
			finish();
		}
	}

	@Override
	public void onNegative(int dialogId) {
		if (dialogId == DIALOG_FINISH) {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the legal notice overlay if it is up and closes the screen only
			// when none is shown; returning true stops the default back handling.
			if (session != null) {
				session.hide();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

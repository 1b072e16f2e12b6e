/*
 * Fetches this app's item list from the item server and reports it through three abstract
 * callbacks that subclasses implement. fetchItemList first checks for a connected network and
 * calls onFailure at once when there is none. Otherwise it starts an ItemListTask GET. The task's
 * onResult parses the reply and calls onAllItems, then onPurchasableItems, or calls onFailure;
 * these task callbacks arrive on the UI thread.
 */
package jp.syronor.billing.http;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class ItemListLoader {
    private Activity activity;
    private String packageName;
    private HttpRequestTask task;

    /**
     * コンストラクタ
     */
    public ItemListLoader(Activity activity) {
        this.activity = activity;
        // The package name becomes the pname query parameter.
        this.packageName = activity.getPackageName();
    }

    /**
     * 商品情報サーバからアイテムリストの取得を行います。
     * リストを取得すると、コールバックでアイテムIDと販売状態が返されます。
     */
    public final void fetchItemList() {
        // The package name is appended without URL encoding. Android package names hold only
        // letters, digits, dots and underscores.
        String url = "https://items.example/app/item/getitemlist.php?pname=" + packageName;

        //NW利用可能かチェック
        NetworkInfo nwInfo = ((ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no network, which counts as offline.
        boolean isNetwork =  (nwInfo != null && nwInfo.isConnected());

        if (isNetwork) {
            // Each call builds a new task, because an AsyncTask can run only once.
            task = new ItemListTask(this, this.activity, url);
            // The "start" argument is not read by doInBackground.
            task.execute(new String[]{"start"});
        }else{
            onFailure();
        }
    }

    /**
     * 全ての商品情報を取得し終えると呼び出されます。
     * @param size 商品数
     * @param items 全ての商品ID
     * @param price 商品単価
     * @param quantity 有効数値
     */
    public abstract void onAllItems(
            int size,
            String[] items,
            int[] price,
            int[] quantity);

    /**
     * データ通信に失敗したり、商品情報がセットされていない場合などに呼び出されます。
     */
    public abstract void onFailure();

    /**
     * 購入有効な商品を取得した後呼び出されます。
     * @param size 　商品数
     * @param items 　選択商品ID
     * @param price 　選択商品単価
     * @param quantity 選択商品の有効数値
     */
    public abstract void onPurchasableItems(
            int size,
            String[] items,
            int[] price,
            int[] quantity);
}

/*
 * A GET task for ItemListLoader that parses a comma-separated reply whose entries have the form
 * id=price=quantity. Each entry with exactly three parts fills the all-items arrays at its own
 * position. Entries whose quantity is above zero are also packed, in order, into the purchasable
 * arrays. onAllItems receives all l slots, and onPurchasableItems receives the packed count.
 */
package jp.syronor.billing.http;

import android.content.Context;

final class ItemListTask extends HttpRequestTask {
    final ItemListLoader owner;

    ItemListTask(ItemListLoader owner, Context context, String url) {
        super(context, url, false);
        this.owner = owner;
    }

    //サーバからの返却値
    @Override
    public final void onResult(String response) {
        // A null or empty body, from a failed GET or a status of 400 or more, goes to onFailure.
        if (response != null && !response.equals("")) {
            // Only the exact reply "ERR" is treated as a server error.
            if (response.equals("ERR") && !response.equals("=")) {
                //エラー
                owner.onFailure();
            } else {

                // A limit of 0 drops trailing empty strings, so a trailing comma adds no entry.
                String[] list = response.split(",", 0);


                int l = list.length;
                String[] items = new String[l];
                int[] price = new int[l];
                int[] quantity = new int[l];

                String[] allToPush = new String[l];
                int[] allPrices = new int[l];
                int[] allQuantity = new int[l];

                int index = 0;
                for (int i = 0; i < l; ++i) {
                    String[] keyValue = list[i].split("=", 0);
                    // An entry without exactly three parts still counts in l, but leaves null and
                    // 0 at its position in the all arrays.
                    if (keyValue.length == 3) {
                        // Example: "a=100=3,b=200=0" gives all arrays [a,b], [100,200], [3,0], and
                        // purchasable arrays [a], [100], [3] with index 1.
                        if (Integer.parseInt(keyValue[2]) > 0) {
                            items[index] = keyValue[0];
                            price[index] = Integer.parseInt(keyValue[1]);
                            quantity[index] = Integer.parseInt(keyValue[2]);

                            ++index;
                        }
                        allToPush[i] = keyValue[0];
                        allPrices[i] = Integer.parseInt(keyValue[1]);
                        allQuantity[i] = Integer.parseInt(keyValue[2]);
                    }
                }
                owner.onAllItems(l, allToPush, allPrices, allQuantity);

                // The purchasable arrays have length l, so the slots from index onward stay null
                // or 0. Receivers must rely on the size argument, not the array length.
                owner.onPurchasableItems(index, items, price, quantity);
                //index は購入可能なアイテム数
            }
        } else {
            //通信失敗時
            owner.onFailure();
        }
    }
}

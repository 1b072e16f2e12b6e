/*
 * Handles taps on the purchase list. Rows below itemMap.size() are mapped through itemMap into
 * items, and each one is either bought through startPurchase or explained with a built message.
 * The row at exactly that size opens a LoadingOverlay, stored in activity.session so that a second
 * tap does not open another. OverlayDismisser clears the session once the overlay is hidden.
 */
package jp.syronor.billing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 商品を購入するリストがクリックされたときの処理を行います。
 */
final class ItemClickHandler implements AdapterView.OnItemClickListener {
	final SyronorBillingBaseActivity activity;

	ItemClickHandler(SyronorBillingBaseActivity owner) {
		activity = owner;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// List positions are not item indexes. itemMap turns a position into the key used to fetch
		// the ItemInfo from items.
		if (position < activity.itemMap.size()) {
			ItemInfo item = activity.items.get(activity.itemMap.get(position));
			if (activity.canPurchase(item)) {
				activity.startPurchase(item.sku);
				return;
			} else {
				String sufficientLimit = activity.buildMessage(new ArrayList<>(Arrays.asList(item)));
				activity.showMessage(sufficientLimit);
				return;
			}
		}
		
		// The single row after the items opens the overlay. Any later position falls through and
		// is ignored.
		if (position == activity.itemMap.size()) {
			if (activity.session == null) {
				// While session is non-null, further taps on this row do nothing. OverlayDismisser
				// sets it back to null after the overlay is hidden.
				activity.session = new LoadingOverlay(this, activity);
				activity.updateTitle();
				try {
					ViewGroup root = (ViewGroup) activity.findViewById(ViewIds.container);
					if (root != null) {
						activity.session.show(root);
					}
				} catch (Exception e) {
					return;
				}
				
				return;
			}
		}
	}
}

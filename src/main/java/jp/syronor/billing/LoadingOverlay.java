/*
 * A WebDialog opened from the extra list row. When it is hidden, it posts an OverlayDismisser to
 * the activity's UI thread.
 */
package jp.syronor.billing;

import android.app.Activity;

import jp.syronor.webdialog.WebDialog;

final class LoadingOverlay extends WebDialog {
	final ItemClickHandler owner;

	LoadingOverlay(ItemClickHandler thiz, Activity activity) {
		super(activity);
		owner = thiz;
	}

	@Override
	public final void onHidden() {
		// The session reset and the title refresh run on the UI thread, before the superclass
		// handling continues.
		owner.activity.runOnUiThread(new OverlayDismisser(this));
		super.onHidden();
	}
}

/*
 * Clears the activity's overlay session and refreshes its title, so the extra list row can open a
 * new overlay.
 */
package jp.syronor.billing;

final class OverlayDismisser implements Runnable {
	final LoadingOverlay owner;

	OverlayDismisser(LoadingOverlay thiz) {
		owner = thiz;
	}

	@Override
	public final void run() {
		owner.owner.activity.session = null;
		owner.owner.activity.updateTitle();
	}
}

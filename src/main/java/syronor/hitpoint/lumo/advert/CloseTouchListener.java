/*
 * Collapses the ad when the close tab is released. It hides the popup, stores OPEN_FLAG as false,
 * swaps the panel for the icon and shows the popup again at the stored position. Returning true
 * consumes the down event, so the up event arrives.
 */
package syronor.hitpoint.lumo.advert;

import android.view.MotionEvent;
import android.view.View;

final class CloseTouchListener implements View.OnTouchListener {
	final AdPopup owner;

	CloseTouchListener(AdPopup owner) {
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			this.owner.dismiss();
			this.owner.expanded = false;
			this.owner.prefsEditor.putBoolean("OPEN_FLAG",false);
			this.owner.prefsEditor.commit();
			this.owner.panel.setVisibility(View.GONE);
			this.owner.icon.setVisibility(View.VISIBLE);
			this.owner.show(this.owner.offsetX,this.owner.offsetY,this.owner.centered);
		}
		return true;
	}
}

/*
 * Icon used by the popup, whose tap re-expands the ad. It hides the popup, stores OPEN_FLAG as
 * true, swaps the icon for the panel and shows again; because expanded is now true, show reloads
 * the page.
 */
package syronor.hitpoint.lumo.advert;

import android.content.Context;
import android.view.View;

final class OpenIcon extends NewsIconView {
	final AdPopup owner2;

	OpenIcon(AdPopup owner, Context context) {
		super(owner, context);
		this.owner2 = owner;
	}

	@Override
	public void onIconTapped() {
		this.owner2.dismiss();
		this.owner2.expanded = true;		
		this.owner2.prefsEditor.putBoolean("OPEN_FLAG",true);
		this.owner2.prefsEditor.commit();
		this.owner2.icon.setVisibility(View.GONE);
		this.owner2.panel.setVisibility(View.VISIBLE);		
		this.owner2.show(this.owner2.offsetX,this.owner2.offsetY,this.owner2.centered);

	}

}

/*
 * Re-applies the immersive fullscreen flags whenever the fullscreen flag is reported cleared, so
 * bars the user reveals hide again; hideSystemUi installs it on the decor view.
 */
package jp.co.cymevan.library;

import android.view.View;

final  class SystemUiHider implements View.OnSystemUiVisibilityChangeListener {
	final GameSurfaceView owner;
	final View view;

	SystemUiHider(GameSurfaceView owner, View view) {
		this.owner = owner;
		this.view = view;
	}

	@Override
	public final void onSystemUiVisibilityChange(int visibility) {
		if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}
}

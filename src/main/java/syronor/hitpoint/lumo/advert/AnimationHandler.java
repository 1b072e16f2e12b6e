/*
 * Animates a NewsIconView by posting message 0 to itself every 80 ms on the thread that created
 * the handler. Each message advances frameIndex, wrapping to 0 after the last frame, and skips
 * frames that are already null.
 */
package syronor.hitpoint.lumo.advert;

import android.os.Handler;
import android.os.Message;

public final class AnimationHandler extends Handler {
	final NewsIconView icon;

	public AnimationHandler(NewsIconView icon) {
		this.icon = icon;
	}

	public final void advanceFrame() {
		if (icon.animating) {
			icon.frameIndex++;
			if (icon.frameIndex >= icon.frames.length) {
				icon.frameIndex = 0;
			}
			if (icon.frames[icon.frameIndex] != null) {
				this.icon.frameView.setImageBitmap(icon.frames[icon.frameIndex]);
			}
		}

		// The next message is scheduled even when animating is false; only cancelFrames ends the
		// loop.
		this.icon.frameView.invalidate();
		// Removing before sending keeps at most one frame message queued, even if advanceFrame is
		// called again.
		this.removeMessages(0);
		this.sendMessageDelayed(this.obtainMessage(0), 80);
	}

	public final void cancelFrames() {
		this.removeMessages(0);
	}

	@Override
	public final void handleMessage(Message msg) {
		if (this != null) {
			this.advanceFrame();
		}
	}
}

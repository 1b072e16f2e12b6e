/*
 * Icon shown while the ad is collapsed. The constructor decodes six drawable frames and scales
 * them all by one factor taken from the owner's adHeight, so adHeight must be final before the
 * icon is built. startAnimation creates an AnimationHandler on first use to cycle the frames.
 * stopAnimation cancels the handler and recycles and nulls every frame, after which advanceFrame
 * finds no frame to draw. A touch down only stops the handler, without recycling, and then calls
 * onIconTapped, which subclasses override.
 */
package syronor.hitpoint.lumo.advert;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import syronor.hitpoint.lumo.R;

public class NewsIconView extends ImageView {
	private AnimationHandler handler;

	final AdPopup owner;
	Bitmap[] frames = new Bitmap[6];
	/**
	 * Always this view; AnimationHandler sets each frame on it.
	 */
	public ImageView frameView = this;
	boolean animating = false;
	int frameIndex = 0;

	public NewsIconView(AdPopup owner, Context context) {
		super(context);
		this.owner = owner;
		// The first division is integer division. Example: an adHeight of 192 gives 384 / 3 = 128,
		// then 128 / 64.0 = 2.0, then times 0.125 = 0.25, so a 256-pixel frame becomes 64 pixels.
		final float density = (owner.adHeight * 2) / 3 / 64.0f * 0.125f;
		Resources res = context.getResources();
		frames[0] = scaleBitmap(BitmapFactory.decodeResource(res, R.drawable.news_icon_01_1),density);
		frames[1] = scaleBitmap(BitmapFactory.decodeResource(res, R.drawable.news_icon_01_2), density);
		frames[2] = scaleBitmap(BitmapFactory.decodeResource(res, R.drawable.news_icon_01_3), density);
		frames[3] = scaleBitmap(BitmapFactory.decodeResource(res, R.drawable.news_icon_01_4), density);
		frames[4] = scaleBitmap(BitmapFactory.decodeResource(res, R.drawable.news_icon_01_5), density);
		frames[5] = scaleBitmap(BitmapFactory.decodeResource(res, R.drawable.news_icon_01_6), density);
		this.setImageBitmap(frames[frameIndex]);

	}

	private static Bitmap scaleBitmap(Bitmap src, float scale) {
		// The scaled sizes are truncated toward zero.
		int dstWidth = (int) (src.getWidth() * scale);
		int dstHeight = (int) (src.getHeight() * scale);
		Bitmap dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
		return dst;
	}

	public void onIconTapped() {
	}

	public final void startAnimation() {
		animating = true;
		if (handler == null) {
			handler = new AnimationHandler(this);
		}
		handler.advanceFrame();
	}

	public final void stopAnimation() {
		animating = false;
		if (handler != null) {
			handler.cancelFrames();
			handler = null;
		}

		for (int i = 0; i < frames.length; i++) {
			if (frames[i] != null) {
				frames[i].recycle();
				frames[i] = null;
			}
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {

		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			Log.i("test_onTouchEvent","MotionEvent.ACTION_DOWN");	

			if (this.animating) {
				this.animating = false;
				if (this.handler != null) {
					this.handler.cancelFrames();
					this.handler = null;
				}				
			}
			
			this.onIconTapped();
		}

		// Every event is consumed, so none reaches views behind the icon.
		return true;
	}

}

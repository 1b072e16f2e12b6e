/*
 * Holds one event character: a SwfAnimation loaded from a resource record, a BitmapCache of its
 * part images, and the position, scale, tint and fade state used to draw it. init or load must run
 * before setMode or setFrame, since both use sprite directly, and setMode is what makes the actor
 * active. Each update advances a pending delayed label, the tint and scale easing and the fade,
 * and draw multiplies the tint by alpha into the canvas color around sprite.draw. update and draw
 * do nothing until the actor is active.
 */
package jp.co.cymevan.scene;

import jp.co.cymevan.library.BitmapCache;
import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.SpriteManager;
import jp.co.cymevan.library.SwfAnimation;

//--------------------------------------------------------
// イベントの登場人物：SWFアニメーション（スロット13のレコード）と
// その部品画像を持ち、位置・拡大率・色・表示を管理する
//--------------------------------------------------------
public class Actor {
	public String name = "";		// 話者名（メッセージの名前と比べる）
	public boolean active;			// 表示中
	public SwfAnimation sprite;		// 初期化されるまで null
	private final int recordId;		// SWFレコード番号
	private final String[] imageNames;	// 部品画像の名前
	private final BitmapCache images = new BitmapCache();
	private int x, y;
	/**
	 * Current RGB multipliers from 0.0 to 1.0, starting white; setTintRgb sets them directly and
	 * update eases them toward tintTarget.
	 */
	private float[] tint = { 1.0f, 1.0f, 1.0f };
	private float[] tintTarget = new float[3];
	private int tintFrames;
	private float scaleTarget;
	private int scaleFrames;
	/**
	 * A delayLabel of -1 means no delayed label is pending; any value of 0 or more arms it.
	 */
	private int delayLabel = -1, delayFrames;
	private int fadeWidth, fadeInterval, fadeCounter;
	/**
	 * alpha starts at 1.0, which keeps the fade step in update from running, and from dividing by
	 * fadeInterval while it is still 0, until startFade sets alpha to 0.
	 */
	private float alpha = 1.0f;

	public Actor(int recordId, String[] imageNames) {
		this.recordId = recordId;
		this.imageNames = imageNames;
	}

	// 生成して読み込む
	public final void init(SpriteManager sm) {
		sprite = new SwfAnimation(sm);
		load(sm);
	}

	// アニメーションと部品画像を読み込む（非表示のまま）
	public final void load(SpriteManager sm) {
		if (sprite == null) {
			sprite = new SwfAnimation(sm);
		}
		sprite.loadFromResource(recordId);
		// Only empty slots are filled, so calling load again after init reloads the animation
		// record but keeps part images already loaded; slot i takes imageNames[i].
		for (int i = 0; i < imageNames.length; i++) {
			if (images.getSlot(i) == null) {
				images.putSlot(i, sm.loadSprite(imageNames[i]), i);
			}
		}
	}

	public final void setTintRgb(SpriteManager sm, int r, int g, int b) {
		tint[0] = r / 255.0f;
		tint[1] = g / 255.0f;
		tint[2] = b / 255.0f;
		// Setting tintFrames to 0 cancels any tint change still running, so update does not pull
		// the new color back toward an old target.
		tintFrames = 0;
	}

	// ラベルのアニメーションを再生して表示する
	public final void setMode(int action) {
		sprite.gotoLabel(action);
		active = true;
	}

	// マスクのビット(1:赤 2:緑 4:青)の色をrate%へframesフレームで変える（indexの色番号は表示側が使う）
	public final void setTint(int mask, int index, int rate, int frames) {
		for (int i = 0; i < 3; i++) {
			// Unmasked channels target their current value so they stay put; for example mask 5
			// with rate 50 aims red and blue at 0.5 and leaves green as it is.
			tintTarget[i] = (mask & (1 << i)) != 0 ? rate / 100.0f : tint[i];
		}
		// Clamping to at least 1 means frames of 0 or less still apply the whole change, on the
		// next update.
		tintFrames = Math.max(frames, 1);
	}

	// framesフレーム後にラベルを再生する
	public final void setDelay(int label, int frames) {
		delayLabel = label;
		delayFrames = frames;
	}

	// 拡大率をframesフレームで変える
	public final void setScale(float scale, int frames) {
		scaleTarget = scale;
		scaleFrames = Math.max(frames, 1);
	}

	public final void setPos(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setFrame(int frame) {
		sprite.selectFrame(frame);
	}

	// フェードイン（幅：段階数、間隔：1段階のフレーム数）
	public final void startFade(int width, int interval) {
		fadeWidth = Math.max(width, 1);
		fadeInterval = Math.max(interval, 1);
		fadeCounter = 0;
		alpha = 0.0f;
	}

	public final void update(SpriteManager sm, boolean speaking) {
		if (sprite == null || !active) {
			return;
		}
		// delayFrames is only counted down while a label is pending; with frames 3 the label plays
		// on the third active update, and with 0 on the first.
		if (delayLabel >= 0 && --delayFrames <= 0) {
			sprite.gotoLabel(delayLabel);
			delayLabel = -1;
		}
		if (tintFrames > 0) {
			for (int i = 0; i < 3; i++) {
				// Dividing the remaining distance by the frames left gives an even step that lands
				// exactly on the target; from 1.0 toward 0.5 in 2 frames the tint goes 0.75, then
				// 0.5.
				tint[i] += (tintTarget[i] - tint[i]) / tintFrames;
			}
			tintFrames--;
		}
		if (scaleFrames > 0) {
			sprite.scaleX += (scaleTarget - sprite.scaleX) / scaleFrames;
			// scaleY copies scaleX, so scaling stays uniform.
			sprite.scaleY = sprite.scaleX;
			scaleFrames--;
		}
		// With width 4 and interval 2, alpha rises by 0.25 on every second update: 0.25, 0.5,
		// 0.75, then 1.0 after 8 updates.
		if (alpha < 1.0f && ++fadeCounter % fadeInterval == 0) {
			alpha = Math.min(1.0f, alpha + 1.0f / fadeWidth);
		}
		// 話している間だけ口パク（アニメーションを進める）
		if (speaking || !sprite.loop) {
			sprite.updatePosition();
		}
	}

	public final void draw(GlCanvas canvas) {
		if (sprite == null || !active) {
			return;
		}
		// Scaling all three channels by alpha fades by darkening the color; the reset to white
		// afterwards keeps later draws on the canvas untinted.
		canvas.setColorRgb(tint[0] * alpha, tint[1] * alpha, tint[2] * alpha);
		sprite.draw(canvas, images, x, y);
		canvas.setColorRgb(1.0f, 1.0f, 1.0f);
	}
}

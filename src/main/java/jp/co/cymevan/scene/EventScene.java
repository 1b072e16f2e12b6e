/*
 * Runs the scene layer of a script-driven game. It decodes extended script ops 500 to 539 into
 * state for screen shake, fades and wipes, flashes, sound, tile layers, actors and four scrolling
 * image slots, and the per-frame methods then read that state. updateFrame advances event slots,
 * tile layers, blinking, the shared gameState, selectable objects and actors. renderFrame draws
 * layers, actors, gameState and objects in that order. renderMessageTick applies shake and tint,
 * drawTransition resets them and paints flashes and transitions, and loadJumpIndex draws and
 * scrolls the image slots; subclasses handle other op codes through onUnknownEvent.
 */
package jp.co.cymevan.scene;

import jp.co.cymevan.library.AnimatedSprite;
import jp.co.cymevan.library.BitmapBuffer;
import jp.co.cymevan.library.EventInterpreter;
import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.MapData;
import jp.co.cymevan.library.PagedGrid;
import jp.co.cymevan.library.SoundManager;
import jp.co.cymevan.library.SpriteManager;
import jp.co.cymevan.library.TileLayer;

/**
 * Most ops only store state here, and the per-frame methods act on it later; op 504 is one that
 * acts at once by playing a sound.
 */
public abstract class EventScene extends EventInterpreter {
	/**
	 * Row index into palette, used for fades and for the held cover painted while fadeDone is set;
	 * it must be below 12.
	 */
	public int fadeColor;
	/**
	 * Two palette indices that flashes alternate between; a negative entry skips the overlay on
	 * its frames.
	 */
	public int[] flashQueue = new int[2];
	/**
	 * Flash frames still to show; -1 means idle, and a count of N gives N+1 frames.
	 */
	public int flashRemaining = -1;
	public int flashIndex = 0;

	/**
	 * Slot index recorded by runMessageOp; while gameState.keyWait is set, updateFrame skips that
	 * slot and the other slots keep running.
	 */
	private int eventFlags;
	/**
	 * Sound effect that updateFrame replays on every frame its condition holds; -1 disables it.
	 */
	public int soundId = -1;
	/**
	 * 1 ties the sound to gameState.active and 0 to gameState.waitFlag; any other value never
	 * plays it.
	 */
	public int soundMode = 1;
	private int scrollOffset = 0;
	/**
	 * Blink period in frames; 0 disables blinking.
	 */
	private int blinkPeriod = 0;
	private int blinkCounter = 0;
	private boolean blinkOn = false;
	/**
	 * Twelve RGB rows built by setPalette and null until then, so applyTint needs setPalette to
	 * have run first.
	 */
	protected int[][] palette;
	/**
	 * 64 RGB rows filled by setColorEntry and read by the actor tint ops.
	 */
	protected int[][] colorTable = new int[64][3];
	/**
	 * Scratch space some ops decode their operands into before using them.
	 */
	private int[] eventArgs = new int[20];

	/**
	 * Frames elapsed in the current transition; -1 when idle, and op 501 resets it to 0.
	 */
	public int fadeTick;
	/**
	 * Base transition length in frames; the slower modes run for two or three times this.
	 */
	public int fadeLength = 4;
	public int fadeMode;
	/**
	 * Set when a covering transition ends; drawTransition then paints fadeColor at full opacity
	 * every frame until another mode clears it.
	 */
	protected boolean fadeDone;

	protected GlCanvas canvas;
	protected SoundManager sound;

	protected ScriptRunner gameState;

	protected TileLayer[] sprites;

	protected Actor[] actors;


	/**
	 * Four image slots: resourceNames holds the name loaded into each slot and resources2 holds
	 * its bitmap, and op 523 keeps the two in step.
	 */
	protected String[] resourceNames = new String[4];
	public BitmapBuffer[] resources2 = new BitmapBuffer[4];
	/**
	 * posX, posY, curW and curH form a window that is clamped inside the slot's bitmap. fromX to
	 * fromH form the second rectangle passed to drawTextureRegion, and both rectangles start as
	 * the full image.
	 */
	protected int[] posX = new int[4];
	protected int[] posY = new int[4];
	protected int[] curW = new int[4];
	protected int[] curH = new int[4];
	protected int[] fromX = new int[4];
	protected int[] fromY = new int[4];
	protected int[] fromW = new int[4];
	protected int[] fromH = new int[4];
	// scroll velocity and sub-step accumulator, both in tenths of a pixel
	protected int[] velX = new int[4];
	protected int[] velY = new int[4];
	protected int[] accX = new int[4];
	protected int[] accY = new int[4];


	/**
	 * Row of shakeTable in use, with 0 meaning no shake; shakeStep counts the steps already
	 * applied.
	 */
	protected int shakeType;
	protected int shakeStep;
	/**
	 * Each row starts with its step count, followed by dx,dy pairs that renderMessageTick passes
	 * to canvas.panBy; row 1 pans by (0,1) and (0,-1) in turn for four steps, then by (0,0).
	 */
	private int[][] shakeTable = {
			{ 0, 0, 0 },
			{ 5, 0, 1, 0, -1, 0, 1, 0, -1, 0, 0 },
			{ 7, -1, 2, 1, -2, -2, 1, 2, -1, -2, -2, 2, 2, 0, -2, 0, 2, 0, 0 },
			{ 7, -2, 3, 2, -3, -3, 2, 3, -2, -3, -3, 3, 3, 0, -3, 0, 3, 0, 0 },
			{ 7, -3, 4, 3, -4, -4, 3, 4, -3, -4, -4, 4, 4, 0, -4, 0, 4, 0, 0 }
	};

	/**
	 * 1 turns on the tint color that renderMessageTick applies and drawTransition resets to white.
	 */
	public int tintMode = 0;
	private int effectStyle = 0;
	/**
	 * Passed to gameState.parseIfActive each frame; op 511 keeps it at 1 or more.
	 */
	public int frameSpeed = 1;
	/**
	 * The first three values are the active tint set by setTint; the last three are the values
	 * restoreTint copies back.
	 */
	private float[] tint = { 0.41796875F, 0.2890625F, 0.16796875F, 0.41796875F,
			0.2890625F, 0.16796875F };

	/**
	 * Takes canvas and sound from gameState, so gameState must already hold its renderer and sound
	 * manager, and registers this scene as gameState.layer.
	 */
	public EventScene(SpriteManager resources, ScriptRunner gameState, int[] scripts, int[] presetCounters, int[] indices, PagedGrid[] grid, TileLayer[] sprites, Actor[] actors) {
		super(resources, scripts, presetCounters, indices, grid);

		this.canvas = gameState.renderer;
		this.sound = gameState.sound;
		this.scrollOffset = 0;
		this.fadeTick = -1;
		this.fadeDone = false;
		this.flashRemaining = -1;
		this.gameState = gameState;
		gameState.layer = this;
		this.soundId = -1;
		this.sprites = sprites;
		this.actors = actors;
		this.resources = resources;
	}

	/**
	 * Sets the canvas color to one palette row with the given alpha; the index must be below 12.
	 */
	private void applyTint(int index, int alpha) {
		canvas.setColor(palette[index][0], palette[index][1], palette[index][2], alpha);
	}

	/**
	 * scrollOffset is 0 everywhere in this class, so the layer always loads with both offsets at
	 * 0.
	 */
	private void initSprite(int id) {
		sprites[id].loadLayer(resources, scrollOffset, scrollOffset);
	}

	/**
	 * Returns the transition to idle, so drawTransition's switch takes its default branch until a
	 * new mode is set.
	 */
	private void resetFade() {
		fadeMode = 0;
		fadeTick = -1;
	}

	private void initActor(int id) {
		actors[id].init(resources);
	}

	/**
	 * Draws each filled image slot and then advances its scroll, so each draw uses the position
	 * from the previous frame. The loop stops at the first empty slot, so slots must be filled
	 * from 0 upward; clearing slot 1 also hides slots 2 and 3.
	 */
	public final void loadJumpIndex() {
		for (int i = 0; i < 4; i++) {
			if (resources2[i] == null) {
				break;
			}
			canvas.drawTextureRegion(resources2[i], posX[i], posY[i], curW[i],
					curH[i], (float) fromX[i], (float) fromY[i], (float) fromW[i], (float) fromH[i], 0);
			// Whole pixels move and the rest carries over: with velX 7, accX goes 7 (no move),
			// then 14 (move 1, keep 4), then 11 (move 1, keep 1). Java division and remainder
			// truncate toward zero, so negative velocities carry the same way.
			accX[i] += velX[i];
			accY[i] += velY[i];
			posX[i] += accX[i] / 10;
			posY[i] += accY[i] / 10;
			// Keeps 0 <= posX <= width - curW, and the same for y; the right and bottom checks run
			// last, so they win when curW is larger than the width.
			if (posX[i] < 0) {
				posX[i] = 0;
			}
			if (posY[i] < 0) {
				posY[i] = 0;
			}
			if (posX[i] + curW[i] > resources2[i].width) {
				posX[i] = resources2[i].width - curW[i];
			}
			if (posY[i] + curH[i] > resources2[i].height) {
				posY[i] = resources2[i].height - curH[i];
			}
			accX[i] %= 10;
			accY[i] %= 10;
		}
	}

	/**
	 * Changes only the active tint; restoreTint brings back the values at indices 3 to 5.
	 */
	public final void setTint(float r, float g, float b) {
		tint[0] = r;
		tint[1] = g;
		tint[2] = b;
	}

	/**
	 * row must be below 64.
	 */
	public final void setColorEntry(int row, int red, int g, int b) {
		colorTable[row][0] = red;
		colorTable[row][1] = g;
		colorTable[row][2] = b;
	}


	/**
	 * Per-frame update: event slots, tile layer positions, blink timing, gameState parsing,
	 * repeated sound, object selection, object scrolling, then actors.
	 */
	public void updateFrame(boolean time) {
		// Event slots run only while no object is awaiting selection, so a pending selection
		// pauses all scripts until the code below resolves it.
		if (selectedObject < 0) {
			int skip = 0;
			// While a message waits for a key, the slot that issued it is masked out: eventFlags 2
			// gives skip 4, so only slot 2 is skipped.
			if (gameState.keyWait) {
				skip = (1 << eventFlags);
			}
			for (int i = 0; i < slotCount; i++) {
				if (eventActive[i] && (skip & (1 << i)) == 0) {
					runEvent(i);
				}
			}
		}

		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				sprites[i].updatePosition();
			}
		}

		// blinkOn is true for one frame in every blinkPeriod frames: with period 3 the counter
		// runs 1, 2, 3, and the third frame resets it and sets blinkOn.
		if (blinkPeriod > 0) {
			if (++blinkCounter >= blinkPeriod) {
				blinkCounter = 0;
				blinkOn = true;
			} else {
				blinkOn = false;
			}
		} else {
			blinkOn = false;
		}

		gameState.parseIfActive(frameSpeed, time, blinkOn);

		// The sound plays on every frame its condition holds, not just once.
		if (soundId >= 0) {
			if ((soundMode == 1 && gameState.active)
					|| (soundMode == 0 && gameState.waitFlag)) {
				sound.playSeIndex(soundId);
			}
		}

		// Hotspots are checked first and touched items second. A result of 1003 stores dataOffset
		// 1003, resultIndex 3 and unusedFlag true; the object is then disabled and the selection
		// cleared, so event slots run again on the next frame.
		if (selectedObject >= 0) {
			int result = objects[selectedObject].checkHotspots(resources);
			if (result < 0) {
				result = objects[selectedObject].findTouchedItem(resources);
			}
			if (result >= 0) {
				dataOffset = result;
				resultIndex = result % 1000;
				reservedA = selectedObject;
				unusedFlag = (result >= 1000);
				objects[selectedObject].disable();
				selectedObject = -1;
			}
		}

		if (objects != null) {
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] != null) {
					objects[i].updateScroll(resources);
				}
			}
		}

		// An actor is speaking while a key-wait message is active and gameState.messageText equals
		// that actor's name.
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) {
				boolean speaking = gameState.keyWait
						&& gameState.active
						&& gameState.messageText != null
						&& gameState.messageText.equals(actors[i].name);
				actors[i].update(resources, speaking);
			}
		}
	}

	/**
	 * Unpacks twelve 0xRRGGBB ints into palette rows, so 0x336699 becomes 51, 102, 153; hexColors
	 * needs at least 12 entries, and bits above the low 24 are ignored.
	 */
	public final void setPalette(int[] hexColors) {
		palette = new int[12][3];
		for (int i = 0; i < 12; i++) {
			int r = ((hexColors[i] >> 16) & 0xFF);
			int g = ((hexColors[i] >> 8) & 0xFF);
			int b = ((hexColors[i] >> 0) & 0xFF);
			palette[i][0] = r; 
			palette[i][1] = g; 
			palette[i][2] = b;
		}
	}

	/**
	 * handleExtendedOp calls this for codes outside 500 to 539 and returns its result.
	 */
	public abstract boolean onUnknownEvent(int code);

	/**
	 * Initializes the actor when it has no sprite, tints it from colorTable row colorIndex and
	 * sets its mode; as written here it returns false.
	 */
	public boolean playActorAnimation(int id, int colorIndex, int action) {
		if (actors[id].sprite == null) {
			initActor(id);
		}
		actors[id].setTintRgb(resources, colorTable[colorIndex][0],
				colorTable[colorIndex][1], colorTable[colorIndex][2]);
		actors[id].setMode(action);
		return false;
	}

	/**
	 * An empty name stops background music; any other name is passed to sound.playBgmFade with
	 * flags. name must not be null.
	 */
	public boolean playBgm(String name, int flags) {
		if (name.equals("")) {
			sound.stopBgm();
		} else {
			sound.playBgmFade(name, flags);
		}
		return false;
	}

	/**
	 * Draws in this order: layers, then actors, then gameState, then objects.
	 */
	public void renderFrame() {
		for (int i = 0; i < sprites.length; i++) {
			// A layer is drawn only when op 519 has set moving and needsUpdate and the layer is
			// not visible; op 520 clears both flags.
			if (sprites[i] != null && sprites[i].needsUpdate && sprites[i].moving) {
				TileLayer spr = sprites[i];
				GlCanvas g = canvas;
				if (spr.needsUpdate && !spr.visible) {
					// A negative pattern index is clamped to 0 before drawing.
					if (spr.patternIndex < 0) {
						spr.patternIndex = 0;
					}
					float x = spr.posX;
					float y = spr.posY;
					MapData.drawFrame(g, spr.frames[0], x, y,
							spr.data, 1.0f, spr.pattern, spr.patternIndex, 0);
					// Records the truncated draw position in flags and flipMode.
					spr.flags = (int) (x - 0.0f);
					spr.flipMode = (int) (y - 0.0f);
				}
			}
		}

		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) {
				actors[i].draw(canvas);
			}
		}

		gameState.draw();

		if (objects != null) {
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] != null) {
					objects[i].draw();
				}
			}
		}
	}

	/**
	 * Reads the operands of one extended op through readUnsigned(1), readUnsigned(2) and
	 * readString, in a fixed order for each op, and applies the op. Returns true after op 501, and
	 * after op 503, op 528 or an unknown code when the method it calls returns true; every other
	 * op returns false.
	 */
	@Override
	public final boolean handleExtendedOp(int type) {
		String label = "\u25a0gameEventAdv:" + type;

		// Runs before any operand is read.
		beforeOp();

		switch (type) {
		case 500:
		{
			// Selects a row of shakeTable; the table has rows only for 0 to 4.
			shakeType = (readUnsigned(2));
			shakeStep = (0);
		}
			return false;
		case 501:
		{
			// Starts transition mode at tick 0; the color is a palette index.
			int mode = readUnsigned(2);
			int color = readUnsigned(2);
			fadeMode = mode;
			fadeTick = 0;
			fadeColor = color;
		}
			break;
		case 502:
		{
			// The (short) casts make 0xFFFF read as -1, which drawTransition treats as no overlay
			// on that frame.
			eventArgs[0] = (short) (readUnsigned(2));
			eventArgs[1] = (short) (readUnsigned(2));
			eventArgs[2] = (readUnsigned(2));
			{
				int flash1 = eventArgs[0];
				int flash2 = eventArgs[1];
				int count = eventArgs[2];
				flashQueue[0] = flash1;
				flashQueue[1] = flash2;
				flashRemaining = count;
				flashIndex = 0;
			}
		}
			return false;
		case 503:
		{
			// sleepMillis returns false in this class, so this op ends with false unless an
			// override returns true.
			eventArgs[0] = readUnsigned(2);
			if (!sleepMillis(eventArgs[0])) {
				return false;
			}
		}
			break;
		case 504: {
			int id = (readUnsigned(2));
			sound.playSeIndex(id);
		}
			return false;
		case 505:
		{
			playBgm(readString(), (readUnsigned(2)));
		}
			return false;
		case 506:
		{
			int g = (readUnsigned(2));
			sound.fadeOutBgm(g);
		}
			return false;
		case 507:
		{
			int b = (readUnsigned(2));
			int a = (readUnsigned(2));
			sound.fadeVolume(b, a);
		}
			return false;
		case 508:
		{
			tintMode = (readUnsigned(2));
		}
			return false;
		case 509:
		{
			// Signed operands, so 0xFFFF sets soundId to -1 and stops the repeat.
			int a = (short) (readUnsigned(2));
			int idx = (short) (readUnsigned(2));
			soundMode = a; 
			soundId = idx;
		}
			return false;
		case 510:
		{
			effectStyle = (readUnsigned(1));
		}
			return false;
		case 511:
		{
			frameSpeed = (readUnsigned(2));
			// Zero becomes 1, the smallest speed allowed.
			if (frameSpeed <= 0) {
				frameSpeed = 1;
			}
		}
			return false;
		case 512:
		{
			gameState.setBackgroundMode(readUnsigned(2));
		}
			return false;
		case 513:
		{
			int r = (readUnsigned(2));
			int g = (readUnsigned(2));
			int b = (readUnsigned(2));
			gameState.setBackgroundColor(r, g, b);
		}
			return false;
		case 514:
		{
			gameState.msgSpeed = (readUnsigned(2));
		}
			return false;
		case 515:
		{
			gameState.setWaitFrames(readUnsigned(2));
		}
			return false;
		case 516:

		{
			// period in milliseconds, converted to frames
			float visible = (readUnsigned(2));
			// Divides by 1000/density, so 500 ms at density 30 gives 500 / 33.3 = 15 frames. Zero
			// disables blinking, and a nonzero period shorter than one frame becomes 1.
			blinkPeriod = (int) ((visible / (1000.0F / resources.density)));
			if (visible == 0) {
				blinkPeriod = 0;
				return false;
			}
			if (blinkPeriod == 0) {
				blinkPeriod = 1;
			}
		}
			return false;
		case 517: {
			
			// A negative first operand clears the shadow and ends the op before the color operands
			// are read; otherwise three more signed operands build the color with GlCanvas.argb.
			int tni = (short)(readUnsigned(2));
			
			if( tni < 0 ){
				gameState.setShadowParams(0, 0, 0);
				return false;
			}

			int r1 = (short)(readUnsigned(2));
			int g1 = (short)(readUnsigned(2));
			int b1 = (short)(readUnsigned(2));
			int argb = GlCanvas.argb(tni, r1, g1, b1);
			gameState.setShadowParams(argb, 1, 1);

		}
			return false;
		case 518:

		{
			int idx = readUnsigned(2);

			// Creates the layer if it is missing, then loads it when releaseFrames returns null.
			if (sprites[idx] == null) {
				sprites[idx] = new TileLayer(resources);
			}

			if (sprites[idx].releaseFrames() == null) {
				initSprite(idx);
			}
		}

			return false;
		case 519:

		{
			int layer = readUnsigned(2);
			int posX = readUnsigned(2);
			int posY = readUnsigned(2);
			int frame = readUnsigned(2);
			boolean hidden = readUnsigned(1) != 0;

			// A missing layer ends the op after all five operands have been read.
			if (sprites[layer] == null) {
				return false;
			} else {
				if (sprites[layer].releaseFrames() == null) {
					initSprite(layer);
				}

				AnimatedSprite spr = sprites[layer];
				spr.posX = posX;
				spr.posY = posY;
				spr.targetX = posX;
				spr.targetY = posY;

				// Hidden layers get requestAnimation(frame, 0); visible ones get selectFrame.
				if (hidden) {
					sprites[layer].requestAnimation(frame, 0);
					sprites[layer].hidden = true;
				} else {
					sprites[layer].selectFrame(frame);
					sprites[layer].hidden = false;
				}

				// renderFrame needs both flags set before it draws this layer.
				sprites[layer].moving = true;
				sprites[layer].needsUpdate = true;
			}
		}

			return false;
		case 520:

		{
			// Unlike op 519, there is no null check, so the layer must already exist; clearing
			// both flags stops renderFrame drawing it.
			int layer = readUnsigned(2);
			if (sprites[layer].releaseFrames() == null) {
				initSprite(layer);
			}

			sprites[layer].moving = false;
			sprites[layer].needsUpdate = false;
		}

			return false;
		case 521:

		{
			int idx = readUnsigned(2);
			if (sprites[idx] != null) {
				sprites[idx].clear();
			}
		}

			return false;
		case 522:

		{
			gameState.selectLayer(readUnsigned(2));
		}

			return false;
		case 523:
		{

			// The slot must be below 4. A different name releases the old bitmap first, while the
			// same name keeps the bitmap and only resets its geometry. An empty name leaves the
			// slot empty, which also stops loadJumpIndex at this slot.
			int slot = readUnsigned(1);
			String imgName = readString();

			if (resourceNames[slot] != null) {
				if (!resourceNames[slot].equals(imgName)) {
					resources.releaseSprite(resources2[slot]);
					resources2[slot] = null;
					resourceNames[slot] = null;
				}
			}

			if (!imgName.equals("")) {
				if (resourceNames[slot] == null) {
					resources2[slot] = resources.loadSprite(imgName);
					resourceNames[slot] = imgName;
				}
				// Every load resets scrolling and sets both rectangles to the full image.
				posX[slot] = 0;
				posY[slot] = 0;
				curW[slot] = resources2[slot].width;
				curH[slot] = resources2[slot].height;
				velX[slot] = 0;
				velY[slot] = 0;
				accX[slot] = 0;
				accY[slot] = 0;
				fromX[slot] = posX[slot];
				fromY[slot] = posY[slot];
				fromW[slot] = curW[slot];
				fromH[slot] = curH[slot];
			}
		}
			return false;

		case 524: {
			int slot = readUnsigned(1);
			// Signed tenths of a pixel per frame, so 0xFFF6 reads as -10, which moves the window
			// one pixel per frame toward 0.
			velX[slot] = (short) readUnsigned(2);
			velY[slot] = (short) readUnsigned(2);
		}
			return false;

		case 525: {

			int slot = readUnsigned(1);
			posX[slot] = readUnsigned(2);
			posY[slot] = readUnsigned(2);
			// loadJumpIndex clamps these against the bitmap on its next call.
			curW[slot] = readUnsigned(2);
			curH[slot] = readUnsigned(2);
		}
			return false;
		case 526: {

			int slot = readUnsigned(1);
			fromX[slot] = readUnsigned(2);
			fromY[slot] = readUnsigned(2);
			fromW[slot] = readUnsigned(2);
			fromH[slot] = readUnsigned(2);
		}

			return false;
		case 527:

		{
			// actors[id] must exist, since the actor ops do not null-check.
			int id = readUnsigned(2);
			initActor(id);
			return false;
		}

		case 528:

		{
			eventArgs[0] = readUnsigned(2);
			eventArgs[1] = readUnsigned(2);
			eventArgs[2] = readUnsigned(2);
			eventArgs[3] = readUnsigned(2);
			// Returns false unless an override of playActorAnimation returns true.
			if (!playActorAnimation(eventArgs[0], eventArgs[1], eventArgs[2])) {
				return false;
			}
			break;
		}

		case 529:

		{
			int id = readUnsigned(2);
			actors[id].active = false;
			readUnsigned(2);
			return false;
		}

		case 530:

		{
			int id = readUnsigned(2);
			actors[id].active = false;
			actors[id].load(resources);
			return false;
		}

		case 531:

		{
			int id = readUnsigned(2);
			// The color operand picks a colorTable row (below 64); its three columns and a further
			// operand are passed to setTint.
			int colorIn = readUnsigned(2);
			int colorMask = colorTable[colorIn][0];
			int actorColorIndex = colorTable[colorIn][1];
			int actorMixRate = colorTable[colorIn][2];
			actors[id].setTint(colorMask, actorColorIndex,
					actorMixRate, readUnsigned(2));
			return false;
		}
		case 532:

		{
			eventArgs[0] = (readUnsigned(2));
			eventArgs[1] = (readUnsigned(2));
			eventArgs[2] = (readUnsigned(2));
			int idx = eventArgs[0];
			int actorId = eventArgs[1];
			int s = eventArgs[2];
			actors[idx].setDelay(actorId, s);
		}

			return false;
		case 533:
		{
			int idx1 = readUnsigned(2);
			// Scale is in percent, so 150 gives 1.5f.
			int scalePct = readUnsigned(2);
			int actorVa = readUnsigned(2);
			float scale = scalePct / 100.0f;
			actors[idx1].setScale(scale, actorVa);
			return false;
		}

		case 534:
		{
			int actorId = (readUnsigned(2));
			int x = (readUnsigned(2));
			int y = (readUnsigned(2));
			actors[actorId].setPos(x, y);
			return false;
		}

		case 535:

		{
			int actorId = (readUnsigned(2));
			String lstr = readString();
			actors[actorId].setName(lstr);
		}
			return false;

		case 536:

		{
			int id = (readUnsigned(2));
			int frame = (readUnsigned(2));
			actors[id].setFrame(frame);
		}

			return false;

		case 537:

		{
			int layer = readUnsigned(2);
			int targetX = readUnsigned(2);
			int targetY = readUnsigned(2);
			int speed = readUnsigned(2);

			// No null check; the layer must already exist.
			AnimatedSprite spr = sprites[layer];
			spr.moveSpeed = speed;
			spr.targetX = targetX;
			spr.targetY = targetY;
		}

			return false;

		case 538:

		{
			int layer = (readUnsigned(2));
			int mode = (readUnsigned(2));
			// Unlike the hidden path of op 519, this passes 10 as the second argument.
			sprites[layer].requestAnimation(mode, 10);
			return false;
		}
		case 539:

		{
			int lay = (readUnsigned(2));
			int fFrame = (readUnsigned(2));
			sprites[lay].selectFrame(fFrame);
		}

			return false;

		default:
			// The subclass's result becomes this method's result.
			if (!onUnknownEvent(type)) {
				return false;
			}
			break;
		}
		return true;
	}

	/**
	 * Applies one shake step per call: with shakeType 1, steps 0 to 4 pan by the pairs in row 1,
	 * and the sixth call finds shakeStep equal to 5 and ends the shake.
	 */
	public final void renderMessageTick() {
		if (shakeType > 0) {
			if (shakeTable[shakeType][0] <= shakeStep) {
				shakeType = 0;
				shakeStep = 0;
			} else {
				canvas.panBy(
						shakeTable[shakeType][shakeStep * 2 + 1],
						shakeTable[shakeType][shakeStep * 2 + 2]);
				shakeStep++;
			}
		}

		// drawTransition resets this color to white.
		if (tintMode == 1) {			
			canvas.setColorRgb(tint[0], tint[1], tint[2]);
		}
	}


	/**
	 * Has the same effect as op 500.
	 */
	public final void startShake(int mode) {		
		shakeType = mode;
		shakeStep = 0;
	}

	/**
	 * Resets tint and pan, paints any flash, advances the current transition by one tick, and last
	 * paints the held cover if fadeDone is set.
	 */
	public final void drawTransition() {
		if (tintMode == 1) {
			canvas.setColorRgb(1f, 1f, 1f);
		}
		canvas.panBy(0, 0);

		if (flashRemaining >= 0) {
			// flashIndex++ & 1 alternates the two queued colors; a count of 2 gives colors 0, 1, 0
			// over three calls, after which flashRemaining is -1.
			int fc = flashQueue[flashIndex++ & 1];
			if (fc >= 0) {
				applyTint(fc, 200);
				canvas.beginDraw();
			}
			flashRemaining--;
		}

		// odd modes cover the screen, even modes uncover it
		switch (fadeMode) {
		// Modes 1 and 2 set or clear the held cover at once, without ticking.
		case 1:
			fadeDone = true;
			break;
		case 2:
			fadeDone = false;
			break;
		case 3:
			fadeDone = false;
			if (fadeTick >= fadeLength) {
				resetFade();
				fadeDone = true;
				break;
			}
			// Alpha rises by 256/fadeLength per tick: with fadeLength 4 it draws 0, 64, 128, 192,
			// and the fifth call ends the fade and holds the cover.
			applyTint(fadeColor, fadeTick * 256 / fadeLength);
			canvas.beginDraw();
			fadeTick++;
			break;
		case 4:
			fadeDone = false;
			if (fadeTick >= fadeLength) {
				resetFade();
				break;
			}
			// Mirrors mode 3: 256, 192, 128, 64, and then the cover is gone.
			applyTint(fadeColor, 256 - fadeTick * 256 / fadeLength);
			canvas.beginDraw();
			fadeTick++;
			break;
		case 5:
			fadeDone = false;
			if (fadeTick >= fadeLength * 3) {
				resetFade();
				fadeDone = true;
				break;
			}
			// The same ramp spread over three times as many ticks.
			applyTint(fadeColor, fadeTick * 256 / (fadeLength * 3));
			canvas.beginDraw();
			fadeTick++;
			break;
		case 6:
			fadeDone = false;
			if (fadeTick >= fadeLength * 3) {
				resetFade();
				break;
			}
			applyTint(fadeColor, 256 - fadeTick * 256 / (fadeLength * 3));
			canvas.beginDraw();
			fadeTick++;
			break;
		case 7:
			fadeDone = false;
			if (fadeTick >= fadeLength) {
				resetFade();
				fadeDone = true;
				break;
			}
			applyTint(fadeColor, 255);
			// Stripes repeat every fadeLength*2 pixels, and each bar grows from the middle of its
			// stripe: with fadeLength 4 it is empty at x 4 on tick 0 and spans x 1 to 7 on tick 3.
			// Subtracting the letterbox offsets moves drawing to the logical screen's origin.
			for (int bx = 0; bx < canvas.logicalWidth / (fadeLength * 2); bx++) {
				canvas.fillRect(
						(float) (fadeLength * 2 * bx + 4 - fadeTick - canvas.letterboxX),
						(float) (0 - canvas.letterboxY),
						(float) (fadeTick * 2),
						(float) canvas.logicalHeight);
			}
			fadeTick++;
			break;
		case 8:
			fadeDone = false;
			if (fadeTick >= fadeLength) {
				resetFade();
				break;
			}
			applyTint(fadeColor, 255);
			for (int bx = 0; bx < canvas.logicalWidth / (fadeLength * 2); bx++) {
				// Shrinking form: with fadeLength 4 the bar is 6 wide at x 3 on tick 0 and empty
				// at x 6 on tick 3.
				canvas.fillRect(
						(float) (fadeLength * 2 * bx + 3 + fadeTick - canvas.letterboxX),
						(float) (0 - canvas.letterboxY),
						(float) (fadeLength * 2 - 2 - fadeTick * 2),
						(float) canvas.logicalHeight);
			}
			fadeTick++;
			break;
		case 9:
			fadeDone = false;
			if (fadeTick >= fadeLength) {
				resetFade();
				fadeDone = true;
				break;
			}
			applyTint(fadeColor, 255);
			// The same bars laid horizontally.
			for (int by = 0; by < canvas.logicalHeight / (fadeLength * 2); by++) {
				canvas.fillRect(
						(float) (0 - canvas.letterboxX),
						(float) (fadeLength * 2 * by + 4 - fadeTick - canvas.letterboxY),
						(float) canvas.logicalWidth,
						(float) (fadeTick * 2));
			}
			fadeTick++;
			break;
		case 10:
			fadeDone = false;
			if (fadeTick >= fadeLength) {
				resetFade();
				break;
			}
			applyTint(fadeColor, 255);
			for (int by = 0; by < canvas.logicalHeight / (fadeLength * 2); by++) {
				canvas.fillRect(
						(float) (0 - canvas.letterboxX),
						(float) (fadeLength * 2 * by + 3 + fadeTick - canvas.letterboxY),
						(float) canvas.logicalWidth,
						(float) (fadeLength * 2 - 2 - fadeTick * 2));
			}
			fadeTick++;
			break;
		case 11:
			fadeDone = false;
			if (fadeTick >= fadeLength) {
				resetFade();
				fadeDone = true;
				break;
			}
			applyTint(fadeColor, 255);
			// Modes 11 and 12 draw both the vertical and the horizontal bars, forming a grid.
			for (int bx = 0; bx < canvas.logicalWidth / (fadeLength * 2); bx++) {
				canvas.fillRect(
						(float) (fadeLength * 2 * bx + 4 - fadeTick - canvas.letterboxX),
						(float) (0 - canvas.letterboxY),
						(float) (fadeTick * 2),
						(float) canvas.logicalHeight);
			}
			for (int by = 0; by < canvas.logicalHeight / (fadeLength * 2); by++) {
				canvas.fillRect(
						(float) (0 - canvas.letterboxX),
						(float) (fadeLength * 2 * by + 4 - fadeTick - canvas.letterboxY),
						(float) canvas.logicalWidth,
						(float) (fadeTick * 2));
			}
			fadeTick++;
			break;
		case 12:
			fadeDone = false;
			if (fadeTick >= fadeLength) {
				resetFade();
				break;
			}
			applyTint(fadeColor, 255);
			for (int bx = 0; bx < canvas.logicalWidth / (fadeLength * 2); bx++) {
				canvas.fillRect(
						(float) (fadeLength * 2 * bx + 3 + fadeTick - canvas.letterboxX),
						(float) (0 - canvas.letterboxY),
						(float) (fadeLength * 2 - 2 - fadeTick * 2),
						(float) canvas.logicalHeight);
			}
			for (int by = 0; by < canvas.logicalHeight / (fadeLength * 2); by++) {
				canvas.fillRect(
						(float) (0 - canvas.letterboxX),
						(float) (fadeLength * 2 * by + 3 + fadeTick - canvas.letterboxY),
						(float) canvas.logicalWidth,
						(float) (fadeLength * 2 - 2 - fadeTick * 2));
			}
			fadeTick++;
			break;
		case 13:
			fadeDone = false;
			if (fadeTick >= fadeLength) {
				resetFade();
				fadeDone = true;
				break;
			}
			applyTint(fadeColor, 255);
			// Square blocks, one per cell, instead of bars.
			for (int by = 0; by < canvas.logicalHeight / (fadeLength * 2); by++) {
				for (int bx = 0; bx < canvas.logicalWidth / (fadeLength * 2); bx++) {
					canvas.fillRect(
							(float) (fadeLength * 2 * bx + 4 - fadeTick - canvas.letterboxX),
							(float) (fadeLength * 2 * by + 4 - fadeTick - canvas.letterboxY),
							(float) (fadeTick * 2),
							(float) (fadeTick * 2));
				}
			}
			fadeTick++;
			break;
		case 14:
			fadeDone = false;
			if (fadeTick >= fadeLength) {
				resetFade();
				break;
			}
			applyTint(fadeColor, 255);
			for (int by = 0; by < canvas.logicalHeight / (fadeLength * 2); by++) {
				for (int bx = 0; bx < canvas.logicalWidth / (fadeLength * 2); bx++) {
					canvas.fillRect(
							(float) (fadeLength * 2 * bx + 3 + fadeTick - canvas.letterboxX),
							(float) (fadeLength * 2 * by + 3 + fadeTick - canvas.letterboxY),
							(float) (fadeLength * 2 - 2 - fadeTick * 2),
							(float) (fadeLength * 2 - 2 - fadeTick * 2));
				}
			}
			fadeTick++;
			break;
		case 15: {
			fadeDone = false;
			// The wipe runs for fadeLength*2 ticks, and triWidth grows with the tick: width 320,
			// fadeLength 4 and tick 2 give 80.
			if (fadeTick >= fadeLength * 2) {
				resetFade();
				fadeDone = true;
				break;
			}
			applyTint(fadeColor, 255);
			int triWidth = canvas.logicalWidth * fadeTick / (fadeLength * 2);
			canvas.fillRect(
					(float) (0 - canvas.letterboxX), (float) (0 - canvas.letterboxY),
					(float) triWidth, (float) canvas.logicalHeight);
			// Seven 8-pixel bands beyond the edge soften it, their alpha (8-i)*256/8 falling from
			// 224 to 32.
			for (int i = 1; i < 8; i++) {
				applyTint(fadeColor, (8 - i) * 256 / 8);
				canvas.fillRect(
						(0 - canvas.letterboxX) + triWidth + (i - 1) * 8,
						0 - canvas.letterboxY, 8f, canvas.logicalHeight);
			}
			fadeTick++;
		}
			break;
		case 16: {
			fadeDone = false;
			if (fadeTick >= fadeLength * 2) {
				resetFade();
				break;
			}
			applyTint(fadeColor, 255);
			// fadeTick+1 lets the last tick reach 0: with fadeLength 4 the width falls from 7/8 of
			// the screen at tick 0 to 0 at tick 7.
			int triWidth = canvas.logicalWidth
					* (fadeLength * 2 - (fadeTick + 1)) / (fadeLength * 2);
			canvas.fillRect(
					(float) (0 - canvas.letterboxX), (float) (0 - canvas.letterboxY),
					(float) triWidth, (float) canvas.logicalHeight);
			for (int i = 1; i < 8; i++) {
				applyTint(fadeColor, (8 - i) * 256 / 8);
				canvas.fillRect(
						(0 - canvas.letterboxX) + triWidth + (i - 1) * 8,
						0 - canvas.letterboxY, 8f, canvas.logicalHeight);
			}
			fadeTick++;
		}
			break;
		case 17: {
			fadeDone = false;
			if (fadeTick >= fadeLength * 2) {
				resetFade();
				fadeDone = true;
				break;
			}
			applyTint(fadeColor, 255);
			int triWidth = canvas.logicalWidth * fadeTick / (fadeLength * 2);
			// The same wipe anchored at the right edge, with the bands to its left.
			canvas.fillRect(
					(float) ((0 - canvas.letterboxX) + canvas.logicalWidth - triWidth), (float) (0 - canvas.letterboxY),
					(float) triWidth, (float) canvas.logicalHeight);
			for (int i = 1; i < 8; i++) {
				applyTint(fadeColor, (8 - i) * 256 / 8);
				canvas.fillRect(
						(0 - canvas.letterboxX) + canvas.logicalWidth - triWidth - (i * 8),
						0 - canvas.letterboxY, 8f, canvas.logicalHeight);
			}
			fadeTick++;
		}
			break;
		case 18: {
			fadeDone = false;
			if (fadeTick >= fadeLength * 2) {
				resetFade();
				break;
			}
			applyTint(fadeColor, 255);
			int triWidth = canvas.logicalWidth
					* (fadeLength * 2 - (fadeTick + 1)) / (fadeLength * 2);
			canvas.fillRect(
					(float) ((0 - canvas.letterboxX) + canvas.logicalWidth - triWidth), (float) (0 - canvas.letterboxY),
					(float) triWidth, (float) canvas.logicalHeight);
			for (int i = 1; i < 8; i++) {
				applyTint(fadeColor, (8 - i) * 256 / 8);
				canvas.fillRect(
						(0 - canvas.letterboxX) + canvas.logicalWidth - triWidth - (i * 8),
						0 - canvas.letterboxY, 8f, canvas.logicalHeight);
			}
			fadeTick++;
		}
			break;
		case 19: {
			fadeDone = false;
			if (fadeTick >= fadeLength * 2) {
				resetFade();
				fadeDone = true;
				break;
			}
			applyTint(fadeColor, 255);
			// Wipe from the top, with the bands below its edge.
			int triH = canvas.logicalHeight * fadeTick / (fadeLength * 2);
			canvas.fillRect((float) (0 - canvas.letterboxX), (float) (0 - canvas.letterboxY),
					(float) (canvas.logicalWidth), (float) (triH));

			for (int i = 1; i < 8; i++) {
				applyTint(fadeColor, (8 - i) * 256 / 8);
				canvas.fillRect(0 - canvas.letterboxX,
						0 - canvas.letterboxY + (triH) + ((i - 1) * 8),
						canvas.logicalWidth, 8f);
			}
			fadeTick++;
		}
			break;
		case 20: {
			fadeDone = false;
			if (fadeTick >= fadeLength * 2) {
				resetFade();
				break;
			}
			applyTint(fadeColor, 255);

			int triH = canvas.logicalHeight
					* (fadeLength * 2 - (fadeTick + 1)) / (fadeLength * 2);
			canvas.fillRect((float) (0 - canvas.letterboxX), (float) (0 - canvas.letterboxY),
					(float) (canvas.logicalWidth), (float) (triH));
			for (int i = 1; i < 8; i++) {
				applyTint(fadeColor, (8 - i) * 256 / 8);
				canvas.fillRect(0 - canvas.letterboxX,
						0 - canvas.letterboxY + (triH) + ((i - 1) * 8),
						canvas.logicalWidth, 8f);
			}
			fadeTick++;
		}
			break;
		case 21: {
			fadeDone = false;
			if (fadeTick >= fadeLength * 2) {
				resetFade();
				fadeDone = true;
				break;
			}
			applyTint(fadeColor, 255);
			// Wipe from the bottom, with the bands above its edge.
			int triHeight = canvas.logicalHeight * fadeTick / (fadeLength * 2);
			canvas.fillRect((float) (0 - canvas.letterboxX),
					(float) (0 - canvas.letterboxY + canvas.logicalHeight - triHeight),
					(float) canvas.logicalWidth, (float) triHeight);
			for (int i = 1; i < 8; i++) {
				applyTint(fadeColor, (8 - i) * 256 / 8);
				canvas.fillRect(0 - canvas.letterboxX,
						0 - canvas.letterboxY + canvas.logicalHeight - triHeight
								- (i * 8),
						canvas.logicalWidth, 8f);
			}
			fadeTick++;
		}
			break;
		case 22: {
			fadeDone = false;
			if (fadeTick >= fadeLength * 2) {
				resetFade();
				break;
			}
			applyTint(fadeColor, 255);
			int triHeight = canvas.logicalHeight
					* (fadeLength * 2 - (fadeTick + 1)) / (fadeLength * 2);
			canvas.fillRect(
					(float) (0 - canvas.letterboxX),
					(float) (0 - canvas.letterboxY + canvas.logicalHeight - triHeight),
					(float) canvas.logicalWidth,
					(float) triHeight);
			for (int i = 1; i < 8; i++) {
				applyTint(fadeColor, (8 - i) * 256 / 8);
				canvas.fillRect(0 - canvas.letterboxX,
						0 - canvas.letterboxY + canvas.logicalHeight
								- triHeight - (i * 8),
						canvas.logicalWidth, 8f);
			}
			fadeTick++;
		}
			break;
		default:
			break;
		}

		// Restores full alpha for whatever is drawn next.
		canvas.setAlpha(255);

		// The held cover repaints every frame until mode 2 or an uncovering mode clears fadeDone.
		if (fadeDone) {
			applyTint(fadeColor, 255);
			canvas.beginDraw();
		}
	}

	/**
	 * Scales ms by 1000/density and passes the result to sound.vibrate; density 30 and ms 2 give
	 * 66.
	 */
	public boolean sleepMillis(int ms) {
		sound.vibrate((int) (1000f / this.resources.density * ms));
		return false;
	}

	@Override
	public boolean runMessageOp() {		
		// Records the slot so updateFrame can skip it while the message waits for a key.
		eventFlags = currentSlot;
		return super.runMessageOp();
	}

	public final boolean setTintMode(int mode) {
		tintMode = mode;
		return false;
	}

	/**
	 * Copies the values saved at indices 3 to 5 back into the active tint.
	 */
	public final void restoreTint() {
		tint[0] = tint[3];
		tint[1] = tint[4];
		tint[2] = tint[5];
	}

}

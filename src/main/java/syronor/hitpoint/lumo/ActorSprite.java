package syronor.hitpoint.lumo;

import jp.co.cymevan.library.BitmapBuffer;
import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.SpriteManager;

/**
 * Animated sprite actor.
 *
 * <p>Holds position, size, scale and alpha together with target and
 * home (start) values. Each tick eases the current values toward the
 * targets, or back to the home values while returning.
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li>{@link #set(boolean, int, int, int, int)} — initialise all values</li>
 *   <li>{@link #activate()} — enable tween updates</li>
 *   <li>{@link #update()} — tick: ease toward target/home</li>
 *   <li>{@link #hitTest(SpriteManager)} — check touches against the sprite box plus margin</li>
 *   <li>{@link #draw(GlCanvas, BitmapBuffer)} — render with tint and alpha</li>
 * </ol>
 */
public final class ActorSprite {

    private int width;
    private int height;
    private int x;
    private int y;
    private int targetX;
    private int targetY;
    private int homeX;
    private int homeY;
    private float scale;
    private float targetScale;
    private float homeScale;
    private float alpha;
    private float targetAlpha;
    private float homeAlpha;

    /** Press zoom factor, eased toward 0.95 while touched. */
    public float zoom;
    /** When 1, the press zoom is not updated. */
    public byte state;
    /** Enables tween updates and hit testing. */
    public boolean active = false;
    /** Set by hitTest() when the sprite is pressed. */
    public boolean touched = false;
    /** Set by hitTest() when any touch lies in the margin box. */
    public boolean inside = false;
    /** Ease back to the home values; deactivates once they are reached. */
    public boolean returning = false;
    /** True after update() when every value has reached its goal. */
    public boolean stepping = false;
    /** Skips hit testing. */
    public boolean hidden = false;
    /** Dims the drawing color. */
    public boolean highlighted = false;
    /** One-frame tint, cleared after it is applied. */
    public boolean flash = false;
    /** Darkens instead of brightening while touched. */
    public boolean shrinking = false;
    /** Tests the margin box itself instead of the area around the touch point. */
    public boolean useLargeBox = false;
    /** Pulsing brightness. */
    public boolean pulsing = false;
    /** Weaker pulsing brightness. */
    public boolean pulsingBig = false;
    /** Set by hitTest(). */
    public boolean overlapHit = false;
    /** Brightens the drawing color. */
    public boolean bigScale = false;
    /** Skips drawing. */
    public boolean skipDraw = false;
    /** Frame counter for the pulsing brightness. */
    public int pulseFrame;
    /** 0 moves halfway each tick, otherwise steps by 0.03. */
    public int easeMode;

    /** Last drawn center X. */
    public int drawX;
    /** Last drawn center Y. */
    public int drawY;
    public int shadowWidth;
    public int shadowHeight;
    public int glowSize;
    /** Per-sprite int data. */
    public int[] extraData = new int[2];
    /** Hit test margin (horizontal). */
    public int marginX;
    /** Hit test margin (vertical). */
    public int marginY;
    /** Number of consecutive ticks the sprite has been touched. */
    public int hitCount;

    /** Slot assignment, -1 when none. */
    public int slot = -1;

    public ActorSprite() {
        reset();
    }

    /**
     * Main animation tick. Call once per frame.
     */
    public void update() {
        if (!active) {
            return;
        }
        // Assumed done until an approach step reports a value still short of its goal and clears
        // it.
        stepping = true;
        // Ints halve the gap each tick. From 0 toward 100 the steps are 50, 75, 87, 93, 96, 98,
        // then 100 once the average is within 1.
        x = approachInt(x, returning ? homeX : targetX);
        y = approachInt(y, returning ? homeY : targetY);
        scale = approach(scale, returning ? homeScale : targetScale);
        alpha = approach(alpha, returning ? homeAlpha : targetAlpha);

        // Deactivates only on the tick where every value lands on home, so a returning sprite
        // stops itself exactly once.
        if (returning && stepping) {
            active = false;
        }

        // hitCount counts consecutive touched ticks and drops back to 0 on the first tick without
        // a touch.
        if (touched) {
            hitCount++;
        } else {
            hitCount = 0;
        }
    }

    /** Eased step toward target; returns the target once close enough. */
    private float approach(float current, float target) {
        // Mode 0 takes the midpoint. It snaps to the target once the midpoint is within 0.1, so
        // 1.0 toward 0.95 snaps right away, since 0.975 is within 0.1.
        if (easeMode == 0) {
            float eased = (current + target) / 2.0f;
            if (!(-0.1f <= (eased - target) && (eased - target) <= 0.1f)) {
                stepping = false;
                return eased;
            }
            return target;
        }
        // Linear mode moves a fixed 0.03 and clamps to the target on overshoot, so the value never
        // passes the target.
        if (current <= target) {
            current += 0.03f;
            if (!(current >= target)) {
                stepping = false;
                return current;
            }
            return target;
        }
        current -= 0.03f;
        if (!(current <= target)) {
            stepping = false;
            return current;
        }
        return target;
    }

    /** Averaging step toward target for int values; returns the target once within 1. */
    private int approachInt(int current, int target) {
        // Integer division truncates toward zero, so the midpoint may lag by one. The within-1
        // check snaps to the target rather than stalling there.
        int eased = (current + target) / 2;
        if (-1 > (eased - target) || (eased - target) > 1) {
            stepping = false;
            return eased;
        }
        return target;
    }

    /**
     * Returns the target value for the given property.
     *
     * @param prop 0=targetX, 1=targetY, 2=targetScale, 3=targetAlpha
     * @return the target value
     */
    private float getTarget(int prop) {
        switch (prop) {
            case 0: return targetX;
            case 1: return targetY;
            case 2: return targetScale;
            case 3: return targetAlpha;
            // Any index outside 0..3 gives 0.
            default: return 0;
        }
    }

    /**
     * Returns the home/start value for the given property.
     *
     * @param prop 0=homeX, 1=homeY, 2=homeScale, 3=homeAlpha
     * @return the home value
     */
    public float getHome(int prop) {
        switch (prop) {
            case 0: return homeX;
            case 1: return homeY;
            case 2: return homeScale;
            case 3: return homeAlpha;
            // Any index outside 0..3 gives 0.
            default: return 0;
        }
    }

    /** Initialize all properties. */
    public void reset() {
        width = 0;
        height = 0;
        x = 0;
        targetX = 0;
        homeX = 0;
        y = 0;
        targetY = 0;
        homeY = 0;
        scale = 0.0f;
        targetScale = 0.0f;
        homeScale = 0.0f;
        alpha = 0.0f;
        targetAlpha = 0.0f;
        homeAlpha = 0.0f;
        // Zoom starts at 1.0 (no press zoom), not 0, so the drawn size is not scaled to nothing.
        zoom = 1.0f;
        state = 0;
        active = false;
        touched = false;
        inside = false;
        returning = false;
        hidden = false;
        highlighted = false;
        flash = false;
        shrinking = false;
        useLargeBox = false;
        pulsing = false;
        pulsingBig = false;
        overlapHit = false;
        bigScale = false;
        skipDraw = false;
        pulseFrame = 0;
        easeMode = 0;
        drawX = 0;
        drawY = 0;
        shadowWidth = 0;
        shadowHeight = 0;
        glowSize = 0;
        // -1 means no slot is assigned.
        slot = -1;
        // Default margin is 5 pixels on each side of the hit box.
        marginX = 5;
        marginY = 5;
        hitCount = 0;
        extraData[0] = 0;
        extraData[1] = 0;
    }

    /** Copies size, position, target and scale from another sprite, at alpha 0.25. */
    public void copyFrom(ActorSprite source) {
        width = source.getWidth();
        height = source.getHeight();
        x = source.getX();
        y = source.getY();
        // Copies the source's target position, but its scale comes from the source's home scale
        // and not its current one.
        targetX = (int) source.getTarget(0);
        targetY = (int) source.getTarget(1);
        scale = source.getHome(2);
        // The copy is drawn at fixed quarter alpha. Its targets for scale and alpha keep their
        // earlier values.
        alpha = 0.25f;
    }

    // =========================================================================
    //  MODE CONTROL — caller-facing state changes
    // =========================================================================

    /**
     * Initialise all properties for a new placement.
     * Sets position, tween targets, alpha, and resets all state flags.
     *
     * @param active whether tween updates and hit testing are enabled
     * @param w tile width
     * @param h tile height
     * @param tx origin X
     * @param ty origin Y
     */
    public void set(boolean active, int w, int h, int tx, int ty) {
        set(active, w, h, tx, ty, 1.0f, 1.0f, tx, ty, 1.0f, 1.0f);
    }

    /**
     * Initialise all properties for a new placement with the given scale and zero alpha.
     *
     * @param active whether tween updates and hit testing are enabled
     * @param w tile width
     * @param h tile height
     * @param tx origin X
     * @param ty origin Y
     * @param scale uniform scale factor
     */
    public void set(boolean active, int w, int h, int tx, int ty, float scale) {
        set(active, w, h, tx, ty, scale, 0.0f, tx, ty, scale, 0.0f);
    }

    /**
     * Full set with all parameters including target overrides.
     */
    private void set(boolean active, int w, int h, int tx, int ty,
            float s, float a, int ttx, int tty, float ts, float ta) {
        // Clears every flag first, so only the fields below differ from reset() defaults.
        reset();
        width = w;
        height = h;
        x = tx;
        targetX = ttx;
        homeX = tx;
        y = ty;
        targetY = tty;
        homeY = ty;
        scale = s;
        targetScale = ts;
        homeScale = s;
        alpha = a;
        targetAlpha = ta;
        homeAlpha = a;
        // The parameter shadows the field, so this.active is needed here.
        this.active = active;
        touched = false;
        inside = false;
        returning = false;
        hidden = false;
        zoom = 1.0f;
        overlapHit = false;
    }

    /**
     * Activate this sprite: enable tween updates and hit testing.
     * Resets the return flag so normal tween resumes.
     */
    public void activate() {
        active = true;
        // Clearing returning makes update() ease toward the targets again instead of home.
        returning = false;
    }

    /**
     * Hide this sprite: it eases back to its home values, then update() deactivates it.
     */
    public void hide() {
        returning = true;
    }

    // =========================================================================
    //  PROPERTY SETTERS — setters for individual properties
    // =========================================================================

    /**
     * Set hit test margin (both horizontal and vertical).
     *
     * @param m the margin in pixels
     */
    public void setMargin(int m) {
    	marginX = m;
    	marginY = m;
    }

    /** Set position, target and home to the same point. */
    public void setHome(int sx, int sy) {
        x = sx;
        targetX = sx;
        homeX = sx;
        y = sy;
        targetY = sy;
        homeY = sy;
    }

    /**
     * Reset position, scale and alpha to home (start) values.
     */
    public void resetToHome() {
        x = homeX;
        y = homeY;
        scale = homeScale;
        alpha = homeAlpha;
}
    /**
     * Set alpha target.
     *
     * @param val target alpha value
     */
    public void setTargetAlpha(float val) {
        this.targetAlpha = val;
    }

    /**
     * Set height.
     *
     * @param h the height in pixels
     */
    public void setHeight(int h) {
        this.height = h;
    }

    /**
     * Set the current position only.
     *
     * @param hx X position
     * @param hy Y position
     */
    public void setHomePosition(int hx, int hy) {
        this.x = hx;
        this.y = hy;
    }

    /**
     * Set target position for tween animation.
     *
     * @param tx target X
     * @param ty target Y
     */
    public void setTarget(int tx, int ty) {
        this.targetX = tx;
        this.targetY = ty;
    }

    /**
     * Set width to 442px.
     */
    public void setFullWidth() {
        // Fixed width of 442 pixels.
        this.width = 442;
    }

    /**
     * Set size directly (width and height).
     *
     * @param w width
     * @param h height
     */
    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    // =========================================================================
    //  HIT TEST
    // =========================================================================

    /** Hit test the touches against this sprite's box extended by the margins. */
    public boolean hitTest(SpriteManager touch) {
        boolean result = false;
        if (!active) {
            return result;
        }

        // A returning or hidden sprite ignores touches, and its touch flags are cleared below.
        if (!hidden && !returning) {
            int pad = 0;
            int padH = 0;
            int a2 = (int) (x * 1.0f) + pad;
            int b2 = (int) (y * 1.0f) + padH;
            int c2 = (int) (width * 1.0f);
            int d2 = (int) (height * 1.0f);
            int fx = a2 - marginX;
            int fy = b2 - marginY;
            int fw = c2 + marginX * 2;
            int fh = d2 + marginY * 2;
            // Touch flags are recomputed on every call, so they reflect only the current input.
            touched = false;
            overlapHit = false;
            if (useLargeBox) {
                if (touch.isHit(fx, fy, fw, fh)) {
                    touched = true;
                }
                if (touch.isTappedIn(fx, fy, fw, fh)) {
                    overlapHit = true;
                }
            } else if (touch.isHeld(fx, fy, fw, fh)) {
                // test a 20x20 box around the touch start point
                if (touch.isHit(touch.startX[touch.hitIndex] - 10, touch.startY[touch.hitIndex] - 10, 20, 20)) {
                    touched = true;
                }
                if (touch.isTappedIn(touch.startX[touch.hitIndex] - 10, touch.startY[touch.hitIndex] - 10, 20, 20)) {
                    overlapHit = true;
                }
            }
            // inside is set by any touch in the margin box, independent of useLargeBox.
            inside = false;
            if (touch.hitTestKind(fx, fy, fw, fh) > 0) {
                inside = true;
            }
            // The return value is true only when a release lands in the margin box.
            if (touch.isReleasedIn(fx, fy, fw, fh)) {
                result = true;
            }
            // Zoom eases here, once per hit test, not in update().
            updateZoom();
        } else {
            touched = false;
            overlapHit = false;
        }

        return result;
    }

    // =========================================================================
    //  DRAWING
    // =========================================================================

    /** Draw centered at position with no offset/scale. */
    public void draw(GlCanvas fb, BitmapBuffer bmp) {
        drawAt(fb, bmp, 0, 0, 1.0f);
    }

    /**
     * Draw the bitmap at this sprite's center with tint, alpha and scale.
     */
    public void drawAt(GlCanvas fb, BitmapBuffer bmp, float offsetX, float offsetY, float scale) {
        if (skipDraw) {
            return;
        }
        int centX = getX() + getWidth() / 2;
        int centY = getY() + getHeight() / 2;
        // The center is scaled before the offset is added, so the offset is in unscaled screen
        // pixels.
        int ox = (int) (centX * scale) + (int) offsetX;
        int oy = (int) (centY * scale) + (int) offsetY;
        drawX = ox;
        drawY = oy;

        // Tint must be set before drawing. flash is cleared inside, so it lasts one draw.
        applyScale(fb);
        shadowWidth = (int) (bmp.width * scale * 1.0f * zoom * this.scale);
        shadowHeight = (int) (bmp.height * scale * 1.0f * zoom * this.scale);
        glowSize = (int) (190.0f * scale * 1.0f * zoom * this.scale);
        float alphaVal = getAlpha();
        // Alpha is mapped to 0..255. For example, 0.25 gives 63.
        fb.setColor(0, 0, 0, (int) (alphaVal * 255));
        int w = bmp.width;
        int h = bmp.height;
        float sw = bmp.width * scale * 1.0f * zoom * this.scale;
        float sh = bmp.height * scale * 1.0f * zoom * this.scale;
        // Size multiplies bitmap size, call scale, press zoom and sprite scale. A 100px bitmap at
        // zoom 0.95 and scale 1 draws 95px wide.
        fb.drawTextureRegion(bmp, 0, 0, w, h, ox, oy, sw, sh, 3);
        // Restores a white, opaque color so later draws are not tinted.
        fb.setColorRgb(1.0f, 1.0f, 1.0f);
        fb.setColor(0, 0, 0, 255);
    }

    /**
     * Apply the drawing color based on interaction state.
     * Sets fb color based on: flash, highlighted, touched, bigScale, pulsing.
     */
    public void applyScale(GlCanvas fb) {
        float brightness;
        // Priority order: flash, then highlighted, touched, bigScale and pulsing. Only the first
        // matching state applies.
        if (flash) {
            brightness = 1.2f;
            fb.setColorRgb(brightness, 1.0f, 1.0f);
            flash = false;
        } else if (highlighted) {
            brightness = 0.315f;
            fb.setColorRgb(brightness, brightness, brightness);
        } else if (touched) {
            if (!shrinking) {
                // Brightness grows as zoom shrinks. At zoom 0.95 it is 1 + 20 * 0.1 = 3.0, and the
                // shrinking variant gives 1 - 5 * 0.1 = 0.5.
                brightness = ((1.0f + 20.0f * (1.05f - zoom)));
            } else {
                brightness = 1.0f - ((5.0f * (1.05f - zoom)));
            }
            fb.setColorRgb(brightness, brightness, brightness);
        } else if (bigScale) {
            brightness = 1.5f;
            fb.setColorRgb(brightness, brightness, brightness);
        } else if (pulsing || pulsingBig) {
            if (pulsingBig) {
                brightness = GameScreen.pingPong(25, pulseFrame);
                brightness /= 75.0f;
                brightness += 1.0f;
            } else {
                brightness = GameScreen.pingPong(25, pulseFrame);
                brightness /= 50.0f;
                brightness += 1.3f;
            }
            fb.setColorRgb(brightness, brightness, brightness);
            pulseFrame++;
            // Wraps the frame counter back to 0 before it can overflow.
            if (!(pulseFrame < 134217717)) {
                pulseFrame = 0;
            }
        }
    }

    /**
     * Tests the screen area and this sprite's bounds.
     *
     * @param screen GameScreen instance
     * @return true if the screen area test passes and the sprite bounds test does not
     */
    public boolean isOnScreen(GameScreen screen) {
        // Note the negation: true only when the first area check passes and the check on the
        // sprite bounds fails.
        return screen.drawer.isHit(-screen.painter.letterboxX, -screen.painter.letterboxY, 1138, 768)
        && !screen.drawer.isHit(getX(), getY(), getWidth(), getHeight());
    }

    /** Eases the zoom toward 0.95 while touched and back to 1.0 otherwise. */
    public void updateZoom() {
        // State 1 freezes the zoom at its current value.
        if (state != 1) {
            // Uses the same easing as the tween values, so easeMode also sets the zoom speed.
            zoom = approach(zoom, touched ? 0.95f : 1.0f);
        }
    }

    // =========================================================================
    //  ACCESSORS — getters for properties
    // =========================================================================

    /**
     * Get alpha.
     *
     * @return current alpha value
     */
    public float getAlpha() {
        return this.alpha;
    }

    /**
     * Get center X.
     *
     * @return center X coordinate
     */
    public int getCenterX() {
        return getX() + getWidth() / 2;
    }

    /**
     * Get center Y.
     *
     * @return center Y coordinate
     */
    public int getCenterY() {
        return getY() + getHeight() / 2;
    }

    /**
     * Get width.
     *
     * @return the width in pixels
     */
    public int getWidth() {
        return this.width;
    }

    /**
     * Get height.
     *
     * @return the height in pixels
     */
    public int getHeight() {
        return this.height;
    }

    /**
     * Get current position X.
     *
     * @return current X position
     */
    public int getX() {
        return this.x;
    }

    /**
     * Get current position Y.
     *
     * @return current Y position
     */
    public int getY() {
        return this.y;
    }

    /** Increments the hit counter. */

    public void countHit() {
    	hitCount++;
    }

    /** True once hitCount reaches 5. */

    public boolean isHitConfirmed() {
    	// Needs five increments since hitCount was last reset. update() resets it on any untouched
    	// tick.
    	return hitCount >= 5;
    }
}

/*
 * Holds the state of one animated sprite: its frame bitmaps, which animation pattern it plays, and
 * its position as it moves toward a target point. Frame slots are created by allocateFrames and
 * filled by setFrame, so allocateFrames must run before setFrame; slots are handed back to the
 * SpriteManager when released. Animation requests pass a priority gate in tryRequestAnimation, and
 * updatePosition moves the sprite one step per call.
 */
package jp.co.cymevan.library;

public class AnimatedSprite {
    public boolean moving;
    public float posX;
    public float posY;
    public int dataIndex;
    public int frameIndex = 0;
    protected float scale = 1.0f;
    private float defaultScale = 1.0f;
    public int repeatCount;
    public int pattern;
    public int patternIndex;
    public int flags;
    public int flipMode;
    public boolean loop;
    public int lastFrame;
    public boolean visible;
    public int lastAnimation;
    public int requestPriority;
    public boolean hidden;
    public int duration;
    public int moveSpeed;
    public float targetX;
    public float targetY;
    public int startFrame;
    public int endFrame;
    public int minFrame;
    public int frameDelay;
    public BitmapBuffer[] frames;
    protected int frameCapacity;
    protected SpriteManager manager;
    public boolean needsUpdate;

    /**
     * Reads bits consecutive bytes big-endian from offset, masking each to 0..255 before shifting
     * it in. Example: bytes 0x01, 0x02 with bits 2 give (1 << 8) + 2 = 258.
     */
    protected static int readUnsigned(byte[] data, int offset, int bits) {
        int result = 0;
        for (int i = 0; i < bits; i++) {
            result = (result << 8) + Math.abs(data[offset + i] & 255);
        }
        return result;
    }


    /**
     * Loops to frameCapacity rather than frames.length; allocateFrames sets both together, so they
     * agree. Each non-null slot goes back to the manager and is nulled, so a later call cannot
     * release it twice.
     */
    private void releaseFrames() {
        if (this.frames != null) {
            for (int i = 0; i < this.frameCapacity; i++) {
                if (this.frames[i] != null) {
                    this.manager.releaseSprite(this.frames[i]);
                    this.frames[i] = null;
                }
            }
        }
    }

    /**
     * Restores the request state the constructor sets: requestPriority -2 lets the next request of
     * priority -2 or higher through.
     */
    public void clear() {
        releaseFrames();
        this.frames = null;
        this.moving = false;
        this.needsUpdate = false;
        this.lastFrame = -1;
        this.lastAnimation = -1;
        this.requestPriority = -2;
    }

    public final void allocateFrames(int capacity) {
        releaseFrames();
        this.frameCapacity = capacity;
        this.frames = new BitmapBuffer[capacity];
    }

    public void setFrame(BitmapBuffer bitmapBuffer, int index) {
        this.frames[index] = bitmapBuffer;
    }

    public final boolean requestAnimation(int animIndex, int requestPriority) {
        return tryRequestAnimation(animIndex, false, requestPriority);
    }

    /**
     * A request wins only if its priority is at least the stored one, and it then becomes the new
     * floor. So after requestAnimation(x, 0), a selectFrame call (priority -1) is refused until
     * clear runs. loop and moving update even when the pattern is unchanged, but only a new
     * pattern resets patternIndex to -1 and returns true.
     */
    protected boolean tryRequestAnimation(int animIndex, boolean loop, int requestPriority) {
        boolean started = false;
        if (requestPriority >= this.requestPriority) {
            this.requestPriority = requestPriority;
            this.loop = loop;
            this.moving = true;
            if (this.pattern != animIndex) {
                this.pattern = animIndex;
                this.patternIndex = -1;
                started = true;
            }
        }
        return started;
    }

    public final BitmapBuffer getFrame(int index) {
        if (index < 0 || this.frames == null || this.frames.length <= index) {
            return null;
        }
        return this.frames[index];
    }

    /**
     * Does nothing unless moving and away from the target. With moveSpeed above zero it steps
     * moveSpeed units along the straight line. From (0,0) to (30,40) at speed 10 the distance is
     * 50 and the step is (6,8); each axis is clamped if it overshoots.
     */
    public void updatePosition() {
        if (this.moving && (this.targetX != this.posX || this.targetY != this.posY)) {
            if (this.moveSpeed > 0) {
                float deltaX = this.targetX - this.posX;
                float deltaY = this.targetY - this.posY;
                float distance = (float) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
                float stepX = (deltaX * this.moveSpeed) / distance;
                float stepY = (deltaY * this.moveSpeed) / distance;
                this.posX += stepX;
                if ((stepX > 0.0f && this.posX > this.targetX) || (stepX < 0.0f && this.posX < this.targetX)) {
                    this.posX = this.targetX;
                }
                this.posY += stepY;
                if ((stepY > 0.0f && this.posY > this.targetY) || (stepY < 0.0f && this.posY < this.targetY)) {
                    this.posY = this.targetY;
                    return;
                }
                return;
            }
            // With moveSpeed zero or less it halves the gap each call and snaps once both axes are
            // within 1. Moving from 0 toward 10 goes 5, 7.5, 8.75, and on the fourth call 9.375
            // snaps to 10.
            this.posX = (this.targetX + this.posX) / 2.0f;
            this.posY = (this.targetY + this.posY) / 2.0f;
            if (Math.abs(this.targetX - this.posX) < 1.0f && Math.abs(this.targetY - this.posY) < 1.0f) {
                this.posX = this.targetX;
                this.posY = this.targetY;
            }
        }
    }

    public final boolean selectFrame(int frameIndex) {
        this.frameIndex = frameIndex;
        return tryRequestAnimation(this.frameIndex, true, -1);
    }

    public AnimatedSprite(SpriteManager manager) {
        this.manager = manager;
        this.moving = false;
        this.needsUpdate = true;
        this.posX = 0.0f;
        this.posY = 0.0f;
        this.dataIndex = 0;
        this.repeatCount = 0;
        this.frameDelay = 0;
        this.startFrame = 0;
        this.endFrame = 0;
        this.minFrame = 0;
        this.repeatCount = 0;
        this.pattern = 0;
        this.patternIndex = 0;
        this.flags = 0;
        this.flipMode = 0;
        this.loop = false;
        this.lastFrame = -1;
        this.duration = 0;
        this.lastAnimation = -1;
        this.frameIndex = 0;
        this.requestPriority = -2;
        this.visible = false;
        this.moveSpeed = 10;
        this.targetX = 0.0f;
        this.targetY = 0.0f;
    }
}

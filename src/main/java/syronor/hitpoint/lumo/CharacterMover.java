/*
 * Tracks one map character's position, movement target, facing and current animation frame, driven
 * by per-frame tables in a MapData array at index tableBase + tableOffset. move() first saves the
 * old position into prevX/prevY, then steps or eases toward the target and adds the current
 * frame's velocity and acceleration. update() compares prevX/prevY with the position to pick a
 * facing, times frames against the table's frameIds, and returns to frameOffset when a one-shot
 * frame ends. playAnimation() picks frames under a priority rule and loads their velocities,
 * divided by scale.
 */
package syronor.hitpoint.lumo;

import jp.co.cymevan.library.MapData;

public final class CharacterMover {

    /**
     * The history array must be allocated before reset(), which zeroes it in a loop. scale and
     * reserved are set only here, because reset() leaves them alone.
     */
    public CharacterMover() {
        velY = 0.0F;
        velX = 0.0F;
        accelX = 0.0F;
        accelY = 0.0F;
        scale = 256;
        stopOnArrive = false;
        spawnId = -1;
        tableOffset = -1;
        reserved = 0;
        tableBase = -1;
        history = new int[10];
        fading = false;
        fadeLevel = 0.0F;
        zoom = 1.0F;
        baseZoom = zoom;
        reset();
    }

    /**
     * Both axes must be within one unit, e.g. pos (10.5, 3) and target (11, 3.9) gives true.
     */
    public static boolean isNear(CharacterMover mover) {
        return Math.abs(mover.posX - mover.targetX) <= 1 && Math.abs(mover.posY - mover.targetY) <= 1;
    }

    /**
     * A priority of -2 lets any later playAnimation call with priority -2 or more, including
     * startAnimation's 0, replace the frame.
     */
    public final void clearFlags() {
        active = false;
        ready = false;
        pendingState = -1;
        priority = -2;
    }

    public final void setFrameOffset(int offset) {
        frameOffset = offset;
    }

    /**
     * Setting target and previous position too means move() sees no distance left and update()
     * sees no displacement, so the character neither walks nor turns.
     */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        targetX = x;
        targetY = y;
        prevX = x;
        prevY = y;
    }

    /**
     * The first block times animId against mapData[tableIndex], not getTableIndex(), and clears it
     * once animTimer reaches that entry's duration.
     */
    public final void update(MapData[] mapData) {
        if (animId >= 0) {
            animTimer++;
            if (mapData[tableIndex].frameIds[animId] <= animTimer) {
                animId = -1;
                animTimer = 0;
            }
        }
        // Facing is recomputed only while the frame is one of the eight direction frames (or none)
        // and a move is requested or in progress.
        if (animFrame < 8 && (moveRequested || moveState > 0)) {
            boolean moved;
            if (posX != prevX || posY != prevY) {
                moved = true;
                if (faceLocked == 0) {
                    // The larger axis of the last step wins, and ties go to the vertical branch.
                    // E.g. prev (10,10) to pos (14,11) gives dx 4 > dy 1 and a rising x, so
                    // direction 3. A nonzero faceLocked keeps the old facing.
                    if (Math.abs(prevX - posX) > Math.abs(prevY - posY)) {
                        if (prevX > posX) {
                            direction = 2;
                        }
                        if (prevX < posX) {
                            direction = 3;
                        }
                    } else {
                        if (prevY > posY) {
                            direction = 1;
                        }
                        if (prevY < posY) {
                            direction = 0;
                        }
                    }
                }
            } else {
                moved = false;
            }
            // direction frame, offset by 4 while moving
            animFrame = direction + (moved ? 4 : 0);
            int duration = mapData[getTableIndex()].frameIds[animFrame];
            // If the timer already exceeds the newly chosen frame's duration, it restarts so the
            // frame is not cut short.
            if (duration <= frameTimer) {
                frameTimer = 0;
            }
        }
        // Frame timing needs both table parts set, a frame selected and the mover not paused.
        if (tableBase >= 0 && tableOffset >= 0 && animFrame >= 0 && stopped != 1) {
            frameTimer++;
            if (mapData[getTableIndex()].frameIds[animFrame] <= frameTimer) {
                if (phase == 1) {
                    phase = 0;
                    ready = false;
                }
                // Priority 99 marks a frame that deactivates the mover when it finishes.
                if (priority == 99) {
                    active = false;
                    priority = 0;
                    ready = false;
                }
                // A finished one-shot frame other than 0 falls back to frameOffset. Priority is
                // zeroed first so that startAnimation's priority-0 call passes the check.
                if (animFrame != 0 && !looping) {
                    priority = 0;
                    startAnimation(mapData, frameOffset, false);
                } else {
                    priority = 0;
                    frameTimer = 0;
                }
            }
        }
    }

    public final boolean startAnimation(MapData[] mapData, int frameIndex, boolean loop) {
        return playAnimation(mapData, frameIndex, loop, 0);
    }

    /**
     * Only a request whose priority is at least the current one, with frameIndex below frameCount,
     * is accepted. Asking for the frame already showing updates priority and looping but leaves
     * the timer alone and returns false.
     */
    public final boolean playAnimation(MapData[] mapData, int frameIndex, boolean loop, int priority) {
        boolean updated = false;
        if (tableBase >= 0 && tableOffset >= 0 && priority >= this.priority && frameIndex < mapData[getTableIndex()].frameCount) {
            this.priority = priority;
            looping = loop;
            if (animFrame != frameIndex) {
                animFrame = frameIndex;
                // -1 lets update()'s increment bring the timer to 0 first; move() applies velocity
                // only once frameTimer is above zero.
                frameTimer = -1;
                MapData data = mapData[getTableIndex()];
                // Raw table values are divided by scale, e.g. 384 / 256 = 1.5 units per tick. A
                // negative frameIndex skips loading, so the old velocities stay.
                if (animFrame >= 0) {
                    // each frame entry has 6 values; 2..5 are velocity and acceleration
                    velX = (float) data.frames[animFrame * 6 + 2] / scale;
                    velY = (float) data.frames[animFrame * 6 + 3] / scale;
                    accelX = (float) data.frames[animFrame * 6 + 4] / scale;
                    accelY = (float) data.frames[animFrame * 6 + 5] / scale;
                }
                updated = true;
            }
        }
        return updated;
    }

    /**
     * scale, reserved and faceLocked are not touched here.
     */
    public final void reset() {
        active = false;
        ready = true;
        posX = 0;
        posY = 0;
        prevX = 0;
        prevY = 0;
        spriteIndex = 0;
        cycle = 0;
        counter = 0;
        animFrame = -1;
        frameTimer = 0;
        looping = false;
        stopped = 0;
        pendingState = -1;
        phase = 0;
        frameOffset = 0;
        priority = -2;
        moveSpeed = 10;
        targetX = 0;
        targetY = 0;
        direction = 0;
        lastDirection = 0;
        spawnId = -1;
        tableOffset = -1;
        tableBase = -1;
        originX = 0;
        originY = 0;
        offsetX = 0;
        offsetY = 0;
        boundW = 0;
        boundH = 0;
        label = "";
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        stopOnArrive = false;
        animId = -1;
        animTimer = 0;
        tableIndex = 87;
        lastEvent = -1;
        moveState = 0;
        moveRequested = false;
        for (int i = 0; i < 10; i++) {
            history[i] = 0;
        }
        baseZoom = zoom = 1.0F;
        fading = false;
        fadeLevel = 0.0F;
    }

    /**
     * Makes frame the fallback and shows it at once, skipping the priority check and leaving the
     * velocities unchanged.
     */
    public final void setBaseFrame(int frame) {
        frameOffset = frame;
        animFrame = frame;
        frameTimer = 0;
    }

    /**
     * A speed of -1 selects the halving ease in move(); moveState is not changed.
     */
    public final void setTargetInstant(int x, int y) {
        moveSpeed = -1;
        targetX = x;
        targetY = y;
    }

    /**
     * Both parts start at -1, so callers check each is non-negative before indexing.
     */
    public final int getTableIndex() {
        return tableBase + tableOffset;
    }

    public final void setAnimFrame(int frame) {
        animFrame = frame;
        frameTimer = 0;
    }

    /**
     * A target equal to the current position is ignored, so moveState stays as it was.
     */
    public final void setTarget(int x, int y) {
        if (posX != x || posY != y) {
            moveState = 1;
            targetX = x;
            targetY = y;
        }
    }

    public final void move() {
        if (active) {
            // Saved before any change, so update() sees exactly this call's displacement.
            prevX = posX;
            prevY = posY;
            if (targetX != posX || targetY != posY) {
                // Moves moveSpeed units along the straight line, e.g. from (0,0) toward (30,40) at
                // speed 10: dist 50, step (6, 8). Each axis is clamped so it cannot pass the
                // target.
                if (moveSpeed > 0) {
                    float dx = targetX - posX;
                    float dy = targetY - posY;
                    float dist = (float) Math.sqrt(dx * dx + dy * dy);
                    float stepX = dx * moveSpeed / dist;
                    float stepY = dy * moveSpeed / dist;
                    posX += stepX;
                    if (stepX > 0.0F && posX > targetX || stepX < 0.0F && posX < targetX) {
                        posX = targetX;
                    }
                    posY += stepY;
                    if (stepY > 0.0F && posY > targetY || stepY < 0.0F && posY < targetY) {
                        posY = targetY;
                    }
                } else {
                    // non-positive speed eases toward the target
                    if (moveSpeed == -2) {
                        // Speed -2 covers a quarter of the gap per call, e.g. 0 toward 100 gives
                        // 25, then 43.75.
                        posX = (targetX + posX * 3.0F) / 4.0F;
                        posY = (targetY + posY * 3.0F) / 4.0F;
                    } else {
                        posX = (targetX + posX) / 2.0F;
                        posY = (targetY + posY) / 2.0F;
                    }
                    // The snap zone widens with the frame velocity, so the ease ends even while
                    // velocity keeps shifting the target.
                    if (Math.abs(targetX - posX) < 5.0F + Math.abs(velX) && Math.abs(targetY - posY) < 5.0F + Math.abs(velY)) {
                        posX = targetX;
                        posY = targetY;
                    }
                }
                // Exact float equality holds because both branches assign the target values on
                // arrival. A move started by setTarget goes from 1 to 2 here, and a later arrival
                // while 2 sets it to 0.
                if (posX == targetX && posY == targetY) {
                    if (moveState == 2) {
                        moveState = 0;
                    } else if (moveState == 1) {
                        moveState = 2;
                    }
                }
            }
            if (frameTimer > 0) {
                posX += velX;
                posY += velY;
                // Shifting the target with the position keeps the glide from being undone by the
                // next step. With stopOnArrive the target stays fixed and the mover deactivates
                // within one unit of it.
                if (!stopOnArrive) {
                    targetX += velX;
                    targetY += velY;
                } else if (isNear(this)) {
                    active = false;
                }
                velX += accelX;
                velY += accelY;
            }
            if (fading) {
                // Halves the gap to 1 each call: from 0 it reads 0.5, 0.75, and so on, and the
                // seventh call (gap 1/128) ends the fade and deactivates the mover.
                fadeLevel = (fadeLevel + 1.0F) / 2.0F;
                if (Math.abs(fadeLevel - 1.0F) <= 0.01F) {
                    fading = false;
                    fadeLevel = 1.0F;
                    clearFlags();
                }
            }
        }
    }

    public final void pause() {
        // update() skips frame timing while stopped is 1, and a zero timer also stops move() from
        // applying velocity.
        stopped = 1;
        frameTimer = 0;
    }

    public final void resume() {
        stopped = 0;
        frameTimer = 0;
    }

    public float velX;
    public float velY;
    public float accelX;
    public float accelY;
    /**
     * Divisor for the raw velocity and acceleration values in the frame table.
     */
    public int scale;
    public boolean stopOnArrive;
    public int spawnId;
    public int tableOffset;
    public int reserved;
    public int tableBase;
    public int[] history;
    public boolean fading;
    public float fadeLevel;
    protected float zoom;
    private float baseZoom;
    public byte direction;
    public byte lastDirection;
    public byte faceLocked;
    public short originX;
    public short originY;
    public int offsetX;
    public int offsetY;
    public int boundW;
    public int boundH;
    public String label;
    public int animId;
    public int tableIndex;
    public int lastEvent;
    public boolean moveRequested;
    public boolean active;
    public boolean ready;
    public int spriteIndex;
    public float posX;
    public float posY;
    public float targetX;
    public float targetY;
    public float prevX;
    public float prevY;
    /**
     * Positive values step linearly; -2 eases by quarters, and any other non-positive value eases
     * by halves.
     */
    public int moveSpeed;
    public int cycle;
    public int counter;
    public int animFrame;
    /**
     * Ticks spent in animFrame; compared with frameIds[animFrame].
     */
    public int frameTimer;
    public byte displayMode;    // set by script op 230
    public boolean blocked;     // cleared after a treasure event (script op 1039)
    public boolean looping;
    public int stopped;
    public int pendingState;
    public boolean hidden;
    public int phase;
    public int frameOffset;
    /**
     * playAnimation accepts only requests of this priority or higher.
     */
    public int priority;
    public int animTimer;
    /**
     * 0 idle, 1 moving toward a setTarget point, 2 arrived.
     */
    public int moveState;
}

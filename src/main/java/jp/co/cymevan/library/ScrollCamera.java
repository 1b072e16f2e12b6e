/*
 * Keeps a 2D view transform in an android Matrix for a 960x640 area centered on the screen. Drag
 * deltas wait in the touchHistory ring buffer, and applyInertia drains them into the matrix, adds
 * the fling velocity while the gesture state is NONE, decays it by friction and then calls
 * clampToBounds. clampToBounds pins the translation to the scroll limits and publishes the view
 * rectangle and limits in the public fields. resetTouchHistory allocates the history entries and
 * has to run before applyInertia reaches its clearing loop, which calls set on every entry.
 */
package jp.co.cymevan.library;

import android.graphics.Matrix;
import android.graphics.PointF;

public final class ScrollCamera {
    public float viewX;
    public float viewY;
    public float viewWidth;
    public float viewHeight;
    public float contentX;
    public float contentY;
    public float minX;
    public float maxX;
    public float minY;
    public float maxY;
    
    private Matrix matrix = new Matrix();
    private float lastPinchDistance = 0.0f;
    private PointF pinchCenter = new PointF();
    
    public float scale = 1.0f;
    /**
     * Per-call velocity multiplier: a velocity of 10 is about 1.09 after 21 calls and becomes zero
     * on the 22nd, when it drops below 1.
     */
    private float friction = 0.90f;
    private PointF lastTouch = new PointF();
    private PointF velocity = new PointF();
    /**
     * Pending translation deltas: entries from historyHead up to but excluding historyTail are
     * waiting to be applied to the matrix.
     */
    private PointF[] touchHistory = new PointF[50];
    private int historyHead = 0;
    private int historyTail = 0;
    private int historySize = 50;
    
    public int zoomMode = 0;
    public boolean touching = false;
    public boolean atBottom = false;
    public boolean atTop = false;
    public boolean atLeft = false;
    public boolean atRight = false;
    public int dragStartX = 0;
    public int dragStartY = 0;
    public int contentOriginX = 0;
    public int contentOriginY = 0;
    /**
     * Used to center the 960x640 area; applyInertia overwrites both on every call.
     */
    public int screenWidth = 1138;
    public int screenHeight = 640;
    public int scrollX = 0;
    public int pivotX = 322;
    public int scrollY = 0;
    public int pivotY = 0;
    
    private GestureState gestureState = GestureState.NONE;
    private boolean enabled = true;
    public int dragThreshold = 2;
    public int flingThreshold = 5;
    public int tapDelay = 0;
    public int pointerLimit = 4;
    
    /**
     * Cached matrix values, where indices 0 and 4 are the x and y scale and 2 and 5 the x and y
     * translation, as in android Matrix; clampToBounds and applyZoom refresh it from the matrix.
     */
    float[] matrixValues = new float[9];
    private PointF lastPoint = new PointF();

    /**
     * Every limit scales with the current matrix scale. The x checks run left then right, so when
     * content is narrower than the view the right limit wins: with screenWidth 1138, scale 1,
     * scrollX 0 and contentRight 322, marginX is 89, leftLimit 89 and rightLimit 727, and any
     * translation ends at 727. Hitting a limit zeroes that axis's velocity and sets its edge flag.
     */
    private void clampToBounds() {
        this.matrix.getValues(this.matrixValues);
        this.atBottom = false;
        this.atTop = false;
        this.atLeft = false;
        this.atRight = false;
        
        float marginX = (this.screenWidth - 960.0f) / 2.0f;
        float marginY = (this.screenHeight - 640.0f) / 2.0f;
        float contentRight = this.contentOriginX + this.pivotX;
        float contentBottom = this.contentOriginY + this.pivotY;
        
        float topLimit = marginY - this.scrollY * this.matrixValues[4];
        if (this.matrixValues[5] >= topLimit) {
            this.matrixValues[5] = topLimit;
            this.velocity.y = 0.0f;
            this.atTop = true;
        }

        float bottomLimit = -(this.matrixValues[4] * contentBottom - (640.0f + marginY));
        if (this.matrixValues[5] <= bottomLimit) {
            this.matrixValues[5] = bottomLimit;
            this.velocity.y = 0.0f;
            this.atBottom = true;
        }

        float leftLimit = marginX - this.scrollX * this.matrixValues[0];
        if (this.matrixValues[2] >= leftLimit) {
            this.matrixValues[2] = leftLimit;
            this.velocity.x = 0.0f;
            this.atLeft = true;
        }

        float rightLimit = -(this.matrixValues[0] * contentRight - (960.0f + marginX));
        if (this.matrixValues[2] <= rightLimit) {
            this.matrixValues[2] = rightLimit;
            this.velocity.x = 0.0f;
            this.atRight = true;
        }
        
        this.matrix.setValues(this.matrixValues);
        this.viewX = marginX;
        this.viewY = marginY;
        this.viewWidth = 960.0f;
        this.viewHeight = 640.0f;
        this.contentX = contentRight;
        this.contentY = contentBottom;
        this.minX = leftLimit;
        this.maxX = rightLimit;
        this.minY = topLimit;
        this.maxY = bottomLimit;
    }

    public final float getMatrixValue(int i) {
        return this.matrixValues[i];
    }

    /**
     * Zeroes every history entry, allocating any that are missing, then resets the scale through
     * applyZoom.
     */
    public final void resetTouchHistory() {
        this.touching = false;
        for (int i = 0; i < this.historySize; i++) {
            if (this.touchHistory[i] == null) {
                this.touchHistory[i] = new PointF();
            }
            this.touchHistory[i].set(0.0f, 0.0f);
        }
        this.applyZoom();
    }
    
    /**
     * The screen size is stored even when not touching; everything after it runs only while
     * touching is true.
     */
    public final void applyInertia(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        
        if (!this.touching) {
            return;
        }

        int history = this.historyHead;
        int count;
        for (count = 0; count < historySize && this.historyTail != history; count++) {
            history++;
            if (history >= historySize) {
                history = 0;
            }
        }

        // With two or more entries pending, the head delta is spread over the next count + 1
        // entries: with 3 pending and a head delta of (8, 4), the head is zeroed and each of the
        // next four entries gains (2, 1).
        if (count >= 2) {
            int smooth = count + 1;
            float dx = 0.0f + this.touchHistory[this.historyHead].x / smooth;
            float dy = 0.0f + this.touchHistory[this.historyHead].y / smooth;

            this.touchHistory[this.historyHead].set(0.0f, 0.0f);
            this.historyHead++;
            if (this.historyHead >= historySize) {
                this.historyHead = 0;
            }

            int idx = this.historyHead;
            for (int i = 0; i < smooth; i++) {
                this.touchHistory[idx].set(this.touchHistory[idx].x + dx, this.touchHistory[idx].y + dy);
                idx++;
                if (idx >= historySize) {
                    idx = 0;
                }
            }
        }

        // Drains every remaining pending delta into the matrix in this one call, zeroing each
        // entry as the head passes it.
        int tailPos = this.historyHead;
        int off = 0;
        for (; off < historySize && this.historyTail != tailPos; off++) {
            tailPos++;
            if (tailPos >= historySize) {
                tailPos = 0;
            }
        }
        for (int i = 0; i < off; i++) {
            if (this.historyTail != this.historyHead) {
                if (this.touchHistory[this.historyHead] == null) {
                    this.touchHistory[this.historyHead] = new PointF();
                }

                this.matrix.postTranslate(this.touchHistory[this.historyHead].x, this.touchHistory[this.historyHead].y);
                this.touchHistory[this.historyHead].set(0.0f, 0.0f);
                this.historyHead++;
                if (this.historyHead >= historySize) {
                    this.historyHead = 0;
                }
            } else {
                break;
            }
        }

        // Velocity moves the view and the history is wiped only when no gesture is active.
        if (this.gestureState == GestureState.NONE) {
            this.matrix.postTranslate(this.velocity.x, this.velocity.y);
            for (int j = 0; j < historySize; j++) {
                this.touchHistory[j].set(0.0f, 0.0f);
            }
            this.historyHead = 0;
            this.historyTail = 0;
        }

        // Components whose magnitude falls below 1 snap to zero, which ends the fling.
        this.velocity.set(this.velocity.x * this.friction, this.velocity.y * this.friction);
        if (-1.0f < this.velocity.x && this.velocity.x < 1.0f) {
            this.velocity.x = 0.0f;
        }
        if (-1.0f < this.velocity.y && this.velocity.y < 1.0f) {
            this.velocity.y = 0.0f;
        }
        
        this.clampToBounds();
    }
    
    /**
     * Only the scale and translation entries are taken from values; skew and perspective keep what
     * the cached array holds. scale follows values[0], and the result is clamped at once.
     */
    public final void setMatrixValues(float[] values) {
        this.matrixValues[2] = values[2];
        this.matrixValues[5] = values[5];
        this.matrixValues[0] = values[0];
        this.matrixValues[4] = values[4];
        this.scale = values[0];
        this.matrix.setValues(this.matrixValues);
        this.clampToBounds();
    }

    /**
     * Returns the internal array, not a copy, and it is overwritten on the next refresh from the
     * matrix.
     */
    public final float[] getMatrixValues() {
        return this.matrixValues;
    }
    
    /**
     * Zoom modes 0 and 1 give scale 1 and any other mode gives 1.2 on both axes; translation is
     * kept and no bounds clamp follows.
     */
    public final void applyZoom() {
        this.matrix.getValues(this.matrixValues);
        if (this.zoomMode == 0 || this.zoomMode == 1) {
            this.scale = 1.0f;
        } else {
            this.scale = 1.2f;
        }
        this.matrixValues[0] = this.scale;
        this.matrixValues[4] = this.scale;
        this.matrix.setValues(this.matrixValues);
    }
    
    public final void disable() {
        this.enabled = false;
    }
}

/*
 * Draws a 2D scene over OpenGL ES 1.x for a fixed design resolution that is scaled and letterboxed
 * to fit the device view. initialize stores the GL context and builds the text cache, then
 * setupViewport fixes zoomFactor, the letterbox offsets and the projection. The draw methods turn
 * design coordinates either into window pixels for glDrawTexfOES (setDrawRect with scale true) or
 * into modelview coordinates for vertex-array draws. Colour is shared state: rgba holds 0–255
 * colour and alpha, and glColor holds a float tint whose fourth element above 1 adds extra
 * additive passes. Text is rasterised with an Android Paint, uploaded through the SpriteManager
 * and kept in an LRU cache of texture slots, while setViewRegion and resetViewport switch a clip
 * viewport on and off.
 */
package jp.co.cymevan.library;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public final class GlCanvas {

    // ---- Alignment flags ----
    public final int ALIGN_LEFT = 0;
    public final int ALIGN_TOP = 0;
    /**
     * Bit flags that callers combine and that setDrawRect and the draw methods test with literal
     * masks. ALIGN_LEFT and ALIGN_TOP are 0, so with no bits set the given point is the top-left
     * corner of the drawn box, and the centre, right and bottom flags move that point to the
     * middle or the far edge.
     */
    public final int ALIGN_CENTER_X = 1;
    public final int ALIGN_CENTER_Y = 2;
    public final int ALIGN_RIGHT = 4;
    public final int ALIGN_BOTTOM = 8;
    /**
     * When set, setDrawRect multiplies the size by sizeScale after alignment, so alignment still
     * uses the unscaled size.
     */
    public final int SCALE = 0x10;
    /**
     * When clear and zoomFactor is above 1, drawTextureRegion truncates the pixel y position to a
     * whole pixel.
     */
    public final int NO_SNAP = 0x20;
    /**
     * FLIP_X and FLIP_Y mirror the texture by negating the crop rectangle. While setRegion is
     * active, they also mirror the position inside that region.
     */
    public final int FLIP_X = 0x40;
    public final int FLIP_Y = 0x80;

    // ---- Cache LRU ----
    private static final int LRU_CAPACITY = 128;

    // ---- Fields ----

    protected GL10 gl;
    /**
     * Uploads text bitmaps and loads named sprites; its mode field decides whether text is
     * rasterised with an opaque paint colour.
     */
    protected SpriteManager textureLoader;
    /**
     * Device pixels per design unit, set by setupViewport. For a 1280x720 view and a 960x640
     * design it is 720 / 640 = 1.125.
     */
    private float zoomFactor = 1.0f;
    /**
     * Fractional parts of the clip viewport's pixel origin, taken from setViewRegion and added to
     * drawRect's vertices; resetViewport zeroes them.
     */
    private float subPixelX;
    private float subPixelY;
    /**
     * Design resolution passed to setupViewport; resetViewport reuses it to rebuild the
     * projection.
     */
    public int designWidth;
    public int designHeight;
    /**
     * Counts text textures evicted from the cache in getTextTexture; nothing here resets it.
     */
    public int evictionCount = 0;

    /**
     * Parallel to textKeys: entry i is the cacheTextures slot holding the text for key i, and
     * index 0 is the most recently used key. Both lists must always be edited together.
     */
    private ArrayList textureIds;
    public ArrayList textKeys;
    /**
     * Text textures indexed by slot number, which is a CacheNode's order value.
     */
    private BitmapBuffer[] cacheTextures;
    /**
     * One node per slot, linked by initialize into a free list behind cacheTail. Nodes whose slots
     * are in use sit between cacheTail and cacheHead.
     */
    private CacheNode[] cacheNodes;
    /**
     * Sentinels. Walking prev from cacheHead passes the slots in use, newest first, then
     * cacheTail, then the free slots.
     */
    private CacheNode cacheHead;
    private CacheNode cacheTail;

    /**
     * Size of the whole visible area in design units, letterbox bars included, rounded up;
     * beginDraw fills one unit beyond it.
     */
    public int logicalWidth;
    public int logicalHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Design units of padding left of or above the design area when the aspect ratios differ.
     * After setupViewport, at most one of the two is nonzero.
     */
    public int letterboxX;
    public int letterboxY;
    /**
     * Public copy of zoomFactor, set at the end of setupViewport.
     */
    public float scale = 1.0f;

    private boolean ready;
    /**
     * True between setViewRegion and resetViewport. While true, texture draws trim their source
     * through clipQuad.
     */
    private boolean clipEnabled;
    /**
     * Projection translation from setupViewport, reapplied by resetViewport so the full-view
     * projection matches the original one.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Position set by the last panBy. The modelview matrix already holds this offset, but
     * drawTexture and drawTextureRegion add it by hand because glDrawTexfOES draws in window
     * coordinates and ignores the matrix.
     */
    private float cursorX;
    private float cursorY;
    /**
     * Texture that fillRect stretches over its box. fillRect and beginDraw draw nothing until
     * loadDrawGraphic sets it.
     */
    private BitmapBuffer drawGraphic = null;

    /**
     * Four corners times x, y and z for drawRect; the 12 floats fill the 48-byte buffer at index
     * 2.
     */
    private float[] quadPositions = new float[12];
    /**
     * Four corners times r, g, b and a; the 16 floats fill the 64-byte buffer at index 3.
     */
    private float[] quadColors = new float[16];
    /**
     * Current colour as 0–255 red, green, blue and alpha. Alpha scales every texture draw, and the
     * RGB values are also part of the text cache key.
     */
    private int[] rgba = {0, 0, 0, 255};
    /**
     * Output of setDrawRect that the draw methods pass on. When setDrawRect's scale argument is
     * true, it is in device pixels with y upward; clipQuad trims it in place.
     */
    private double drawX;
    private double drawY;
    private double drawWidth;
    private double drawHeight;
    public int fontSize = 24;
    /**
     * Pixel bounds for isInClip, set by setupViewport to the view size plus one.
     */
    private Rect clipRect;

    /**
     * Float tint multiplied into each draw. Element 3 is a brightness factor from setColorRgb, and
     * any value above 1 adds extra additive passes.
     */
    public float[] glColor = new float[4];
    /**
     * Single save slot for glColor, filled by saveColor and read by restoreColor; a second save
     * overwrites the first.
     */
    public float[] savedColor = new float[4];
    /**
     * Set by setRegion and cleared by clearRegion. While true, FLIP_X and FLIP_Y mirror positions
     * inside the region.
     */
    private boolean regionEnabled;
    private int regionX, regionY, regionWidth, regionHeight;
    /**
     * Clip viewport in device pixels, measured from the top of the view, set by setViewRegion or
     * resetViewport.
     */
    private float clipX, clipY, clipWidth, clipHeight;

    // ---- Vertex buffers ----
    public float biasX = 0.04f;
    public float biasY = 0.19f;

    /**
     * Byte capacities of the four shared direct buffers. 32 bytes hold 8 floats (texture
     * coordinates at index 0, 2D positions at index 1), 48 bytes hold drawRect's 12 positions and
     * 64 bytes hold its 16 colours.
     */
    private static final int[] VERTEX_BUFFER_SIZES = {32, 32, 48, 64};
    /**
     * Direct, native-order buffers, as the Android GL bindings need for vertex pointers; each
     * float view shares its byte buffer's memory.
     */
    private ByteBuffer[] smallVertexBytes = new ByteBuffer[4];
    private FloatBuffer[] smallVertexFloats = new FloatBuffer[4];
    /**
     * Unit quad with y running downward, in the same corner order as drawTextureRotated's
     * positions.
     */
    float[] quadVertices = {
        0.0f, 0.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, -1.0f
    };
    float[] scratchVertices = new float[8];
    float[] scratchValues = new float[4];

    // ---- Blend mode ----
    public int blendMode = 0;

    protected final int MAX_DEPTH = 100;

    /**
     * Size multiplier that setDrawRect applies when the SCALE flag is set; it starts at 1.
     */
    private float sizeScale = 1.0f;

    public BitmapBuffer currentTexture = null;

    public Bitmap[] bitmaps = new Bitmap[2];

    public int currentIndex = 0;

    // ---- Cache capacity ----
    private static final int CACHE_CAPACITY = LRU_CAPACITY;

    // ---- Constructor ----

    protected GlCanvas() {
        // One node more than there are slots; initialize links nodes 0 to CACHE_CAPACITY - 1 as
        // free slots.
        this.cacheTextures = new BitmapBuffer[CACHE_CAPACITY];
        this.cacheNodes = new CacheNode[CACHE_CAPACITY + 1];

        // Shared paint for rasterising cached text; setColor and setFontSize keep it in step with
        // rgba and fontSize.
        this.paint = new Paint();
        this.paint.setAntiAlias(true);

        // Preallocate the shared buffers once, so drawing does not allocate direct memory on each
        // call.
        for (int i = 0; i < VERTEX_BUFFER_SIZES.length; i++) {
            this.smallVertexBytes[i] = ByteBuffer.allocateDirect(VERTEX_BUFFER_SIZES[i]);
            this.smallVertexBytes[i].order(ByteOrder.nativeOrder());
            this.smallVertexFloats[i] = this.smallVertexBytes[i].asFloatBuffer();
        }

        // A pool of 40 further 32-byte buffers. Field initialisers run before the constructor
        // body, so these arrays already exist here even though they are declared below.
        for (int i = 0; i < 40; i++) {
            this.vertexBytes[i] = ByteBuffer.allocateDirect(VERTEX_BUFFER_SIZES[0]);
            this.vertexBytes[i].order(ByteOrder.nativeOrder());
            this.vertexFloats[i] = this.vertexBytes[i].asFloatBuffer();
        }
    }

    // ---- Allocation management ----

    private boolean[] bufferInUse = new boolean[40];
    private ByteBuffer[] vertexBytes = new ByteBuffer[40];
    private FloatBuffer[] vertexFloats = new FloatBuffer[40];

    // ---- Draw methods ----

    private FloatBuffer toFloatBuffer(float[] data, int bufferIndex) {
        // Copies data into shared buffer bufferIndex starting at position 0, then rewinds it so GL
        // reads from the start. Data longer than the buffer's capacity throws
        // BufferOverflowException. GL reads the pointer at draw time, so arrays used in one draw
        // must go through different indexes.
        smallVertexFloats[bufferIndex].put(data);
        smallVertexFloats[bufferIndex].position(0);
        return smallVertexFloats[bufferIndex];
    }

    /**
     * Turns a design-space box into drawX, drawY, drawWidth and drawHeight. With scale true the
     * result is in device pixels with y upward, for glDrawTexfOES: drawY = logicalHeight - y - h -
     * letterboxY, then every value is multiplied by zoomFactor. For example, logicalHeight 640, y
     * 100, h 50 and zoom 1.125 give (640 - 150) * 1.125 = 551.25. With scale false the box stays
     * in design units with y downward.
     */
    private void setDrawRect(float x, float y, float w, float h, int flags, boolean scale) {
        // Mirror about the region's centre: with region x 0 and width 100, a box at x 10 with
        // width 20 moves to 100 - 10 - 20 = 70.
        if (regionEnabled) {
            if ((flags & 0x40) != 0) {
                x = ((float) regionX + (float) regionWidth) - (x - (float) regionX) - w;
            }
            if ((flags & 0x80) != 0) {
                y = ((float) regionY + (float) regionHeight) - (y - (float) regionY) - h;
            }
        }
        if (scale) {
            this.drawX = letterboxX + x;
            this.drawY = ((float) logicalHeight - y - h) - letterboxY;
            this.drawWidth = w;
            this.drawHeight = h;
        } else {
            this.drawX = x;
            this.drawY = y;
            this.drawWidth = w;
            this.drawHeight = h;
        }
        // Alignment shifts the box by its own size. In the y-up scaled space the bottom and
        // centre-y flags add to drawY; in the y-down unscaled space they subtract from it.
        if (scale) {
            if ((flags & 4) != 0) {
                this.drawX -= this.drawWidth;
            }
            if ((flags & 8) != 0) {
                this.drawY += this.drawHeight;
            }
            if ((flags & 1) != 0) {
                this.drawX -= this.drawWidth / 2.0d;
            }
            if ((flags & 2) != 0) {
                this.drawY += this.drawHeight / 2.0d;
            }
        } else {
            if ((flags & 4) != 0) {
                this.drawX -= this.drawWidth;
            }
            if ((flags & 8) != 0) {
                this.drawY -= this.drawHeight;
            }
            if ((flags & 1) != 0) {
                this.drawX -= this.drawWidth / 2.0d;
            }
            if ((flags & 2) != 0) {
                this.drawY -= this.drawHeight / 2.0d;
            }
        }
        if ((flags & 0x10) != 0) {
            this.drawWidth *= sizeScale;
            this.drawHeight *= sizeScale;
        }
        // Zoom comes last, so letterbox, alignment and SCALE are all applied in design units
        // first.
        if (scale) {
            this.drawX *= zoomFactor;
            this.drawY *= zoomFactor;
            this.drawWidth *= zoomFactor;
            this.drawHeight *= zoomFactor;
        }
    }

    /**
     * Accepts corners in either order by swapping them into min and max. Returns false only when
     * the box lies wholly beyond one side of clipRect, so a box touching an edge counts as inside.
     */
    private boolean isInClip(double x1, double y1, double x2, double y2) {
        double tmp;
        if (x1 > x2) {
            tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        if (y1 > y2) {
            tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        if (x1 > (double) clipRect.right) return false;
        if (x2 < (double) clipRect.left) return false;
        if (y1 > (double) clipRect.bottom) return false;
        if (y2 < (double) clipRect.top) return false;
        return true;
    }

    /**
     * Returns the cacheTextures slot holding text rasterised with the current colour, size and
     * style, rendering and uploading it on a miss. textKeys and textureIds track recency, while
     * the CacheNode list tracks which slots are free.
     */
    private int getTextTexture(String text) {
        // The cache key combines the text, the current RGB, the font size and the text style, so
        // the same string in another colour, size or style gets its own texture. Alpha is left out
        // of the key because text is rasterised opaque (see below).
        String key = text + ",r=" + rgba[0] + ",g=" + rgba[1] + ",b=" + rgba[2] + ",fsize=" + fontSize + ",style=" + textStyle;
        int idx = -1;

        if (textKeys.contains(key)) {
            idx = textKeys.indexOf(key);
        }

        // Hit: move the key and its slot number to the front of both lists together, keeping them
        // aligned.
        if (idx >= 0) {
            textKeys.remove(idx);
            textKeys.add(0, key);
            int texId = ((Integer) textureIds.get(idx)).intValue();
            textureIds.remove(idx);
            textureIds.add(0, Integer.valueOf(texId));
            idx = texId;
        } else if (idx < 0) {
            // With 127 keys the cache is full. The key at index 126 (LRU_CAPACITY - 2), the least
            // recently used one, is dropped with its slot before the new key is added, so at most
            // 127 strings are held.
            if (textKeys.size() + 1 >= CACHE_CAPACITY) {
                evictionCount++;
                textKeys.remove(LRU_CAPACITY - 2);
                int evictIdx = ((Integer) textureIds.get(LRU_CAPACITY - 2)).intValue();
                textureIds.remove(LRU_CAPACITY - 2);

                // dataSize holds the texture name returned by uploadTexture and passed to
                // glBindTexture, so a nonzero value means a GL texture must be deleted.
                if (cacheTextures[evictIdx].dataSize != 0) {
                    int[] tmp = {cacheTextures[evictIdx].dataSize};
                    gl.glDeleteTextures(1, tmp, 0);
                }
                cacheTextures[evictIdx].release();

                // Return the evicted texture's CacheNode to the free list behind the tail sentinel
                CacheNode node = cacheHead.prev;
                // Slots in use come before cacheTail when walking prev from cacheHead. The evicted
                // node is moved to sit directly behind cacheTail, which makes it the next free
                // slot handed out below.
                while (node != cacheTail) {
                    if (node.order == evictIdx) {
                        node.next.prev = node.prev;
                        node.prev.next = node.next;
                        node.next = cacheTail;
                        node.prev = cacheTail.prev;
                        node.next.prev = node;
                        node.prev.next = node;
                        break;
                    }
                    node = node.prev;
                }
            }

            // The new key goes to the front, paired with the first free slot behind cacheTail.
            textKeys.add(0, key);
            int freeIdx = cacheTail.prev.order;
            textureIds.add(0, Integer.valueOf(freeIdx));

            // Promote this texture's CacheNode to head (MRU)
            CacheNode freeNode = cacheTail.prev;
            // Unlink that slot's node from the free list and insert it between cacheTail and
            // cacheHead, marking the slot as in use.
            CacheNode secondFree = cacheTail.prev.prev;
            cacheTail.next.prev = freeNode;
            freeNode.next = cacheTail.next;
            freeNode.prev = cacheTail;
            cacheTail.next = freeNode;
            cacheTail.prev = secondFree;
            secondFree.next = cacheTail;

            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize((float) fontSize);
            // When mode is above 1, the paint is made fully opaque for rasterising, and its alpha
            // is put back after the upload.
            if (textureLoader.mode > 1) {
                paint.setColor((0xff << 24) | (rgba[0] << 16) | (rgba[1] << 8) | (rgba[2] << 0));
            }
            // Only style 1 picks up outlineColor; any other nonzero style uses the outlined
            // constructor with 0 as the outline colour.
            int baseColor = (0xff << 24) | (rgba[0] << 16) | (rgba[1] << 8) | (rgba[2] << 0);
            int outlineColor = 0;
            switch (textStyle) {
                case 1:
                    outlineColor = this.outlineColor;
                    break;
            }
            paint.setTextAlign(Paint.Align.LEFT);
            if (textStyle == 0) {
                cacheTextures[freeIdx] = new BitmapBuffer(text, paint);
            } else {
                cacheTextures[freeIdx] = new BitmapBuffer(text, paint, baseColor, outlineColor);
            }

            cacheTextures[freeIdx].offsetX = 1;
            cacheTextures[freeIdx].dataSize = textureLoader.uploadTexture(cacheTextures[freeIdx].bitmap, 1);
            // The bitmap is recycled right after upload; later draws bind the uploaded texture and
            // read its sizes, not the bitmap.
            cacheTextures[freeIdx].bitmap.recycle();

            if (textureLoader.mode > 1) {
                paint.setColor((rgba[3] << 24) | (rgba[0] << 16) | (rgba[1] << 8) | (rgba[2] << 0));
            }

            idx = freeIdx;
        }

        return idx;
    }

    /**
     * Trims the draw box to the clip viewport and cuts the source rectangle tx, ty, tw, th by the
     * same fraction, using texels per pixel. For example, with drawX 90, width 40, clipX 100 and
     * tw 40, leftDiff is -10 and the ratio is 1, so the draw becomes x 100, width 30 and the
     * source becomes x 10, width 30. The returned crop rectangle starts at the source bottom with
     * a negative height.
     */
    private int[] clipQuad(int tx, int ty, int tw, int th) {
        // Each diff is negative by the amount the box sticks out past that clip edge. The top and
        // bottom diffs convert clipY, which is measured from the view top, into y-up pixels.
        double leftDiff = drawX - clipX;
        double rightDiff = clipX + clipWidth - (drawX + drawWidth);
        double topDiff = viewHeight - clipY - (drawY + drawHeight);
        double bottomDiff = drawY - (viewHeight - (clipY + clipHeight));
        double ratioX = (double) tw / drawWidth;
        double ratioY = (double) th / drawHeight;

        if (leftDiff < 0.0d) {
            drawWidth += leftDiff;
            tx = (int) ((double) tx - leftDiff * ratioX);
            tw = (int) ((double) tw + leftDiff * ratioX);
            drawX -= leftDiff;
        }
        if (rightDiff < 0.0d) {
            drawWidth += rightDiff;
            tw = (int) ((double) tw + rightDiff * ratioX);
        }
        if (topDiff < 0.0d) {
            drawHeight += topDiff;
            ty = (int) ((double) ty - topDiff * ratioY);
            th = (int) ((double) th + topDiff * ratioY);
            drawY = viewHeight - clipY - drawHeight;
            drawHeight -= 0.9998999834060669d;
        }
        if (bottomDiff < 0.0d) {
            drawHeight += bottomDiff;
            drawY -= 0.9998999834060669d + bottomDiff;
            th = (int) ((double) th + bottomDiff * ratioY);
        }

        int[] result = {tx, ty + th, tw, -th};
        return result;
    }

    // ---- Static ----

    public static int argb(int r, int g, int b, int a) {
        // Packs the channels as 0xAARRGGBB without masking, so each input must already be within
        // 0–255.
        return (a << 24) | (r << 16) | (g << 8) | (b << 0);
    }

    // ---- Colour ----

    public final int setAlpha(int a) {
        // Clamps alpha to 0–255 and applies it through setColor so the text paint follows. It
        // returns the previous alpha so a caller can restore it.
        int oldAlpha = rgba[3];
        if (a < 0) a = 0;
        if (a >= 255) a = 255;
        setColor(rgba[0], rgba[1], rgba[2], a);
        return oldAlpha;
    }

    // ---- Text ----

    public final int measureTextWidth(String text) {
        // Measures with a fresh plain paint at fontSize, so the outline style is not counted;
        // getTextWidth measures the rendered texture instead.
        Paint p = createPaint();
        return (int) p.measureText(text);
    }

    public final int measureTextWidthAtSize(String text, int size) {
        Paint p = createPaint();
        p.setTextSize((float) size);
        return (int) p.measureText(text);
    }

    // ---- Scale ----

    public final void loadDrawGraphic() {
        // Loads the texture on the first call only; later calls keep the same texture.
        if (drawGraphic == null) {
            drawGraphic = textureLoader.loadSprite("img_draw_graphic");
        }
    }

    /**
     * Folds the brightness factor and scale into the RGB, then renormalises. For example, glColor
     * (1, 1, 1, 1) with scale 2 becomes (2, 2, 2), and setColorRgb turns that into (1, 1, 1, 2),
     * which means one extra additive pass.
     */
    public final void scaleBrightness(float scale) {
        glColor[0] = glColor[0] * (glColor[3] * scale);
        glColor[1] = glColor[1] * (glColor[3] * scale);
        glColor[2] = glColor[2] * (glColor[3] * scale);
        setColorRgb(glColor[0], glColor[1], glColor[2]);
    }

    /**
     * Accepts components above 1. When the largest component is at least 1, all three are divided
     * by it and it is kept in glColor[3], so (0.5, 2, 1) becomes (0.25, 1, 0.5, 2). When every
     * component is below 1, the RGB is kept and glColor[3] becomes 1.
     */
    public final void setColorRgb(float r, float g, float b) {
        float maxVal = 1.0f;
        if (r >= g) {
            if (r >= b) {
                if (r >= 1.0f) maxVal = r;
            } else {
                if (b >= 1.0f) maxVal = b;
            }
        } else {
            if (g >= b) {
                if (g >= 1.0f) maxVal = g;
            } else {
                if (b >= r) {
                    if (b >= 1.0f) maxVal = b;
                }
            }
        }
        glColor[0] = r / maxVal;
        glColor[1] = g / maxVal;
        glColor[2] = b / maxVal;
        glColor[3] = maxVal;
    }

    // ---- Utility ----

    public final void drawRect(float x, float y, float w, float h) {
        // Vertices are inset by one unit on every side, so the outline lies inside the box. Y is
        // negated because the projection puts design y = 0 at the top, with design y growing
        // downward as negative GL y.
        float left = 1.0f + x;
        float top = 1.0f + y;
        float innerWidth = w - 2.0f;
        float innerHeight = h - 2.0f;

        quadPositions[0] = left;
        quadPositions[1] = -top;
        quadPositions[2] = 0.0f;
        quadPositions[3] = left;
        quadPositions[4] = -top - innerHeight;
        quadPositions[5] = 0.0f;
        quadPositions[6] = left + innerWidth;
        quadPositions[7] = -top - innerHeight;
        quadPositions[8] = 0.0f;
        quadPositions[9] = left + innerWidth;
        quadPositions[10] = -top;
        quadPositions[11] = 0.0f;

        // Colours are premultiplied by alpha to match the default blend, and the alpha channel
        // also carries glColor[3].
        for (int vi = 0; vi < 4; vi++) {
            float alpha = (float) rgba[3] / 255.0f;
            quadColors[vi * 4 + 0] = ((float) rgba[0] / 255.0f) * glColor[0] * alpha;
            quadColors[vi * 4 + 1] = ((float) rgba[1] / 255.0f) * glColor[1] * alpha;
            quadColors[vi * 4 + 2] = alpha * (((float) rgba[2] / 255.0f) * glColor[2]);
            quadColors[vi * 4 + 3] = ((float) rgba[3] / 255.0f) * glColor[3];
        }

        // Every third float is z and stays put; x is shifted by subPixelX and y by subPixelY to
        // follow the fractional clip origin.
        for (int vi = 0; vi < 12; vi++) {
            switch (vi % 3) {
                case 0:
                    quadPositions[vi] = quadPositions[vi] + subPixelX;
                    break;
                case 1:
                    quadPositions[vi] = quadPositions[vi] - subPixelY;
                    break;
            }
        }

        // Texturing is off and the colour array is on for this draw only. Both are restored
        // afterwards for the texture draws, which use a single glColor4f instead.
        gl.glDisable(3553);
        gl.glBindTexture(3553, 0);
        gl.glEnableClientState(32886);
        // Positions and colours use different shared buffers (2 and 3) because GL reads both at
        // draw time.
        gl.glVertexPointer(3, 5126, 0, toFloatBuffer(quadPositions, 2));
        gl.glColorPointer(4, 5126, 0, toFloatBuffer(quadColors, 3));
        gl.glPushMatrix();
        gl.glDrawArrays(2, 0, 4);
        gl.glDrawArrays(0, 0, 4);
        gl.glPopMatrix();
        gl.glDisableClientState(32886);
        gl.glEnable(3553);
    }

    /**
     * Moves the drawing origin to (dx, dy) in design units by translating the modelview only by
     * the change since the last call. For example, panBy(10, 0) then panBy(30, 0) translates by 10
     * and then by 20. Y is negated for the y-down design space.
     */
    public final void panBy(int dx, int dy) {
        float dxf = (float) dx - cursorX;
        float dyf = (float) dy - cursorY;
        cursorX = (float) dx;
        cursorY = (float) dy;
        gl.glTranslatef(dxf, -dyf, 0.0f);
    }

    /**
     * Goes through setColor, so the text paint's colour follows.
     */
    public final void setRgbKeepAlpha(int r, int g, int b) {
        setColor(r, g, b, rgba[3]);
    }

    /**
     * Fits the design size into the view without distortion and centres it, choosing the branch by
     * comparing scale factors. For a 1280x720 view and a 960x640 design, 1.333 is not below 1.125,
     * so the world widens to 1280 * 640 / 720 ≈ 1137.8 units, letterboxX = (int) 177.8 / 2 = 88,
     * logicalWidth = 1138 and zoomFactor = 1.125. It must run after initialize and before any
     * draw.
     */
    protected final void setupViewport(int vw, int vh, int dw, int dh) {
        designWidth = dw;
        designHeight = dh;
        viewWidth = vw;
        viewHeight = vh;
        gl.glViewport(0, 0, vw, vh);
        gl.glMatrixMode(5889);
        gl.glLoadIdentity();

        if ((float) vw / (float) designWidth < (float) vh / (float) designHeight) {
            float worldH = (float) vh * (float) designWidth / (float) vw;
            letterboxX = 0;
            letterboxY = (int) (worldH - (float) designHeight) / 2;
            gl.glOrthof(0.0f, (float) designWidth, 0.0f, worldH, -100.0f, 100.0f);
            offsetX = 0.0f;
            // Translate so that design (0, 0) sits at the top-left of the centred design area,
            // with design y then running downward as negative GL y.
            offsetY = worldH - (float) letterboxY;
            gl.glTranslatef(offsetX, offsetY, 0.0f);
            logicalWidth = designWidth;
            // Adding 0.999 before truncating rounds the world size up to a whole unit.
            logicalHeight = (int) (worldH + 0.999f);
            zoomFactor = (float) vw / (float) designWidth;
        } else {
            float worldW = (float) vw * (float) designHeight / (float) vh;
            letterboxX = (int) (worldW - (float) designWidth) / 2;
            letterboxY = 0;
            gl.glOrthof(0.0f, worldW, 0.0f, (float) designHeight, -100.0f, 100.0f);
            offsetX = (float) letterboxX;
            offsetY = (float) designHeight;
            gl.glTranslatef(offsetX, offsetY, 0.0f);
            logicalWidth = (int) (worldW + 0.999f);
            logicalHeight = designHeight;
            zoomFactor = (float) vh / (float) designHeight;
        }

        scale = zoomFactor;
        cursorX = 0.0f;
        cursorY = 0.0f;
        gl.glMatrixMode(5888);
        // Culling bounds cover the whole view plus one pixel.
        clipRect = new Rect(0, 0, viewWidth + 1, viewHeight + 1);
        // Restores client states, texturing and blending after the matrix setup.
        enableDefaults();
    }

    /**
     * Null or empty text draws nothing; otherwise the cached texture is drawn at its own size with
     * the given alignment flags.
     */
    public final void drawText(String text, float x, float y, int align) {
        if (text == null || text.equals("")) return;
        int texIdx = getTextTexture(text);
        drawTextureAt(cacheTextures[texIdx], x, y, align);
    }

    /**
     * Builds the text cache lists and the free-slot list, and sets glColor to white with
     * brightness 1. It must run before setupViewport or any text call, since those rely on gl,
     * textKeys and the sentinels.
     */
    protected final void initialize(GL10 gl, SpriteManager textureLoader) {
        this.gl = gl;
        this.textureLoader = textureLoader;

        this.textKeys = new ArrayList();
        this.textureIds = new ArrayList();

        this.cacheHead = new CacheNode();
        this.cacheTail = new CacheNode();
        for (int i = 0; i < CACHE_CAPACITY + 1; i++) {
            this.cacheNodes[i] = new CacheNode();
            this.cacheNodes[i].order = i;
        }

        // MRU/LRU sentinels
        this.cacheHead.next = null;
        // cacheHead links to cacheTail, which leads by prev to node 0 and then on through the free
        // nodes.
        this.cacheHead.prev = this.cacheTail;
        this.cacheTail.next = this.cacheHead;
        this.cacheTail.prev = this.cacheNodes[0];
        this.cacheNodes[0].next = this.cacheTail;

        // Each pass links node i behind node i - 1. The last pass also links node CACHE_CAPACITY,
        // and the assignment after the loop cuts that link so the free list ends at node
        // CACHE_CAPACITY - 1.
        for (int i = 1; i < CACHE_CAPACITY; i++) {
            // prev
            this.cacheNodes[i - 1].prev = this.cacheNodes[i];
            // next
            this.cacheNodes[i].next = this.cacheNodes[i - 1];
            // prev
            this.cacheNodes[i].prev = this.cacheNodes[i + 1];
            // next
            this.cacheNodes[i + 1].next = this.cacheNodes[i];
        }

        this.cacheNodes[CACHE_CAPACITY - 1].prev = null;

        for (int i = 0; i < 4; i++) {
            this.glColor[i] = 1.0f;
        }

        this.ready = false;
        this.clipEnabled = false;
        this.blendMode = 0;
    }

    /**
     * Draws tex stretched to w by h at x, y with glDrawTexfOES, using the crop-rectangle texture
     * parameter to pick the source area. The panBy cursor is added by hand, the box is culled with
     * isInClip, and the colour is glColor premultiplied by rgba's alpha.
     */
    public final void drawTexture(BitmapBuffer tex, float x, float y, float w, float h, int flags) {
        setDrawRect(x, y, w, h, flags, true);
        this.drawX += (double) (this.cursorX * this.zoomFactor);
        this.drawY -= (double) (this.cursorY * this.zoomFactor);

        if (isInClip(this.drawX, this.drawY, this.drawX + this.drawWidth, this.drawY + this.drawHeight)) {
            gl.glBindTexture(3553, tex.dataSize);

            float alpha = (float) this.rgba[3] / 255.0f;
            gl.glColor4f(this.glColor[0] * alpha, this.glColor[1] * alpha, this.glColor[2] * alpha, alpha);

            // The default crop covers the whole texture, starting at its bottom row with a
            // negative height, so bitmap rows map onto upward y.
            int[] cropRect = {0, tex.height, tex.width, -tex.height};
            if (this.clipEnabled) {
                // While a clip is active, the full-view viewport is used for the draw and the
                // source is trimmed by clipQuad instead. The clip viewport is restored after the
                // draw.
                gl.glViewport(0, 0, this.viewWidth, this.viewHeight);
                cropRect = clipQuad(0, 0, tex.width, tex.height);
            }

            // Flip by moving the crop origin to the far edge and negating its extent: crop {0, 64,
            // 32, -64} with FLIP_X becomes {32, 64, -32, -64}.
            if ((flags & 0x40) != 0) {
                cropRect[0] += cropRect[2];
                cropRect[2] *= -1;
            }
            if ((flags & 0x80) != 0) {
                cropRect[1] += cropRect[3];
                cropRect[3] *= -1;
            }

            ((GL11) gl).glTexParameteriv(3553, 35741, cropRect, 0);
            ((GL11Ext) gl).glDrawTexfOES((float) this.drawX, (float) this.drawY, 0.0f, (float) this.drawWidth, (float) this.drawHeight);

            // Overlay blending
            if (this.glColor[3] > 1.0f) {
                // One extra additive pass per whole unit of glColor[3] above 1. A value of 1.5
                // gives one pass at a = 0.5, and 2 gives passes at a = 1 and a = 0. setBlendMode
                // then restores the caller's blend.
                float ov = this.glColor[3] - 1.0f;
                while (ov >= 0.0f) {
                    float a = ov >= 1.0f ? 1.0f : ov;
                    gl.glColor4f(this.glColor[0] * alpha * a, this.glColor[1] * alpha * a, this.glColor[2] * alpha * a, (a * alpha) / 2.0f);
                    gl.glBlendFunc(1, 1);
                    ((GL11Ext) gl).glDrawTexfOES((float) this.drawX, (float) this.drawY, 0.0f, (float) this.drawWidth, (float) this.drawHeight);
                    ov -= 1.0f;
                }
                setBlendMode(this.blendMode);
            }

            if (this.clipEnabled) {
                gl.glViewport((int) this.clipX, (int) (this.viewHeight + (-this.clipHeight - this.clipY)), (int) this.clipWidth, (int) this.clipHeight);
            }

            // Reset the GL colour to opaque white after each draw.
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    /**
     * Draws tex rotated about its centre by rx, ry and rz degrees and scaled by scaleX and scaleY.
     * It goes through the modelview matrix rather than glDrawTexfOES, so panBy's translation
     * applies through the matrix and no cursor offset is added. setDrawRect runs unscaled here,
     * which keeps design units with y downward.
     */
    public final void drawTextureRotated(BitmapBuffer tex, float w, float h, float x, float y,
            int flags, float rx, float ry, float rz, float scaleX, float scaleY) {
        int halfW = (int) (0.0f + w / 2.0f);
        int halfH = (int) (0.0f + h / 2.0f);
        setDrawRect(x, y, w * scaleX, h * scaleY, flags, false);

        float[] positions = {0.0f, 0.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, -1.0f};
        // Texture coordinates cover w by h texels of a texture that is textureWidth by
        // textureHeight in size.
        float[] texCoords = {
            0.0f / tex.textureWidth, 0.0f / tex.textureHeight,
            0.0f / tex.textureWidth, (0.0f + h) / tex.textureHeight,
            (0.0f + w) / tex.textureWidth, 0.0f / tex.textureHeight,
            (0.0f + w) / tex.textureWidth, (0.0f + h) / tex.textureHeight
        };

        gl.glBindTexture(3553, tex.dataSize);
        gl.glTexCoordPointer(2, 5126, 0, toFloatBuffer(texCoords, 0));
        gl.glVertexPointer(2, 5126, 0, toFloatBuffer(positions, 1));
        // Disables the per-vertex colour array so that the single glColor4f applies.
        gl.glDisableClientState(32886);
        gl.glPushMatrix();

        float alpha = (float) this.rgba[3] / 255.0f;
        gl.glColor4f(this.glColor[0] * alpha, this.glColor[1] * alpha, this.glColor[2] * alpha, alpha);
        // Translate to the box centre, rotate, translate back to the top-left corner, then scale
        // the unit quad to drawWidth by drawHeight. halfW and halfH are truncated to whole units,
        // and y is negated for the y-down design space.
        gl.glTranslatef((float) this.drawX + (float) halfW * scaleX, (float) (-(this.drawY + (double) (halfH * scaleY))), 0.0f);
        gl.glRotatef(rx, 1.0f, 0.0f, 0.0f);
        gl.glRotatef(ry, 0.0f, 1.0f, 0.0f);
        gl.glRotatef(rz, 0.0f, 0.0f, 1.0f);
        gl.glTranslatef(-((float) halfW * scaleX), (float) halfH * scaleY, 0.0f);
        gl.glScalef((float) this.drawWidth, (float) this.drawHeight, 1.0f);
        gl.glDrawArrays(5, 0, 4);
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        // Brightness overlay
        if (this.glColor[3] > 1.0f) {
            float ov = this.glColor[3] - 1.0f;
            while (ov >= 0.0f) {
                float a = ov >= 1.0f ? 1.0f : ov;
                gl.glColor4f(this.glColor[0] * alpha * a, this.glColor[1] * alpha * a, this.glColor[2] * alpha * a, (a * alpha) / 2.0f);
                gl.glBlendFunc(1, 1);
                gl.glDrawArrays(5, 0, 4);
                ov -= 1.0f;
            }
            setBlendMode(this.blendMode);
        }

        // Pop only after the overlay passes, so they reuse the same transform.
        gl.glPopMatrix();
    }

    /**
     * Draws the whole texture at its own width and height.
     */
    public final void drawTextureAt(BitmapBuffer tex, float x, float y, int flags) {
        drawTexture(tex, x, y, tex.width, tex.height, flags);
    }

    /**
     * Draws the source rectangle srcX, srcY, srcW, srcH of tex into dstW by dstH at dstX, dstY. It
     * works like drawTexture but uses a float crop rectangle and pixel snapping.
     */
    public final void drawTextureRegion(BitmapBuffer tex, int srcX, int srcY, int srcW, int srcH, float dstX, float dstY, float dstW, float dstH, int flags) {
        setDrawRect(dstX, dstY, dstW, dstH, flags, true);
        this.drawX += (double) (this.cursorX * this.zoomFactor);
        this.drawY -= (double) (this.cursorY * this.zoomFactor);

        if (isInClip(this.drawX, this.drawY, this.drawX + this.drawWidth, this.drawY + this.drawHeight)) {
            gl.glBindTexture(3553, tex.dataSize);

            float alpha = (float) this.rgba[3] / 255.0f;
            gl.glColor4f(this.glColor[0] * alpha, this.glColor[1] * alpha, this.glColor[2] * alpha, alpha);

            // The crop starts at the bottom of the source rectangle with a negative height, as in
            // drawTexture.
            int[] cropRect = {srcX, srcY + srcH, srcW, -srcH};
            if (this.clipEnabled) {
                gl.glViewport(0, 0, this.viewWidth, this.viewHeight);
                cropRect = clipQuad(srcX, srcY, srcW, srcH);
            }

            if ((flags & 0x40) != 0) {
                cropRect[0] += cropRect[2];
                cropRect[2] *= -1;
            }
            if ((flags & 0x80) != 0) {
                cropRect[1] += cropRect[3];
                cropRect[3] *= -1;
            }

            float[] cropFloat = {cropRect[0], cropRect[1], cropRect[2], cropRect[3]};

            double originalX = this.drawX;
            double baseX = this.drawX;
            // Snap to whole pixels when upscaling unless NO_SNAP is set
            if ((flags & 0x20) == 0 && !(this.zoomFactor <= 1.0f)) {
                // In the snapped case drawY is truncated to a whole pixel and the height grows by
                // 0.375; otherwise the height grows by 0.1875. Both draws then offset x and y by
                // 0.375.
                this.drawY = (int) this.drawY;
                this.drawHeight += 0.375d;
            } else {
                this.drawHeight += 0.1875d;
            }

            ((GL11) gl).glTexParameterfv(3553, 35741, cropFloat, 0);

            if ((flags & 0x20) == 0 && !(this.zoomFactor <= 1.0f)) {
                ((GL11Ext) gl).glDrawTexfOES((float) this.drawX + 0.375f, (float) this.drawY + 0.375f, 0.0f, (float) this.drawWidth, (float) this.drawHeight);
            } else {
                ((GL11Ext) gl).glDrawTexfOES((float) this.drawX + 0.375f, (float) this.drawY + 0.375f, 0.0f, (float) this.drawWidth, (float) this.drawHeight);
            }

            // Brightness overlay
            if (this.glColor[3] > 1.0f) {
                float ov = this.glColor[3] - 1.0f;
                while (ov >= 0.0f) {
                    float a = ov >= 1.0f ? 1.0f : ov;
                    gl.glColor4f(this.glColor[0] * alpha * a, this.glColor[1] * alpha * a, this.glColor[2] * alpha * a, (a * alpha) / 2.0f);
                    gl.glBlendFunc(1, 1);
                    if ((flags & 0x20) == 0 && !(this.zoomFactor <= 1.0f)) {
                        ((GL11Ext) gl).glDrawTexfOES((float) this.drawX + 0.375f, (float) this.drawY + 0.375f, 0.0f, (float) this.drawWidth, (float) this.drawHeight);
                    } else {
                        ((GL11Ext) gl).glDrawTexfOES((float) this.drawX + 0.375f, (float) this.drawY + 0.375f, 0.0f, (float) this.drawWidth, (float) this.drawHeight);
                    }
                    ov -= 1.0f;
                }
                setBlendMode(this.blendMode);
            }

            if (this.clipEnabled) {
                gl.glViewport((int) this.clipX, (int) (this.viewHeight + (-this.clipHeight - this.clipY)), (int) this.clipWidth, (int) this.clipHeight);
            }

            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    /**
     * Draws the source rectangle at its own size.
     */
    public final void drawTextureSimple(BitmapBuffer tex, int srcX, int srcY, int srcW, int srcH, float dstX, float dstY, int flags) {
        drawTextureRegion(tex, srcX, srcY, srcW, srcH, dstX, dstY, (float) srcW, (float) srcH, flags);
    }

    /**
     * Scales the destination point about originX, originY, so origin 100, dstX 120 and scale 2
     * give px 140. Alignment is applied here using the scaled size. flags & -16 clears the four
     * alignment bits so setDrawRect does not align again, while SCALE, NO_SNAP and the flip bits
     * pass through.
     */
    public final void drawTextureScaled(BitmapBuffer tex, int srcX, int srcY, int srcW, int srcH, float dstX, float dstY, int flags, float originX, float originY, float scale) {
        float px = originX + (dstX - originX) * scale;
        float py = originY + (dstY - originY) * scale;
        if ((flags & 4) != 0) px -= ((float) srcW) * scale;
        if ((flags & 8) != 0) py -= ((float) srcH) * scale;
        if ((flags & 1) != 0) px -= (((float) srcW) * scale) / 2.0f;
        if ((flags & 2) != 0) py -= (((float) srcH) * scale) / 2.0f;
        drawTextureRegion(tex, srcX, srcY, srcW, srcH, px, py, ((float) srcW) * scale, ((float) srcH) * scale, flags & -16);
    }

    /**
     * Maps the whole texture onto an arbitrary quadrilateral. quad holds at least 8 floats: four
     * x, y corners in design units, matching the texture's top-left, bottom-left, top-right and
     * bottom-right.
     */
    public final void drawQuad(BitmapBuffer tex, float[] quad) {
        float width = tex.width;
        float height = tex.height;
        float[] modifiedQuad = new float[8];

        // The corners' bounding box, shifted by the letterbox and zoomed to pixels, is used only
        // for culling with isInClip.
        float minX = quad[0];
        float maxX = quad[0];
        for (int j = 1; j < 4; j++) {
            if (minX > quad[j * 2 + 0]) minX = quad[j * 2 + 0];
            if (maxX < quad[j * 2 + 0]) maxX = quad[j * 2 + 0];
        }
        float minY = quad[1];
        float maxY = quad[1];
        for (int j = 1; j < 4; j++) {
            if (minY > quad[j * 2 + 1]) minY = quad[j * 2 + 1];
            if (maxY < quad[j * 2 + 1]) maxY = quad[j * 2 + 1];
        }

        minX += letterboxX;
        maxX += letterboxX;
        minY += letterboxY;
        maxY += letterboxY;

        if (isInClip((double) (minX * zoomFactor), (double) (minY * zoomFactor), (double) (maxX * zoomFactor), (double) (maxY * zoomFactor))) {
            // Negate y for the y-down design space; x is used as given.
            for (int j = 0; j < 4; j++) {
                modifiedQuad[j * 2 + 0] = quad[j * 2 + 0];
                modifiedQuad[j * 2 + 1] = -quad[j * 2 + 1];
            }

            float[] texCoords = {
                0 / tex.textureWidth, 0 / tex.textureHeight,
                0 / tex.textureWidth, (0.0f + height) / tex.textureHeight,
                (0.0f + width) / tex.textureWidth, 0 / tex.textureHeight,
                (0.0f + width) / tex.textureWidth, (0.0f + height) / tex.textureHeight
            };

            gl.glBindTexture(3553, tex.dataSize);
            gl.glTexCoordPointer(2, 5126, 0, toFloatBuffer(texCoords, 0));
            gl.glVertexPointer(2, 5126, 0, toFloatBuffer(modifiedQuad, 1));
            gl.glDisableClientState(32886);
            gl.glPushMatrix();

            float alpha = (float) this.rgba[3] / 255.0f;
            gl.glColor4f(this.glColor[0] * alpha, this.glColor[1] * alpha, this.glColor[2] * alpha, alpha);
            gl.glTranslatef(0.0f, 0.0f, 0.0f);
            gl.glScalef(1.0f, 1.0f, 1.0f);
            gl.glDrawArrays(5, 0, 4);

            // Brightness overlay
            if (this.glColor[3] > 1.0f) {
                float ov = this.glColor[3] - 1.0f;
                while (ov >= 0.0f) {
                    float a = ov >= 1.0f ? 1.0f : ov;
                    gl.glColor4f(this.glColor[0] * alpha * a, this.glColor[1] * alpha * a, this.glColor[2] * alpha * a, (a * alpha) / 2.0f);
                    gl.glBlendFunc(1, 1);
                    gl.glDrawArrays(5, 0, 4);
                    ov -= 1.0f;
                }
                setBlendMode(this.blendMode);
            }

            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            gl.glPopMatrix();
        }
    }

    /**
     * Copies glColor into out, which must hold at least 4 floats.
     */
    public final void getColorRgba(float[] out) {
        for (int i = 0; i < 4; i++) {
            out[i] = glColor[i];
        }
    }

    /**
     * Copies rgba into out, which must hold at least 4 ints.
     */
    public final void getColorInts(int[] out) {
        out[0] = rgba[0];
        out[1] = rgba[1];
        out[2] = rgba[2];
        out[3] = rgba[3];
    }

    /**
     * Renders and caches the text when needed, so the width includes any outline and the call also
     * counts as a cache use.
     */
    public final int getTextWidth(String text) {
        int idx = getTextTexture(text);
        return cacheTextures[idx].width;
    }

    /**
     * Sets a white clear colour and enables the vertex and texture-coordinate arrays, texturing
     * and blending, using the blend that setBlendMode(0) and beginDraw also select.
     */
    protected final void enableDefaults() {
        gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glEnableClientState(32884);
        gl.glEnableClientState(32888);
        gl.glEnable(3553);
        gl.glBlendFunc(1, 771);
        gl.glEnable(3042);
        gl.glEnable(2832);
    }

    /**
     * Per-channel form of scaleBrightness: each channel is multiplied by glColor[3] and its own
     * factor, then renormalised by setColorRgb.
     */
    public final void scaleRgb(float r, float g, float b) {
        glColor[0] = glColor[0] * (glColor[3] * r);
        glColor[1] = glColor[1] * (glColor[3] * g);
        glColor[2] = glColor[2] * (glColor[3] * b);
        setColorRgb(glColor[0], glColor[1], glColor[2]);
    }

    /**
     * Fills the box with drawGraphic tinted by rgba and glColor, with no alignment flags and no
     * brightness overlay.
     */
    public final void fillRect(float x, float y, float w, float h) {
        if (drawGraphic != null) {
            setDrawRect(x, y, w, h, 0, true);
            boolean inClip = isInClip(drawX, drawY, drawX + drawWidth, drawY + drawHeight);
            if (inClip) {
                gl.glBindTexture(3553, drawGraphic.dataSize);
                float alpha = (float) rgba[3] / 255.0f;
                // Uses the same premultiplied colour as drawRect, with glColor[3] folded into
                // alpha.
                gl.glColor4f(
                    ((float) rgba[0] / 255.0f) * glColor[0] * alpha,
                    ((float) rgba[1] / 255.0f) * glColor[1] * alpha,
                    alpha * (((float) rgba[2] / 255.0f) * glColor[2]),
                    ((float) rgba[3] / 255.0f) * glColor[3]
                );
                int[] cropRect = {0, drawGraphic.height, drawGraphic.width, -drawGraphic.height};
                if (clipEnabled) {
                    gl.glViewport(0, 0, viewWidth, viewHeight);
                    cropRect = clipQuad(0, 0, drawGraphic.width, drawGraphic.height);
                }
                ((GL11) gl).glTexParameteriv(3553, 35741, cropRect, 0);
                ((GL11Ext) gl).glDrawTexfOES((float) drawX, (float) drawY, 0.0f, (float) drawWidth, (float) drawHeight);
                if (clipEnabled) {
                    gl.glViewport((int) clipX, (int) (viewHeight + (-clipHeight - clipY)), (int) clipWidth, (int) clipHeight);
                }
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            }
        }
    }

    /**
     * Updates both the field, which createPaint and the cache key read, and the shared paint.
     */
    public final void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        this.paint.setTextSize((float) fontSize);
    }

    /**
     * Stores the values as given, without clamping. The paint gets the packed ARGB so that text
     * rasterised later uses it.
     */
    public final void setColor(int r, int g, int b, int a) {
        rgba[0] = r;
        rgba[1] = g;
        rgba[2] = b;
        rgba[3] = a;
        paint.setColor((a << 24) | (r << 16) | (g << 8) | (b << 0));
    }

    /**
     * Copies the first four floats as they are, bypassing setColorRgb's normalisation.
     */
    public final void setColorRgba(float[] color) {
        for (int i = 0; i < 4; i++) {
            this.glColor[i] = color[i];
        }
    }

    public final int getAlpha() {
        return rgba[3];
    }

    /**
     * Stores the mode so that the brightness overlays, which switch to the additive blend of mode
     * 1, can restore it. A mode outside 0–4 is stored but leaves the GL blend unchanged.
     */
    public final void setBlendMode(int mode) {
        blendMode = mode;
        switch (mode) {
            case 0:
                gl.glBlendFunc(1, 771);
                break;
            case 1:
                gl.glBlendFunc(1, 1);
                break;
            case 2:
                gl.glBlendFunc(770, 1);
                break;
            case 3:
                gl.glBlendFunc(775, 1);
                break;
            case 4:
                gl.glBlendFunc(0, 768);
                break;
        }
    }

    /**
     * Only sets the clear colour; clearScreen does the clearing.
     */
    public final void clearToBlack() {
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    }

    /**
     * Defines, in design units, the region that FLIP_X and FLIP_Y mirror positions within, until
     * clearRegion is called.
     */
    public final void setRegion(int x, int y, int w, int h) {
        regionEnabled = true;
        regionX = x;
        regionY = y;
        regionWidth = w;
        regionHeight = h;
    }

    public final void saveColor() {
        savedColor[0] = this.glColor[0];
        savedColor[1] = this.glColor[1];
        savedColor[2] = this.glColor[2];
        savedColor[3] = this.glColor[3];
    }

    /**
     * Restricts drawing to the design rectangle x, y, w, h. The viewport is set to its pixel area
     * and the projection is remapped so that design point x, y is the viewport's top-left and w by
     * h units fill it. For example, x 10 with letterboxX 0 and zoom 2 gives clipX 20. GL's
     * viewport y counts from the bottom, hence viewHeight - clipHeight - clipY.
     */
    public final void setViewRegion(int x, int y, int w, int h) {
        clipX = ((float) x + (float) letterboxX) * zoomFactor;
        clipY = ((float) y + (float) letterboxY) * zoomFactor;
        clipWidth = (float) w * zoomFactor;
        clipHeight = (float) h * zoomFactor;

        // Keep the fractions lost when the viewport origin is truncated, for use by drawRect's
        // vertices.
        subPixelX = clipX - (float) ((int) clipX);
        float nativeY = viewHeight + (-clipHeight - clipY);
        subPixelY = (float) ((int) nativeY) - nativeY;

        gl.glViewport((int) clipX, (int) (viewHeight + (-clipHeight - clipY)), (int) clipWidth, (int) clipHeight);
        gl.glMatrixMode(5889);
        gl.glLoadIdentity();
        gl.glOrthof(0.0f, (float) w, 0.0f, (float) h, -100.0f, 100.0f);
        gl.glTranslatef((float) (-x), (float) h + (float) y, 0.0f);
        gl.glMatrixMode(5888);
        clipEnabled = true;
    }

    public final void restoreColor() {
        this.glColor[0] = this.savedColor[0];
        this.glColor[1] = this.savedColor[1];
        this.glColor[2] = this.savedColor[2];
        this.glColor[3] = this.savedColor[3];
    }

    /**
     * Line height from a fresh paint at fontSize: descent minus ascent, truncated.
     */
    public final int getTextHeight() {
        Paint p = createPaint();
        return (int) (p.descent() - p.ascent());
    }

    // ---- Text rendering ----

    protected final Paint createPaint() {
        // Created on each call with anti-aliasing (flag 1) at the current fontSize, independent of
        // the shared paint's colour and style.
        Paint p = new Paint(1);
        p.setTextSize((float) fontSize);
        return p;
    }

    // ---- Screen / rect rendering ----

    public final void clearScreen() {
        // Clears the colour buffer to the colour set by enableDefaults or clearToBlack.
        gl.glClear(16384);
    }

    /**
     * Fills the whole logical area, letterbox bars included, with the current colour. setDrawRect
     * adds the letterbox back, so starting at minus letterboxX and minus letterboxY reaches the
     * view's edge, and the extra unit covers rounding. Nothing is drawn until drawGraphic is
     * loaded.
     */
    public final void beginDraw() {
        gl.glBlendFunc(1, 771);
        fillRect((float) (-letterboxX), (float) (-letterboxY),
                 (float) (logicalWidth + 1), (float) (logicalHeight + 1));
    }

    public final void clearRegion() {
        regionEnabled = false;
    }

    /**
     * Returns to the full view. Clip and sub-pixel offsets are reset, and the projection is
     * rebuilt with the same aspect test and stored offsets as setupViewport. clipEnabled goes
     * false, so draws stop trimming.
     */
    public final void resetViewport() {
        clipX = 0.0f;
        clipY = 0.0f;
        clipWidth = (float) viewWidth;
        clipHeight = (float) viewHeight;
        subPixelX = 0.0f;
        subPixelY = 0.0f;

        gl.glViewport((int) clipX, (int) clipY, (int) clipWidth, (int) clipHeight);

        float w = clipWidth;
        float h = clipHeight;
        gl.glMatrixMode(5889);
        gl.glLoadIdentity();

        if (w / (float) designWidth < h / (float) designHeight) {
            float worldH = h * (float) designWidth / w;
            gl.glOrthof(0.0f, (float) designWidth, 0.0f, worldH, -100.0f, 100.0f);
            gl.glTranslatef(offsetX, offsetY, 0.0f);
        } else {
            float worldW = w * (float) designHeight / h;
            gl.glOrthof(0.0f, worldW, 0.0f, (float) designHeight, -100.0f, 100.0f);
            gl.glTranslatef(offsetX, offsetY, 0.0f);
        }

        gl.glMatrixMode(5888);
        clipEnabled = false;
    }

    // ---- Style ----

    private int outlineColor = 0;
    private int outlineWidth;
    private int outlineSteps;
    /**
     * 0 for plain text, 1 for outlined. It is part of the text cache key, so changing it renders
     * new textures rather than reusing old ones.
     */
    private int textStyle = 0;
    private Paint paint;

    /**
     * Switches later text to the outlined style; text already cached in style 0 keeps its textures
     * under its own keys.
     */
    public final void setOutlineStyle() {
        textStyle = 1;
        outlineColor = -16777216;
        outlineWidth = 2;
        outlineSteps = 2;
    }

}

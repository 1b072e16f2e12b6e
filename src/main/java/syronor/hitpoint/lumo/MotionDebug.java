/*
 * Debug view of one animated element: a TransformTrack of nine Motion channels plus a set of
 * integer display fields. start or copyFrom prepares it through begin, which loads frames into the
 * track and sets active. isAtStep then reports per-channel completion by index, and drawDebug
 * writes every field and channel as text lines on the GameScreen's canvas. copyFrom continues from
 * another instance's channel state without resetting it.
 */
package syronor.hitpoint.lumo;

import jp.co.cymevan.library.GlCanvas;

public final class MotionDebug {
    /**
     * mode through imageDraw are assigned only in copyFrom and printed by drawDebug; begin does
     * not set them.
     */
    int mode;
    int layer;
    int blend;
    int timer;
    int drawType;
    int imageType;
    int imageDraw;

    final CutscenePlayer owner;
    /**
     * Holds the channels x, y, scaleX, scaleY, alpha, red, green, blue and rotation that isAtStep
     * indexes 0 to 8.
     */
    TransformTrack params;

    public boolean active;

    public MotionDebug(CutscenePlayer player) {
        owner = player;
        params = new TransformTrack(owner);
        active = false;
    }

    // Formatting

    private static String dumpMotion(Motion m) {
        // Fields in order value, origin, target, velocity, step, minStep, maxStep, mode and done,
        // each after its short label.
        String temp = ("/no:" + m.value);
        temp += ("/ol:" + m.origin);
        temp += ("/ta:" + m.target);
        temp += ("/ac:" + m.velocity);
        temp += ("/ve:" + m.step);
        temp += ("/mi:" + m.minStep);
        temp += ("/ma:" + m.maxStep);
        temp += ("/ca:" + m.mode);
        temp += ("/en:" + m.done);
        return temp;
    }

    // Start

    private void begin(int mode, int layer, int drawType, boolean init) {
        // active gates isAtStep, so channels read as unfinished until begin() has run.
        active = true;
        // Without init the track keeps its current channel state, which copyFrom relies on after
        // copying.
        if (init) {
            params.reset();
        }
        // The parameters shadow the fields of the same name, so their values go only to
        // loadFrames.
        params.loadFrames(mode, layer, drawType);
    }

    // Whether the given channel has finished; always false while inactive
    static boolean isAtStep(MotionDebug debug, int index) {
        boolean done;
        // Indexes 0 to 8 follow the TransformTrack channel order; any other index gives false.
        switch (index) {
            case 0:
                done = debug.params.x.done;
                break;
            case 1:
                done = debug.params.y.done;
                break;
            case 2:
                done = debug.params.scaleX.done;
                break;
            case 3:
                done = debug.params.scaleY.done;
                break;
            case 4:
                done = debug.params.alpha.done;
                break;
            case 5:
                done = debug.params.red.done;
                break;
            case 6:
                done = debug.params.green.done;
                break;
            case 7:
                done = debug.params.blue.done;
                break;
            case 8:
                done = debug.params.rotation.done;
                break;
            default:
                done = false;
                break;
        }
        return debug.active ? done : false;
    }

    public final void start(int mode, int layer, int drawType) {
        // Always resets the track before loading frames.
        begin(mode, layer, drawType, true);
    }

    // Debug Output

    public final void drawDebug(GameScreen p, int yBase, int zIndex) {
        GlCanvas g = p.painter;

        String buffer;

        buffer = ("/ind:" + zIndex);
        buffer += ("/ms:" + mode);
        buffer += ("/ly:" + layer);
        buffer += ("/bl:" + blend);
        buffer += ("/ti:" + timer);
        buffer += ("/drT:" + drawType);
        buffer += ("/imT:" + imageType);
        buffer += ("/imD:" + imageDraw);
        // Header row at yBase; each channel follows 20 pixels lower, so the block spans yBase to
        // yBase + 180.
        g.drawText("" + buffer, 10.0f, yBase + 0, 0);

        buffer = ("pX" + dumpMotion(params.x));
        g.drawText(buffer, 10.0f, yBase + 20, 0);

        buffer = ("pY" + dumpMotion(params.y));
        g.drawText(buffer, 10.0f, yBase + 40, 0);

        buffer = ("sW" + dumpMotion(params.scaleX));
        g.drawText(buffer, 10.0f, yBase + 60, 0);

        buffer = ("sH" + dumpMotion(params.scaleY));
        g.drawText(buffer, 10.0f, yBase + 80, 0);

        buffer = ("al" + dumpMotion(params.alpha));
        g.drawText(buffer, 10.0f, yBase + 100, 0);

        buffer = ("cR" + dumpMotion(params.red));
        g.drawText(buffer, 10.0f, yBase + 120, 0);

        buffer = ("cG" + dumpMotion(params.green));
        g.drawText(buffer, 10.0f, yBase + 140, 0);

        buffer = ("cB" + dumpMotion(params.blue));
        g.drawText(buffer, 10.0f, yBase + 160, 0);

        buffer = ("ro" + dumpMotion(params.rotation));
        g.drawText(buffer, 10.0f, yBase + 180, 0);
    }

    // High-level

    public final void copyFrom(MotionDebug source, int maxFrames) {
        // Channels are copied before begin so the non-resetting begin builds on them; maxFrames is
        // passed as begin's mode, with layer and drawType 0.
        params.copyFrom(source.params);
        begin(maxFrames, 0, 0, false);
        // Display fields are taken from the source after begin, which leaves them alone.
        mode = source.mode;
        layer = source.layer;
        blend = source.blend;
        timer = source.timer;
        drawType = source.drawType;
        imageType = source.imageType;
        imageDraw = source.imageDraw;
    }
}

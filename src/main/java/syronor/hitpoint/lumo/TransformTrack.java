package syronor.hitpoint.lumo;

/**
 * Bundles nine {@link Motion} channels (position, scales, alpha, tint and
 * rotation) for a single animated object.
 *
 * <p>{@link #loadFrames(int, int, int)} reads its keyframe rows from the
 * {@link #Param0} array and adds the given offsets to the X/Y channels.
 */

public final class TransformTrack implements ParamTable {
        final CutscenePlayer owner;
    public Motion x;
    public Motion y;
    public Motion scaleX;
    public Motion scaleY;
    public Motion alpha;
    public Motion red;
    public Motion green;
    public Motion blue;
    public Motion rotation;

    public TransformTrack(CutscenePlayer owner) {
        this.owner = owner;
        this.x = new Motion(this.owner);
        this.y = new Motion(this.owner);
        this.scaleX = new Motion(this.owner);
        this.scaleY = new Motion(this.owner);
        this.alpha = new Motion(this.owner);
        this.red = new Motion(this.owner);
        this.green = new Motion(this.owner);
        this.blue = new Motion(this.owner);
        this.rotation = new Motion(this.owner);
        // Initialize scale_x, scale_y to 1.0, position to 0
        reset();
    }

    /**
     * Scales, alpha and the color channels start at 1; position and rotation start at 0. The step
     * limits for x, y and rotation are set again because loadFrames overwrites them.
     */
    public final void reset() {
        this.x.reset(0);
        this.x.setMaxStep(10000);
        this.y.reset(0);
        this.y.setMaxStep(10000);
        this.scaleX.reset(1);
        this.scaleY.reset(1);
        this.alpha.reset(1);
        this.red.reset(1);
        this.green.reset(1);
        this.blue.reset(1);
        this.rotation.reset(0);
        this.rotation.setMaxStep(360.0f);
    }

    // Loads the keyframe rows of one table entry, then offsets the X/Y channels
    public final void loadFrames(int index, int x, int y) {
        float[][] frames = Param0[index];
        // Column 0 of each row picks the channel (0 to 8), and rows with any other channel value
        // are skipped. Columns 1 to 7 are mode, start value (also stored as origin), target,
        // velocity, step, minStep and maxStep.
        for (int i = 0; i < frames.length; i++) {
            int type = (int) frames[i][0];
            Motion target = null;
            switch (type) {
                case 0:
                    target = this.x;
                    break;
                case 1:
                    target = this.y;
                    break;
                case 2:
                    target = this.scaleX;
                    break;
                case 3:
                    target = this.scaleY;
                    break;
                case 4:
                    target = this.alpha;
                    break;
                case 5:
                    target = this.red;
                    break;
                case 6:
                    target = this.green;
                    break;
                case 7:
                    target = this.blue;
                    break;
                case 8:
                    target = this.rotation;
                    break;
            }
            if (target != null) {
                target.mode = (int) frames[i][1];
                target.value = 0 + frames[i][2];
                target.origin = 0 + frames[i][2];
                target.target = frames[i][3];
                target.velocity = frames[i][4];
                target.step = frames[i][5];
                target.minStep = frames[i][6];
                target.maxStep = frames[i][7];
            }
        }
        // The offsets are applied after the keyframes are loaded, so the values from the table
        // become relative to (x, y).
        this.x.shift(x);
        this.y.shift(y);
    }

    // Copies every channel from another track
    public final void copyFrom(TransformTrack other) {
        this.x.copyFrom(other.x);
        this.y.copyFrom(other.y);
        this.scaleX.copyFrom(other.scaleX);
        this.scaleY.copyFrom(other.scaleY);
        this.alpha.copyFrom(other.alpha);
        this.red.copyFrom(other.red);
        this.green.copyFrom(other.green);
        this.blue.copyFrom(other.blue);
        this.rotation.copyFrom(other.rotation);
    }

    // Advances all nine channels by one update each
    public final void update() {
        this.x.update();
        this.y.update();
        this.scaleX.update();
        this.scaleY.update();
        this.alpha.update();
        this.red.update();
        this.green.update();
        this.blue.update();
        this.rotation.update();
    }
}

/*
 * One animated float channel that a caller advances by calling update once per tick until it
 * returns true. value moves toward target by a mode-specific rule: quarter-distance easing, a
 * clamped stepped approach, or free drift bounded by a band around target. After every mode,
 * velocity is added to step, so velocity acts as step's acceleration. reset or copyFrom prepares a
 * channel, and shift moves it without changing its offsets.
 */
package syronor.hitpoint.lumo;

public final class Motion
{
    public float value;
    public float origin;
    public float target;
    public float velocity;
    /**
     * Amount added to or taken from value per update in modes 1 to 4; grows by velocity each tick.
     */
    public float step;
    /**
     * In modes 1 and 2 the lower clamp for step; in modes 3 and 4 the lower edge of the band of
     * value minus target that ends the motion.
     */
    public float minStep;
    public float maxStep;
    /**
     * 0 and any value outside 1 to 5 ease, 1 to 4 follow update's rules, and 5 holds value still.
     */
    public int mode;
    public boolean done;

    final CutscenePlayer owner;

    // Constructor
    public Motion(CutscenePlayer player)
    {
        owner = player;
    }

    // Utility
    private static float abs(float v)
    {
        return v < 0 ? -v : v;
    }

    // High-level
    public final void reset(float v)
    {
        value = v;
        origin = v;
        target = v;
        velocity = 0;
        step = 0;
        minStep = 0;
        // maxStep 1 means a reset channel in mode 1 or 2 moves at most one unit per update.
        maxStep = 1.0f;
        mode = 0;
        done = false;
    }

    public final void copyFrom(Motion other)
    {
        value = other.value;
        origin = other.origin;
        target = other.target;
        velocity = other.velocity;
        step = other.step;
        minStep = other.minStep;
        maxStep = other.maxStep;
        mode = other.mode;
        // done is cleared rather than copied, so the copy reports completion only after its own
        // update.
        done = false;
    }

    public final boolean update()
    {
        done = false;
        switch (mode)
        {
            default:
                // Ease towards the target by a quarter of the remaining distance
                value = (value * 3.0f + target) / 4.0f;
                // E.g. 0 toward 8 goes 2, 3.5, 4.625 and so on; once within 0.1 it snaps to target
                // so it can finish.
                if(-0.1f <= (value - target) && (value - target) <= 0.1f)
                {
                    value = target;
                    done = true;
                }
                break;
            case 1:
            case 2:
                // Clamps step into [minStep, maxStep] before moving, then moves by step toward
                // target without overshooting; mode 1 is done on reaching target, mode 2 when
                // step reaches a limit.
                if(step <= minStep)
                {
                    step = minStep;
                    if(mode == 2) {
                        done = true;
                    }
                }

                if(step >= maxStep)
                {
                    step = maxStep;
                    if(mode == 2) {
                        done = true;
                    }
                }

                if(value <= target)
                {
                    value += step;
                    if(value >= target)
                    {
                        value = target;
                        if(mode == 1) {
                            done = true;
                        }
                    }
                }
                else
                {
                    value -= step;
                    if(value <= target)
                    {
                        value = target;
                        if(mode == 1) {
                            done = true;
                        }
                    }
                }
                break;
            case 3:
                value += step;
                // Mode 3 never steers: with minStep -5 and maxStep 5 it drifts until value minus
                // target reaches -5 or 5.
                if((value - target) <= minStep || maxStep <= (value - target)) {
                    done = true;
                }
                break;
            case 4:
                value += step;
                if((value - target) <= minStep || maxStep <= (value - target))
                {
                    // On leaving the band, step is halved and velocity points back toward
                    // target, so the value swings back into the band.
                    step /= 2.0f;
                    if((value - target) < 0) {
                        velocity = abs(velocity);
                    }
                    if((value - target) > 0) {
                        velocity = -abs(velocity);
                    }
                    done = true;
                }
                break;
            case 5:
                break;
        }
        // Runs for every mode, including 5 and after clamping, so in modes 1 and 2 the grown step
        // is clamped only on the next update.
        step += velocity;
        return done;
    }

    public final void shift(float delta)
    {
        value += delta;
        origin += delta;
        // All three move together, so the offsets between value, origin and target are kept.
        target += delta;
    }

    public final void setMaxStep(float max)
    {
        // Also zeroes the lower clamp, so steps in modes 1 and 2 stay within [0, max].
        minStep = 0.0f;
        maxStep = max;
    }
}

/*
 * Holds four short edge values, all starting at 0, with no behavior.
 */
package syronor.hitpoint.lumo;

/**
 * Four short values.
 */
public final class ShortRect {
    public short left;
    public short top;
    public short right;
    public short bottom;

    public ShortRect() {
        left = 0;
        top= 0;
        right = 0;
        bottom = 0;
    }
}

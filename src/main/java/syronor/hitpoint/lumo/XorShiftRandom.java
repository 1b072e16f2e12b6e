/*
 * Generates pseudo-random ints with a four-word xorshift step. seed must fill the state before
 * nextInt is used, and nextRange scales each draw by limit.
 */
package syronor.hitpoint.lumo;

/**
 * Xorshift128 random generator.
 */
public final class XorShiftRandom {
    public int stateA, stateB, stateC, stateD;
    public int savedA, savedB, savedC, savedD;
    final GachaScene owner;

    XorShiftRandom(GachaScene scene) {
        this.owner = scene;
    }

    private static int mix(int prev, int step) {
        return 1546033509 * (prev ^ (prev >>> 14)) + step + 1;
    }

    public final void seed(long val) {
        // A seed of 0 is replaced by 1 before mixing.
        stateA = (int) (val == 0L ? 1L : val);
        stateA = mix(stateA, 0);
        stateB = mix(stateA, 1);
        stateC = mix(stateB, 2);
        stateD = mix(stateC, 3);
        final int mask = 0x1EEEEEEE;
        // ORing with a nonzero mask guarantees that no state word is zero.
        stateA = stateA | mask;
        stateB = stateB | mask;
        stateC = stateC | mask;
        stateD = stateD | mask;
    }

    public final int nextInt() {
        // xorshift128 step
        int a = stateA, d = stateD;
        a = a ^ (a << 11);
        stateA = stateB;
        stateB = stateC;
        stateC = stateD;
        stateD = d ^ (d >>> 19) ^ a ^ (a >>> 8);
        return stateD;
    }

    /**
     * Next value scaled to limit, made non-negative.
     */
    public final int nextRange(int limit) {
        // Scales the signed draw by limit and divides by 2147483647, so small positive limits give
        // a result from 0 to limit.
        return Math.abs((int) (((long) nextInt() * limit) / 2147483647L));
    }

    // Copies the current state into the saved fields.
    public final void saveState() {
        savedA = stateA; savedB = stateB; savedC = stateC; savedD = stateD;
    }
}

/*
 * Plain status data whose constructor starts hp, maxHp and every entry of the three six-slot
 * arrays at 100, rate at 50, and level, gold, status and turn at 0.
 */
package syronor.hitpoint.lumo;

public final class StatusValues {
    public int[] hpValues;     // [0..5]
    public int[] mpValues;     // [0..5]
    public int[] maxValues;    // [0..5]
    public int maxHp;
    public int level;
    public int gold;
    public int rate;
    public int status;
    public int turn;
    public int hp;

    public StatusValues() {
        hpValues = new int[6];
        mpValues = new int[6];
        maxValues = new int[6];
        level = 0;
        hp = 100;
        maxHp = 100;
        gold = 0;
        rate = 50;
        status = 0;
        turn = 0;
        for (int i = 0; i < 6; i++) {
            hpValues[i] = 100;
            mpValues[i] = 100;
            maxValues[i] = 100;
        }
    }
}

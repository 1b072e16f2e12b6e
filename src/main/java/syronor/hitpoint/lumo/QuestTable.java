/*
 * Holds fixed tables of 1000 rows: one name, 18 ints and 4 shorts per row, plus five pairs of
 * status labels and group counts. The constructor allocates all rows and zeroes the short table.
 */
package syronor.hitpoint.lumo;

import java.lang.reflect.Array;

public final class QuestTable {

    public String[][] names;
    public int[][] statTable;
    public short[][] shortTable;
    public int rowCursor;
    public int[] statusCounts;
    public String[][] statusLabels;

    public QuestTable() {
        // Array.newInstance with both sizes allocates every row, so no row is null.
        this.names = (String[][]) Array.newInstance(String.class, new int[]{1000, 1});
        this.statTable = (int[][]) Array.newInstance(Integer.TYPE, new int[]{1000, 18});
        this.shortTable = (short[][]) Array.newInstance(Short.TYPE, new int[]{1000, 4});
        this.statusCounts = new int[]{2, 5, 4};
        this.statusLabels = new String[][]{{"依頼発生", "依頼発生"}, {"進行中", "進行中"}, {"達成報告", "達成"}, {"解決済み", "解決済み"}, {"請け負う", "解決済み"}};
        clearShortTable();

    }

    /**
     * Also resets rowCursor, so the table and its cursor restart together.
     */
    public final void clearShortTable() {
        for (int i = 0; i < 1000; i++) {
            for (int j = 0; j < 4; j++) {
                this.shortTable[i][j] = 0;
            }
        }
        this.rowCursor = 0;
    }

    /**
     * For each party slot with a non-negative member id, checks HUD flag ids 2400 to 3399.
     */
    public final void refreshFlags(GameScreen game) {
        for (int i = 0; i < game.battle.memberCount; i++) {
            if (game.battle.memberIds[i] >= 0) {
                for (int j = 0; j < 1000; j++) {
                    if (game.hud.isFlagSet(j + 2400)) {
                        int[][] table = this.statTable;
                    }
                }
            }
        }
    }
}

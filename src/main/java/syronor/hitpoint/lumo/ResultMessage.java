package syronor.hitpoint.lumo;

/**
 * Defeat result with enemy history.
 *
 * <p>Tracks which enemies the player has defeated (up to 100) and
 * builds the share message for a defeated boss.
 */
public final class ResultMessage {

    public int[] enemyIds;  // [100] defeated enemy IDs
    public String ownerTitle;
    public String ownerName;

    ResultMessage() {
        enemyIds = new int[100];
        ownerTitle = "";
        ownerName = "";
    }

    /** Builds the boss defeat message listing the visible party members. */
    public static String buildDefeatMessage(GameScreen screen) {
        // Language 0 takes the Japanese branch; any other value gives English.
        int LANG_JA = 0;

        String defeatMessage = "";
        // The current target index picks a table row, whose column 11 picks the stage used for the
        // boss name.
        int targetIndex = screen.counters2[73];
        int stage = screen.questTable.statTable[targetIndex][11];
        String nameIndex = screen.enemyNames[screen.enemyGroups[stage][0][1]][0];

        if (screen.language == LANG_JA) {
            String key = "";
            for (int i = 0; i < 4; i++) {
                if (screen.characters[i].visible) {
                    // The separator depends on i and not on how many members were written. If slot
                    // 0 is hidden, the text begins with a separator.
                    if (i > 0) {
                        key += "、";
                    }
                    key += "Lv";
                    key += screen.characters[i].levelValue;
                    key += ":";
                    key += screen.characters[i].getNameOf(screen);
                }
            }
            // The party list comes before the boss name in Japanese, and after it in English.
            String str = "で";
            key = key + str;
            key += "ボス";
            key += "『";
            key += nameIndex;
            str = "』";
            key += str;
            str = "を倒したよ！";
            key += str;
            defeatMessage = key;
        } else {
            defeatMessage += "Defeated ";
            defeatMessage += nameIndex;
            String empty = " with ";
            defeatMessage += empty;
            for (int i = 0; i < 4; i++) {
                if (screen.characters[i].visible) {
                    if (i > 0) {
                        defeatMessage += ", ";
                    }
                    defeatMessage += "LEV";
                    defeatMessage += screen.characters[i].levelValue;
                    defeatMessage += ":";
                    defeatMessage += screen.characters[i].getNameOf(screen);
                }
            }
            defeatMessage += "!";
        }
        return defeatMessage;
    }

    public void clear() {
        for (int i = 0; i < enemyIds.length; i++) {
            // -1 marks an empty entry, so clear() must run before containsEnemy is used.
            enemyIds[i] = -1;
        }
    }

    /** True if the current target enemy is already recorded. */
    public boolean containsEnemy(GameScreen screen) {
        boolean found = false;
        int targetIndex = screen.counters2[73];
        for (int i = 0; i < enemyIds.length; i++) {
            if (enemyIds[i] == targetIndex) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Builds the defeat message and shows it as a share dialog.
     *
     * @param screen GameScreen instance
     */
    public void showDefeatMessage(GameScreen screen) {
        String str = ownerTitle;
        String ownerTitle2 = ownerName;
        String defeatText = buildDefeatMessage(screen);
        String defeatTitle = str;
        screen.shareOnTwitter(defeatText, defeatTitle, ownerTitle2);
    }
}

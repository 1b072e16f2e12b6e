/*
 * Entry values for the battle menu that other screens read and write; setPhase only stores the
 * phase.
 */
package syronor.hitpoint.lumo;

/**
 * Entry into the battle menu (screen 9): which menu opened it and its phase.
 */
public final class BattleLogic {
    public int menuMode;        // 0: from an event, 2: from the field menu (SceneSwitcher)
    public int entryType;       // 1 or 2, as menuMode
    public int phase;

    public void setPhase(int phase) {
        this.phase = phase;
    }
}

/*
 * Drives a pending scene change on GameScreen through an integer state. setState records the state
 * and runs its immediate effect. States 1 and 7 remember the current screen and open screen 9 with
 * battle logic set up, and a later applyPending restores that screen. applyPending acts only while
 * state is above zero and always clears it.
 */
package syronor.hitpoint.lumo;

public final class SceneSwitcher
{

    private GameScreen activity;
    public int state;
    public int counter;
    public int savedScene;

    public SceneSwitcher(GameScreen activity)
    {
        this.activity = activity;
        state = 0;
    }

    public final void applyPending()
    {
        if (state > 0)
        {
            // Copies the config store's slot into the HUD and flags that slot's event; any state
            // above 0 does this, not just 1 and 7.
            this.activity.hud.currentSlot = this.activity.configStore.currentSlot;
            this.activity.hud.eventActive[this.activity.hud.currentSlot] = true;

            switch (state) {
                case 1:
                case 7:
                    this.activity.changeScreen(savedScene);
                    break;
            }
            state = 0;
        }
    }

    public final void setState(int m)
    {
        state = m;
        switch (m)
        {
            case 1:
                // Saved before changeScreen so applyPending can return here.
                savedScene = this.activity.currentScreen;
                this.activity.changeScreen(9);
                this.activity.battleLogic.menuMode = 0;
                this.activity.battleLogic.setPhase(8);
                this.activity.battleLogic.entryType = 1;
                this.activity.resetSlotStates();
                break;

            case 2:
                this.activity.setConfig(16, (byte) 0);
                break;

            case 3:
                this.activity.setConfig(16, (byte) 0);
                break;

            case 4:
                this.activity.titleScreen.changeState(10);
                break;

            case 5:
                // State 5 is applied at once: slot copy, no screen change, state back to 0.
                this.applyPending();
                break;

            case 7:
                savedScene = this.activity.currentScreen;
                this.activity.changeScreen(9);
                // Same as state 1 except menu mode 2 and entry type 2.
                this.activity.battleLogic.menuMode = 2;
                this.activity.battleLogic.setPhase(8);
                this.activity.battleLogic.entryType = 2;
                this.activity.resetSlotStates();
                break;
        }
    }
}

package syronor.hitpoint.lumo;

/**
 * Title screen state (10 = back at the title menu, SceneSwitcher state 4).
 */
public final class TitleScreen {
    public int state;

    public void changeState(int state) {
        this.state = state;
    }
}

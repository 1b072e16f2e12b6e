/*
 * update must be called every frame. It returns false at once unless state is 10. Otherwise it
 * builds the menu if needed, handles scrolling and taps, and returns true.
 */
package syronor.hitpoint.lumo;

/**
 * Title screen state (10 = back at the title menu, SceneSwitcher state 4). While it is 10 the frame
 * loop updates and draws the title menu in place of the town scene.
 */
public final class TitleScreen {
    public int state;
    public SelectableListMenu menu;     // the title menu, built on its first frame

    public void changeState(int state) {
        this.state = state;
    }

    // The title menu: a tap on a row (or the enter key on the selected one) closes it and opens
    // that row's scene. false while the menu is not open
    public boolean update(GameScreen game) {
        if (state != 10) {
            return false;
        }
        if (menu == null) {
            menu = game.buildTitleMenu();
        }
        menu.updateScroll(game.drawer);
        if (menu.findTouchedItem(game.drawer) >= 0) {
            int scene = menu.getSelectedValue();
            // On a pick, the menu is cleared and dropped and state goes to 0. The next frame
            // therefore returns false, a later visit builds a fresh menu, and setMapIndex gets the
            // picked row's value.
            menu.clearData();
            menu = null;
            state = 0;
            game.setMapIndex(scene);
        }
        return true;
    }
}

package syronor.hitpoint.lumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CharacterMenuTest {
    // Two members join (as the story's join event does) with the class souls 0 and 1 of three owned;
    // the menu has no building at home and opens by the scene table's index.
    static GameHost openMenu() throws Exception {
        GameHost host = new GameHost();
        GameScreen game = host.game;
        host.step(0);
        game.unlockPairs(new int[][] { { 0, 0 }, { 0, 1 }, { 0, 2 } }, 3);
        for (int m = 0; m < 2; m++) {
            game.characters[m].setup(game, m, 0);
            game.characters[m].raceId = m;
            game.addCharacter(m);
        }
        game.updateCharacterStates();
        game.setMapIndex(9);
        host.waitFrames(10);
        return host;
    }

    static SelectableListMenu list(GameHost host, int k) throws Exception {
        Field f = CharacterMenuScene.class.getDeclaredField("menus");
        f.setAccessible(true);
        return ((SelectableListMenu[]) f.get(host.game.infoMenu))[k];
    }

    // Party card k: two per column, 380 across and 264 down from 20, 30
    static void tapCard(GameHost host, int k) {
        host.tap(k / 2 * 380 + 20 + 190, k % 2 * 264 + 30 + 132);
    }

    @Test
    public void partyCardsOpenEachMembersStatusSheet() throws Exception {
        GameHost host = openMenu();
        try {
            CharacterMenuScene menu = host.game.infoMenu;
            assertEquals(0, menu.currentState);
            for (int m = 1; m >= 0; m--) {
                tapCard(host, m);
                assertEquals(5, menu.currentState);
                assertEquals(m, menu.selectedMember);
                host.step(3);                     // the sheet draws (what a frame throws fails here)
                host.tap(menu.controlButtons[4]);   // back to the cards
                assertEquals(0, menu.currentState);
                host.waitFrames(5);
            }
            tapCard(host, 2);                     // no member has joined there
            assertEquals(0, menu.currentState);
        } finally {
            host.close();
        }
    }
}

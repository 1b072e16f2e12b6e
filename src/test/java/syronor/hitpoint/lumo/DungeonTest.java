package syronor.hitpoint.lumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DungeonTest {
    // No code path opens the dungeon (no home slot calls setMapIndex(1)): it opens by the scene
    // table's index.
    private static GameHost openDungeon() throws Exception {
        GameHost host = new GameHost();
        host.step(0);
        host.game.setMapIndex(1);
        host.waitFrames(10);
        return host;
    }

    private static Object field(DungeonScene d, String name) throws Exception {
        java.lang.reflect.Field f = DungeonScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(d);
    }

    // The scene's four lists: 0 story dungeons, 1 event dungeons, 2 and 3 their quests
    private static SelectableListMenu list(DungeonScene d, int k) throws Exception {
        return ((SelectableListMenu[]) field(d, "menus"))[k];
    }

    private static ActorSprite tab(DungeonScene d, int k) throws Exception {
        return ((ActorSprite[]) field(d, "tabButtons"))[k];
    }

    private static int[] values(SelectableListMenu m) {
        int[] v = new int[m.rowCount * m.columns];
        for (int i = 0; i < v.length; i++) {
            v[i] = m.getValue(i, 0);
        }
        return v;
    }

    @Test
    public void tabsDungeonsAndQuestListsShowOnlyOpenQuests() throws Exception {
        GameHost host = openDungeon();
        try {
            GameScreen game = host.game;
            DungeonScene d = game.listMenu;
            assertEquals(0, d.currentState);
            assertEquals(0, d.selectedTier);
            host.step(2);
            // Story: only dungeon 0 has an open quest (quest 0; quest 1 waits for it)
            assertEquals("[0]", java.util.Arrays.toString(values(list(d, 0))));
            host.tap(tab(d, 1));
            assertEquals(1, d.selectedTier);
            assertEquals("[1, 0]", java.util.Arrays.toString(values(list(d, 1))));
            host.tap(list(d, 1), 0);                    // event dungeon 1: its quest list
            assertEquals(1, d.currentState);
            host.step(2);                               // its frames draw without a fault
            assertEquals(1, d.selectedDungeon);
            assertEquals("[4]", java.util.Arrays.toString(values(list(d, 3))));
            host.tap(list(d, 3), 0);
            assertEquals(2, d.currentState);
            assertEquals(4, d.selectedQuest);
            assertEquals(1, d.selectedArea);
            assertNotNull(game.actors[11]);             // the boss shown on the details
            host.step(2);
            host.tap(game.animFrames[7]);               // the bonus details
            assertEquals(4, d.currentState);
            host.step(2);
            host.tap(game.animFrames[4]);
            assertEquals(2, d.currentState);
            host.tap(game.animFrames[4]);               // back to the quest list
            assertEquals(1, d.currentState);
            host.key(android.view.KeyEvent.KEYCODE_BACK);
            host.waitFrames(5);
            assertEquals(0, d.currentState);

            // Quest 0 cleared: quest 1 opens beside it, new, in the story dungeon 0
            game.clearQuest(0, false);
            host.tap(tab(d, 0));
            assertEquals(0, d.selectedTier);
            host.tap(list(d, 0), 0);
            assertEquals(1, d.currentState);
            assertEquals("[0, 1]", java.util.Arrays.toString(values(list(d, 2))));
            assertTrue(game.isQuestCleared(0));
            assertTrue(game.isQuestNew(1));
            host.tap(list(d, 2), 1);
            assertEquals(2, d.currentState);
            assertEquals(1, d.selectedQuest);
        } finally {
            host.close();
        }
    }
}

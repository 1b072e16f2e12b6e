/*
 * Builds facilities through the development scene opened from home slot 3, using real taps on its
 * list and its confirm step, and checks what each build takes and gives. develop finds the list
 * row offering a given encounter record, taps it to reach state 10, then taps animFrames[2].
 * recordOf maps a category and level to the record's index in encounters. Tests supply money,
 * materials or points to match a record's price and check the new level, what is left and the
 * added soul capacity.
 */
package syronor.hitpoint.lumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevelopmentTest {
    /**
     * The list sits in a private field, so it is read by reflection; element 0 of menus is the
     * list of development records.
     */
    private static SelectableListMenu list(ExpansionScene scene) throws Exception {
        Field f = ExpansionScene.class.getDeclaredField("menus");
        f.setAccessible(true);
        return ((SelectableListMenu[]) f.get(scene))[0];
    }

    // Home, then development (home slot 3); taps the list row of development record `record`.
    private static void develop(GameHost host, int record) throws Exception {
        ExpansionScene scene = host.game.developmentMenu;
        int row = -1;
        // There is no break, so if a record appeared on two rows the later row would be tapped.
        for (int k = 0; k < scene.itemIndices.length; k++) {
            if (scene.itemIndices[k] == record) {
                row = k;
            }
        }
        assertTrue("record " + record + " is offered", row >= 0);
        host.tap(list(scene), row);
        // The row tap must bring the scene to state 10 before animFrames[2] is tapped.
        assertEquals(10, scene.currentState);
        host.tap(host.game.animFrames[2]);
    }

    private static int recordOf(GameScreen game, int category, int level) {
        for (int i = 0; i < game.encounters.length; i++) {
            if (game.encounters[i].category == category && game.encounters[i].index == level) {
                return i;
            }
        }
        return -1;
    }

    private static GameHost openDevelopment() throws Exception {
        GameHost host = new GameHost();
        host.waitFrames(2);
        HomeTest.tapSlot(host, 3);
        assertSame(host.game.developmentMenu, host.game.currentScene);
        return host;
    }

    @Test
    public void buildTheWeaponShopPayingMoneyAndMaterials() throws Exception {
        GameHost host = openDevelopment();
        try {
            GameScreen game = host.game;
            int record = recordOf(game, 0, 1);
            CharacterRecord r = game.encounters[record];
            // The material's stock index comes from slotLevels[0] through toBaseIndex. The test
            // supplies cost + 100 money and slotCounts[0] + 1 of the material, so a build leaves
            // 100 and 1.
            int material = GameScreen.toBaseIndex(r.slotLevels[0]);
            game.counters2[2] = r.cost + 100;
            game.itemStock[material] = (byte) (r.slotCounts[0] + 1);
            develop(host, record);
            assertEquals(1, game.attackCounts[0]);
            assertEquals(100, game.counters2[2]);
            assertEquals(1, game.itemStock[material]);
        } finally {
            host.close();
        }
    }

    @Test
    public void theVaultTakesCrystalsAndHoldsThreeSoulsMore() throws Exception {
        GameHost host = openDevelopment();
        try {
            GameScreen game = host.game;
            int record = recordOf(game, 9, 1);
            int capacity = game.getSlotCapacity();
            // Points are set to exactly the price, so a build leaves 0.
            game.points = game.encounters[record].slotCounts[0];
            develop(host, record);
            assertEquals(1, game.attackCounts[9]);
            assertEquals(0, game.points);
            assertEquals(capacity + 3, game.getSlotCapacity());
        } finally {
            host.close();
        }
    }

    @Test
    public void developingIsRefusedWhenShort() throws Exception {
        GameHost host = openDevelopment();
        try {
            GameScreen game = host.game;
            // Nothing is supplied, so the build is refused: the level stays 0 and the scene stays
            // at state 10.
            develop(host, recordOf(game, 0, 1));
            assertEquals(0, game.attackCounts[0]);
            assertEquals(10, game.developmentMenu.currentState);
        } finally {
            host.close();
        }
    }
}

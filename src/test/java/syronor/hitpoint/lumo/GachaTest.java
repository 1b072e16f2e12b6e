/*
 * Drives the game through a host object in Robolectric, opening the gacha scene, tapping its
 * panels and checking its state, spin count, currency counters and the number of active souls.
 * openGacha seeds the currencies first, then switches scenes and waits for the scene to settle. A
 * save-and-reload test checks that a random stream's state and some records survive a new host.
 * One plain test checks the stepped and swinging modes of a motion channel.
 */
package syronor.hitpoint.lumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GachaTest {
    /**
     * Counts the entries in game.enemies whose active flag is set; the spin tests use this as the
     * number of souls owned.
     */
    static int ownedSouls(GameScreen game) {
        int n = 0;
        for (BattleStats unit : game.enemies) {
            if (unit.active) {
                n++;
            }
        }
        return n;
    }

    // The gacha has no building at home: it opens by the scene table's index.
    private static GameHost openGacha(int kirari, int points) throws Exception {
        GameHost host = new GameHost();
        // counters2[2] holds the kirari balance and points holds the crystals; both are set before
        // the scene opens.
        host.game.counters2[2] = kirari;
        host.game.points = points;
        host.step(0);
        host.game.setMapIndex(7);
        host.waitFrames(10);
        return host;
    }

    @Test
    public void aNormalSpinTakesKirariAndRevealsASoul() throws Exception {
        GameHost host = openGacha(1000, 0);
        try {
            GameScreen game = host.game;
            GachaScene gacha = game.gridMenu;
            int souls = ownedSouls(game);
            host.tap(gacha.panels[0]);
            // The spin is counted, charged and its soul added as soon as the panel is tapped,
            // before the reveal plays.
            assertEquals(1, gacha.spinCount);
            assertEquals(1000 - gacha.crystalCost, game.counters2[2]);
            assertEquals(souls + 1, ownedSouls(game));
            // Up to 60 rounds of ten frames and a tap at 480,320 advance the reveal until state 4,
            // so a stuck reveal fails the test instead of hanging it.
            for (int i = 0; i < 60 && gacha.currentState < 4; i++) {
                host.waitFrames(10);
                host.tap(480, 320);
            }
            assertEquals(4, gacha.currentState);
            host.tap(game.animFrames[10]);       // the first result card: its soul's sheet
            assertEquals(9, gacha.currentState);
        } finally {
            host.close();
        }
    }

    @Test
    public void theRateListOpens() throws Exception {
        GameHost host = openGacha(0, 0);
        try {
            host.tap(host.game.gridMenu.panels[7]);
            assertEquals(7, host.game.gridMenu.currentState);
        } finally {
            host.close();
        }
    }

    @Test
    public void theRandomStateComesBackWithTheSave() throws Exception {
        GameHost host = new GameHost();
        // The four state words of randoms[3] are copied before saving so the reloaded stream can
        // be compared.
        XorShiftRandom r = host.game.gridMenu.randoms[3];
        int[] state = { r.stateA, r.stateB, r.stateC, r.stateD };
        host.game.records[49] = 12;                 // enemies defeated, the museum's enemies, the play time
        host.game.enemyBook[1] = 3;
        host.game.playTimeMillis = 7200000L;
        host.game.saveGame();
        host.close();
        GameHost again = new GameHost();
        try {
            XorShiftRandom s = again.game.gridMenu.randoms[3];
            assertEquals(state[0], s.stateA);
            assertEquals(state[3], s.stateD);
            assertEquals(12, again.game.records[49]);
            assertEquals(3, again.game.enemyBook[1]);
            // 7,200,000 ms is 7,200 s, or two hours.
            assertEquals(2, again.game.getPlayHours());
        } finally {
            again.close();
        }
    }

    @Test
    public void spinsAreRefusedWhenKirariAndCrystalsAreShort() throws Exception {
        GameHost host = openGacha(0, 0);
        try {
            GachaScene gacha = host.game.gridMenu;
            host.tap(gacha.panels[0]);
            host.tap(gacha.panels[2]);
            // With zero kirari and zero crystals, neither panel 0 nor panel 2 leaves state 0 or
            // adds a soul.
            assertEquals(0, gacha.currentState);
            assertEquals(0, ownedSouls(host.game));
        } finally {
            host.close();
        }
    }

    @Test
    public void elevenSpecialSpinsTakeCrystals() throws Exception {
        GameHost host = openGacha(0, 1000);
        try {
            GameScreen game = host.game;
            GachaScene gacha = game.gridMenu;
            host.tap(gacha.panels[3]);
            // Panel 3 opens a confirmation in state 5 instead of spinning; dialog button 0 cancels
            // and button 1 spins.
            assertEquals(5, gacha.currentState);
            host.tap(game.dialogs[1], 0);             // Cancel: nothing spent
            assertEquals(1000, game.points);
            assertEquals(0, ownedSouls(game));
            host.waitFrames(3);
            host.tap(gacha.panels[3]);
            host.tap(game.dialogs[1], 1);             // Spin
            // One charge of crystalCost yields eleven spins and eleven souls.
            assertEquals(11, gacha.spinCount);
            assertEquals(1000 - gacha.crystalCost, game.points);
            assertEquals(11, ownedSouls(game));
        } finally {
            host.close();
        }
    }

    // The cutscene's channels: mode 2 moves by a clamped step and is done when the step reaches
    // its limit; mode 4 swings back into its band after leaving it.
    @Test
    public void steppedAndSwingingChannelsKeepTheirBounds() {
        Motion stepped = new Motion(null);
        stepped.reset(0);
        stepped.mode = 2;
        stepped.target = 100;
        stepped.step = 6;
        stepped.velocity = 1;
        stepped.maxStep = 8;
        // The step grows by velocity each update: 6, then 7 (value 13), then 8 (value 21), which
        // reaches maxStep, so the third update returns true.
        assertFalse(stepped.update());
        assertEquals(6f, stepped.value, 0f);
        stepped.update();
        assertTrue(stepped.update());
        assertEquals(21f, stepped.value, 0f);

        Motion swinging = new Motion(null);
        swinging.reset(0);
        swinging.mode = 4;
        swinging.step = 4;
        swinging.velocity = 1;
        swinging.minStep = -10;
        swinging.maxStep = 10;
        // This loop has no bound: the test relies on mode 4 reporting done, after which up to 20
        // more updates must bring the value back below 10.
        while (!swinging.update()) {
        }
        for (int i = 0; i < 20 && swinging.value >= 10; i++) {
            swinging.update();
        }
        assertTrue(swinging.value < 10);
    }
}

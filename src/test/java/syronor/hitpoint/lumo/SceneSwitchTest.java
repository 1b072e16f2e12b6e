/*
 * Walks every entry of GameScreen's scene table after index 0. For each one it switches in, steps
 * five frames and checks that the scene is current and running, then switches back to 0 and checks
 * that the scene stopped and the gift box menu is current again.
 */
package syronor.hitpoint.lumo;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneSwitchTest {
    @Test
    public void everyTownSceneStartsRunsAndReturnsHome() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            assertSame(game.giftBoxMenu, game.currentScene);
            // Index 0 is home, so the loop starts at 1.
            for (int n = 1; n < game.scenes.length; n++) {
                final int index = n;
                host.step(0);
                game.setMapIndex(index);
                host.step(5);
                assertSame(game.scenes[index], game.currentScene);
                assertTrue(game.scenes[index].running);
                game.setMapIndex(0);
                host.step(2);
                assertTrue(!game.scenes[index].running);
                assertSame(game.giftBoxMenu, game.currentScene);
            }
        } finally {
            host.close();
        }
    }
}

/*
 * Checks that a fresh GameHost has its painter and drawer set and that the game thread keeps
 * advancing frameCount.
 */
package syronor.hitpoint.lumo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    @Test
    public void startLoadsTheGameAndRunsFrames() throws Exception {
        GameHost host = new GameHost();
        try {
            assertNotNull(host.game.painter);
            assertNotNull(host.game.drawer);
            int frame = host.game.frameCount;
            host.waitFrames(5);
            // The check uses >= because the loop can run past the target before the count is read.
            assertTrue(host.game.frameCount >= frame + 5);
        } finally {
            host.close();
        }
    }
}

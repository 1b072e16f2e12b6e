/*
 * Checks two device hooks on a running game. A battery-change broadcast sent through the activity
 * reaches the game's gauge array within one frame. Pausing the activity controller clears the
 * current background music, and resuming brings it back. Each test closes its GameHost in finally,
 * so the game thread ends even when an assertion fails.
 */
package syronor.hitpoint.lumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Test
    public void aBatteryBroadcastFillsTheGauges() throws Exception {
        GameHost host = new GameHost();
        try {
            // Android reports battery temperature in tenths of a degree, so 315 is expected as 31
            // in gauge 8. Level and scale land unchanged in gauges 2 and 5, and the plug type
            // lands in gauge 3.
            host.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra("level", 57).putExtra("scale", 100).putExtra("temperature", 315)
                    .putExtra("plugged", 2));
            host.waitFrames(1);
            assertEquals(57, host.game.gauges[2]);
            assertEquals(100, host.game.gauges[5]);
            assertEquals(31, host.game.gauges[8]);
            assertEquals(2, host.game.gauges[3]);
        } finally {
            host.close();
        }
    }

    @Test
    public void musicStopsWithTheGameAndComesBackOnResume() throws Exception {
        GameHost host = new GameHost();
        try {
            assertEquals("bgm_00", host.game.soundPlayer.currentBgm);     // home's music
            assertTrue(host.game.soundPlayer.playSeIndex(1) >= 0);          // effects are loaded
            host.controller.pause();
            // With zero frames, waitFrames only drains the main looper's posts. The sleep then
            // gives the game thread time to act on the pause before the music is checked.
            host.waitFrames(0);
            Thread.sleep(400);
            assertNull(host.game.soundPlayer.currentBgm);
            host.controller.resume();
            host.waitFrames(3);
            assertEquals("bgm_00", host.game.soundPlayer.currentBgm);
        } finally {
            host.close();
        }
    }
}

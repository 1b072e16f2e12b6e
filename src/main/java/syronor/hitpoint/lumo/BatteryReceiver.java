/*
 * Copies the fields of a battery-change broadcast into GameScreen.gauges so the game can read them
 * later; any intent whose action is not BATTERY_CHANGED is ignored.
 */
package syronor.hitpoint.lumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BatteryReceiver extends BroadcastReceiver {
    final GameScreen game;

    BatteryReceiver(GameScreen gameScreen) {
        game = gameScreen;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
            // Slots 4 and 7 are never written here, and any missing extra is stored as 0.
            game.gauges[0] = intent.getIntExtra("health", 0);
            game.gauges[1] = intent.getIntExtra("icon-small", 0);
            game.gauges[2] = intent.getIntExtra("level", 0);
            game.gauges[3] = intent.getIntExtra("plugged", 0);
            game.gauges[5] = intent.getIntExtra("scale", 0);
            game.gauges[6] = intent.getIntExtra("status", 0);
            // Integer division truncates, so an extra of 315 is stored as 31.
            game.gauges[8] = intent.getIntExtra("temperature", 0) / 10;
            game.gauges[9] = intent.getIntExtra("voltage", 0);
        }
    }
}

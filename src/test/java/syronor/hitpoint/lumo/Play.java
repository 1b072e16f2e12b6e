package syronor.hitpoint.lumo;

import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import standin.server.GameServer;

// The start: runs the game under Robolectric (its Android host) and takes commands from standard
// input, one a line: tap X Y (design coordinates), key NAME (a KeyEvent name), wait N (frames), quit.
@RunWith(RobolectricTestRunner.class)
public class Play {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Play.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        GameServer server = new GameServer();   // the game's servers, on this machine
        server.start();
        GameHost host = new GameHost();
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("quit")) {
                break;
            } else if (words[0].equals("tap")) {
                host.tap(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            } else if (words[0].equals("key")) {
                host.key(KeyEvent.keyCodeFromString("KEYCODE_" + words[1]));
            } else if (words[0].equals("wait")) {
                host.waitFrames(Integer.parseInt(words[1]));
            } else if (!words[0].isEmpty()) {
                System.out.println("unknown command: " + line);
                continue;
            }
            System.out.println(status(host.game));
        }
        host.close();
        server.stop();
    }

    private static String status(GameScreen game) {
        ScreenState scene = game.currentScene;
        return "scene " + scene.getClass().getSimpleName() + " state " + scene.currentState
                + " money " + game.counters2[2] + " crystals " + game.points
                + " frame " + game.frameCount;
    }
}

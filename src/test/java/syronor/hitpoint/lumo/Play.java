package syronor.hitpoint.lumo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.GameServer;

// The start: runs the game under Robolectric (its Android host) and takes commands from standard
// input, one a line: tap X Y (design coordinates), key NAME (a KeyEvent name), wait N (frames), type TEXT (into the
// dialog's text field, then its positive button), close (the web page's close button), present USER TYPE ID AMOUNT
// TITLE and campaign CODE TYPE ID AMOUNT TITLE (to the server stand-in), quit. It prints the activities the game
// started, then a status line.
@RunWith(RobolectricTestRunner.class)
public class Play {
    public static void main(String[] args) {
        // Running through JUnitCore instead of calling play() directly lets the
        // RobolectricTestRunner build its Android sandbox. Each failure's trace goes to standard
        // error, and the process exits 1 on failure and 0 on success.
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
        GameHost host = new GameHost(false);
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // With a limit of 6, the sixth word keeps its inner spaces, so present user1 1 6 2 Big
            // herbs yields the title Big herbs. A blank line gives one empty word, which matches
            // no branch and goes straight to the status line. A command with too few words throws,
            // ending play() as a failure.
            String[] words = line.trim().split("\\s+", 6);     // a title is the rest of the line
            if (words[0].equals("quit")) {
                break;
            } else if (words[0].equals("tap")) {
                host.tap(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            } else if (words[0].equals("key")) {
                // The name is given without its prefix, so key BACK looks up KEYCODE_BACK.
                host.key(KeyEvent.keyCodeFromString("KEYCODE_" + words[1]));
            } else if (words[0].equals("wait")) {
                host.waitFrames(Integer.parseInt(words[1]));
            } else if (words[0].equals("present")) {
                server.addPresent(words[1], Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]), words[5]);
            } else if (words[0].equals("campaign")) {
                server.addCampaign(words[1], Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]), words[5]);
            } else if (words[0].equals("type")) {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // Only a showing dialog whose custom view is an EditText qualifies; otherwise the
                // command is reported and skipped, and no status line follows it.
                if (dialog == null || !dialog.isShowing() || !(shadowOf(dialog).getView() instanceof EditText)) {
                    System.out.println("no text field on screen");
                    continue;
                }
                ((EditText) shadowOf(dialog).getView()).setText(line.trim().substring(4).trim());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                host.waitFrames(3);
            } else if (words[0].equals("close")) {
                if (host.activity.webShown) {
                    host.activity.webContainer.getChildAt(1).performClick();    // the page's own close button
                    host.game.surfaceCreated(shadowOf(host.game).getFakeSurfaceHolder());   // the surface comes back
                    host.waitFrames(5);
                }
            } else if (!words[0].isEmpty()) {
                System.out.println("unknown command: " + line);
                continue;
            }
            if (host.game.pauseRequested) {     // the game waits behind a screen whose start is posted to the UI thread
                host.idleUntil(() -> shadowOf(host.activity).peekNextStartedActivity() != null);
            }
            // Every recorded start is consumed and printed: its action, or for an explicit intent
            // its component class, plus any data URI. Draining them here keeps the next command
            // from printing them again.
            for (Intent started; (started = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
                System.out.println("activity " + (started.getAction() != null ? started.getAction() : started.getComponent().getClassName())
                        + (started.getData() != null ? " " + started.getDataString() : ""));
            }
            if (host.game.pauseRequested) {
                host.controller.pause().resume();       // the screen it started is not opened: back in the game
                host.waitFrames(3);
            }
            System.out.println(status(host));
        }
        host.close();
        server.stop();
    }

    /**
     * counters2[2] is printed as money and points as crystals. The page part gives the URL the
     * shadow web view last loaded. Example: scene X state 0 money 300 crystals 5 frame 120.
     */
    private static String status(GameHost host) {
        GameScreen game = host.game;
        ScreenState scene = game.currentScene;
        return "scene " + scene.getClass().getSimpleName() + " state " + scene.currentState
                + (game.titleScreen.state == 10 ? " title menu" : "")
                + " money " + game.counters2[2] + " crystals " + game.points
                + " frame " + game.frameCount
                + (host.activity.webShown ? " page shown " + shadowOf(host.activity.webView).getLastLoadedUrl() : "");
    }
}

/*
 * Builds the OS, language and version pairs and starts an HttpRequestTask for a user id, whose
 * reply goes to the callback under request id 3.
 */
package syronor.hitpoint.lumo;

final class UserIdRequest implements Runnable {
    final GameScreen game;
    final GameScreen callback;

    UserIdRequest(GameScreen gameScreen, GameScreen screen) {
        game = gameScreen;
        callback = screen;
    }

    @Override
    public final void run() {
        String[] params = new String[] {
            "debug", "1", "os", "Android",
            "lang", game.flags2[14] == 0 ? "ja" : "en",
            "ver", game.getVersionText()
        };
        // Release builds leave out the debug parameter
        if (!BuildInfo.debugEnabled) {
            // Release builds drop the debug name and value.
            params[0] = null;
            params[1] = null;
        }

        HttpRequestTask task = new HttpRequestTask(callback, 3);
        task.setParams(params);
        task.execute(new String[] { "http://api.appserver.example/app/content/AD00950000/get_userid.php" });
    }
}

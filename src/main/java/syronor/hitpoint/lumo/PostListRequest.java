/*
 * Builds the query pairs for listing posts for a user id and starts an HttpRequestTask whose reply
 * goes to the callback under request id 4. The pairs include the OS, the language taken from
 * flags2[14], and the version text.
 */
package syronor.hitpoint.lumo;

final class PostListRequest implements Runnable {
    final GameScreen game;
    final String userId;
    final GameScreen callback;

    PostListRequest(GameScreen gameScreen, String s, GameScreen screen) {
        game = gameScreen;
        userId = s;
        callback = screen;
    }

    @Override
    public final void run() {
        String[] params = new String[] {
            "debug", "1", "os", "Android",
            "lang", game.flags2[14] == 0 ? "ja" : "en",
            "ver", game.getVersionText(), "u_id", userId
        };
        // Release builds leave out the debug parameter
        if (!BuildInfo.debugEnabled) {
            // Clears the debug pair in release builds.
            params[0] = null;
            params[1] = null;
        }

        HttpRequestTask task = new HttpRequestTask(callback, 4);
        task.setParams(params);
        task.execute(new String[] { "http://api.appserver.example/app/content/AD00950000/get_post_list.php" });
    }
}

/*
 * Sends the package name and language to a caller-supplied url twice. Both requests share one
 * parameter array and the same callback, with request ids 1 and 2.
 */
package syronor.hitpoint.lumo;

final class PackageCheckRequest implements Runnable {
    final GameScreen game;
    final GameScreen callback;
    final String url;

    PackageCheckRequest(GameScreen gameScreen, GameScreen screen, String s) {
        game = gameScreen;
        callback = screen;
        url = s;
    }

    @Override
    public final void run() {
        String[] params = new String[] {
            "debug", "1", "pname", game.activity.getPackageName(),
            "lang", game.flags2[14] == 0 ? "ja" : "en"
        };
        // Release builds leave out the debug parameter
        if (!BuildInfo.debugEnabled) {
            // Drops the debug pair from the array that both requests share.
            params[0] = null;
            params[1] = null;
        }

        HttpRequestTask task1 = new HttpRequestTask(callback, 1);
        task1.setParams(params);
        task1.execute(new String[] { url });
        // Same url and same array as the first request; only the id differs.
        HttpRequestTask task2 = new HttpRequestTask(callback, 2);
        task2.setParams(params);
        task2.execute(new String[] { url });
    }
}

/*
 * Starts one HttpRequestTask for the date endpoint with no query parameters, and the callback
 * screen receives the reply under request id 0.
 */
package syronor.hitpoint.lumo;

final class DateFetchTask implements Runnable {
    final GameScreen game;
    final GameScreen callback;

    DateFetchTask(GameScreen gameScreen, GameScreen screen) {
        game = gameScreen;
        callback = screen;
    }

    @Override
    public final void run() {
        HttpRequestTask task = new HttpRequestTask(callback, 0);
        task.execute(new String[] { "http://api.appserver.example/link/get_date.php" });
    }
}

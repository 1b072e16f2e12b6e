/*
 * Starts a parameterless HttpRequestTask for the test date endpoint; it uses request id 0, the
 * same id as DateFetchTask.
 */
package syronor.hitpoint.lumo;

final class DateTestFetchTask implements Runnable {
    final GameScreen game;
    final GameScreen callback;

    DateTestFetchTask(GameScreen gameScreen, GameScreen screen) {
        game = gameScreen;
        callback = screen;
    }

    @Override
    public final void run() {
        HttpRequestTask task = new HttpRequestTask(callback, 0);
        task.execute(new String[] { "http://api.appserver.example/app/content/AD00950000/get_date_test.php" });
    }
}

/*
 * Builds the name/value query pairs for a campaign-code request and starts an HttpRequestTask
 * whose reply goes to the callback screen under request id 6. The language value follows
 * flags2[14]: 0 gives "ja" and any other value gives "en".
 */
package syronor.hitpoint.lumo;

final class CampaignRequest implements Runnable {
    final GameScreen game;
    final String userId;
    final String campaignCode;
    final GameScreen callback;

    CampaignRequest(GameScreen gameScreen, String s1, String s2, GameScreen screen) {
        game = gameScreen;
        userId = s1;
        campaignCode = s2;
        callback = screen;
    }

    @Override
    public final void run() {
        String[] params = new String[] {
            "debug", "1", "os", "Android",
            "lang", game.flags2[14] == 0 ? "ja" : "en",
            "ver", game.getVersionText(),
            "u_id", userId,
            "c_code", campaignCode
        };
        // Release builds leave out the debug parameter
        if (!BuildInfo.debugEnabled) {
            // Clearing both slots removes the debug name and its value together, and every later
            // pair keeps its position in the array.
            params[0] = null;
            params[1] = null;
        }

        HttpRequestTask task = new HttpRequestTask(callback, 6);
        task.setParams(params);
        task.execute(new String[] { "http://api.appserver.example/app/content/AD00950000/campaign.php" });
    }
}

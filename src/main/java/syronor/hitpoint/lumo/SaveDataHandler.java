/*
 * Connects cloud-backup events to the game state. A login uploads the current save. onSaveData
 * loads a downloaded save unless its version is newer than the one supported here. onRestore
 * resets the game and fills in defaults when no save exists, and cancel only reports.
 */
package syronor.hitpoint.lumo;

import java.util.Locale;
import jp.syronor.backup.BackupListener;
import jp.syronor.backup.CloudBackupHelper;

final class SaveDataHandler implements BackupListener {
    final GameScreen game;

    SaveDataHandler(GameScreen gameScreen) {
        game = gameScreen;
    }

    @Override
    public final void onLoginSuccess() {
        GameScreen.reportM();
        // The current state is serialized and passed, together with game.backup, to the
        // device-change upload.
        byte[] bytes = game.saveToBytes();
        CloudBackupHelper.startDeviceChangeUpload(bytes, game.activity, game.backup);
    }

    @Override
    public final void onSaveData(byte[] data, String savedVersion) {
        GameScreen.reportM();
        String versionInfo = "saveVer:" + savedVersion + ", getSaveDataVer:" + CloudBackupHelper.getSaveVersion(game.activity);
        GameScreen.reportM();
        // Both versions are parsed as decimal ints. This happens outside the try, so non-numeric
        // text throws NumberFormatException to the caller.
        int savedVer = Integer.parseInt(savedVersion);
        int currentVer = Integer.parseInt(CloudBackupHelper.getSaveVersion(game.activity));

        // A save from a newer version cannot be loaded
        if (savedVer > currentVer) {
            game.errorCode = 1;
        } else {
            try {
                game.loadSaveData(data);
                CloudBackupHelper.isLoggedIn(game.activity);
                // The loaded save's language is replaced by the device locale. Only exactly
                // Locale.JAPAN (ja_JP) gives 0; plain "ja" or any other locale gives 1.
                game.flags2[14] = 0;
                Locale locale = Locale.getDefault();
                if (Locale.JAPAN.equals(locale)) {
                    game.flags2[14] = 0;
                } else {
                    game.flags2[14] = 1;
                }
                // language mirrors flags2[14] before saveGame, so the written save holds the
                // locale-based choice.
                game.language = game.flags2[14];
                game.saveGame();
                CloudBackupHelper.commitDownload(game.activity);   // the save is written: the server may end its copy
                game.resetFrameTimer();
            } catch (Exception e) {
                GameScreen.reportO();
                game.errorCode = 1;
            }
        }
    }

    @Override
    public final void onRestore() {
        GameScreen.reportM();
        // The language is kept across resetAllData and restored at the end, so a restore never
        // changes it.
        byte savedLanguage = game.flags2[14];
        game.resetAllData();
        CloudBackupHelper.getState(game.activity);

        // No save yet: fill in the default settings
        if (game.saveVersion == 0) {
            game.saveVersion = 2;
            game.flags2[3] = 40;
            game.flags2[4] = 40;
            game.flags2[5] = 1;
            game.flags2[10] = 100;
            game.flags2[18] = 100;
            game.flags2[31] = 0;
            game.flags2[14] = 0;
            Locale locale = Locale.getDefault();
            if (Locale.JAPAN.equals(locale)) {
                game.flags2[14] = 0;
            } else {
                game.flags2[14] = 1;
            }
            game.flags2[15] = 0;
            game.flags2[12] = 0;
            game.flags2[8] = 1;
            game.flags2[29] = 0;
            game.flags2[30] = 1;
            game.flags2[49] = 1;
            game.newSave = true;
            game.cardCount = 50;
            game.currentPage = 0;
            game.saveGame();
        }

        // flags2[32] is cleared on every restore, whether or not defaults were written.
        game.flags2[32] = 0;
        // This overrides the locale-based default language with the value kept before the reset,
        // and the second saveGame stores that value.
        game.flags2[14] = savedLanguage;
        game.language = game.flags2[14];
        game.saveGame();
    }

    @Override
    public final void onCancel() {
        GameScreen.reportM();
    }
}

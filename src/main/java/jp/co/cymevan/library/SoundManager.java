/*
 * Plays background music and sound effects and drives a per-frame volume fade for the music. Music
 * runs on players[0], an Android MediaPlayer loaded from a resource, an expansion archive or a
 * file. Slots 1 to 4 rotate through one-shot MediaPlayer effects, while indexed effects use a
 * SoundPool that initSe creates and loadSe fills. update is meant to run once per frame: it steps
 * currentVolume toward targetVolume, reapplies the music volume, honours restartPending and clears
 * the per-effect busy flags. pauseAll saves the track and position and releases every player so
 * resumeBgm can continue; setActivity must be called before any resource lookup.
 */
package jp.co.cymevan.library;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import java.io.File;
import java.io.FileInputStream;

//------------------------------------
// Internal class SoundManager
// [音制御] (Soundpool + Mediaplayer ver)
//------------------------------------
public final class SoundManager implements MediaPlayer.OnCompletionListener {
    private Context context;
    private Activity activity;
    private SpriteManager resources;
    private Vibrator vibrator;	// バイブレータ

    /**
     * update restarts the music from position 0 while this is set, and stopBgm clears it.
     */
    public boolean restartPending;	// ＢＧＭ復帰予約
    private int soundCount;		// アプリが使う效果音数
    /**
     * playBgmIfNew and playBgmFade skip the restart when the requested name equals this.
     */
    public String currentBgm = null;	// ＢＧＭ重複切替防止用
    public MediaPlayer players[] = new MediaPlayer[5];	// [0]:ＢＧＭ、[1]～[4]:効果音
    public boolean paused = false;
    /**
     * Despite the name, this picks the effect slot players[bgmIndex + 1] and cycles through 0..3.
     */
    private int bgmIndex;		// 効果音用MediaPlayer配列の指標
    /**
     * Milliseconds, taken from getCurrentPosition in pauseAll.
     */
    private int resumePos = 0;	// 再開位置（CONTINUE用）
    private String resumeBgm = null;		// 休止時にＢＧＭ名称保存
    public boolean useExternal = false;	// 外部ストレージのファイルを使う時にセットする
    /**
     * Percent values 0..100. setBgmVolume combines bgmVolume with currentVolume, and effects use
     * seVolume / 100.
     */
    public int bgmVolume, seVolume;		// 起動中可変
    private int soundIds[];				// SE再生 共通
    private int streamIds[];			// SE再生 識別子
    /**
     * Set to 1 when an index is played and cleared by update, so each index starts at most once
     * per frame.
     */
    private int busy[];					// SE重複禁止
    private SoundPool soundPool;
    private boolean limitOnePlay = true;	// SE単体重複禁止

    // 音楽効果音フェードイン・アウト連動
    public float fadeStep;	// フェード間隔
    public float currentVolume;	// 現在フェード音量値
    public float targetVolume;	// 目標音量値


    // 初期化
    public SoundManager(Context c, SpriteManager r) {
        context = c;
        resources = r;
        bgmIndex = 0;					// 並列管理カウント
        bgmVolume = 100;				// 音量
        seVolume = 100;				// 音量
        fadeStep = 0.0f;				// 変化量
        currentVolume = 100.0f;			// 現在の動作音量
        targetVolume = 100.0f;			// 目標音量
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);	// ＯＳ側のバイブレータを制御する
        restartPending = false;
        useExternal = false;
    }

    //---------------------------------
    //----- BGM --------------------
    //---------------------------------
    // 音楽効果音
    // In  ：名前
    //      再生位置
    private void playBgmIfNew(String name, int resumePos) {
        // The same name is a no-op. Otherwise the old track is released and the fade is reset to
        // full volume before starting at resumePos.
        if (currentBgm == null || !currentBgm.equals(name)) {
            stopBgm();
            fadeVolume(100, 0);
            startBgm(name, resumePos);
        }
    }

    // ＢＧＭ開始
    private void startBgm(String name, int resumePos) {
        try {
            //---- BGM独自ルーチン（Soundpool使えないので）
            int id = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
            // In the archive the entry name is the track name with ".ogg" appended.
            if (id == 0 && resources.expansionFile != null) {
                // アーカイブからの再生
                AssetFileDescriptor afd;
                players[0] = new MediaPlayer();
                afd = resources.expansionFile.getAssetFileDescriptor(name + ".ogg");
                players[0].setAudioStreamType(AudioManager.STREAM_MUSIC);
                players[0].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                players[0].prepare();
            } else if (id == 0) {
                // 直接ファイルから再生する
                String path;
                players[0] = new MediaPlayer();
                // In the file case the name is used as given, under the app's external or internal
                // files directory.
                if (useExternal)
                    path = context.getExternalFilesDir(null).getAbsolutePath() + "/";
                else path = context.getFileStreamPath("").getAbsolutePath() + "/";
                File file = new File(path + name);
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(file);
                    players[0].setDataSource(inputStream.getFD());
                    players[0].prepare();
                } catch (Exception e) {
                } finally {
                    if (inputStream != null) inputStream.close();
                }
            } else {
                // RESOURCEからの再生
                players[0] = MediaPlayer.create(context, id);
            }
            //------------------------------
            setBgmVolume(bgmVolume);
            players[0].seekTo(resumePos);		// CONTINUE時のre-start
            players[0].start();
            players[0].setLooping(true);			// 初回から無限ループ
            // Set only after start succeeds. When any step throws, the outer catch skips this, so
            // the next request with the same name is tried again.
            currentBgm = name;
        } catch (Exception e) {
        }
    }

    // 再開
    protected final void resumeBgm() {
        // Does nothing unless pauseAll saved a name. pauseAll's stopBgm clears currentBgm whenever
        // a player existed, so playBgmIfNew does restart the track.
        if (resumeBgm != null) {
            playBgmIfNew(resumeBgm, resumePos);    // CONTINUE
        }
    }

    // Activityを渡す
    public final void setActivity(Activity m) {
        activity = m;
    }

    // バイブレーションする（m秒）
    public final void vibrate(int m) {
        vibrator.vibrate(m);
    }

    // フェードを設定する（v:目標音量、d:フレーム数、0以下ならフェード無し）
    public final void fadeVolume(int v, int d) {
        // The step is always 100 / d, whatever the distance. For example, 100 to 0 over d = 50
        // moves -2 per update, and 40 to 100 over d = 50 arrives after 30 updates.
        targetVolume = v;						// 目標リセット
        if (d > 0) {
            // フェードイン・アウト
            if (currentVolume > targetVolume) {		// 上から下に動く時
                fadeStep = -100.0f / d;	// フェードアウト
            } else if (currentVolume < targetVolume) {	// 下から上のケース
                fadeStep = 100.0f / d;	// フェードイン
            }
        } else {
            // フェード無し
            currentVolume = v;
            fadeStep = 0.0f;
        }
    }

    // ＢＧＭを鳴らす
    public final void playBgm(String name) {
        // A single space is the stop request rather than a track name.
        if (name.equals(" ")) {
            stopBgm();
        } else {
            playBgmIfNew(name, 0);
        }
    }

    // ＢＧＭフェードイン
    public final void playBgmFade(String name, int frame) {
        // With frame > 0 the volume starts at 0 and rises over frame updates. With frame <= 0 the
        // track plays at the full volume stopBgm reset.
        if (currentBgm == null || !currentBgm.equals(name)) {
            // 以前のBGM停止
            stopBgm();
            if (frame > 0) {
                currentVolume = 0;	// フェードインの場合は０からスタート
                fadeVolume(100, frame);
            }
            if (!name.equals(" ")) startBgm(name, 0);   // 新規のBGM開始
        }
    }

    // ＳＥを読み込む[text:含むファイル名(配列), off:開始指標, _length:含むファイル数]
    public final void loadSe(String[] text, int off, int _length) {
        // Loads indices off through off + _length - 1. It skips indices beyond soundCount and ones
        // already loaded (id >= 0). soundIds is read without a null check, so initSe must come
        // first.
        for (int i = off; i < off + _length; i++) {
            if (i < soundCount && soundIds[i] < 0) {
                int id = activity.getResources().getIdentifier(text[i], "drawable", activity.getPackageName());
                soundIds[i] = soundPool.load(context, id, 1);
            }
        }
    }

    // 一時停止などでメディア・プレイヤーの音を停止し解放する
    protected final void pauseAll() {
        // サウンドを止める
        resumePos = players[0] == null ? 0 : players[0].getCurrentPosition();
        resumeBgm = currentBgm;	// 再開用に退避
        stopBgm();
        stopAllSe();
        // メモリを全解放する
        for (int i = 0; i < 5; i++) {
            if (players[i] != null) {
                try {
                    players[i].release();
                    players[i] = null;
                } catch (Exception e) {
                }
            }
        }
    }

    // 音楽効果音音量
    public final void setBgmVolume(int volume) {
        bgmVolume = volume;
        if (players[0] != null)
            players[0].setVolume(volume * currentVolume / 10000.0f, volume * currentVolume / 10000.0f);
    }

    // ＳＥを鳴らす
    public final void playSe(String name) {
        try {
            // Reusing a slot releases whatever effect it last held, even one still playing.
            if (players[bgmIndex + 1] != null) {	// 過去に使ったＳＥ解放
                players[bgmIndex + 1].release();
                players[bgmIndex + 1] = null;
            }
        } catch (Exception e) {
        }
        try {
            int id = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
            // When creation or start throws, the catch skips the increment, so the same slot is
            // reused next time.
            players[bgmIndex + 1] = MediaPlayer.create(context, id);
            players[bgmIndex + 1].start();
            players[bgmIndex + 1].setVolume((float) seVolume / 100.0f, (float) seVolume / 100.0f);
            //---------------------------------------
            // 配列添え字カウント
            bgmIndex++;
            // The slot sequence is 1, 2, 3, 4, 1, and so on.
            if (bgmIndex >= 4) bgmIndex = 0;
        } catch (Exception e) {
        }
    }

    protected final void update() {
        //---------------------------------------
        // 音楽効果音フェード変化
        if (fadeStep != 0) {
            // 動作中
            currentVolume += fadeStep;   // 音量を変化
            // Clamps at the target so the last step cannot overshoot.
            if ((fadeStep > 0) && (currentVolume >= targetVolume)) {
                currentVolume = targetVolume;
                fadeStep = 0;
            }
            if ((fadeStep < 0) && (currentVolume <= targetVolume)) {
                currentVolume = targetVolume;
                fadeStep = 0;
                // A fade-out that reaches 0 releases the player, and stopBgm also resets
                // currentVolume to 100 for the next track.
                if (currentVolume == 0) stopBgm();    // フェードアウト完了で停止
            }
            setBgmVolume(bgmVolume);
        }
        // With no player the request is dropped. If seekTo or start throws, the flag stays set and
        // the restart is retried on the next update.
        if (restartPending) {
            // 復帰予約されていればＢＧＭを先頭から再開する
            if (players[0] == null) restartPending = false;
            else {
                // ＢＧＭを再開させる
                try {
                    players[0].seekTo(0);
                    players[0].start();
                    // ＢＧＭ復帰終了
                    restartPending = false;
                } catch (Exception e) {
                }
            }
        }
        //---------------------------------------
        // SE重複禁止フラグをフレーム毎にクリア
        if (soundCount > 0 && busy != null) {
            for (int i = 0; i < soundCount; i++) busy[i] = 0;
        }
    }

    //---------------------------------
    //----- 効果音 --------------------
    //---------------------------------
    // 効果音音量
    public final void setSeVolume(int volume) {
        seVolume = volume;
        for (int i = 1; i < 5; i++)
            if (players[i] != null) players[i].setVolume((float) volume / 100.0f, (float) volume / 100.0f);
    }

    // ＢＧＭ停止＆解放
    public final void stopBgm() {
        // Resets the fade to 100 even when no music is playing.
        fadeVolume(100, 0);
        if (players[0] != null) {
            try {
                // The listener is detached before release, and currentBgm is cleared only when a
                // player existed.
                players[0].setOnCompletionListener(null);
                players[0].release();
                players[0] = null;
                currentBgm = null;
                restartPending = false;	// ＢＧＭ復帰監視停止
            } catch (Exception e) {
            }
        }
    }

    // ＢＧＭ停止＆解放（フェード可変）
    public final void fadeOutBgm(int frame) {
        // The player keeps playing until update drives the volume to 0 and calls stopBgm. Clearing
        // the name at once lets the same track be requested again during the fade.
        if (frame > 0) {
            // フェードアウト
            currentBgm = null;	// ＢＧＭ曲名の比較用クリア
            fadeVolume(0, frame);
        } else {
            // 即停止
            stopBgm();
        }
    }

    // ＳＥ停止＆解放
    public final void stopSe() {
        // Only MediaPlayer effects in slots 1 to 4 are stopped here; SoundPool streams are stopped
        // by stopAllSe.
        for (int i = 1; i < 5; i++) {
            if (players[i] != null) {
                try {
                    players[i].release();
                    players[i] = null;
                } catch (Exception e) {
                }
            }
        }
    }

    // 初期化
    public final void initSe(int max) {
        // Up to 10 simultaneous streams. Calling this again replaces the id arrays, so earlier
        // loads must be repeated.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);    // 最大同時再生数，ストリームタイプ，品質（0）
        soundCount = max;
        soundIds = new int[soundCount];		// 初期化
        streamIds = new int[soundCount];		// 識別Ｉｄ
        busy = new int[soundCount];			// 多重発音Flag
        // -1 marks "not loaded" in soundIds and "no stream" in streamIds.
        for (int i = 0; i < soundCount; i++) {
            soundIds[i] = -1;
            streamIds[i] = -1;
            busy[i] = 0;
        }
    }

    // ＳＥを鳴らす[index:音のパターン指標]
    public final int playSeIndex(int index) {
        // Returns -1 before initSe and also when the index was already played this frame.
        if (soundPool == null || soundIds == null) return -1;
        if (limitOnePlay) {
            // 多重発音禁止｜効果音単位
            if (busy[index] == 1) return -1;
            busy[index] = 1;	// 再生中登録
        }
        //---------------------------------------
        // 前回のストリームを停止してから再生する
        if (streamIds[index] >= 0) soundPool.stop(streamIds[index]);
        // The stream id from SoundPool.play is stored and returned, and stays at 0 when play
        // fails.
        streamIds[index] = soundPool.play(soundIds[index], (float) seVolume / 100.0f, (float) seVolume / 100.0f, 0, 0, 1.0f);
        return streamIds[index];
    }

    // ＳＥを停止する
    public final void stopAllSe() {
        // Only entries with a live stream id are stopped and have their busy flag cleared.
        if (streamIds == null) return;
        for (int i = 0; i < soundCount; i++) {
            if (streamIds[i] >= 0) {						// 有効なＩｄのみ
                soundPool.stop(streamIds[i]);
                streamIds[i] = -1;						// 無効な値へ戻す（クリア）
                busy[i] = 0;
            }
        }
    }

    //---------------------------------
    //----- ＢＧＭ終了通知 ---------------
    //---------------------------------
    @Override
    public final void onCompletion(MediaPlayer mp) {
        if (players[0] == null) return;
    }
}

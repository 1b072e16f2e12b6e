/*
 * Extends MessageWindow with sound and fade script commands and holds the window's display
 * settings. isReady looks at currentToken. "p" followed by "s" plays an indexed effect, and "p"
 * followed by "b" plays a named BGM. "f" followed by "c" starts a fade on one actor of layer.
 * While skipping, the parameters are still read but nothing plays. It returns false when it
 * handled a command and true otherwise.
 */
package jp.co.cymevan.scene;

import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.MessageWindow;
import jp.co.cymevan.library.SoundManager;

//--------------------------------------------------------
// 業務ロジック層：スクリプト実行クラス
//--------------------------------------------------------
public class ScriptRunner extends MessageWindow {
	public EventScene layer;	// 画面データ
	public SoundManager sound;	// サウンド
	private int pendingFrames = 0;
	/**
	 * Suppresses sounds and fades, but not parameter reading.
	 */
	public boolean skipping;		// スキップ中（音・フェードなし）
	public int msgSpeed;			// 文字送り速度
	public boolean visible = true;	// ウィンドウ表示
	public boolean headerVisible;	// 見出し表示
	public int textMode;			// 文字表示方式
	public int backgroundMode;		// ウィンドウ背景の種類
	public int[] backgroundColor = new int[3];	// ウィンドウ背景の色

	//--------------------------------------------------------
	// スクリプト実行クラス生成
	//--------------------------------------------------------
	public ScriptRunner(GlCanvas g, SoundManager s) {
		super(g);
		sound = s;
	}
	
	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	// 文字色を選ぶ
	public final void selectLayer(int index) {
		colorIndex = index;
	}

	public final void setBackgroundMode(int mode) {
		backgroundMode = mode;
	}

	public final void setBackgroundColor(int r, int g, int b) {
		backgroundColor[0] = r;
		backgroundColor[1] = g;
		backgroundColor[2] = b;
	}

	//--------------------------------------------------------
	// 未完了判断
	// In  ：interrupt（未使用）
	// Out ：処理済み false
	//       未処理   true
	//--------------------------------------------------------
	@Override
	public boolean isReady(boolean interrupt) {
		// Each handled branch reads its parameters even when skipping, so readPos stays aligned
		// with the script.
		if (currentToken.equals("p")) {		// サウンド
			currentToken = readToken(0, 1, true);
			if (currentToken.equals("s")) {
				readPos++;
				// SE
				int v = readByteParam();	// 音IＤ
				// playSeIndex returns -1 without sound before initSe or when this index already
				// played this frame.
				if (!skipping) sound.playSeIndex(v);	// 音を鳴らす
				return false;
			} else if (currentToken.equals("b")) {
				// BGM
				readPos++;
				String s = readParam(); 	// 音IＤ
				if (!skipping) sound.playBgm(s);	// 音を鳴らす
				return false;
			} else {
				// サウンド
				readPos -= 2;		// 読み飛ばした分戻す
				return true;
			}
		} else if (currentToken.equals("f")) {
			currentToken = readToken(0, 1, true);
			if (currentToken.equals("c")) {	// フェードイン
				readPos++;
				int layerIndex = readByteParam();		// レイヤー
				int width = readByteParam();		// 幅
				int interval = readByteParam();		// 間隔
				// layer must be set before this runs, and layerIndex indexes actors without a
				// bounds check.
				if (!skipping) layer.actors[layerIndex].startFade(width, interval);
				return false;
			} else {
				readPos -= 2;		// 読み飛ばした分戻す
				return true;
			}
		} else return true;
	}

}

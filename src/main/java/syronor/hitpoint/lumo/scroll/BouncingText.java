/*
 * Draws a string each frame at a position that starts at the given coordinates and then moves by a
 * fixed step. With speedX 0 and speedY 25, only the vertical coordinate changes. The next position
 * is whatever MathUtils.clampOffset returns for the current value, the ±4000 bounds and the step.
 */
package syronor.hitpoint.lumo.scroll;

import jp.co.cymevan.library.MathUtils;

import syronor.hitpoint.lumo.GameScreen;

/**
 * 漂うようなバウンドをするテキスト。
 */
public final class BouncingText {

  /***
   * コンストラクタにおいて初期座標と移動量を設定します。
   * drawAndMove()の呼び出しのたびに移動量分移動して画面に描画します。
   */
  public BouncingText(final int posX, final int posY) {
    startX = posX;
    startY = posY;
    speedX = 0;
    speedY = 25;
    reset();
  }

  /***
   * 自分の描画する座標を初期座標に戻します。
   */
  public void reset() {
    posX = startX;
    posY = startY;
  }

  /***
   * 自分の描画する座標を移動させつつ文字列を描画します。
   * 座標はコンストラクタにおける移動量だけ移動して
   * 設定可能な領域に収まるように調整されます。
   * @param gs 描画先の画面。
   * @param text 描画する文字列。
   */
  public void drawAndMove(final GameScreen gs, final String text) {
    // Drawing happens before the move, so the first frame appears exactly at the start position.
    gs.drawMessage2(text, posX, posY, 0);
    posX = MathUtils.clampOffset(posX, minX, maxX, speedX);
    posY = MathUtils.clampOffset(posY, minY, maxY, speedY);
  }

  private final int   minX = -4000;
  private final int   maxX = 4000;
  private final int   minY = -4000;
  private final int   maxY = 4000;
  private int startX, startY;
  private int posX, posY;
  private int speedX, speedY;
}

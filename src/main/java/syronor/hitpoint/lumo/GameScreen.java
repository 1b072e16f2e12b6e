package syronor.hitpoint.lumo;

import jp.co.cymevan.library.GameSurfaceView;
import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.SoundManager;
import jp.co.cymevan.library.SpriteManager;

// ゲーム本体: フレームループから各画面を動かす
public class GameScreen extends GameSurfaceView {
    public GActivity activity;
    public GlCanvas painter;
    public SpriteManager drawer;
    public SoundManager soundPlayer;
    public int frameCount;

    public GameScreen(GActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onLoad() {
        painter = getScene();
        drawer = getInput();
        soundPlayer = getResourceManager();
        soundPlayer.setActivity(activity);
        painter.loadDrawGraphic();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onFrameBegin() {
        frameCount++;
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void onRender() {
    }

    @Override
    public void onFrameEnd() {
    }

    @Override
    public void onRelease() {
    }
}

/*
 * Connects the game and the billing library. The constructor registers this object as the
 * library's listener, and both openers pause the game before a billing screen takes over. The
 * callbacks only store a result code, which the game reads later.
 */
package syronor.hitpoint.lumo;

import jp.syronor.billing.BillingListener;
import jp.syronor.billing.SyronorBilling;

/**
 * The crystal shop's purchase menu: opens the purchase or restore screen and reports the outcome
 * through GActivity.result (1: bought, getSelected() takes the bought crystals; 2: not bought).
 */
public final class PurchaseMenu implements BillingListener {
    private final GActivity activity;
    private final SyronorBilling billing;

    PurchaseMenu(GActivity activity) {
        this.activity = activity;
        billing = new SyronorBilling(activity, BuildInfo.debugEnabled);
        SyronorBilling.setListener(this);
    }

    // 購入の復元画面を開く
    public void reset() {
        activity.gameState.pauseRequested = true;
        billing.openRestoreScreen();
    }

    // 買ったクリスタル（課金ライブラリに貯まった分）をゲームの所持数へ一度だけ移し、所持数を返す
    public int getSelected() {
        int bought = billing.getPoint();
        // The amount just read is subtracted again, so crystals moved into the game are taken off
        // the library's count.
        billing.subtractPoint(bought);
        activity.gameState.addPoints(bought);
        return activity.gameState.points;
    }

    // 商品を選んで買う画面を開く。ゲームはその画面の後ろで待つ（戻ると GActivity.onResume が解く）
    public void setOptions(String[] productIds) {
        activity.gameState.pauseRequested = true;
        billing.requestBilling(productIds);
    }

    @Override
    public void onSuccess(String itemId) {
        // itemId is not looked at; any success gives 1.
        activity.result = 1;
    }

    @Override
    public void onFailure(String error) {
        activity.result = 2;
    }
}

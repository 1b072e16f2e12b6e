package syronor.hitpoint.lumo;

import jp.syronor.billing.BillingListener;
import jp.syronor.billing.SyronorBilling;

/**
 * The crystal shop's purchase menu: hands the product ids to the purchase screen and reports the
 * outcome through GActivity.result (1: bought, getSelected() tells which; 2: not bought).
 */
public final class PurchaseMenu implements BillingListener {
    private final GActivity activity;
    private final SyronorBilling billing;
    private String[] options;
    private int selected = -1;

    PurchaseMenu(GActivity activity) {
        this.activity = activity;
        billing = new SyronorBilling(activity, BuildInfo.debugEnabled);
        SyronorBilling.setListener(this);
    }

    public void reset() {
        options = null;
        selected = -1;
    }

    // 購入した商品の番号（options の中の位置）
    public int getSelected() {
        return selected;
    }

    // 商品を選んで買う画面を開く
    public void setOptions(String[] productIds) {
        options = productIds;
        billing.requestBilling(productIds);
    }

    @Override
    public void onSuccess(String itemId) {
        selected = options == null ? -1 : java.util.Arrays.asList(options).indexOf(itemId);
        activity.result = 1;
    }

    @Override
    public void onFailure(String error) {
        activity.result = 2;
    }
}

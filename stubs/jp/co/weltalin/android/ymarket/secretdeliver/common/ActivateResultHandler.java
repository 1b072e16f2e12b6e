// Stand-in for the market activation SDK (jp.co.weltalin.android.ymarket): the result of the running activation.
package jp.co.weltalin.android.ymarket.secretdeliver.common;

public class ActivateResultHandler {
    private ActivateStatus status = ActivateStatus.NOT_ACTIVATED;

    public synchronized void setStatus(ActivateStatus status) {
        this.status = status;
    }

    public synchronized ActivateStatus getStatus() {
        return status;
    }

    // The failed activation's code; nothing reads it back.
    public void setReturnCode(int returnCode) {
    }
}

// Stand-in for the market activation SDK (jp.co.weltalin.android.ymarket): the result of the running activation.
package jp.co.weltalin.android.ymarket.secretdeliver.common;

public class ActivateResultHandler {
    private ActivateStatus status = ActivateStatus.NOT_ACTIVATED;
    private int returnCode = 0;

    public synchronized void setStatus(ActivateStatus status) {
        this.status = status;
    }

    public synchronized ActivateStatus getStatus() {
        return status;
    }

    public synchronized void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public synchronized int getReturnCode() {
        return returnCode;
    }
}

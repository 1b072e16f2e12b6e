// Stand-in for the market activation SDK (jp.co.weltalin.android.ymarket): an activation error with its code.
package jp.co.weltalin.android.ymarket.remote;

public class ClientServiceException extends Exception {
    private final int errorCode;

    public ClientServiceException(int errorCode) {
        super("activation error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

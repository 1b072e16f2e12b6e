// Stand-in for the market activation SDK (jp.co.weltalin.android.ymarket): the binder the market app calls during activation.
package jp.co.weltalin.android.ymarket.remote;

import android.os.Binder;

public abstract class ClientServiceStub extends Binder {
    /** @return 1 when the activation UI must be shown, 0 when an activation is already running */
    public abstract int startActivation();

    public abstract int saveSecret(int flags, byte[] secret, int length);

    public abstract int prepareLibrary(boolean isConnected, byte[] secret);

    public abstract int isSecretSaved();

    public abstract int finishActivation();

    public abstract int onActivateFailed(int retCode);

    public abstract int onActivateCancelled(int retCode);
}

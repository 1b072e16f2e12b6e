// Stand-in for the market activation SDK (jp.co.weltalin.android.ymarket): the service the market app binds to. It always refuses
// activation: no secret is ever saved and the library is never prepared.
package jp.co.weltalin.android.ymarket.secretdeliver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import jp.co.weltalin.android.ymarket.remote.ClientServiceException;
import jp.co.weltalin.android.ymarket.secretdeliver.common.ActivateResultHandler;

public class YActivateClientService extends Service {
    ActivateResultHandler resultHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return new ActivateCallback(this);
    }

    /** @return -1: the secret is refused */
    int saveSecret(int flags, byte[] secret, int length) {
        return -1;
    }

    /** always refuses with code -1 */
    int prepareLibrary(boolean isConnected, byte[] secret) throws ClientServiceException {
        throw new ClientServiceException(-1);
    }

    /** @return 0: no secret saved */
    int isSecretSaved() {
        return 0;
    }
}

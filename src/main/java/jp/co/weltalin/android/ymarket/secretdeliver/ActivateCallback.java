/*
 * Implements the remote client stub callbacks. It forwards secret storage and library preparation
 * to the owning service and records activation outcomes on that service's shared result handler.
 * startActivation must run first so that service.resultHandler is set before saveSecret or the
 * failure and cancel callbacks use it. finishActivation releases the handler kept by
 * ResultHandlerHolder. Errors thrown by the service come back as negative return codes and are not
 * rethrown across the stub.
 */
package jp.co.weltalin.android.ymarket.secretdeliver;

import jp.co.weltalin.android.ymarket.remote.ClientServiceException;
import jp.co.weltalin.android.ymarket.remote.ClientServiceStub;
import jp.co.weltalin.android.ymarket.secretdeliver.common.ActivateStatus;
import jp.co.weltalin.android.ymarket.secretdeliver.common.ResultHandlerHolder;

final class ActivateCallback extends ClientServiceStub {
    final YActivateClientService service;

    ActivateCallback(YActivateClientService service) {
        this.service = service;
    }

    @Override
    public final int startActivation() {
        // Returns 1 when a new handler had to be created and 0 when an existing one was reused.
        int uiReq = 0;

        if (!ResultHandlerHolder.hasHandler()) {
            service.resultHandler = ResultHandlerHolder.createHandler();
            uiReq = 1;
        } else {
            service.resultHandler = ResultHandlerHolder.getHandler();
            uiReq = 0;
        }

        return uiReq;
    }

    @Override
    public final int saveSecret(int flags, byte[] secret, int length) {
        int res = 0;

        try {
            res = service.saveSecret(flags, secret, length);
            // Only a zero result from the service marks the handler ACTIVATED; any other value is
            // passed back unchanged.
            if (res == 0) {
                service.resultHandler.setStatus(ActivateStatus.ACTIVATED);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Any throwable becomes -1, including one raised because no handler was set yet.
            res = -1;
        }

        return res;
    }

    @Override
    public final int prepareLibrary(boolean isConnected, byte[] secret) {
        int res;

        try {
            // never runs; keeps the checked exception catchable
            if (false) {
                throw (ClientServiceException) null;
            }
            res = service.prepareLibrary(isConnected, secret);
        } catch (ClientServiceException e) {
            e.printStackTrace();
            // A ClientServiceException passes back its own error code, and every other throwable
            // maps to -1000, so callers can tell the two apart.
            res = e.getErrorCode();
        } catch (Throwable e) {
            e.printStackTrace();
            res = -1000;
        }

        return res;
    }

    @Override
    public final int isSecretSaved() {
        int res = 0;

        try {
            res = service.isSecretSaved();
        } catch (Throwable e) {
            e.printStackTrace();
            res = -1;
        }

        return res;
    }

    @Override
    public final int finishActivation() {
        // Always reports success and leaves the service's handler field as it is.
        ResultHandlerHolder.releaseHandler();
        return 0;
    }

    @Override
    public final int onActivateFailed(int retCode) {
        // Returns -1 without touching the handler when none is held, so status and return code are
        // written only while an activation is in progress.
        if (!ResultHandlerHolder.hasHandler()) {
            return -1;
        }

        service.resultHandler.setStatus(ActivateStatus.ACTIVATE_FAILED);
        service.resultHandler.setReturnCode(retCode);
        return 0;
    }

    @Override
    public final int onActivateCancelled(int retCode) {
        if (!ResultHandlerHolder.hasHandler()) {
            return -1;
        }

        service.resultHandler.setStatus(ActivateStatus.ACTIVATE_CANCELLED);
        service.resultHandler.setReturnCode(retCode);
        return 0;
    }
}

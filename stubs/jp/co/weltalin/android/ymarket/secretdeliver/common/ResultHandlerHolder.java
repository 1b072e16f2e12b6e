// Stand-in for the market activation SDK (jp.co.weltalin.android.ymarket): holds the result of the one running activation.
package jp.co.weltalin.android.ymarket.secretdeliver.common;

public final class ResultHandlerHolder {
    private static ActivateResultHandler handler;

    private ResultHandlerHolder() {
    }

    public static synchronized boolean hasHandler() {
        return handler != null;
    }

    public static synchronized ActivateResultHandler createHandler() {
        handler = new ActivateResultHandler();
        return handler;
    }

    public static synchronized ActivateResultHandler getHandler() {
        return handler;
    }

    public static synchronized void releaseHandler() {
        handler = null;
    }
}

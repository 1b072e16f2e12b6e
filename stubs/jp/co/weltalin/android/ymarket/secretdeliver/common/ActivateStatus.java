// Stand-in for the market activation SDK (jp.co.weltalin.android.ymarket): the state of an activation.
package jp.co.weltalin.android.ymarket.secretdeliver.common;

public enum ActivateStatus {
    NOT_ACTIVATED,
    ACTIVATED,
    ACTIVATE_FAILED,
    ACTIVATE_CANCELLED
}

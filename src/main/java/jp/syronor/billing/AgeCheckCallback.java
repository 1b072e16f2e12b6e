/*
 * Receives the parsed age-check data once the server response loads.
 */
package jp.syronor.billing;

public abstract class AgeCheckCallback {
    public abstract void onResult(AgeCheckData data);
}

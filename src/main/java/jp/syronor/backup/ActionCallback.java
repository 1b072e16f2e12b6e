/*
 * Base type for server check results: overwrite flag, revision and SaveInfo.
 */
package jp.syronor.backup;

public abstract class ActionCallback {
    protected ActionCallback() {
    }

    abstract void onResult(boolean overwrite, int revision, SaveInfo saveInfo);
}

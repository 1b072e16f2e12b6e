/*
 * Callback for a billing flow's success, failure, cancellation, completion and activity result.
 */
package jp.syronor.billing;

import android.content.Intent;

public interface BillingCallback {
	
	void onComplete();
	void onSuccess();
	void onActivityResult(int resultCode, Intent bundle);
	void onFailure(String reason);
	void onCancelled();

}

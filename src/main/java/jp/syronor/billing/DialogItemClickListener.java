/*
 * Handles a tap on an age button in the age-check dialog.
 */
package jp.syronor.billing;

import android.text.Html;
import android.view.View;
import android.widget.AdapterView;

final class DialogItemClickListener implements AdapterView.OnItemClickListener {
	final AgeCheckFragment fragment;
	
	DialogItemClickListener(AgeCheckFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onItemClick(AdapterView adapter, View view, int position, long id) {
		ButtonInfo button = (ButtonInfo)fragment.buttons.get(position);
		// Stored before branching, so it stays set even if confirmation is declined.
		SyronorBilling.setMonthlyLimit(button.pLimit, fragment.m());
		if (button.flag == 0) {
			fragment.a();
			fragment.onAgreed.run();
		} else {
			// The answer returns to the fragment's onPositive or onNegative; the HTML text is
			// shown as plain text.
			AlertDialogFragment dialog = AlertDialogFragment.newInstanceWithLabels(4, button.dialogTitle, Html.fromHtml(button.dialogText).toString(), true, fragment, button.dialogYes, button.dialogNo);
			AlertDialogFragment.showFragment(dialog, fragment.m());
		}
	}
}

/*
 * Builds the login prompt shown when no session exists. newInstance stores whether skipping is
 * allowed in an argument Bundle. e() inflates the login layout and wires the two browser-login
 * buttons and the skip button to their listeners. Cancelling the dialog closes the whole backup
 * screen through CloudBackupActivity.closeScreen, so the host must be that activity.
 */
package jp.syronor.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * アカウントID用のログイン確認ダイアログ。
 */
public final class AccountLoginDialog extends android.support.v4.app.h {
	
	/**
	 * 新しいインスタンスを作成する
	 * 
	 * @param canSkip スキップを許可するかどうか
	 */
	public static AccountLoginDialog newInstance(boolean canSkip) {
		AccountLoginDialog d = new AccountLoginDialog();
		Bundle args = new Bundle();
		// The flag travels in the Bundle under "CAN_SKIP", and e() reads it back with the same
		// key.
		args.putBoolean("CAN_SKIP", canSkip);
		d.e(args);
		d.a(true);
		
		return d;
	}
	
	@Override
	public final Dialog e() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(m());

		LayoutInflater inflater = LayoutInflater.from(m());
		final View view = inflater.inflate(LayoutIds.layoutLoginDialog, null);
        builder.setView(view);

        final Button btn = (Button)view.findViewById(ViewIds.loginButton);
        if (btn != null) {
            btn.setOnClickListener(new BrowserLoginClickListener(this));
        }
        
        final Button btnAlt = (Button)view.findViewById(ViewIds.loginAltButton);
        if (btnAlt != null) {
        	btnAlt.setOnClickListener(new BrowserLoginAltClickListener(this));
        }
        
        final CheckBox skipCheck = (CheckBox)view.findViewById(ViewIds.skipCheck);
        boolean canSkip = k().getBoolean("CAN_SKIP");
        
        // When skipping is not allowed, only the checkbox is hidden; the skip button below is
        // still wired and still closes the screen.
        if (!canSkip) {
        	skipCheck.setVisibility(View.GONE);
        }

        final Button btnSkip = (Button)view.findViewById(ViewIds.skipButton);
        if (btnSkip != null) {
        	btnSkip.setOnClickListener(new SkipCheckClickListener(this, skipCheck));
        }
		
        return builder.create();
	}
	
	@Override
	public final void onCancel(final DialogInterface di) {
		// The cast assumes the host is CloudBackupActivity; any other host throws
		// ClassCastException here before super.onCancel runs.
		CloudBackupActivity activity = (CloudBackupActivity)m();
		activity.closeScreen();
		
		super.onCancel(di);
	}
}

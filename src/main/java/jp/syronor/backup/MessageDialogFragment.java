/*
 * Generic message dialog whose answers are routed to a BackupActionListener by dialog id.
 * newInstance packs title, message, button texts and flags into the argument Bundle, and records
 * whether the listener is a Fragment (1) or a FragmentActivity (2). The weak listener reference is
 * then filled in a(Activity) for activities and in e() for fragments. Building the dialog first
 * dismisses any showing MessageDialogFragment with the same id, then creates either a yes/no pair
 * or a single button, each routed through the Message*Listener classes.
 */
package jp.syronor.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

public final class MessageDialogFragment extends android.support.v4.app.h {

	/**
	 * The listener is held weakly so a stored dialog does not keep it alive; the reference stays
	 * null when no listener was given.
	 */
	WeakReference targetRef;

	/**
	 * The id is set in newInstance and read again from "DIALOG_ID" in e(), so it is correct even
	 * when this field was not assigned.
	 */
	int dialogId = 0;

	public static MessageDialogFragment newInstance(int action, String title,
			String message, boolean hasYesNo, BackupActionListener target) {
		// Short form with no custom button texts and a plain-text message, so e() falls back to
		// the default labels.
		return newInstance(action, title, message, hasYesNo, target, null,
				null, false);
	}

	public static MessageDialogFragment newInstance(int action, String title,
			String message, boolean hasYesNo, BackupActionListener target,
			String positive, String negative, boolean isHtml) {
		final MessageDialogFragment f = new MessageDialogFragment();

		Bundle args = new Bundle();
		args.putString("TITLE", title);
		args.putString("MESSAGE", message);
		args.putInt("DIALOG_ID", action);
		args.putBoolean("HAS_YES_NO", hasYesNo);
		args.putString("POSITIVE_TEXT", positive);
		args.putString("NEGATIVE_TEXT", negative);
		args.putBoolean("HTML_MESSAGE", isHtml);

		// A null or other target writes no "TARGET_IS_FRAGMENT" key, which then reads back as 0,
		// and no callback is ever wired.
		if (target instanceof Fragment) {
			args.putInt("TARGET_IS_FRAGMENT", 1);

			f.a((Fragment) target, action);
		} else if (target instanceof FragmentActivity) {
			args.putInt("TARGET_IS_FRAGMENT", 2);
		}

		f.dialogId = action;
		f.e(args);
		return f;
	}

	/**
	 * Shows an info-only dialog with an empty title, and the activity becomes the listener only
	 * when it implements BackupActionListener.
	 */
	public static void showDialog(int action, String message,
			FragmentActivity activity) {
		MessageDialogFragment f;

		if (activity instanceof BackupActionListener) {
			f = newInstance(action, "", message, false,
					(BackupActionListener) activity);
		} else {
			f = newInstance(action, "", message, false, null);
		}

		android.support.v4.app.z ft = activity.d().a();
		ft.a(f, null);
		ft.b();
	}

	public static void showFragment(MessageDialogFragment frag,
			FragmentActivity activity) {
		android.support.v4.app.z ft = activity.d().a();
		// The tag is "DIALOG" plus the id; ACTION_DOWNLOAD, for example, gives "DIALOG12".
		ft.a((Fragment) frag, "DIALOG" + frag.dialogId);
		ft.b();
	}

	@Override
	public final void a(Activity activity) {
		if (activity instanceof BackupActionListener) {
			// Only an activity target (2) is captured here, while a fragment target (1) is
			// resolved in e().
			if (k().getInt("TARGET_IS_FRAGMENT") == 2) {
				this.targetRef = new WeakReference(
						(BackupActionListener) activity);
			}
		}

		super.a(activity);
	}

	@Override
	public final Dialog e() {
		this.dialogId = k().getInt("DIALOG_ID");

		// Any MessageDialogFragment in the same manager with a visible dialog and an equal id is
		// dismissed first, so at most one dialog per id shows; dialogs with other ids stay open.
		final android.support.v4.app.p manager = o();
		List lst = manager.c();
		if (lst != null) {
			for (Fragment f : (List<Fragment>) lst) {
				if (f instanceof MessageDialogFragment) {
					MessageDialogFragment frag = (MessageDialogFragment) f;

					Dialog dialog = frag.c();
					if (dialog != null && dialog.isShowing()) {
						if (this.dialogId == frag.dialogId) {
							frag.b();
						}
					}
				}
			}
		}

		// Missing strings fall back: title and message become empty text, and custom button labels
		// become the library's default texts.
		String title = k().getString("TITLE");
		if (title == null) {
			title = "";
		}

		String message = k().getString("MESSAGE");
		if (message == null) {
			message = "";
		}

		String positive = k().getString("POSITIVE_TEXT");
		if (positive == null) {
			positive = this.a(StringIds.defaultPositiveText);
		}

		String negative = k().getString("NEGATIVE_TEXT");
		if (negative == null) {
			negative = this.a(StringIds.defaultNegativeText);
		}

		// The single-button label also reads "POSITIVE_TEXT" and falls back to "OK".
		String ok = k().getString("POSITIVE_TEXT");
		if (ok == null) {
			ok = "OK";
		}

		boolean hasYesNo = k().getBoolean("HAS_YES_NO");

		if (!(this.targetRef instanceof BackupActionListener)) {
			if (k().getInt("TARGET_IS_FRAGMENT") == 1
					&& l() instanceof BackupActionListener) {
				this.targetRef = new WeakReference((BackupActionListener) l());
			}
		}

		boolean isHtml =
			k().getBoolean("HTML_MESSAGE");

		final AlertDialog.Builder builder = new AlertDialog.Builder(m());

		LayoutInflater inflater = (LayoutInflater) m().getSystemService(
				Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(LayoutIds.layoutMessageDialog,
				(ViewGroup) m().findViewById(ViewIds.dialogRoot));

		TextView titleView = (TextView) view.findViewById(ViewIds.titleText);
		titleView.setText(title);

		builder.setCustomTitle(view);
		builder.setCancelable(false);

		// With the HTML flag the message is parsed as markup; otherwise it is shown as given.
		if (isHtml) {
			builder.setMessage(Html.fromHtml(message));
		} else {
			builder.setMessage(message);
		}

		// Yes/no maps negative to onDialogNegative and positive to onDialogPositive. The lone
		// button also reports onDialogNegative, so CloudBackupActivity treats closing an info
		// dialog like declining.
		if (hasYesNo) {
			builder.setNegativeButton(negative,
					new MessageCancelListener(this));
			builder.setPositiveButton(positive,
					new MessagePositiveListener(this));
		} else {
			builder.setNegativeButton(ok,
					new MessageNegativeListener(this));
		}

		a(true);

		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		
		return dialog;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// Cancellation reports onDialogNegative with this dialog's id, the same as the negative
		// button.
		if (this.targetRef != null && this.targetRef.get() != null) {
			((BackupActionListener) this.targetRef.get())
					.onDialogNegative(this.dialogId);
		}

		super.onCancel(dialog);
	}
}

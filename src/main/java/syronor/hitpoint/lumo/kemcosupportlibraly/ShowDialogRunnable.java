/*
 * Creates the opt-in AlertDialog from GcmChecker.alertBuilder on the UI thread, keeps it in
 * alertDialog and shows it. Nothing happens while the builder is null.
 */
package syronor.hitpoint.lumo.kemcosupportlibraly;

final class ShowDialogRunnable implements Runnable
{
    final GcmChecker owner;

    ShowDialogRunnable(GcmChecker parent)
    {
        owner = parent;
    }

    @Override
    public final void run()
    {
        if (owner.alertBuilder != null)
        {
            owner.alertDialog = null;
            owner.alertDialog = owner.alertBuilder.create();
            owner.alertDialog.show();
        }
    }
}

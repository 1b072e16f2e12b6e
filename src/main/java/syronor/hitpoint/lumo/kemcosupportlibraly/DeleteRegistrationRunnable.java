/*
 * GcmChecker.unregisterFromServer posts this to the UI thread, where it creates and executes a
 * DeleteRegistrationTask.
 */
package syronor.hitpoint.lumo.kemcosupportlibraly;

final class DeleteRegistrationRunnable implements Runnable
{
    final GcmChecker owner;

    DeleteRegistrationRunnable(GcmChecker parent)
    {
        owner = parent;
    }

    @Override
    public final void run()
    {
        DeleteRegistrationTask task = new DeleteRegistrationTask(this);
        task.execute(null, null, null);
    }
}

/*
 * GcmChecker.registerWithServer posts this to the UI thread, where it creates and executes an
 * AddRegistrationTask.
 */
package syronor.hitpoint.lumo.kemcosupportlibraly;

final class AddRegistrationRunnable implements Runnable
{
    final GcmChecker owner;

    AddRegistrationRunnable(GcmChecker parent)
    {
        owner = parent;
    }

    @Override
    public final void run()
    {
        AddRegistrationTask task = new AddRegistrationTask(this);
        task.execute(null, null, null);
    }
}

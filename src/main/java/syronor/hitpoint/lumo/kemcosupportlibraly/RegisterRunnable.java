/*
 * GcmChecker's constructor posts this to the UI thread, where it creates and executes the
 * RegisterTask that obtains the registration ID.
 */
package syronor.hitpoint.lumo.kemcosupportlibraly;

final class RegisterRunnable implements Runnable
{
    final GcmChecker owner;

    RegisterRunnable(GcmChecker parent)
    {
        owner = parent;
    }

    @Override
    public final void run()
    {
        RegisterTask task = new RegisterTask(this);
        task.execute(null, null, null);
    }
}

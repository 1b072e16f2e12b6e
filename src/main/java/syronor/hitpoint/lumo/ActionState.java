/*
 * Holds the progress of one action as mode, step, timer and stage counters plus a finished flag;
 * the constructor runs reset to zero these.
 */
package syronor.hitpoint.lumo;

public final class ActionState 
{
	int mode;
	int stepIndex;
	int counter;
	int timer;
	int waitFrames;
	int delay;
	int previousMode;
	int stage;
	int count;
	boolean finished = false;

	ActionState()
	{
		reset();
	}

	public final void reset()
	{
		mode			= 0;
		stepIndex		= 0;
		counter			= 0;
		timer			= 0;
		waitFrames		= 0;
		delay			= 0;
		stage			= 0;
		previousMode	= 0;
		finished	 	= false;
	}
}

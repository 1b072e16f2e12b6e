/*
 * Holds a phase, slot, kind and target; reset zeroes the first three and sets target to -1.
 */
package syronor.hitpoint.lumo;

public final class SlotState
{
	int phase;
	int slot;
	int kind;
	int target;

	SlotState()
	{
		reset();
	}

	public final void reset()
	{
		phase 		= 0;
		kind	 	= 0;
		slot		= 0;
		target  	= -1;
	}
}

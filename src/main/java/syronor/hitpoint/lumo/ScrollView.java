/*
 * scrollTo only records the point; whatever moves the view reads targetX and targetY.
 */
package syronor.hitpoint.lumo;

/**
 * A scrolled view's target point: scrollTo keeps the content point to be shown at the view's
 * centre.
 */
public final class ScrollView
{
	public int targetX;
	public int targetY;

	public final void scrollTo(int x, int y)
	{
		this.targetX = x;
		this.targetY = y;
	}
}

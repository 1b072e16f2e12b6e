/*
 * Scrolls queued text through a small window of visible lines. advance moves pendingLines entries
 * from readIndex up to writeIndex into lines one per call, and empties the window again after a
 * pause.
 */
package syronor.hitpoint.lumo;

public final class MessageQueue
{
	public String[] lines = new String[15];
	public String[] pendingLines = new String[100];
	public int readIndex = 0;
	public int writeIndex = 0;
	public int pauseFlag = 0;
	public int waitTimer = 0;
	public int visibleCount = 0;

	MessageQueue()
	{
		reset();
	}

	public final void reset()
	{
		int n = 0;
		while (n < 15)
		{
			lines[n] = "";
			n++;
		}

		n = 0;
		while (n < 100)
		{
			pendingLines[n] = "";
			n++;
		}

		readIndex		= 0;
		writeIndex		= 0;
		pauseFlag		= 0;
		waitTimer		= 0;
		visibleCount	= 1;
	}

	public final void advance()
	{
		if (pauseFlag == 1)
		{
			pauseFlag = 0;
		}
		else if (readIndex < writeIndex)
		{
			if (visibleCount > 4)
			{
				for (int n = 0; n < 4; n++)
					lines[n] = lines[n + 1];
				pauseFlag = 1;
				visibleCount--;
			}
			lines[visibleCount] = pendingLines[readIndex];
			readIndex++;
			visibleCount++;
			waitTimer = 20;
		}
		else
		{
			waitTimer--;
			if (waitTimer <= 0)
			{
				waitTimer = 0;
				if (visibleCount > 2)
				{
					for (int n = 0; n < 4; n++)
						lines[n] = lines[n + 1];
					pauseFlag = 1;
					visibleCount--;
					waitTimer = 5;
				}
			}
		}
	}
}

/*
 * On each run, this TimerTask passes every pending name of its Poller to the Poller's handler, and
 * skips the call while no handler is set.
 */
package unnamed;

import java.util.TimerTask;

/**
 * This class is the auto-flusher task for Poller.
 */
final class PeriodicFlusher extends TimerTask
{
	private final Poller parent;

	PeriodicFlusher(Poller poller)
	{
		this.parent = poller;
	}


	public final void run()
	{
		if (Poller.hasPending(parent))
		{
			String[] names = Poller.pendingNames(parent);
			for (int i = 0; i < names.length; i++)
			{
				if (Poller.getHandler(parent) != null)
					Poller.getHandler(parent).onResult(names[i]);
			}
		}
	}
}

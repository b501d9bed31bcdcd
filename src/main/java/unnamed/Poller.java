package unnamed;

import java.util.Vector;

/**
 * Names that wait to be reported to a handler; a PeriodicFlusher reports them from a timer.
 */
final class Poller
{
	private Vector pending = new Vector();
	private Handler handler;

	interface Handler
	{
		void onResult(String name);
	}

	static boolean hasPending(Poller poller)
	{
		return !poller.pending.isEmpty();
	}

	/**
	 * Takes the waiting names out, in the order they came.
	 */
	static String[] pendingNames(Poller poller)
	{
		synchronized (poller.pending)
		{
			String[] names = new String[poller.pending.size()];
			poller.pending.copyInto(names);
			poller.pending.removeAllElements();
			return names;
		}
	}

	static Handler getHandler(Poller poller)
	{
		return poller.handler;
	}
}

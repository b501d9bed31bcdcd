/*
 * Waits two seconds and loads the record store if enabled. While running is set, it calls
 * fetchPending, pausing 100 ms after a true result and one second otherwise.
 */
package unnamed;

final class StartupPoller implements Runnable
{
	public final void run()
	{
		try
		{
			Thread.sleep(2000L);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		if (ImageCache2.useRms)
			ImageCache2.loadRecordStore();
		while (ImageCache2.running)
		{
			try
			{
				if (ImageCache2.fetchPending())
				{
					Thread.sleep(100L);
				}
				else
				{
					Thread.sleep(1000L);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}

package unnamed;

final class AsyncTrigger implements Runnable
{
	private final Worker parent;

	AsyncTrigger(Worker owner)
	{
		this.parent = owner;
	}


	public final void run()
	{
		// Runs process() on whichever thread executes this Runnable.
		parent.process();
	}
}

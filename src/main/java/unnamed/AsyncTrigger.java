package unnamed;

final class AsyncTrigger implements Runnable
{
	private final Executable parent;

	AsyncTrigger(Executable owner)
	{
		this.parent = owner;
	}


	public final void run()
	{
		// Runs execute() on whichever thread executes this Runnable.
		parent.execute();
	}
}

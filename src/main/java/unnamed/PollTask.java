package unnamed;

/**
 * Watches one long poll: when no reply has come after the poll's timeout, the poll is answered as
 * timed out.
 */
final class PollTask implements Runnable {
	private final MergeServiceClient client;
	private final long pollTime;

	PollTask(MergeServiceClient client) {
		this.client = client;
		this.pollTime = client.lastPollTime;
	}

	public final void run() {
		try {
			Thread.sleep(this.client.pollTimeout * 1000L);
		} catch (InterruptedException e) {
			return;
		}
		if (this.client.lastPollTime == this.pollTime)
			this.client.onLongPollResponse("", "Connection timed out", this.pollTime);
	}
}

package unnamed;

/**
 * Runs one request of the client on its own thread and hands the reply to the request's handler.
 */
final class RequestTask implements Runnable {
	private final MergeServiceClient client;
	private final HttpBase request;

	RequestTask(MergeServiceClient client, HttpBase request) {
		this.client = client;
		this.request = request;
	}

	public final void run() {
		MergeServiceClient.deliverResponseTo(this.client, this.request, 0);
	}
}

/*
 * Routes a finished request's reply to the MergeServiceClient method for that request. The method
 * is chosen by the name given at construction, after any ".aspx" suffix is removed. A name that
 * matches none of the branches drops the reply silently.
 */
package unnamed;

/**
 * Hands a reply to the client's method for the request it answers, picked by the request's name.
 */
public final class ResponseHandler {
	private final MergeServiceClient client;
	private final String name;

	public ResponseHandler(MergeServiceClient client, String name) {
		this.client = client;
		this.name = name;
	}

	/**
	 * Only the long poll uses startedAt, and some handlers receive the body without the error.
	 */
	public final void onResponse(String body, String error, long startedAt) {
		// Strips a trailing ".aspx", so "LongPoll.aspx" and "LongPoll" reach the same branch.
		String name = this.name.endsWith(".aspx") ? this.name.substring(0, this.name.length() - 5) : this.name;
		if (name.equals("CheckNewVersion"))
			this.client.onVersionResponse(body, error);
		else if (name.equals("ReverseGeocode"))
			this.client.onReverseGeocodeResponse(body, error);
		else if (name.equals("GetMccMnc"))
			this.client.onCellLookupResponse(body, error);
		else if (name.equals("Upload"))
			this.client.onServerMessage(body, error);
		else if (name.equals("Buddies"))
			this.client.parseKmlPlacemarks(body);
		else if (name.equals("RegisterToken"))
			this.client.onTokenRegistered(body);
		else if (name.equals("EraseTokens"))
			this.client.onTokensErased(body);
		else if (name.equals("LongPoll"))
			this.client.onLongPollResponse(body, error, startedAt);
		else if (name.equals("NavimoteLocate"))
			this.client.onLocateResponse(body, error);
		else if (name.equals("LocateMe"))
			this.client.handleLocateReply(body, error);
	}
}

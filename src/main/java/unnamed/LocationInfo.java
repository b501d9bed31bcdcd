package unnamed;

/**
 * The button a server message may carry: its caption and the URL it opens.
 */
public final class LocationInfo {
	private String url;
	private String caption;

	public final void setUrl(String url) {
		this.url = url;
	}

	public final String getUrl() {
		return this.url;
	}

	public final void setCaption(String caption) {
		this.caption = caption;
	}

	public final String getText() {
		return this.caption;
	}
}

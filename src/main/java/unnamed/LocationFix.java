package unnamed;

/**
 * A message from the server. Priority 0 goes to the status line, higher priorities are shown to
 * the user; the optional info is a button that opens a URL.
 */
public final class LocationFix {
	private final String text;
	private int priority = 0;
	private LocationInfo info;

	public LocationFix(String text) {
		this.text = text;
	}

	public final String getText() {
		return this.text;
	}

	public final int getPriority() {
		return this.priority;
	}

	public final void setPriority(int priority) {
		this.priority = priority;
	}

	public final LocationInfo getInfo() {
		return this.info;
	}

	public final void setInfo(LocationInfo info) {
		this.info = info;
	}
}

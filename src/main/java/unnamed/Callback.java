package unnamed;

/**
 * One reply of the server as the engine receives it: a message, a position, or both.
 */
public final class Callback {
	LocationFix fix;
	LocationSample sample;

	public final void setFix(LocationFix fix) {
		this.fix = fix;
	}

	public final void setSample(LocationSample sample) {
		this.sample = sample;
	}
}

package unnamed;

/**
 * The GPS side's view of the settings store.
 */
public final class AppSettings {
	final SettingsStore store;

	AppSettings(SettingsStore store) {
		this.store = store;
	}

	public final SettingsStore getStore() {
		return this.store;
	}

	/**
	 * True when the user allowed falling back to the phone's own location API.
	 */
	public final boolean isFallbackEnabled() {
		return "true".equals(this.store.get("gpsFallback"));
	}
}

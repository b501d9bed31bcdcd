package unnamed;

/**
 * The account's view of the settings store: user name, password and the MobiFindr pass phrase.
 */
public final class Account {
	private final SettingsStore store;

	Account(SettingsStore store) {
		this.store = store;
	}

	public final String get(String key) {
		return this.store.get(key);
	}

	/**
	 * An account saved with a pass phrase has MobiFindr on.
	 */
	public final void save() {
		String passphrase = this.store.get("MobiFindrPassphrase");
		this.store.put("MobiFindrEnabled", "" + (passphrase != null && passphrase.length() > 0));
	}
}

package unnamed;

/**
 * Named strings and byte arrays kept on the device.
 */
public interface SettingsStorage {

	void open(String base);

	void remove(String key);

	String readString(String key);

	byte[] readBytes(String key);

	boolean clearAll();

	boolean writeBytes(String key, byte[] value);

	boolean writeString(String key, String value);
}

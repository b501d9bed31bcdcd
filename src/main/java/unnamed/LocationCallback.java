package unnamed;

/**
 * Told by a DeviceScanner whether it could connect to a device.
 */
public interface LocationCallback {

	void setProvider(DeviceScanner scanner, boolean success);
}

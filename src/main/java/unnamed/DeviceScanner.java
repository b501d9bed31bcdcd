package unnamed;

/**
 * A source of GPS positions that LocationService can search for, start and stop.
 */
public interface DeviceScanner {

	void startDiscovery(LocationService listener);

	void setListener(LocationService listener);

	void start();

	void stop();

	boolean isReady();
}

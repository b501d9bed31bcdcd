/*
 * Stand-in for JSR-179 (Location API): the phone's GPS. It reports the positions of the file named
 * by the system property "stubs.location", one line "latitude,longitude,accuracy" each interval,
 * from the top again after the last line; without the property there is no provider.
 */
package javax.microedition.location;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class LocationProvider {

	private volatile LocationListener listener;
	private Thread thread;

	public static LocationProvider getInstance(Criteria criteria) {
		return System.getProperty("stubs.location") == null ? null : new LocationProvider();
	}

	public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
		this.listener = listener;
		if (listener != null && thread == null) {
			thread = new Thread(() -> report(Math.max(interval, 1) * 1000L), "stubs.location");
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void report(long interval) {
		try {
			List<String> lines = Files.readAllLines(Paths.get(System.getProperty("stubs.location")));
			for (int i = 0; listener != null; i = (i + 1) % lines.size()) {
				String[] fields = lines.get(i).split(",");
				QualifiedCoordinates coordinates = new QualifiedCoordinates(Double.parseDouble(fields[0]), Double.parseDouble(fields[1]), 0, Float.parseFloat(fields[2]), 0);
				LocationListener current = listener;
				if (current != null)
					current.locationUpdated(this, new Location(coordinates));
				Thread.sleep(interval);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		synchronized (this) {
			thread = null;
		}
	}
}

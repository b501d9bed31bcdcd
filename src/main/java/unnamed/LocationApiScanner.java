package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * The phone's own GPS through the location API (JSR-179): each valid position it reports goes to
 * the engine as a GPS sample.
 */
public final class LocationApiScanner implements DeviceScanner, LocationListener {
	private LocationService listener;
	private LocationProvider provider;

	public final void startDiscovery(LocationService listener) {
		this.listener = listener;
		start();
	}

	public final void setListener(LocationService listener) {
		this.listener = listener;
	}

	/**
	 * Found when the API gives a provider; it then reports a position every second.
	 */
	public final void start() {
		try {
			this.provider = LocationProvider.getInstance(null);
			this.provider.setLocationListener(this, 1, -1, -1);
		} catch (Exception e) {
			this.provider = null;
		}
		this.listener.setProvider(this, this.provider != null);
	}

	public final void stop() {
		if (this.provider != null)
			this.provider.setLocationListener(null, -1, -1, -1);
		this.provider = null;
	}

	public final boolean isReady() {
		return this.provider != null;
	}

	public final void locationUpdated(LocationProvider provider, Location location) {
		if (!location.isValid())
			return;
		QualifiedCoordinates coordinates = location.getQualifiedCoordinates();
		LocationSample sample = new LocationSample(coordinates.getLatitude(), coordinates.getLongitude(), coordinates.getHorizontalAccuracy());
		sample.setSource(4);
		App.getEngine().setLocation(sample);
	}

	public final void providerStateChanged(LocationProvider provider, int state) {
	}
}

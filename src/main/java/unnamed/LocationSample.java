package unnamed;

/**
 * One position: latitude and longitude in degrees, the precision reported with it, the source that
 * produced it (1 phone, 2 WiFi, 4 GPS) and the time it was taken.
 */
public class LocationSample {
	private double latitude;
	private double longitude;
	private double precision;
	private int source;
	private int quality;
	private long timestamp = System.currentTimeMillis();
	private String streetAddress;

	public LocationSample() {
	}

	public LocationSample(double latitude, double longitude, double precision) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.precision = precision;
	}

	public final double getLatitude() {
		return this.latitude;
	}

	public final void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public final double getLongitude() {
		return this.longitude;
	}

	public final void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public final double getPrecision() {
		return this.precision;
	}

	public final void setPrecision(double precision) {
		this.precision = precision;
	}

	public final int getSource() {
		return this.source;
	}

	public final void setSource(int source) {
		this.source = source;
	}

	public final int getQuality() {
		return this.quality;
	}

	public final void setQuality(int quality) {
		this.quality = quality;
	}

	public final long getTimestamp() {
		return this.timestamp;
	}

	public final void setTime(long timestamp) {
		this.timestamp = timestamp;
	}

	public final String getStreetAddress() {
		return this.streetAddress;
	}

	public final void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	/**
	 * A sample that was never given a position (0,0) or lies outside the globe is not valid.
	 */
	public final boolean isValid() {
		return (this.latitude != 0 || this.longitude != 0) && Math.abs(this.latitude) <= 90 && Math.abs(this.longitude) <= 180;
	}
}

/*
 * Stand-in for JSR-179 (Location API): only the members the MIDlet calls.
 */
package javax.microedition.location;

public class QualifiedCoordinates {

	private final double latitude;
	private final double longitude;
	private final float horizontalAccuracy;

	/**
	 * Drops altitude and vertical accuracy and, unlike JSR-179, throws on no out-of-range value.
	 */
	public QualifiedCoordinates(double latitude, double longitude, float altitude, float horizontalAccuracy, float verticalAccuracy) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.horizontalAccuracy = horizontalAccuracy;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getHorizontalAccuracy() {
		return horizontalAccuracy;
	}
}

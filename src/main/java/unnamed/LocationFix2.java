package unnamed;

/**
 * A position as the map draws it: world pixels, the heading arrow and the values shown beside it.
 */
public final class LocationFix2 {
	public double lon, lat, altitude, heading, speed;
	public long timestamp;
	public int worldX, worldY, tipDx, tipDy, rightDx, rightDy;
	public boolean fixValid = true;

	/**
	 * Heading in degrees, 0 up and clockwise: the arrow points 20 pixels along it, with its sides
	 * 10 pixels out at 45 degrees on either side.
	 */
	public LocationFix2(double lon, double lat, double altitude, double heading, double speed, long time) {
		this.lon = lon;
		this.lat = lat;
		this.altitude = altitude;
		this.heading = heading;
		this.speed = speed;
		this.timestamp = time;
		worldX = MapCanvas.lonToX((float)lon);
		worldY = MapCanvas.latToY((float)lat);
		double a = Math.toRadians(heading);
		rightDx = (int)(20 * Math.sin(a));
		rightDy = (int)(-20 * Math.cos(a));
		tipDx = (int)(10 * Math.sin(a - Math.PI / 4));
		tipDy = (int)(-10 * Math.cos(a - Math.PI / 4));
	}
}

package unnamed;

/**
 * The recommended minimum sentence ($GPRMC): the position. The indicators are the index of the
 * hemisphere letter in "NEWS": N 0, E 1, W 2, S 3.
 */
public final class RmcSentence extends NmeaSentence {
	int latitudeIndicator;
	int longitudeIndicator;
	private double latitude;
	private double longitude;

	public static RmcSentence parse(String raw) {
		RmcSentence sentence = new RmcSentence();
		sentence.raw = raw;
		sentence.latitude = toDegrees(getField(raw, 3));
		sentence.latitudeIndicator = "NEWS".indexOf(getField(raw, 4));
		sentence.longitude = toDegrees(getField(raw, 5));
		sentence.longitudeIndicator = "NEWS".indexOf(getField(raw, 6));
		return sentence;
	}

	/**
	 * "ddmm.mmmm" (or "dddmm.mmmm") in degrees.
	 */
	private static double toDegrees(String field) {
		double value = parseNumber(field);
		int degrees = (int)(value / 100);
		return degrees + (value - degrees * 100) / 60;
	}

	public final double getLatitude() {
		return this.latitude;
	}

	public final double getLongitude() {
		return this.longitude;
	}
}

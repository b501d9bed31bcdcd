/*
 * Wraps one NMEA line and reads fields from it only if it starts with "$GPGGA"; any other line
 * leaves the defaults, and getSentence returns "" for it. parse stores the raw text and calls
 * parseFields at once. maxHdop starts at 50.0 and is replaced by field 8 whenever that field is
 * non-empty.
 */
package unnamed;

public final class GgaSentence extends NmeaSentence {
	private int quality;
	private int satelliteCount;
	private int altitudeUnits;
	private String altitudeText;
	private String timeText;
	private int fixType;
	private int hourValue;
	private int minuteValue;
	private int secondValue;
	private double maxHdop = 50.0;
	private double latitudeValue;
	private int ageOfDiff;
	private double longitudeValue;
	private int stationId;
	private int checksumValue;
	private String rawSentence;

	private double getLatitudeOffset() {
		return NmeaSentence.parseNumber(null);
	}

	private double getLongitudeOffset() {
		return NmeaSentence.parseNumber(null);
	}

	public final double getMaxHdop() {
		return this.maxHdop;
	}

	public static GgaSentence parse(String raw) {
		GgaSentence sentence;
		(sentence = new GgaSentence()).raw = raw;
		sentence.parseFields();
		return sentence;
	}

	public final String getSentence(Fix fix) {
		if(super.raw == null)
			return "";
		if(!super.raw.startsWith("$GPGGA"))
			return "";
		return super.raw;
	}

	public final void parseFields() {
		if(super.raw == null)
			return;
		String text;
		if(!(text = super.raw).startsWith("$GPGGA"))
			return;
		// A non-numeric or empty field 6 makes Integer.parseInt throw NumberFormatException, so
		// parse fails for that line.
		Integer.parseInt(NmeaSentence.getField(text, 6));
		String hdop;
		if(!(hdop = NmeaSentence.getField(text, 8)).equals("")
		&& Double.parseDouble(hdop) != this.maxHdop)
			this.maxHdop = Double.parseDouble(hdop);
	}


}

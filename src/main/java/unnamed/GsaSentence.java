package unnamed;

/**
 * The satellites sentence ($GPGSA): the fix type and the horizontal dilution of precision.
 */
public final class GsaSentence extends NmeaSentence {
	private int fixType;
	private double hdop = 50.0;

	/**
	 * Field 2 must be an integer or parsing throws. An empty HDOP (field 16) keeps 50.0.
	 */
	public static GsaSentence parse(String raw) {
		GsaSentence sentence = new GsaSentence();
		sentence.raw = raw;
		sentence.fixType = Integer.parseInt(getField(raw, 2));
		String hdop = getField(raw, 16);
		if (hdop.length() > 0)
			sentence.hdop = Double.parseDouble(hdop);
		return sentence;
	}

	/**
	 * 0 for no fix (GSA sends 1), else 2 (2D) or 3 (3D).
	 */
	public final int getFixType() {
		return this.fixType == 1 ? 0 : this.fixType;
	}

	public final double getHdop() {
		return this.hdop;
	}
}

/*
 * Stand-in for JSR-179 (Location API), which no registry serves: only the members the MIDlet
 * calls. A position that LocationProvider read from its file.
 */
package javax.microedition.location;

public class Location {

	public static final int MTE_SATELLITE = 1;
	public static final int MTE_CELLID = 8;
	public static final int MTE_SHORTRANGE = 16;

	private QualifiedCoordinates coordinates;

	protected Location() {
	}

	Location(QualifiedCoordinates coordinates) {
		this.coordinates = coordinates;
	}

	public boolean isValid() {
		return coordinates != null;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}
}

package unnamed;

/**
 * A buddy's placemark: the name and the position it was last seen at.
 */
public final class Satellite {
	public String name;
	public final LocationSample position = new LocationSample();
}

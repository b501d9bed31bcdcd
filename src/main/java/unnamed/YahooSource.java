package unnamed;

/**
 * Yahoo tiles count y from the other edge and zoom one level up.
 */
final class YahooSource implements CoordinateFormatter {
	public String formatCoordinates(int x, int y, int zoom, int sliceSize, boolean sat) {
		return (sat ? "http://aerial.maps.yimg.com/tile?v=1.4&t=a" : "http://png.maps.yimg.com/png?v=3.1.0")
				+ "&x=" + x + "&y=" + (((1 << (17 - zoom)) >> 1) - 1 - y) + "&z=" + (zoom + 1);
	}

	public boolean isValid() {
		return true;
	}

	public String describe() {
		return "Yahoo";
	}
}

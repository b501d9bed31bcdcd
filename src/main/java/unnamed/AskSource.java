package unnamed;

/**
 * Ask.com tiles are numbered from the centre of the world, two zoom steps up.
 */
final class AskSource implements CoordinateFormatter {
	public String formatCoordinates(int x, int y, int zoom, int sliceSize, boolean sat) {
		int half = (1 << (17 - zoom)) / 2;
		return "http://tiles.ask.com/" + (sat ? "sat/" : "map/") + (zoom + 2) + "/" + (x - half) + "/" + (y - half);
	}

	public boolean isValid() {
		return true;
	}

	public String describe() {
		return "Ask.com";
	}
}

package unnamed;

/**
 * A tile server whose URL template takes the slice's !x!, !y!, !zoom! and, with quadChars, its
 * quad key as !quad!.
 */
final class TileSource implements CoordinateFormatter {
	String name;
	String urlTemplate;
	char[] quadChars;

	public String formatCoordinates(int x, int y, int zoom, int sliceSize, boolean sat) {
		String url = DeviceUtil.replaceWithInt(urlTemplate, "!x!", x);
		url = DeviceUtil.replaceWithInt(url, "!y!", y);
		url = DeviceUtil.replaceWithInt(url, "!zoom!", zoom);
		return quadChars == null ? url : DeviceUtil.replace(url, "!quad!", ImageCache2.quadKey(x, y, zoom, quadChars));
	}

	public boolean isValid() {
		return true;
	}

	public String describe() {
		return name;
	}
}

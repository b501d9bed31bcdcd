package unnamed;

/**
 * What kind of device the code runs on. Platform 3 is a BlackBerry; any other MIDP phone is 1, and
 * 0 means no MIDP profile at all.
 */
public final class DeviceInfo {

	public static int getPlatform() {
		String platform = System.getProperty("microedition.platform");
		if (platform != null && platform.startsWith("RIM"))
			return 3;
		return isMidp() ? 1 : 0;
	}

	public static boolean isMidp() {
		return System.getProperty("microedition.profiles") != null || DeviceUtil.isClassAvailable("javax.microedition.midlet.MIDlet");
	}

	/**
	 * The major version in the platform name, e.g. 9 for "Device/9.2"; 0 when it names none.
	 */
	public static int getRevision() {
		String platform = System.getProperty("microedition.platform");
		int start = platform == null ? -1 : platform.indexOf('/');
		int end = start + 1;
		while (start >= 0 && end < platform.length() && Character.isDigit(platform.charAt(end)))
			end++;
		return end > start + 1 ? Integer.parseInt(platform.substring(start + 1, end)) : 0;
	}
}

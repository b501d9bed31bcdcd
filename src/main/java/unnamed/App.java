package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * The running application: its MIDlet, the one settings store, the engine and the device id, plus
 * the small helpers the other classes share.
 */
public final class App {
	private static App instance;

	private MIDlet midlet;
	private SettingsStore settings;
	private LocationEngine engine;
	private String permissions;
	private String[] contactNames;
	private boolean online;
	private boolean waiting;

	public static synchronized App getInstance() {
		if (instance == null)
			instance = new App();
		return instance;
	}

	public final void setMidlet(MIDlet midlet) {
		this.midlet = midlet;
	}

	public static void setPermissions(String permissions) {
		getInstance().permissions = permissions;
	}

	public static String getProperty(String key) {
		MIDlet midlet = getInstance().midlet;
		return midlet == null ? null : midlet.getAppProperty(key);
	}

	/**
	 * The store every setting lives in, opened on first use.
	 */
	public final synchronized SettingsStore getSettings() {
		if (this.settings == null) {
			this.settings = new SettingsStore();
			this.settings.open("navizon");
		}
		return this.settings;
	}

	public static AppSettings getAppSettings() {
		return new AppSettings(getInstance().getSettings());
	}

	public final Account getAccount() {
		return new Account(getSettings());
	}

	static void setEngine(LocationEngine engine) {
		getInstance().engine = engine;
	}

	/**
	 * The engine the MIDlet runs.
	 */
	public static LocationEngine getEngine() {
		return getInstance().engine;
	}

	/**
	 * The screen the engine reports to.
	 */
	public static EngineCallback getScreen() {
		LocationEngine engine = getInstance().engine;
		return engine == null ? null : engine.listener;
	}

	/**
	 * A background session (MobiFindr) keeps the engine running while the screens are closed.
	 */
	public final boolean isOnline() {
		return this.online;
	}

	public final boolean isEnabled() {
		return this.online;
	}

	public final void startSession() {
		this.online = true;
		if (this.engine != null)
			this.engine.start(false);
	}

	public final void setWaiting(boolean waiting) {
		this.waiting = waiting;
	}

	public final void setContactNames(String[] names) {
		this.contactNames = names;
	}

	public final Codec getCodec() {
		return new Codec();
	}

	public final void openUrl(String url) {
		try {
			this.midlet.platformRequest(url);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Offering a purchase needs a browser to open its page (platformRequest, MIDP 2).
	 */
	public final boolean canPurchase() {
		return DeviceInfo.isMidp();
	}

	/**
	 * A random id made on the first call and kept in the settings.
	 */
	public final synchronized String getDeviceId() {
		String id = getSettings().get("deviceid");
		if (id == null) {
			id = Long.toString(new Random(System.currentTimeMillis()).nextLong() & 0x7fffffffffffffffL, 16);
			getSettings().put("deviceid", id);
		}
		return id;
	}

	/**
	 * Percent-encodes every character but letters, digits and "-_.~", as UTF-8.
	 */
	public static String encode(String value) {
		StringBuffer encoded = new StringBuffer();
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = value.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~')
				encoded.append((char)c);
			else
				encoded.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
		}
		return encoded.toString();
	}

	/**
	 * Reverses encode (and reads '+' as a space), for values given in the descriptor.
	 */
	public static String decodeValue(String value) {
		if (value == null)
			return null;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '%' && i + 2 < value.length()) {
				out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
				i += 2;
			} else
				out.write(c == '+' ? ' ' : c);
		}
		try {
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return new String(out.toByteArray());
		}
	}

	public static String replaceAll(String source, String oldString, String newString) {
		StringBuffer result = new StringBuffer();
		int start = 0;
		for (int pos; oldString.length() > 0 && (pos = source.indexOf(oldString, start)) >= 0; start = pos + oldString.length())
			result.append(source.substring(start, pos)).append(newString);
		return result.append(source.substring(start)).toString();
	}

	/**
	 * Keeps at most the given number of decimals; the integer part is kept whole.
	 */
	public static String truncate(String number, int integerDigits, int decimals) {
		int dot = number.indexOf('.');
		if (dot < 0 || number.length() - dot - 1 <= decimals)
			return number;
		return number.substring(0, dot + 1 + decimals);
	}

	/**
	 * The device's offset from UTC, in hours.
	 */
	public static int getTimezoneOffset() {
		return TimeZone.getDefault().getRawOffset() / 3600000;
	}

	/**
	 * Reads "year/month/day hour:minute[:second]" ('-' may separate the date too) in local time.
	 */
	public static Date parseDate(String text) {
		String[] parts = DeviceUtil.explode(replaceAll(replaceAll(text.trim(), "-", "/"), " ", "/"), '/');
		String[] time = DeviceUtil.explode(parts[3], ':');
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, Integer.parseInt(parts[0]));
		calendar.set(Calendar.MONTH, Integer.parseInt(parts[1]) - 1);
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[2]));
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
		calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
		calendar.set(Calendar.SECOND, time.length > 2 ? Integer.parseInt(time[2]) : 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * The direction of travel from the earlier sample to the later one, in degrees clockwise from
	 * north; NaN when either has no position or they coincide.
	 */
	public static double bearingBetween(LocationSample later, LocationSample earlier) {
		if (!later.isValid() || !earlier.isValid() || distance(later, earlier) == 0)
			return Double.NaN;
		double lat1 = Math.toRadians(earlier.getLatitude());
		double lat2 = Math.toRadians(later.getLatitude());
		double dLon = Math.toRadians(later.getLongitude() - earlier.getLongitude());
		double bearing = Math.toDegrees(FastMath.atan2(Math.sin(dLon) * Math.cos(lat2), Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
		return bearing < 0 ? bearing + 360 : bearing;
	}

	/**
	 * Distance between two positions in degrees, as if the map were flat.
	 */
	public static double distance(LocationSample a, LocationSample b) {
		double dLat = a.getLatitude() - b.getLatitude();
		double dLon = a.getLongitude() - b.getLongitude();
		return Math.sqrt(dLat * dLat + dLon * dLon);
	}

	/**
	 * How far the positions lie from their centre: the root mean square of their distances to it.
	 */
	public static double spread(LocationSample[] samples) {
		LocationSample centre = centre(samples);
		double sum = 0;
		for (int i = 0; i < samples.length; i++)
			sum += distance(samples[i], centre) * distance(samples[i], centre);
		return samples.length == 0 ? 0 : Math.sqrt(sum / samples.length);
	}

	private static LocationSample centre(LocationSample[] samples) {
		LocationSample centre = new LocationSample();
		for (int i = 0; i < samples.length; i++) {
			centre.setLatitude(centre.getLatitude() + samples[i].getLatitude() / samples.length);
			centre.setLongitude(centre.getLongitude() + samples[i].getLongitude() / samples.length);
		}
		return centre;
	}

	private static LocationSample[] positions(Vector readings) {
		LocationSample[] samples = new LocationSample[readings.size()];
		for (int i = 0; i < samples.length; i++)
			samples[i] = ((Node)readings.elementAt(i)).getPosition();
		return samples;
	}

	/**
	 * The readings taken within level times the spread of all of them from their centre; level 1
	 * is stricter than 2.
	 */
	public static Vector filterSamples(Vector readings, int level) {
		LocationSample[] samples = positions(readings);
		LocationSample centre = centre(samples);
		double limit = level * spread(samples);
		Vector kept = new Vector();
		for (int i = 0; i < samples.length; i++) {
			if (distance(samples[i], centre) <= limit)
				kept.addElement(readings.elementAt(i));
		}
		return kept;
	}

	/**
	 * Drops the reading farthest from the centre while more than two are left.
	 */
	public static void compactSamples(Vector readings) {
		if (readings.size() <= 2)
			return;
		LocationSample[] samples = positions(readings);
		LocationSample centre = centre(samples);
		int farthest = 0;
		for (int i = 1; i < samples.length; i++) {
			if (distance(samples[i], centre) > distance(samples[farthest], centre))
				farthest = i;
		}
		readings.removeElementAt(farthest);
	}

	/**
	 * The readings as the server takes them: "address,level" for each, separated by ';'.
	 */
	public static String formatScans(Node[] readings) {
		StringBuffer scans = new StringBuffer();
		for (int i = 0; readings != null && i < readings.length; i++)
			scans.append(i == 0 ? "" : ";").append(readings[i].toString()).append(',').append(readings[i].getLevel());
		return scans.toString();
	}

	/**
	 * The keys and values of a property list reply (mode=plist): each &lt;key&gt; with the text of
	 * the element after it. The text is kept as it stands, entities included.
	 */
	public static Hashtable parseParams(String plist) {
		Hashtable params = new Hashtable();
		int start = 0;
		for (int key; (key = plist.indexOf("<key>", start)) >= 0;) {
			int keyEnd = plist.indexOf("</key>", key);
			int open = plist.indexOf('<', keyEnd + 6);
			int close = plist.indexOf('>', open);
			if (keyEnd < 0 || open < 0 || close < 0)
				break;
			String value = "";
			start = close + 1;
			if (plist.charAt(close - 1) != '/') {
				int end = plist.indexOf("</", close);
				value = plist.substring(close + 1, end);
				start = end;
			}
			params.put(plist.substring(key + 5, keyEnd), value);
		}
		return params;
	}
}

package unnamed;

import java.util.Vector;

import com.talrino.navizon.LocationListener;

/**
 * The hub between the screens, the server client and the GPS: it keeps the current fix and its
 * source (0 none, 1 phone, 2 WiFi, 4 GPS), and while started a worker reads the serving cell,
 * locates it and sends the own position for buddies every "mainThreaderFrequency" ms. In
 * MobiFindr mode the worker only keeps the long poll for remote locate requests open.
 */
public final class LocationEngine implements CallbackRegistry, Runnable {
	public static final int FIX_NONE = 0;
	public static final int MODE_INITIAL = 1;
	public static final int MODE_RESUME = 2;
	public static final int MODE_CONNECT = 3;
	public static final int MODE_MOBIFINDR = 4;

	public LocationSample fix = new LocationSample();
	public int positioning = FIX_NONE;
	EngineCallback listener;
	private final Vector listeners = new Vector();
	private final MergeServiceClient client = new MergeServiceClient();
	private final LocationService locationService = new LocationService();
	private final CellScanCache scanCache = new CellScanCache(this);
	private RecordStorage storage;
	private int mode = MODE_CONNECT;
	private boolean started;
	private Thread worker;
	private boolean uploading;
	private int cellCount;
	private int wifiCount;
	private String mcc;
	private String mnc;
	private String lastSentence;
	private boolean cellLookup;

	public LocationEngine() {
		App.setEngine(this);
		this.client.setListener(this);
		this.client.setResultHandler(this);
	}

	public static SettingsStore getStore() {
		return App.getInstance().getSettings();
	}

	/**
	 * The first load writes the defaults of the settings the screens read; a later load brings a
	 * MobiFindr session back to the foreground.
	 */
	public final void load(int mode) {
		if (mode == MODE_INITIAL) {
			seed("trackerEnabled", "true");
			seed("allowServerConnection", "true");
			seed("mainThreaderFrequency", "30000");
			seed("wifiSettings", "1");
			seed("MobiFindrEnabled", "false");
			seed("MinCellSig", "-113");
			seed("MaxCellSig", "-51");
			seed("MinWiFiSig", "-100");
			seed("MaxWiFiSig", "-30");
		} else if (this.mode == MODE_MOBIFINDR) {
			this.mode = MODE_CONNECT;
		}
		if (this.storage == null)
			this.storage = new RecordStoreStorage();
	}

	private static void seed(String key, String value) {
		if (getStore().get(key) == null)
			getStore().put(key, value);
	}

	public final void setListener(EngineCallback listener) {
		this.listener = listener;
	}

	public final void addListener(LocationListener listener) {
		this.listeners.addElement(listener);
	}

	public final LocationListener getListener() {
		return this.listeners.size() == 0 ? null : (LocationListener)this.listeners.lastElement();
	}

	public final void setServerUrl(String url) {
		this.client.setBaseUrl(url);
	}

	public final void setMode(int mode) {
		if (mode == FIX_NONE) {
			this.positioning = FIX_NONE;
			return;
		}
		this.mode = mode;
		if (mode == MODE_MOBIFINDR) {
			this.locationService.stop();
			this.client.startLongPoll();
		} else {
			this.locationService.start();
		}
		startWorker();
	}

	/**
	 * Starts the worker and the GPS; the first start of a run also asks the server for a newer
	 * version, unless the user asked to be reminded later.
	 */
	public final void start(boolean firstStart) {
		startWorker();
		String remind = getStore().get("RemindDownload");
		if (firstStart && (remind == null || Long.parseLong(remind) < System.currentTimeMillis()))
			this.client.checkNewVersion();
		if (this.mode != MODE_MOBIFINDR) {
			this.locationService.start();
			if (serverAllowed())
				sendPosition();
		}
	}

	private synchronized void startWorker() {
		this.started = true;
		if (this.worker == null) {
			this.worker = new Thread(this);
			this.worker.start();
		}
	}

	public final void run() {
		while (this.started) {
			this.cellLookup = false;
			if (this.mode == MODE_MOBIFINDR) {
				this.client.startLongPoll();
			} else if (serverAllowed()) {
				Node[] cells = readCells();
				if (cells.length > 0)
					this.client.sendLocateRequest(cells, true);
				if (this.fix.isValid() && this.fix.getSource() == 4)
					this.client.reverseGeocode(this.fix);
				sendPosition();
			}
			try {
				Thread.sleep(Integer.parseInt(getStore().get("mainThreaderFrequency")));
			} catch (Exception e) {
				System.out.println(e.toString());
			}
		}
		this.worker = null;
	}

	/**
	 * Asks the server for the buddies; a visible user's own position goes with the request.
	 */
	private void sendPosition() {
		boolean visible = "true".equals(getStore().get("trackerEnabled"));
		this.client.sendLocation(!visible, visible && this.fix.isValid(), this.fix, false);
	}

	private static boolean serverAllowed() {
		return "true".equals(getStore().get("allowServerConnection"));
	}

	/**
	 * The serving cell as the device reports it in its system properties: none when it reports no
	 * cell id. Without the network codes the server is asked for them, once a worker cycle (a GPS
	 * reads the cell at every fix).
	 */
	final Node[] readCells() {
		String cell = System.getProperty("com.sonyericsson.net.cellid");
		String lac;
		String mcc = this.mcc;
		String mnc = this.mnc;
		if (cell != null) {
			lac = System.getProperty("com.sonyericsson.net.lac");
			if (System.getProperty("com.sonyericsson.net.mcc") != null) {
				mcc = System.getProperty("com.sonyericsson.net.mcc");
				mnc = System.getProperty("com.sonyericsson.net.mnc");
			}
		} else if ((cell = System.getProperty("CellID")) != null) {
			lac = System.getProperty("LocAreaCode");
			String imsi = System.getProperty("IMSI");
			if (imsi != null) {
				mcc = imsi.substring(0, 3);
				mnc = imsi.substring(3, 6);
			}
		} else {
			return new Node[0];
		}
		if (mcc == null || mnc == null) {
			if (!this.cellLookup)
				this.client.requestCellLookup(Integer.parseInt(lac), Integer.parseInt(cell));
			this.cellLookup = true;
			return new Node[0];
		}
		return new Node[] { new CellReading("01:" + mcc + ":" + mnc + ":" + lac + ":" + cell, 0) };
	}

	public final void onCellResult(int mcc, int mnc) {
		this.mcc = "" + mcc;
		this.mnc = "" + mnc;
	}

	/**
	 * A new position: it becomes the fix, or an empty sample leaves the engine without one, unless
	 * a GPS fix of the last ten seconds is kept; it goes to every position listener, and a GPS fix
	 * tags the cell readings of this moment.
	 */
	public final void setLocation(LocationSample sample) {
		synchronized (this) {
			if (this.positioning == 4 && sample.getSource() != 4 && System.currentTimeMillis() - this.fix.getTimestamp() < 10000)
				return;
			if (sample.isValid()) {
				this.fix = sample;
				this.positioning = sample.getSource();
				getStore().put("LastLatitude", "" + sample.getLatitude());
				getStore().put("LastLongitude", "" + sample.getLongitude());
			} else {
				this.positioning = FIX_NONE;
			}
		}
		if (sample.isValid() && sample.getSource() == 4) {
			this.scanCache.addSample(sample);
			this.scanCache.processSignals(readCells());
		}
		for (int i = 0; i < this.listeners.size(); i++)
			((Listener)this.listeners.elementAt(i)).onFix(sample);
		if (this.listener != null) {
			if (sample.getStreetAddress() != null)
				this.listener.setStatusText(sample.getStreetAddress());
			this.listener.refreshDashboard();
		}
	}

	/**
	 * A reply of the server: its position becomes the fix, its message goes to the status line
	 * (priority 0) or to the user. The reply to an upload that got through clears the records.
	 */
	public final void register(Callback callback) {
		if (callback.sample != null)
			setLocation(callback.sample);
		if (callback.fix != null) {
			if (this.uploading) {
				this.uploading = false;
				if (!callback.fix.getText().equals("Could not connect to server")) {
					this.storage.clear();
					this.cellCount = 0;
					this.wifiCount = 0;
				}
			}
			if (this.listener == null)
				return;
			if (callback.fix.getPriority() > 0)
				this.listener.showMessage(callback.fix.getText());
			else
				this.listener.onLocationUpdate(callback.fix);
		}
	}

	public final void onPlacemarks(Satellite[] placemarks) {
		for (int i = 0; i < placemarks.length; i++) {
			for (int j = 0; j < this.listeners.size(); j++)
				((Listener)this.listeners.elementAt(j)).onPlacemark(placemarks[i]);
		}
		if (this.listener != null)
			this.listener.refreshDashboard();
	}

	public final void onUpdateAvailable() {
		if (this.listener != null)
			this.listener.showMessage("A new version is available");
	}

	public final void onReverseGeocode(String address) {
		if (this.listener != null && address.length() > 0)
			this.listener.setStatusText(address);
	}

	/**
	 * A reply of the long poll: a locate request is answered with the readings and the fix of
	 * this moment; then the poll opens again.
	 */
	public final void onLongPoll(String body) {
		if (this.mode != MODE_MOBIFINDR)
			return;
		if (body.length() > 0)
			this.client.sendScans(readCells(), this.fix);
		this.client.startLongPoll();
	}

	public final void onLocateResult(String text) {
		if (this.listener != null)
			this.listener.setStatusText(text);
	}

	/**
	 * Whether this build offers the Virtual-GPS option: the phone has the location API.
	 */
	public final boolean isGpsEnabled() {
		return System.getProperty("microedition.location.version") != null
				&& DeviceUtil.isClassAvailable("javax.microedition.location.Location") && DeviceInfo.getPlatform() != 3;
	}

	public final void setBusy(boolean busy) {
		App.getInstance().setWaiting(busy);
	}

	/**
	 * A transmitter located from the readings: it is kept for upload and counted.
	 */
	public final void report(Node located) {
		this.storage.save(located);
		if (located.toString().startsWith("01"))
			this.cellCount++;
		else
			this.wifiCount++;
	}

	/**
	 * Sends the own position and, with upload, the located transmitters.
	 */
	public final void sync(boolean upload) {
		sendPosition();
		if (upload && this.storage.getRecordCount() > 0) {
			this.uploading = true;
			this.client.uploadData(this.storage.load());
		}
	}

	public final int getCellCount() {
		return this.cellCount;
	}

	public final int getWifiCount() {
		return this.wifiCount;
	}

	public final int getSourceCount() {
		return this.storage == null ? 0 : this.storage.getRecordCount();
	}

	/**
	 * The kinds of positioning the device offers: 1 when it reports its cell, 4 when it has
	 * Bluetooth or the location API for a GPS.
	 */
	public final int[] getProviderIds() {
		boolean phone = System.getProperty("com.sonyericsson.net.cellid") != null || System.getProperty("CellID") != null;
		boolean gps = DeviceUtil.isClassAvailable("javax.bluetooth.LocalDevice") || isGpsEnabled();
		int[] ids = new int[(phone ? 1 : 0) + (gps ? 1 : 0)];
		if (phone)
			ids[0] = 1;
		if (gps)
			ids[ids.length - 1] = 4;
		return ids;
	}

	/**
	 * Searches for a GPS again.
	 */
	public final void connect() {
		this.locationService.switchProvider();
	}

	public final void reset() {
		this.locationService.switchProvider();
	}

	public final void stopTracking() {
		this.started = false;
	}

	public final void stop() {
		this.started = false;
		this.locationService.stop();
	}

	/**
	 * A new user: what the last one collected is dropped.
	 */
	public final void clearTrack() {
		this.storage.clear();
		this.cellCount = 0;
		this.wifiCount = 0;
		this.fix = new LocationSample();
		this.positioning = FIX_NONE;
	}

	/**
	 * The NMEA output of the GPS: the last sentence the receiver sent.
	 */
	public final void emit(String sentence) {
		this.lastSentence = sentence;
	}

	public final LocationEngine getFormatter() {
		return this;
	}

	public final String format(String sentence) {
		return sentence;
	}
}

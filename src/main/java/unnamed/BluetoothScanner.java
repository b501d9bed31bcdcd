/*
 * Finds nearby Bluetooth devices and tracks each one as a DeviceEntry in the shared devices
 * vector, reporting to a LocationService through setProvider whether any are usable. start reuses
 * a stored "BluetoothAddress" setting; startDiscovery clears that setting and runs a general
 * inquiry, and deviceDiscovered adds and starts an entry for each device found. Readiness depends
 * on both the device count and inquiryIdle, so a non-empty list counts only after the inquiry has
 * finished. A separate service search tracks transaction IDs in pendingSearches and wakes a
 * waiting caller when the searches complete.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public class BluetoothScanner implements DeviceScanner, DiscoveryListener {
	private Vector devices = new Vector();
	/**
	 * True while no inquiry is running; it is set false just before startInquiry and set back to
	 * true only in inquiryCompleted.
	 */
	private boolean inquiryIdle = true;
	private int unusedCounter;
	private LocalDevice localDevice = null;
	private DiscoveryAgent discoveryAgent = null;
	private boolean stopped = false;
	private Timer timer;
	private static final long timeoutMs = 2000L;
	private static final int serviceChannel = 13;
	NmeaParser parser;
	private LocationService listener = null;
	private String scanName;
	private Vector unusedList;
	private final UUID serviceUuid;
	private int unusedInt;
	private int unusedInt2;
	/**
	 * Transaction IDs of service searches still running, boxed as Integer so removeElement matches
	 * them by equals.
	 */
	private Vector pendingSearches;
	private boolean unusedFlag;
	/**
	 * Set by servicesDiscovered when any record arrives; nothing shown resets it after the
	 * constructor.
	 */
	private boolean servicesFound;
	private boolean unusedFlag2;

	private boolean isScanning() {
		return false;
	}

	/**
	 * A lost entry is removed, and the listener hears "unavailable" only once the list is empty
	 * and no inquiry is running, so a lost device during a scan does not end it early; a found
	 * report always marks the provider available.
	 */
	private void updateDevice(DeviceEntry entry, boolean found) {
		if(!found) {
			if(this.devices.contains(entry))
				this.devices.removeElement(entry);
			if(this.devices.size() == 0 && this.inquiryIdle
			&& this.listener != null)
				this.listener.setProvider(this, false);
			return;
		}
		this.listener.setProvider(this, true);
	}

	/**
	 * Returns early if entries exist or no address is stored, so repeated start calls add at most
	 * one stored entry.
	 */
	public final void addStoredDevice() {
		if(this.devices.size() != 0)
			return;
		AppSettings settings = App.getAppSettings();
		String address;
		if((address = settings.store.get("BluetoothAddress")) == null)
			return;
		DeviceEntry entry = new DeviceEntry(this, address);
		this.devices.addElement(entry);
		entry.start();
	}

	public final void start() {
		addStoredDevice();
	}

	public final void stop() {
		stopDiscovery();
	}

	public final boolean isReady() {
		return hasDevices();
	}

	public final void setListener(LocationService listener) {
		this.listener = listener;
	}

	/**
	 * The stored address is removed first so the next found device can replace it. If startInquiry
	 * throws, inquiryCompleted(INQUIRY_ERROR) restores inquiryIdle and reports no provider when
	 * the list is empty. If getLocalDevice or setDiscoverable throws, the user is told Bluetooth
	 * is off.
	 */
	public final void startDiscovery(LocationService listener) {
		this.listener = listener;
		App.getAppSettings().store.remove("BluetoothAddress");
		try {
			if(this.localDevice == null)
				this.localDevice = LocalDevice.getLocalDevice();
			this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
			this.discoveryAgent = this.localDevice.getDiscoveryAgent();
			try {
				this.inquiryIdle = false;
				this.discoveryAgent.startInquiry(DiscoveryAgent.GIAC,
				                                 this);
				this.stopped = false;
				return;
			} catch(BluetoothStateException e) {
				System.err.println(new StringBuffer().append("Error in BluetoothUtility.findDevices: ").append(e.toString()).toString());
				e.printStackTrace();
				this.inquiryCompleted(DiscoveryListener.INQUIRY_ERROR);
			}
		} catch(BluetoothStateException e) {
			App.getScreen().showMessage("Bluetooth is not on");
			if(this.listener != null)
				this.listener.setProvider(this, false);
		}
	}

	public final void stopDiscovery() {
		if(this.devices.size() != 0) {
			// Walks from the end so removing an element never shifts one not yet visited.
			for(int i = this.devices.size() - 1; i >= 0; i--) {
				DeviceEntry entry;
				DeviceEntry.cancel(entry = (DeviceEntry)this.devices.elementAt(i));
				entry.stop();
				if(this.devices.contains(entry))
					this.devices.removeElement(entry);
			}
		}
		if(this.discoveryAgent != null)
			this.discoveryAgent.cancelInquiry(this);
	}

	private void clearDevices() {
		for(int i = this.devices.size() - 1; i >= 0; i--) {
			DeviceEntry entry;
			DeviceEntry.cancel(entry = (DeviceEntry)this.devices.elementAt(i));
			entry.stop();
			if(this.devices.contains(entry))
				this.devices.removeElement(entry);
		}
	}

	public final boolean hasDevices() {
		if(this.devices.size() != 0 && this.inquiryIdle)
			return true;
		return false;
	}

	/**
	 * A null or empty stored value both count as no address.
	 */
	public final boolean hasStoredAddress() {
		if(App.getAppSettings().store.get("BluetoothAddress") != null
		&& !App.getAppSettings().store.get("BluetoothAddress").equals(""))
			return true;
		return false;
	}

	private void startInquiry() {
		try {
			this.inquiryIdle = false;
			this.discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
			this.stopped = false;
			return;
		} catch(BluetoothStateException e) {
			System.err.println(new StringBuffer().append("Error in BluetoothUtility.findDevices: ").append(e.toString()).toString());
			e.printStackTrace();
			this.inquiryCompleted(DiscoveryListener.INQUIRY_ERROR);
		}
	}

	/**
	 * getFriendlyName(false) uses a cached name instead of asking the remote device; if either
	 * lookup throws IOException, that device is skipped.
	 */
	public void deviceDiscovered
	    (final RemoteDevice remoteDevice, final DeviceClass deviceClass) {
		try {
			String bluetoothAddress
			    = remoteDevice.getBluetoothAddress();
			String friendlyName
			    = remoteDevice.getFriendlyName(false);
			DeviceEntry entry;
			(entry = new DeviceEntry(this, bluetoothAddress)).setName
			    (friendlyName);
			this.devices.addElement(entry);
			entry.start();
		} catch(IOException failure) {
			failure.printStackTrace();
		}
	}

	/**
	 * Marks the inquiry idle for every result code, including errors, and reports no provider if
	 * nothing was found.
	 */
	public synchronized void inquiryCompleted(final int discType) {
		this.inquiryIdle = true;
		if(this.devices.size() == 0)
			this.listener.setProvider(this, false);
	}

	/**
	 * Starts one search per device for serviceUuid, asking for attributes 0, 1 and 2, and returns
	 * false as soon as one cannot start. It then waits on this object until serviceSearchCompleted
	 * calls notifyAll; the finally block turns the GPS indicator off if no records arrived.
	 */
	private boolean searchAllServices() {
		System.currentTimeMillis();
		final Enumeration elements = this.devices.elements();
		while (elements.hasMoreElements()) {
			System.currentTimeMillis();
			final RemoteDevice remoteDevice = (RemoteDevice)elements.nextElement();
			try {
				remoteDevice.getFriendlyName(false);
			}
			catch (Exception ignored) {}
			synchronized (this) {
				try {
					final UUID[] uuids = { this.serviceUuid };
					final int[] attributes = { 0, 1, 2 };
					int transID = this.discoveryAgent.searchServices(attributes, uuids, remoteDevice, this);
					this.pendingSearches.addElement(new Integer(transID));
				}
				catch (BluetoothStateException failure) {
					return false;
				}
			}
		}
		try {
			this.wait();
		}
		catch (InterruptedException interrupted) {
			return true;
		}
		finally {
			this.reportNoServices();
		}
		return true;
	}

	public void servicesDiscovered
	    (final int transID, final ServiceRecord[] records) {
		this.pendingSearches.removeElement(new Integer(transID));
		for (int j = 0; j < records.length; ++j) {
			this.servicesFound = true;
			records[j].getConnectionURL(0, false);
		}
	}

	private void reportNoServices() {
		if(!this.servicesFound)
			App.getScreen().setGpsIndicator(false);
	}

	/**
	 * Once the last pending search ends without any records, the GPS indicator is turned off;
	 * notifyAll wakes the waiter in searchAllServices.
	 */
	public synchronized void serviceSearchCompleted
	    (final int transID, final int respCode) {
		this.pendingSearches.removeElement(new Integer(transID));
		if (this.pendingSearches.size() == 0 && !this.servicesFound) {
			App.getScreen().setGpsIndicator(false);
		}
		this.notifyAll();
	}

	/**
	 * Applies the same rules as updateDevice to the given scanner's fields.
	 */
	static void notifyDevice(BluetoothScanner scanner, DeviceEntry entry, boolean found) {
		if(!found) {
			if(scanner.devices.contains(entry))
				scanner.devices.removeElement(entry);
			if(scanner.devices.size() == 0 && scanner.inquiryIdle
			&& scanner.listener != null)
				scanner.listener.setProvider(scanner, false);
			return;
		}
		scanner.listener.setProvider(scanner, true);
	}

	public BluetoothScanner() {
		this.devices = new Vector();
		this.inquiryIdle = true;
		this.localDevice = null;
		this.discoveryAgent = null;
		this.stopped = false;
		this.servicesFound = false;
		this.unusedFlag2 = false;
		// A short UUID built from 4353, the only UUID that searchAllServices searches for.
		this.serviceUuid = new UUID(4353L);
		new Vector();
		this.pendingSearches = new Vector();
		this.parser = new NmeaParser();
	}

}

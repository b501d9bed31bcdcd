package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The link to one Bluetooth device: its serial port is read line by line into the owner's NMEA
 * parser. The device is found once the port opens, and its address is kept for the next start; it
 * is lost when the port fails or closes, unless the entry was cancelled.
 */
final class DeviceEntry implements Runnable {
	private final BluetoothScanner owner;
	private final String address;
	private String name;
	private boolean cancelled;
	private StreamConnection connection;
	private InputStream in;

	DeviceEntry(BluetoothScanner owner, String address) {
		this.owner = owner;
		this.address = address;
	}

	final void setName(String name) {
		this.name = name;
	}

	final void start() {
		new Thread(this).start();
	}

	static void cancel(DeviceEntry entry) {
		entry.cancelled = true;
	}

	/**
	 * The stream is closed too: the connection stays open while it is.
	 */
	final void stop() {
		try {
			if (this.in != null)
				this.in.close();
			if (this.connection != null)
				this.connection.close();
		} catch (IOException e) {
			System.out.println(e.toString());
		}
	}

	public final void run() {
		try {
			this.connection = (StreamConnection)Connector.open("btspp://" + this.address + ":1");
			InputStream in = this.in = this.connection.openInputStream();
			App.getAppSettings().getStore().put("BluetoothAddress", this.address);
			BluetoothScanner.notifyDevice(this.owner, this, true);
			StringBuffer line = new StringBuffer();
			for (int c; !this.cancelled && (c = in.read()) >= 0; ) {
				if (c == '\n') {
					if (line.length() > 0)
						this.owner.parser.parse(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char)c);
				}
			}
		} catch (IOException e) {
			System.out.println(this.address + ": " + e.toString());
		}
		stop();
		if (!this.cancelled)
			BluetoothScanner.notifyDevice(this.owner, this, false);
	}
}

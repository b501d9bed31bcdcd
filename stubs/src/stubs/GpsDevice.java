/*
 * Stand-in for a Bluetooth GPS receiver: a discoverable device on BlueCove's emulated stack
 * (-Dbluecove.stack=emulator) with a serial-port service that streams the lines of an NMEA file to
 * each client, one every 200 ms, from the top again after the last line.
 *   java -Dbluecove.stack=emulator ... stubs.GpsDevice stubs/data/gps.nmea
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public class GpsDevice {

	public static void main(String[] args) throws Exception {
		serve(Files.readAllLines(Paths.get(args[0])));
	}

	/** Accepts clients until the stack goes away; prints the device's address first. */
	public static void serve(List<String> lines) throws IOException {
		LocalDevice device = LocalDevice.getLocalDevice();
		device.setDiscoverable(DiscoveryAgent.GIAC);
		StreamConnectionNotifier service = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
		System.out.println("GPS device " + device.getBluetoothAddress());
		while (true) {
			StreamConnection client = service.acceptAndOpen();
			new Thread(() -> stream(client, lines)).start();
		}
	}

	private static void stream(StreamConnection client, List<String> lines) {
		try (OutputStream out = client.openOutputStream()) {
			for (int i = 0; ; i = (i + 1) % lines.size()) {
				out.write((lines.get(i) + "\r\n").getBytes("US-ASCII"));
				out.flush();
				Thread.sleep(200);
			}
		} catch (Exception e) {
			System.out.println("GPS client gone: " + e);
		}
	}
}

/*
 * Host glue, not a stand-in: given to MicroEmulator as "--impl stubs.BluetoothLink", it hands the
 * MIDlet's btspp: connections from MicroEmulator's Connector to BlueCove (JSR-82).
 */
package stubs;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

import com.intel.bluetooth.MicroeditionConnector;

public class BluetoothLink extends ConnectorAdapter implements ImplementationInitialization {

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		return MicroeditionConnector.open(name, mode, timeouts);
	}

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("btspp", this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}
}

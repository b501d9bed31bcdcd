/*
 * Stand-in for the phone's location API (JSR-179): given to MicroEmulator as "--impl
 * stubs.LocationApi", it tells the MIDlet that the API is there (microedition.location.version);
 * javax.microedition.location.LocationProvider in this folder reports the positions.
 */
package stubs;

import java.util.Map;

import org.microemu.microedition.ImplementationInitialization;

public class LocationApi implements ImplementationInitialization {

	public void registerImplementation(Map parameters) {
		System.setProperty("microedition.location.version", "1.0");
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}
}

/*
 * Stand-in for JSR-179 (Location API): only the members the MIDlet calls.
 */
package javax.microedition.location;

public interface LocationListener {

	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}

/*
 * Feeds the phone's own location API from a data file and checks that its positions reach the
 * dashboard and the map while server connection is off. It also checks that a Bluetooth search
 * finding nothing goes back to the phone's GPS. Last, a restart with a stored but absent Bluetooth
 * address and the fallback setting on must still reach positioning state 4.
 */
package com.talrino.navizon;

import static harness.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

import stubs.LocationApi;
import unnamed.App;
import unnamed.LocationEngine;
import unnamed.MapCanvas;

public class LocationApiTest {

	@Test
	public void thePhonesOwnGpsReportsItsPositionsWithoutABluetoothAddressAfterAFailedSearchAndForAGoneGps() throws Exception {
		System.setProperty("stubs.location", "../stubs/data/location.txt");
		new LocationApi().registerImplementation(null);
		SignInTest.signIn("1000");
		command("Options");
		waitForText("Connection");
		// Entry 1 of the options list opens the connection form. Unticking its box turns server
		// connection off for the rest of the test.
		select(1);
		waitForText("Allow server connection");
		((ChoiceGroup) item("Allow server connection")).setSelectedIndex(0, false);
		command("Save");
		waitForText("WiFi");
		command("Back");
		waitFor(() -> current() instanceof StatusCanvas);
		waitForText("Positioning: GPS");
		assertTrue(texts().stream().anyMatch(t -> t.matches("Position: 51\\.50\\d*,-0\\.12\\d*")));

		// a search that finds no Bluetooth GPS goes back to the phone's GPS
		command("Search for GPS");
		// The fix object is noted after the search has had time to end, so the wait needs a fix
		// produced afterwards.
		Thread.sleep(1500);
		Object fix = App.getEngine().fix;
		waitFor(() -> App.getEngine().fix != fix);
		GpsTest.backToDashboard();

		command("Go to Map");
		waitFor(() -> current() instanceof MapCanvas);
		MapCanvas map = (MapCanvas) current();
		double longitude = map.currentFix.lon;
		// Waits for a map fix newer than the one noted and within 0.001 of the engine's longitude.
		waitFor(() -> map.currentFix.lon != longitude && Math.abs(map.currentFix.lon - App.getEngine().fix.getLongitude()) < 0.001);

		// the settings allow the phone's GPS, which does not announce itself, when the stored GPS is gone
		System.clearProperty("microedition.location.version");
		LocationEngine.getStore().put("gpsFallback", "true");
		LocationEngine.getStore().put("BluetoothAddress", "0123456789AB");
		SignInTest.restart();
		waitFor(() -> App.getEngine().positioning == 4);
	}
}

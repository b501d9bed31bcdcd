package com.talrino.navizon;

import static harness.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import stubs.BluetoothLink;
import stubs.GpsDevice;
import unnamed.App;
import unnamed.LocationEngine;
import unnamed.MapCanvas;

public class GpsTest {

	/** Back from the status forms to the dashboard, which may also come by itself meanwhile. */
	static void backToDashboard() {
		// Presses Back at most once per poll and ignores failures, because the screen can change
		// between the check and the command.
		waitFor(() -> {
			try {
				if (!(current() instanceof StatusCanvas))
					command("Back");
			} catch (Exception | AssertionError e) {
			}
			return current() instanceof StatusCanvas;
		});
	}

	@Test
	public void searchFindsTheGpsItsPositionReachesDashboardAndMapAndTheNextStartReconnects() throws Exception {
		// The phone's Bluetooth on BlueCove's emulated stack; the GPS stand-in gets a stack of its own.
		System.setProperty("bluecove.stack", "emulator");
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		new BluetoothLink().registerImplementation(null);
		SignInTest.signIn("1000");
		command("Search for GPS");
		waitForText("No device found");

		// a search whose inquiry cannot start, as another one runs, ends too
		DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		DiscoveryListener other = (DiscoveryListener) Proxy.newProxyInstance(GpsTest.class.getClassLoader(), new Class<?>[] { DiscoveryListener.class }, (proxy, method, args) -> null);
		agent.startInquiry(DiscoveryAgent.GIAC, other);
		command("Search again");
		waitForText("No device found");
		// Frees the agent so the next search can run its inquiry.
		agent.cancelInquiry(other);

		List<String> nmea = Files.readAllLines(Paths.get("../stubs/data/gps.nmea"));
		EmulatorTestsHelper.runNewEmulatorStack(() -> {
			try {
				GpsDevice.serve(nmea);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		command("Search again");
		// The engine's state is polled first. The dashboard text is checked only after returning
		// there.
		waitFor(() -> App.getEngine().positioning == 4);
		backToDashboard();
		waitForText("Positioning: GPS");
		assertTrue(texts().stream().anyMatch(t -> t.matches("Position: 40\\.74\\d*,-73\\.98\\d*")));
		// Gives the light a second to switch before its image is compared by identity.
		Thread.sleep(1000);
		assertSame(DashboardTest.light("greenLed"), DashboardTest.light("gpsIcon"));

		command("Go to Map");
		waitFor(() -> current() instanceof MapCanvas);
		MapCanvas map = (MapCanvas) current();
		// The map's current fix is noted, so the wait needs a newer fix within 0.001 of the
		// engine's latitude.
		double latitude = map.currentFix.lat;
		waitFor(() -> map.currentFix.lat != latitude && Math.abs(map.currentFix.lat - App.getEngine().fix.getLatitude()) < 0.001);

		// The search stored the device address. After the restart, that address must be unchanged.
		String address = LocationEngine.getStore().get("BluetoothAddress");
		assertNotNull(address);
		SignInTest.restart();
		waitFor(() -> App.getEngine().positioning == 4);
		assertEquals(address, LocationEngine.getStore().get("BluetoothAddress"));
	}
}

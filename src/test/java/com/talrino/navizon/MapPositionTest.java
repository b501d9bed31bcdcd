/*
 * Has a buddy post a position, then checks that the map shows the phone's located position and the
 * buddy's marker. A restart on an unknown cell then opens the map at zoom 4, centred near that
 * last position.
 */
package com.talrino.navizon;

import static harness.Emulator.*;
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import unnamed.MapCanvas;
import unnamed.Place;

public class MapPositionTest {

	@Test
	public void theOwnPositionAndTheBuddiesAreDrawnAndTheNextStartOpensAtTheLastPosition() throws Exception {
		// An unknown cell comes first, so the map opens before any fix exists.
		LocateTest.cell("999");
		SignInTest.signIn("300");
		HttpURLConnection bob = (HttpURLConnection) new URL("http://my.service.example/Webapps/MergeService/Buddies.aspx").openConnection();
		bob.setDoOutput(true);
		try (OutputStream out = bob.getOutputStream()) {
			out.write("user=bob&password=builder&lat=48.8606&lon=2.3376&action=sendLocation".getBytes());
		}
		// A 200 answer confirms the server took bob's position before the map asks for buddies.
		assertEquals(200, bob.getResponseCode());
		command("Buddies");
		waitFor(() -> current() instanceof OverlayCanvas);
		MapCanvas map = (MapCanvas) current();
		LocateTest.cell("1234");
		waitFor(() -> map.currentFix != null);
		waitFor(() -> map.currentFix != null && map.overlayItems.size() > 0);
		assertEquals(48.85837, map.currentFix.lat, 1e-5);
		assertEquals(2.294481, map.currentFix.lon, 1e-5);
		assertEquals(48.85837, map.getLatitude(), 1e-3);
		assertTrue(texts().contains("0"));
		Place buddy = (Place) map.overlayItems.elementAt(0);
		assertTrue(buddy.name, buddy.name.startsWith("bob "));
		assertEquals(2.3376, buddy.lon, 1e-4);

		// Back to an unknown cell, so after the restart the map's centre cannot come from a new
		// fix.
		LocateTest.cell("999");
		SignInTest.restart();
		waitFor(() -> current() instanceof OverlayCanvas);
		MapCanvas next = (MapCanvas) current();
		assertEquals(4, next.getZoom());
		assertEquals(48.85837, next.getLatitude(), 1e-3);
		assertEquals(2.294481, next.getLongitude(), 1e-3);
	}
}

package com.talrino.navizon;

import static harness.Emulator.*;
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

import unnamed.MapCanvas;
import unnamed.Place;

public class BuddiesTest {

	/** Bob, signed in elsewhere, sends his position; the answer lists the buddies he sees. */
	static String bobAt(String lat, String lon) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://my.service.example/Webapps/MergeService/Buddies.aspx").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// One form body both signs in as bob and reports his position.
			out.write(("user=bob&password=builder&action=sendLocation&lat=" + lat + "&lon=" + lon).getBytes());
		}
		// The \A delimiter makes next() return the whole response body as one token.
		try (Scanner in = new Scanner(c.getInputStream()).useDelimiter("\\A")) {
			return in.next();
		}
	}

	/**
	 * Finds bob's marker among the map's overlay items by its name prefix. It returns null while
	 * none is drawn, so waitFor can poll it.
	 */
	static Place bob() {
		for (Object item : ((MapCanvas) current()).overlayItems)
			if (((Place) item).name.startsWith("bob "))
				return (Place) item;
		return null;
	}

	@Test
	public void buddiesSeeEachOtherOnTheMap() throws Exception {
		LocateTest.cell("1234");
		SignInTest.signIn("300");
		waitForText("Positioning: Phone");
		bobAt("48.87", "2.31");
		command("Buddies");
		waitFor(() -> current() instanceof MapCanvas && bob() != null);
		assertEquals(48.87f, bob().lat, 0.0001f);
		// The marker name carries a date whose current year is followed by a slash.
		assertTrue(bob().name.contains(" " + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + "/"));
		assertTrue(bobAt("48.88", "2.32").contains("<name>alice "));
		waitFor(() -> bob().lon == 2.32f);

		command("Appear invisible");
		Thread.sleep(1000);
		assertFalse(bobAt("48.88", "2.32").contains("alice"));
	}
}

package com.talrino.navizon;

import static harness.Emulator.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

import harness.Emulator;
import unnamed.App;
import unnamed.LocationEngine;

public class SyncTest {

	@Test
	public void cellsLocatedWithTheGpsAreUploadedAndThenLocateThePhone() throws Exception {
		File positions = File.createTempFile("positions", ".txt");
		StringBuilder lines = new StringBuilder();
		// Nine positions: latitudes step 0.0002 from 45 to 45.0016, and longitudes cycle through
		// 7, 7.0002 and 7.0004.
		for (int i = 0; i < 9; i++)
			lines.append(45 + i * 0.0002).append(',').append(7 + (i % 3) * 0.0002).append(",5\n");
		Files.write(positions.toPath(), lines.toString().getBytes());
		System.setProperty("stubs.location", positions.getPath());
		System.setProperty("microedition.location.version", "1.0");
		LocateTest.cell("7777");
		server();
		start("Navizon", Navizon.class);
		LocationEngine.getStore().put("allowServerConnection", "false");
		Emulator.<TextField>item("User").setString("alice");
		Emulator.<TextField>item("Password").setString("wonder");
		command("Save");
		waitForText("Positioning: GPS");
		// Gives the stub time to deliver several fixes while cell 7777 is current.
		Thread.sleep(6000);
		LocateTest.cell("7778");
		waitForText("1 cells  located");
		assertEquals(1, App.getEngine().getSourceCount());
		command("Sync");
		waitForText("1 located cells received");
		assertEquals(0, App.getEngine().getSourceCount());
		waitFor(() -> !texts().contains("1 cells  located"));

		// Without these properties the second run has no GPS, so only the uploaded cell can locate
		// it.
		System.clearProperty("stubs.location");
		System.clearProperty("microedition.location.version");
		LocateTest.cell("7777");
		LocationEngine.getStore().put("allowServerConnection", "true");
		SignInTest.restart();
		waitForText("Positioning: Phone");
		// 45.0008 is the middle of 45 to 45.0016, and 7.0002 is the mean of the three longitudes.
		assertEquals(45.0008, Double.parseDouble(LocationEngine.getStore().get("LastLatitude")), 0.0006);
		assertEquals(7.0002, Double.parseDouble(LocationEngine.getStore().get("LastLongitude")), 0.0002);
	}
}

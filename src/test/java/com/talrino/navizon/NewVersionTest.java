package com.talrino.navizon;

import static harness.Emulator.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.LocationEngine;

public class NewVersionTest {

	@Test
	public void aNewerVersionIsOffered() throws Exception {
		SignInTest.signIn("30000");
		File versions = new File(System.getProperty("stubdata"), "versions.txt");
		Files.write(versions.toPath(), "http://www.service.example/downloads/client.jar 2099/1/1\n".getBytes());
		command("Buddies");
		waitForText("A new version is available. Would you like to upgrade now?");
		command("No");
		waitForText("Positioning: ");

		SignInTest.restart();
		command("Buddies");
		waitForText("A new version is available");
		command("Remind me in 10 day");
		waitForText("Positioning: ");
		// 863000000 ms is just under ten days (864000000 ms), which leaves slack for the time the
		// test itself takes.
		assertTrue(Long.parseLong(LocationEngine.getStore().get("RemindDownload")) > System.currentTimeMillis() + 863000000L);
		SignInTest.restart();
		command("Buddies");
		Thread.sleep(1500);
		assertFalse(texts().toString().contains("A new version"));

		// Removing the reminder lets the prompt come back on the next start.
		LocationEngine.getStore().remove("RemindDownload");
		SignInTest.restart();
		command("Buddies");
		waitForText("A new version is available");
		command("Yes");
		waitFor(() -> opened.contains("http://my.buddytracker.example/Webapps/wap/download.aspx?"));
		waitFor(() -> LocationEngine.getStore().get("DateInstalled") == null);
	}
}

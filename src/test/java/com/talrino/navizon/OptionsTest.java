/*
 * Walks through the option forms and checks what each one saves in the store for the engine. This
 * covers the server switch and the frequency, which is entered in seconds and stored in
 * milliseconds. It also covers the WiFi choice, the buddy invite page and the MobiFindr form.
 */
package com.talrino.navizon;

import static harness.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import harness.Emulator;
import unnamed.App;
import unnamed.LocationEngine;

public class OptionsTest {

	@Test
	public void theOptionFormsSaveWhatTheEngineUses() throws Exception {
		SignInTest.signIn("1000");
		command("Options");
		waitForText("Connection");
		select(1);
		waitForText("Allow server connection");
		ChoiceGroup allow = item("Allow server connection");
		assertTrue(allow.isSelected(0));
		assertEquals("1", Emulator.<TextField>item("Connection frequency (sec)").getString());
		allow.setSelectedIndex(0, false);
		// a frequency that is no number is not saved, and the form stays
		Emulator.<TextField>item("Connection frequency (sec)").setString("two");
		command("Save");
		// The rejected save leaves the 1000 ms stored by signIn("1000").
		assertEquals("1000", LocationEngine.getStore().get("mainThreaderFrequency"));
		assertEquals("Connection Settings", current().getTitle());
		Emulator.<TextField>item("Connection frequency (sec)").setString("2");
		command("Save");
		waitForText("WiFi");
		assertEquals("false", LocationEngine.getStore().get("allowServerConnection"));
		// The 2 seconds entered are stored as 2000.
		assertEquals("2000", LocationEngine.getStore().get("mainThreaderFrequency"));
		// A cell appears only after server connection was turned off. Three seconds is one and a
		// half work periods of 2000 ms, and positioning must still read 0.
		System.setProperty("CellID", "1234");
		System.setProperty("LocAreaCode", "56");
		System.setProperty("IMSI", "208001234567890");
		Thread.sleep(3000);
		assertEquals(0, App.getEngine().positioning);

		// Index 3 opens the WiFi form. Its choice starts at 1 and is set to 2, which is stored as
		// the string "2".
		select(3);
		waitForText("Never");
		ChoiceGroup wifi = item("Always on");
		assertEquals(1, wifi.getSelectedIndex());
		wifi.setSelectedIndex(2, true);
		command("Save");
		waitForText("Account info");
		assertEquals("2", LocationEngine.getStore().get("wifiSettings"));

		// Index 4 is the buddies form, and index 5 further down is the MobiFindr form.
		select(4);
		waitForText("Appear Visible");
		command("Add Buddy");
		waitFor(() -> opened.contains("http://my.locator.example/Webapps/wap/invite.aspx?username=alice"));
		command("Cancel");
		waitForText("Positioning: ");

		command("Options");
		waitForText("MobiFindr");
		select(5);
		waitForText("MobiFindr Passphrase");
	}
}

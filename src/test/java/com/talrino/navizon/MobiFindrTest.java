/*
 * Signs in with MobiFindr on and accepts its prompt. It then checks that Exit leaves the MIDlet
 * running, and that the server can still answer a locate request for this device with the position
 * of the phone's cell.
 */
package com.talrino.navizon;

import static harness.Emulator.*;
import static org.junit.Assert.*;

import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

import harness.Emulator;
import unnamed.App;

public class MobiFindrTest {

	@Test
	public void afterExitTheServerCanStillLocateThePhone() throws Exception {
		LocateTest.cell("1235");
		server();
		start("Navizon", Navizon.class);
		Emulator.<TextField>item("User").setString("alice");
		Emulator.<TextField>item("Password").setString("wonder");
		Emulator.<ChoiceGroup>item("MobiFindr enabled").setSelectedIndex(0, true);
		Emulator.<TextField>item("MobiFindr Passphrase").setString("where are you");
		command("Save");
		waitForText("MobiFindr requires");
		command("Yes");
		waitFor(() -> current() instanceof OverlayCanvas);
		command("Exit");
		// The second gives the MIDlet time to end if Exit were going to end it.
		Thread.sleep(1000);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Navizon);

		// The device id is read from the running app, so the request names this phone.
		URL request = new URL("http://my.service.example/Webapps/Navimote/Request.aspx?device_id=" + App.getInstance().getDeviceId());
		try (Scanner answer = new Scanner(request.openStream()).useDelimiter("\\A")) {
			assertEquals("48.860611,2.337644", answer.next());
		}
	}
}

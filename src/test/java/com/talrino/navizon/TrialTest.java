/*
 * Signs in with a trial that the server reports as expired, then walks the purchase prompt. Each
 * Yes must ask the host to open the purchase page with the credentials in the query, with the user
 * name URL-encoded. No must leave tracking stopped on the status canvas, with positioning 0, and
 * Start must raise the prompt again.
 */
package com.talrino.navizon;

import static harness.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.App;

public class TrialTest {

	@Test
	public void anExpiredTrialStopsTrackingAndOffersThePurchase() throws Exception {
		System.setProperty("microedition.location.version", "1.0");
		LocateTest.cell("1234");
		SignInTest.signIn("200");
		waitForText("Your trial of the Virtual-GPS has expired. Would you like to purchase this option now?");
		command("Yes");
		waitFor(() -> opened.contains("http://my.buddytracker.example/Webapps/UserAdmin/validate_login.aspx?txtUserName=alice&txtPassword=wonder&"));
		// the user name goes into the URL encoded, as the password does
		App.getInstance().getSettings().put("username", "Alice Liddell");
		command("Yes");
		waitFor(() -> opened.contains("http://my.buddytracker.example/Webapps/UserAdmin/validate_login.aspx?txtUserName=Alice%20Liddell&txtPassword=wonder&"));
		// Restores the name that later sign-ins in this JVM expect.
		App.getInstance().getSettings().put("username", "alice");
		command("No");
		waitForText("Positioning: None");
		Thread.sleep(1000);
		assertTrue(current() instanceof StatusCanvas);
		assertEquals(0, App.getEngine().positioning);
		command("Start");
		waitForText("Your trial of the Virtual-GPS has expired");
	}
}

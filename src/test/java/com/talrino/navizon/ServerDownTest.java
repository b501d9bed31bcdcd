/*
 * Points the HTTP proxy at a local port that is closed again before the app starts, so the sign-in
 * request cannot connect. The test then checks that the failure is reported.
 */
package com.talrino.navizon;

import static harness.Emulator.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

import harness.Emulator;

public class ServerDownTest {

	@Test
	public void anUnreachableServerIsReported() throws Exception {
		LocateTest.cell("1234");
		// Port 0 takes a free port. Closing the socket at the end of the try leaves nothing
		// listening there.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		}
		start("Navizon", Navizon.class);
		Emulator.<TextField>item("User").setString("alice");
		Emulator.<TextField>item("Password").setString("wonder");
		command("Save");
		waitForText("Could not connect to server");
	}
}

/*
 * Sets the serving cell through the system properties the emulator reads, then checks that the
 * position and address appear on screen and that the last latitude is saved.
 */
package com.talrino.navizon;

import static harness.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.App;

public class LocateTest {

	static void cell(String id) {
		System.setProperty("com.sonyericsson.net.cellid", id);
		System.setProperty("com.sonyericsson.net.lac", "56");
		System.setProperty("com.sonyericsson.net.mcc", "208");
		System.setProperty("com.sonyericsson.net.mnc", "01");
	}

	@Test
	public void theServingCellIsLocatedByTheServer() throws Exception {
		cell("999");
		SignInTest.signIn("200");
		Thread.sleep(1500);
		assertTrue(texts().contains("Positioning: None"));
		cell("1234");
		waitForText("Position: 48.85837,2.294481");
		assertTrue(texts().contains("Positioning: Phone"));
		assertTrue(texts().contains("Champ de Mars, Paris"));
		cell("1235");
		waitForText("Position: 48.8606,2.337644");
		// The saved setting keeps more decimals than the screen, which shows 48.8606.
		assertEquals("48.860611", App.getInstance().getSettings().get("LastLatitude"));
	}
}

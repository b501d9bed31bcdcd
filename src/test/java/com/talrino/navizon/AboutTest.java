package com.talrino.navizon;

import static harness.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

public class AboutTest {

	@Test
	public void aboutShowsTheLogoVersionAndCopyright() throws Exception {
		SignInTest.signIn("30000");
		command("About");
		waitForText("Version: 1.0.0");
		assertTrue(texts().contains("Copyright (C) 2007 Sample Labs"));
		// The logo is the form's second item, and its image must be loaded.
		assertNotNull(((ImageItem) ((javax.microedition.lcdui.Form) current()).get(1)).getImage());
		command("Back");
		waitForText("Positioning: ");
	}
}

/*
 * Checks that both the dashboard command and the Buddies form's Appear Visible choice switch
 * visibility, and that each switch to invisible stores trackerEnabled as false.
 */
package com.talrino.navizon;

import static harness.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

import unnamed.LocationEngine;

public class VisibilityTest {

	@Test
	public void theDashboardAndTheBuddiesFormFlipTheVisibility() throws Exception {
		SignInTest.signIn("30000");
		command("Appear invisible");
		waitForText("You are currently invisible");
		assertEquals("false", LocationEngine.getStore().get("trackerEnabled"));
		command("Appear visible");
		waitForText("You are currently visible");

		command("Options");
		waitForText("Buddies");
		// Index 4 of the Options list is the entry that opens the form with the Appear Visible
		// choice.
		select(4);
		waitForText("Appear Visible");
		ChoiceGroup visible = item("Appear Visible");
		assertTrue(visible.isSelected(0));
		visible.setSelectedIndex(0, false);
		command("Save");
		waitForText("You are currently invisible");
		assertEquals("false", LocationEngine.getStore().get("trackerEnabled"));
		command("Appear visible");
		waitForText("You are currently visible");
	}
}

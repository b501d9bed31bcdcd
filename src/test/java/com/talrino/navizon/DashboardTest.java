/*
 * Checks the dashboard before and after a cell is reported: the source, position and visibility
 * texts, and which light image the phone icon shows.
 */
package com.talrino.navizon;

import static harness.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.LocationEngine;

public class DashboardTest {

	/**
	 * Reads a private field of the current StatusCanvas by reflection, so the lights can be
	 * compared by identity.
	 */
	static Object light(String name) throws Exception {
		Field field = StatusCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(current());
	}

	@Test
	public void showsTheSourceThePositionAndTheLights() throws Exception {
		SignInTest.signIn("300");
		assertTrue(texts().containsAll(java.util.Arrays.asList("Positioning: None", "Position: 0.0,0.0", "You are currently visible")));
		assertSame(light("greyLed"), light("phoneIcon"));

		System.setProperty("CellID", "1234");
		System.setProperty("LocAreaCode", "56");
		System.setProperty("IMSI", "208001234567890");
		waitForText("Positioning: Phone");
		assertTrue(texts().contains("Position: 48.85837,2.294481"));
		assertSame(light("greenLed"), light("phoneIcon"));
	}
}

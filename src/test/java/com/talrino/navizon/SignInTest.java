package com.talrino.navizon;

import static harness.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import harness.Emulator;
import unnamed.App;
import unnamed.LocationEngine;

public class SignInTest {

	/** A new start of the MIDlet, as a new run of the phone's VM: the application's singleton goes. */
	static void restart() throws Exception {
		stop();
		// Without nulling this static field, the restarted MIDlet would find the previous run's
		// App still in place.
		java.lang.reflect.Field instance = App.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		start("Navizon", Navizon.class);
	}

	/**
	 * Starts Navizon with the stand-in server and signs in without MobiFindr; the engine works
	 * every frequency ms. Ends on the dashboard.
	 */
	static void signIn(String frequency) throws Exception {
		server();
		start("Navizon", Navizon.class);
		// The frequency goes into the store before Save, ahead of the sign-in that ends on the
		// dashboard.
		LocationEngine.getStore().put("mainThreaderFrequency", frequency);
		Emulator.<TextField>item("User").setString("alice");
		Emulator.<TextField>item("Password").setString("wonder");
		command("Save");
		waitFor(() -> current() instanceof StatusCanvas);
	}

	@Test
	public void firstStartSignsInAndTheNextStartSignsInByItself() throws Exception {
		server();
		start("Navizon", Navizon.class);
		assertEquals("Account", current().getTitle());
		Emulator.<TextField>item("User").setString("alice");
		Emulator.<TextField>item("Password").setString("wonder");
		ChoiceGroup mobiFindr = item("MobiFindr enabled");
		mobiFindr.setSelectedIndex(0, true);
		command("Save");
		// An empty pass phrase with MobiFindr ticked is refused before any prompt.
		waitForText("Your MobiFindr pass phrase cannot be empty");
		command("Back");
		waitForText("MobiFindr Passphrase");
		Emulator.<TextField>item("MobiFindr Passphrase").setString("where are you");
		command("Save");
		waitForText("MobiFindr requires");
		// Declining the prompt turns the MobiFindr choice back off and stores false, as the
		// asserts below check.
		command("No");
		waitFor(() -> current() instanceof OverlayCanvas);
		assertFalse(mobiFindr.isSelected(0));
		assertEquals("false", LocationEngine.getStore().get("MobiFindrEnabled"));
		assertEquals("wonder", LocationEngine.getStore().get("password"));

		command("Options");
		waitForText("Account info");
		select(0);
		waitForText("MobiFindr Passphrase");
		mobiFindr.setSelectedIndex(0, true);
		command("Save");
		waitForText("MobiFindr requires");
		command("Yes");
		waitFor(() -> "true".equals(LocationEngine.getStore().get("MobiFindrEnabled")));
		assertEquals("where are you", LocationEngine.getStore().get("MobiFindrPassphrase"));
		// with MobiFindr on, a new pass phrase saved on the form is kept
		waitFor(() -> current() instanceof OverlayCanvas);
		command("Options");
		waitForText("Account info");
		select(0);
		waitForText("MobiFindr Passphrase");
		Emulator.<TextField>item("MobiFindr Passphrase").setString("lost my phone");
		command("Save");
		waitFor(() -> "lost my phone".equals(LocationEngine.getStore().get("MobiFindrPassphrase")));

		String installed = LocationEngine.getStore().get("DateInstalled");
		assertNotNull(installed);
		// A hand-set install date survives a plain restart. Only a changed stored version makes
		// the next start write the date again, equal to the first one.
		LocationEngine.getStore().put("DateInstalled", "2001/2/3");
		restart();
		assertNotEquals("Account", current().getTitle());
		assertEquals("2001/2/3", LocationEngine.getStore().get("DateInstalled"));
		LocationEngine.getStore().put("version", "0.9");
		restart();
		assertEquals(installed, LocationEngine.getStore().get("DateInstalled"));
	}
}

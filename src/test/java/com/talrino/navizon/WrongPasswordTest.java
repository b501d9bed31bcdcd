package com.talrino.navizon;

import static harness.Emulator.*;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

import harness.Emulator;

public class WrongPasswordTest {

	@Test
	public void aWrongPasswordGetsTheServersMessage() throws Exception {
		LocateTest.cell("1234");
		server();
		start("Navizon", Navizon.class);
		Emulator.<TextField>item("User").setString("alice");
		Emulator.<TextField>item("Password").setString("wrong");
		command("Save");
		waitForText("Wrong user name or password");
	}
}

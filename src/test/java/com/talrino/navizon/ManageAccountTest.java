package com.talrino.navizon;

import static harness.Emulator.*;

import org.junit.Test;

public class ManageAccountTest {

	@Test
	public void manageAccountOpensTheAccountPage() throws Exception {
		SignInTest.signIn("30000");
		command("Manage Account");
		waitFor(() -> opened.contains("http://my.locator.example/Webapps/UserAdmin/login.aspx?username=alice&password=wonder&"));
	}
}

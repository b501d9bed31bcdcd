/*
 * Checks the URLs the app opens for the account page and the buddy invite. The stored user name
 * and password go into the query, percent-encoded once they hold a space or an ampersand.
 */
package com.talrino.navizon;

import static harness.Emulator.*;

import org.junit.Test;

import unnamed.LocationEngine;

public class ManageAccountTest {

	@Test
	public void manageAccountOpensTheAccountPage() throws Exception {
		SignInTest.signIn("30000");
		command("Manage Account");
		waitFor(() -> opened.contains("http://my.locator.example/Webapps/UserAdmin/login.aspx?username=alice&password=wonder&"));
		// a space or an ampersand in the account goes into the URLs encoded
		LocationEngine.getStore().put("username", "Alice Liddell");
		LocationEngine.getStore().put("password", "tea&cake");
		command("Manage Account");
		waitFor(() -> opened.contains("http://my.locator.example/Webapps/UserAdmin/login.aspx?username=Alice%20Liddell&password=tea%26cake&"));
		command("Options");
		waitForText("Buddies");
		select(4);
		waitForText("Appear Visible");
		command("Add Buddy");
		waitFor(() -> opened.contains("http://my.locator.example/Webapps/wap/invite.aspx?username=Alice%20Liddell"));
	}
}

/*
 * Saves the passphrase typed on the main screen into the location store, persists the current
 * account if there is one, then reconnects, passing on whether this is a new login.
 */
package com.talrino.navizon;

import unnamed.Account;
import unnamed.LocationEngine;

final class PassphraseSaveAction implements Action {

	private final MainScreen controller;
	private final boolean isNewLogin;
	
	PassphraseSaveAction(MainScreen controller, boolean isNewLogin) {
		this.controller = controller;
		this.isNewLogin = isNewLogin;
	}
	
	public final void perform() {
		LocationEngine.getStore().put("MobiFindrPassphrase", MainScreen.passphraseFieldOf(controller).getString());
		Account account = unnamed.App.getInstance().getAccount();
		if (account != null) {
			account.save();
		}
		controller.connectAndStart(isNewLogin);
	}
}

/*
 * Menu action that shows a GPS pairing alert and then resets the location engine. On platform 3
 * the alert explains how to pair a Bluetooth device manually; on other platforms it only asks the
 * user to wait.
 */
package com.talrino.navizon;

import unnamed.DeviceInfo;

final class GpsPairingAction implements Action {

	private final MainScreen controller;
	
	GpsPairingAction(MainScreen controller) {
		this.controller = controller;
	}
	
	public final void perform() {
		// device type 3 is BlackBerry
		if (DeviceInfo.getPlatform() == 3) {
			MainScreen.createAlertFor(controller, "You need to pair your GPS device in the Blackberry options.\nJust go in the main menu and hit Settings -> Bluetooth, then select \"Add device\"");	
		} else {
			MainScreen.createAlertFor(controller, "Please wait...");
		}
		
    	MainScreen.engineOf(controller).reset();
	}
}

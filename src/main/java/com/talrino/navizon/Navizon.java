/*
 * MIDlet entry point that owns the LocationEngine and the MainScreen. startApp loads engine state,
 * may stop early on platform 3, records the version and install date in settings, then creates the
 * MainScreen on first start or reloads engine state on resume, and finally calls connectAndStart.
 * destroyApp goes through terminate only once, guarded by the terminated flag.
 */
package com.talrino.navizon;

import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

import unnamed.App;
import unnamed.DeviceInfo;
import unnamed.LocationEngine;

public class Navizon extends MIDlet {

	private MainScreen controller;
	private LocationEngine engine=null;
	private MIDlet midlet;
	
	private static int counter = 0;

	private Command exitCommand;
	private Command cancelCommand;
	private boolean started;
	private boolean terminated=false;
	
	public Navizon(){
		engine = new LocationEngine();
		midlet = this;
	}

	
	protected void startApp() {
		
		App.getInstance().setMidlet(this);
		
		App.setPermissions(getAppProperty("MIDlet-Permissions"));
		
		engine.load(LocationEngine.MODE_INITIAL);
		
		try{
			Thread.sleep(100);
		} catch(Exception e) {}
		
		// device type 3 is BlackBerry
		if (DeviceInfo.getPlatform() == 3 && App.getInstance().isEnabled()) {
			 String mobiFindr = LocationEngine.getStore().get("MobiFindrEnabled");
            if (mobiFindr == null || mobiFindr.equals("false")) {
            	notifyDestroyed();
            } 
            return;
		}
		
		String oldVersion = App.getInstance().getSettings().get("version");
		String currentVersion = App.getProperty("version") != null ? App.getProperty("version") : "N/A";
		App.getInstance().getSettings().put("version", currentVersion);
		
		// A missing or changed stored version counts as a new install; the date is saved as
		// year/month/day, with Calendar.MONTH raised by one since it counts from zero.
		if (oldVersion == null || !oldVersion.equals(currentVersion)) {
			Calendar cal = Calendar.getInstance();
			String date = "" + cal.get(Calendar.YEAR) + "/" + ((cal.get(Calendar.MONTH)) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
			App.getInstance().getSettings().put("DateInstalled", date);
			if (DeviceInfo.getPlatform() == 3) {
				notifyDestroyed();
			}
		}
		
		if (controller == null) {
			controller = new MainScreen(midlet, this.engine);
	    } else {
	    	engine.load(LocationEngine.MODE_RESUME);
	    }
	    
	    controller.connectAndStart(false);
	}

	protected void pauseApp() {

	}

	protected void destroyApp(boolean unconditional) {
		if (!terminated) {
			terminate();
		}
	}

	public void terminate() {
		terminated = true;
		if (controller != null)
			controller.stopMapping();
		notifyDestroyed();
	}
}

/*
 * Builds and shows the map screen and turns chosen menu labels into map or app actions. The first
 * show() creates the overlay canvas, a CommandHandler, a MenuModel with the labels and one Command
 * per label, registers a LocationListener with the engine and restores the last saved position.
 * Later calls only re-enable the engine listener and redisplay the canvas. handleMenuItem resolves
 * an index against the menu model's labels.
 */
package com.talrino.navizon;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import unnamed.App;
import unnamed.DeviceInfo;
import unnamed.DeviceUtil;
import unnamed.HttpFactory;
import unnamed.ImageCache2;
import unnamed.LocationFix2;
import unnamed.MapCanvas;

public class MapController implements ViewHandler {

	MainScreen controller;
	
	private OverlayCanvas canvas;
	
	MenuModel menuModel;

	private Command[] menuCommands;
	
	public final void attach(MainScreen controller) {
		this.controller = controller;
	}
	
	
	public final void hide() {
	}
	
	
	public final void show() {
		// Setup runs only while canvas is null, so it happens once and later calls skip to
		// re-enabling the listener.
		if (canvas == null) {

			DeviceUtil.init(controller.getMidlet());
			
			ImageCache2.serverUrl = "http://tiles.example/fetcher.php";
			
			CommandHandler cmdHandler = new CommandHandler(this, controller);
			canvas = new OverlayCanvas(this);

			ImageCache2.useRms = false;
			
			Vector menuItems = new Vector();

			menuItems.addElement("Switch map type");
			menuItems.addElement("Zoom out");
			menuItems.addElement("Sat/Road");
			menuItems.addElement("Zoom in");
            
            String trackerState = App.getInstance().getSettings().get("trackerEnabled");
            // The label offers the opposite of the current setting, e.g. "Appear invisible" while
            // trackerEnabled is "true"; updateAppearanceEntry keeps it in step after a toggle.
            menuItems.addElement("Appear " + (trackerState.equals("true") ? "invisible" : "visible"));
			
			menuItems.addElement("Dashboard");
			menuItems.addElement("Buddies");
			menuItems.addElement("Search GPS");
			menuItems.addElement("Options");
			menuItems.addElement("About");
			menuItems.addElement("Exit");

			this.menuModel = new MenuModel(this);
			this.menuModel.setItems(menuItems);
			
			menuCommands = new Command[menuItems.size()];

			// device type 3 is BlackBerry
			for (int i = 0; i < menuItems.size(); i++) {
				// On platform 3 the Exit label becomes an EXIT-type command; every other label,
				// and Exit on other platforms, is an ITEM command.
				if (((String)menuItems.elementAt(i)).equals("Exit") && DeviceInfo.getPlatform() == 3) {
					menuCommands[i] = new Command("Exit", Command.EXIT, 1);	
					canvas.addCommand(menuCommands[i]);
				} else {
					menuCommands[i] = new Command (((String)menuItems.elementAt(i)), Command.ITEM, 1);
					canvas.addCommand(menuCommands[i]);
				}
			}
			
			if (DeviceInfo.getPlatform() != 3) {
				canvas.setListener(this.menuModel);
			}						
			
			canvas.setCommandListener(cmdHandler);
			canvas.addListener(cmdHandler);
			
			if (DeviceInfo.getPlatform() == 3) {
				try	 {
					// If this class loads and instantiates, the HTTP proxy prefix is cleared; any
					// exception is swallowed and leaves the prefix as it was.
					Class c = Class.forName("com.talrino.blackberry.BBHTTPRequest");
					c.newInstance();
					HttpFactory.proxyPrefix = "";
				} catch (Exception ex) {
				}
			}

			canvas.applyTileSize(true);
			MapCanvas.setProvider(1);

			LocationListener listener = new LocationListener(canvas);
			controller.getEngine().addListener(listener);

			String lastLatitude = App.getInstance().getSettings().get("LastLatitude");
			String lastLongitude = App.getInstance().getSettings().get("LastLongitude");

			if (lastLatitude != null && lastLongitude != null) {
				double lat = Double.parseDouble(lastLatitude);
				double lon = Double.parseDouble(lastLongitude);
                // LocationFix2 takes longitude before latitude, then zeros for the next three
                // arguments and the current time.
                LocationFix2 newFix = new LocationFix2(lon, lat, 0.0, 0.0, 0.0, System.currentTimeMillis());
				canvas.setFix(newFix);
				canvas.setZoom(4);
			}
		}
        
        controller.getEngine().getListener().enabled = true;
        
		controller.getDisplay().setCurrent(canvas);
	}

    private void updateAppearanceEntry() {
         Vector items = this.menuModel.getItems();
         // findIndex returns 0 when no label contains "Appear", so in that case the first entry is
         // the one overwritten.
         int index = this.menuModel.findIndex("Appear");
         String trackerState = App.getInstance().getSettings().get("trackerEnabled");
         boolean visible = trackerState.equals("true");
         items.setElementAt("Appear " + (visible ? "invisible" : "visible"), index);		
    }
	
	public final boolean handleMenuItem(int itemId) {

		// Labels carry an index prefix such as "'3'Zoom in"; the checks below use indexOf, so the
		// prefix does not prevent a match.
		String selected = menuModel.getHelpLines()[itemId];

		if (selected.indexOf("Switch map") >= 0) {
			// Providers cycle 1, 2, 3: from 3 the increment gives 4, which wraps back to 1.
			int provider = MapCanvas.getProvider();
			provider++;
			if (provider == 4) provider = 1;
			MapCanvas.setProvider(provider);
		}

        // The flag is stored as the string "true" or "false"; it is flipped, passed to the
        // controller, and the menu label is rewritten.
        if (selected.indexOf("Appear") >= 0) {
            String trackerState = App.getInstance().getSettings().get("trackerEnabled");
            boolean visible = trackerState.equals("true");
            App.getInstance().getSettings().put("trackerEnabled", "" + !visible);
            controller.setTrackerVisible(!visible);

            updateAppearanceEntry();
        }
		
		if (selected.indexOf("Center") >= 0) {
			if (canvas.currentFix != null)
				canvas.goTo((float)canvas.currentFix.lon, (float)canvas.currentFix.lat, canvas.getZoom(), canvas.satelliteMode);
		}
		

		if (selected.indexOf("Zoom in") >= 0) {
			canvas.setZoom(canvas.getZoom() - 1);
		}

		if (selected.indexOf("Sat/Road") >= 0) {
			canvas.toggleSatellite();
		}

		if (selected.indexOf("Zoom out") >= 0) {
			canvas.setZoom(canvas.getZoom() + 1);
		}

		if (selected.indexOf("Dashboard") >= 0) {
			controller.showDashboard();
		}

		if (selected.indexOf("Buddies") >= 0) {
			controller.startEngine();
		}

		if (selected.indexOf("Search GPS") >= 0) {
			controller.connectGps();
		}

		if (selected.indexOf("Options") >= 0) {
			controller.showMainMenu();
		}

		if (selected.indexOf("About") >= 0) {
			controller.showAbout();
		}

		if (selected.indexOf("Exit") >= 0) {
			controller.startTracking();
		}

		// Each check is a separate if, so a label matching several keywords triggers each of them;
		// the result is always true.
		return true;
	}

	static void updateAppearanceEntryOf(MapController mapController, MapCanvas mapCanvas) {
		mapController.updateAppearanceEntry();
	}
}

/*
 * Runs the application's screens on a MIDP device. It builds the lcdui forms, lists and commands
 * lazily and routes every command through commandAction, matching both the source screen and the
 * command by object identity. Settings persist as strings in LocationEngine's store. Startup goes
 * through connectAndStart, which registers this object as the engine's callback, resolves the
 * server URL and credentials, then shows the account form, the dashboard or the home view. The
 * engine reports back through onLocationUpdate, setStatusText and showMessage, which update the
 * overlay state and refresh the StatusCanvas dashboard. The active flag is shared with helper
 * classes through the static accessors at the end: showing the dashboard sets it, and maps or
 * MobiFindr tracking clear it.
 */
package com.talrino.navizon;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.App;
import unnamed.DeviceInfo;
import unnamed.DeviceUtil;
import unnamed.EngineCallback;
import unnamed.LocationEngine;
import unnamed.LocationFix;
import unnamed.LocationInfo;

/**
 * Main screen of the application
 */
public final class MainScreen implements EngineCallback, CommandListener {
	/**
	 * Set to the current time whenever a session starts (connectAndStart's online path and
	 * startTracking); helpers read and write it through sessionStartOf and setSessionStartOf.
	 */
	private long sessionStart = 0;
	/**
	 * Created by reflection in showMaps; it stays null if that fails, and showMaps then falls back
	 * to the dashboard.
	 */
	private ViewHandler mapController;
	private ChoiceGroup settingsChoice;
	private ChoiceGroup mobiFindrChoice;
	private StringItem progressItem;
	private Form progressForm;
	private Gauge progressGauge;
	/**
	 * Always this instance, handed to helpers through selfOf.
	 */
	private MainScreen self;
	private MIDlet midlet;
	private Form aboutForm;
	private StatusCanvas dashboardCanvas;
	private StatusForm statusForm;
	private TextBox messageBox;
	private TextBox inputBox;
	private Alert waitAlert;
	private List buddyList;
	private Command exitCommand;
	/**
	 * Drawn at the bottom left of the overlay by paintOverlay; it starts empty and is replaced by
	 * onLocationUpdate or setStatusText.
	 */
	private String statusText = "";
	/**
	 * Null until the first onLocationUpdate; paintOverlay draws the location label only once it is
	 * set.
	 */
	private LocationInfo locationInfo;
	private StringItem keyHintItem;
	private Command optionsCommand;
	private List mainMenu;
	private List contactList;
	private Form accountForm;
	private Form connectionForm;
	private Form wifiForm;
	private Form buddiesForm;
	private ChoiceGroup wifiChoice;
	private ChoiceGroup visibleChoice;
	/**
	 * Holds the last value passed to setTrackerVisible; the stored "trackerEnabled" string stays
	 * the persisted copy.
	 */
	boolean visibilityFlag = false;
	private ChoiceGroup serverConnectionChoice;
	private TextField frequencyField;
	private TextField userField;
	private TextField passwordField;
	private TextField passphraseField;
	private StringItem statusItem;
	private TextField emailField;
	private TextField phoneField;
	private Command sendCommand;
	private Command replyCommand;
	private Command okCommand;
	private Command saveCommand;
	private Command cancelCommand;
	private Command backCommand;
	private StringItem positionItem;
	private StringItem accountInfoItem;
	private StringItem mobiFindrInfoItem;
	private Form groupForm;
	private ChoiceGroup groupChoice;
	private Command aboutCommand;
	private Command wifiCommand;
	private ImageItem logoItem;
	private ImageItem gpsIconItem;
	private ImageItem wifiIconItem;
	private ImageItem buddyIconItem;
	private StringItem spacerItem;
	private StringItem gpsStatusItem;
	private StringItem wifiStatusItem;
	private StringItem buddyStatusItem;
	private LocationEngine engine;
	/**
	 * True while the dashboard is the live screen; cleared by showMaps, startTracking, stopMapping
	 * and "View Buddies", and set by showDashboard and connectAndStart's offline path.
	 */
	private boolean active = true;
	private Image logoImage;
	private Image gpsIcon;
	private Image wifiIcon;
	private Image buddyIcon;
	private Image mapIcon;
	private Image searchIcon;
	private Image reloadIcon;
	Image arrowImage;
	Image markerImage;
	private String pendingText;
	private SmsSender smsSender;
	/**
	 * showWaitAlert appends request strings here; nothing in this class removes them.
	 */
	private Vector commandQueue = new Vector();
	private LocationListener locationListener;
	/**
	 * Passed to engine.start on the first startEngine call only, then cleared.
	 */
	private boolean firstStart = true;
	/**
	 * When true, paintOverlay fills the signal box; the fill is 2 + signalLevel pixels wide, so a
	 * level of 10 gives 12 px.
	 */
	boolean gpsIndicator = false;
	int signalLevel = 0;

	// worker thread
	private Thread thread = null;

	/**
	 * Only stores references; every widget is created later on demand by the getters.
	 */
	public MainScreen(MIDlet midlet, LocationEngine engine) {
		this.midlet = midlet;
		this.engine = engine;
		this.self = this;
	}

	/**
	 * The flag is cleared before the engine is stopped, under this object's lock.
	 */
	public final synchronized void stopMapping() {
		this.active = false;
		this.engine.stop();
	}

	/**
	 * Dispatches first on the screen that fired and then on the command, both by reference, so a
	 * command only matches if the instance added to the screen is the cached one the getter
	 * returned.
	 */
	public final void commandAction(Command c, Displayable d) {

		// Dashboard screen
		if (d == this.dashboardCanvas) {
			// On the dashboard, Exit leads to startTracking, which either switches to MobiFindr
			// tracking or terminates the MIDlet.
			if (c == this.exitCommand) {
				startTracking();
			} else if (c == this.startCommand) {
				engine.setMode(LocationEngine.MODE_CONNECT);
			} else if ( c == this.visibilityCommand ) {
				// Flips the stored string: "true" becomes "false", and setTrackerVisible(false)
				// then relabels the command "Appear visible". The store must be written before
				// setTrackerVisible, because the command getter reads it.
				boolean visible = LocationEngine.getStore().get("trackerEnabled").equals("true");
				LocationEngine.getStore().put("trackerEnabled", (""+(!visible)));
				setTrackerVisible(!visible);
			} else if ( c == this.manageAccountCommand ) {
				// Opens the account management page in the platform browser, passing the stored
				// username and password as App.encode-encoded query parameters.
				App.getInstance().openUrl("http://my.locator.example/Webapps/UserAdmin/login.aspx?username="+App.encode(App.getInstance().getSettings().get("username"))+"&password="+App.encode(App.getInstance().getSettings().get("password"))+"&");
			} else if ( c == this.optionsCommand ) {
				showMainMenu();
			} else if ( c == this.buddiesCommand ) {
				// The map view is shown first, then the engine is started with the firstStart
				// flag.
				showMaps(); startEngine();
			} else if ( c == this.syncCommand ) {
				engine.sync(true);
			} else if ( c == this.goToMapCommand ) {
				showMaps();
			} else if ( c == this.searchGpsCommand ) {
	    		connectGps();
			} else if ( c == this.aboutCommand ) {
	    		showAbout();
			}
		} else if ( d == this.accountForm ) {
			if (c == this.saveCommand) {
				// Computed before the new username is written; it is true only when no username
				// was stored yet, and connectAndStart then clears the stored track.
				boolean isNewLogin = LocationEngine.getStore().get("username") == null;
				LocationEngine.getStore().put("username", this.userField.getString());
				LocationEngine.getStore().put("password", this.passwordField.getString());
	
	            // sets the MobiFindr mode or not
				if ( this.mobiFindrChoice.isSelected(0) ) {
					// An empty passphrase stops here with a message, although username and
					// password have already been saved above.
					if ( this.passphraseField.getString() == null || this.passphraseField.getString().equals("") ) { 
						showMessage("Your MobiFindr pass phrase cannot be empty");
						return;
					}
					// The first time MobiFindr is turned on (setting absent or "false"), the user
					// must confirm. The yes and no actions receive isNewLogin so they can finish
					// the login themselves, and the return leaves the passphrase unsaved until
					// then.
					String mode = App.getInstance().getSettings().get("MobiFindrEnabled");
					if ( mode == null || mode.equals("false") ) {
						this.statusForm = createAlert("MobiFindr requires a process to be running in the background that will not affect the battery life or data usage in any way. Are you OK with it?");
						this.statusForm.addYesCommand(new PassphraseSaveAction(this, isNewLogin));
						this.statusForm.addNoCommand(new ListResetAction(this, isNewLogin));
						Display.getDisplay(this.midlet).setCurrent(this.statusForm);
						return;
					}
					// Already enabled: the passphrase is saved at once and login proceeds.
					LocationEngine.getStore().put("MobiFindrPassphrase", this.passphraseField.getString());
					connectAndStart(isNewLogin);
				} else {
					// Unchecked: MobiFindr is stored off, a session starts, then the login
					// continues.
					LocationEngine.getStore().put("MobiFindrEnabled", "false");
					App.getInstance().startSession();
					connectAndStart(isNewLogin);
				}
			} else if (c == this.cancelCommand) {
				// Cancel discards the form's edits and returns to the options menu.
				Display.getDisplay(this.midlet).setCurrent(getMainMenu());
			}
		} else if ( d == this.buddiesForm ) {
			// Opens the invite page with the stored username encoded into the query.
			if (c == this.addBuddyCommand) {
				String username = App.getInstance().getSettings().get("username");
				App.getInstance().openUrl("http://my.locator.example/Webapps/wap/invite.aspx?username="+App.encode(username));
			} else if (c == this.viewBuddiesCommand) {
				// Only marks the dashboard inactive and records "MGMaps" as the last screen; no
				// screen change happens here.
				this.active=false;
				App.getInstance().getSettings().put("LastScreenSeen","MGMaps");
			} else if ( c == this.saveCommand ) {
				// Writes the same "true"/"false" key that the dashboard toggle flips, then
				// relabels that command before going home.
				LocationEngine.getStore().put("trackerEnabled", (""+this.visibleChoice.isSelected(0)));
				setTrackerVisible(this.visibleChoice.isSelected(0));
				showHome();
			} else if ( c == this.cancelCommand || c == this.backCommand ) {
				showHome();
			}
		} else if ( d == this.mainMenu ) {
			// The list is IMPLICIT, so choosing an entry arrives as SELECT_COMMAND; the indices
			// follow the entry order built in getMainMenu.
			if ( c == List.SELECT_COMMAND ) {
				switch (getMainMenu().getSelectedIndex()) {
				case 0:
					// Account info
					Display.getDisplay(this.midlet).setCurrent(getAccountForm());
					break;
				case 1:
					// Connection Settings
					Display display = Display.getDisplay(this.midlet);
					// Built once and reused, so later visits show whatever the fields last held
					// rather than rereading the store.
					if (this.connectionForm == null) {
						this.connectionForm = new Form("Connection Settings");
						this.serverConnectionChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
						this.serverConnectionChoice.append("Allow server connection", null);
						this.serverConnectionChoice.setSelectedIndex(0,LocationEngine.getStore().get("allowServerConnection").equals("true"));
						this.connectionForm.append(this.serverConnectionChoice);
		
						// The store keeps milliseconds and the field shows seconds: "30000" shows
						// as 30, and integer division turns "1500" into 1.
						int seconds = Integer.parseInt(LocationEngine.getStore().get("mainThreaderFrequency")) / 1000;
						this.frequencyField = new TextField("Connection frequency (sec)",""+seconds,30,TextField.ANY);
						this.connectionForm.append(this.frequencyField);
		
						this.connectionForm.addCommand(getSaveCommand());
						this.connectionForm.addCommand(getCancelCommand());
						this.connectionForm.setCommandListener(this);
					}
					display.setCurrent(this.connectionForm);
					break;
				case 2:
					// Connect GPS
					if (DeviceInfo.getPlatform() == 3) {	// BlackBerry
						Display.getDisplay(this.midlet).setCurrent(createAlert("You need to pair your GPS device in the Blackberry options.\rJust go in the main menu and hit Settings -> Bluetooth, then select \"Add device\""));
					} else {
						Display.getDisplay(this.midlet).setCurrent(createAlert("Please wait..."));
					}
					// Same flow as connectGps, with a shorter hint for that platform.
					engine.connect();
					break;
				case 3:
					// WiFi Settings
					display = Display.getDisplay(this.midlet);
					if (this.wifiForm == null) {
						// "wifiSettings" holds the selected index as a decimal string: 0 always
						// on, 1 only when needed, 2 never.
						String setting = LocationEngine.getStore().get("wifiSettings");
						this.wifiForm = new Form("WiFi Settings");
						this.wifiChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
						this.wifiChoice.append("Always on", null);
						this.wifiChoice.append("Only when needed (recommended)", null);
						this.wifiChoice.append("Never", null);
						this.wifiChoice.setSelectedIndex(Integer.parseInt(setting),true);
						this.wifiForm.append(this.wifiChoice);

						this.wifiForm.addCommand(getSaveCommand());
						this.wifiForm.addCommand(getCancelCommand());
						this.wifiForm.setCommandListener(this);
					}
					display.setCurrent(this.wifiForm);
					break;
				case 4:
					// Buddies Settings
					display = Display.getDisplay(this.midlet);
					if (this.buddiesForm == null) {
						this.buddiesForm = new Form("Buddies");
						this.visibleChoice = new ChoiceGroup("",ChoiceGroup.MULTIPLE);
						this.visibleChoice.append("Appear Visible", null);
						this.buddiesForm.append(this.visibleChoice);
						this.buddiesForm.addCommand(getAddBuddyCommand());
						this.buddiesForm.addCommand(getViewBuddiesCommand());
						this.buddiesForm.addCommand(getSaveCommand());
						this.buddiesForm.addCommand(getCancelCommand());
						this.buddiesForm.setCommandListener(this);
					}
					// Unlike the other forms, the checkbox is reloaded from the store on every
					// visit, so it reflects toggles made from the dashboard; a missing key reads
					// as not visible.
					String trackerEnabled = LocationEngine.getStore().get("trackerEnabled");
					boolean visible = false;
					if ( trackerEnabled != null )
						visible = trackerEnabled.equals("true");
					this.visibleChoice.setSelectedIndex(0,visible);
					
					display.setCurrent(this.buddiesForm);
					break;
				case 5:
					// MobiFindr Settings
					Display.getDisplay(this.midlet).setCurrent(getAccountForm());
					break;
				}				
			} else if ( c == this.backCommand) {
				// Leaving the menu always puts the engine back in connect mode before choosing the
				// home screen.
				engine.setMode(LocationEngine.MODE_CONNECT);	// resets connection mode
				showHome();
			}
		} else if ( d == this.wifiForm) {
			if (c == this.saveCommand) {
				// Saves the radio index as a string, e.g. "Never" is stored as "2".
				LocationEngine.getStore().put("wifiSettings",""+this.wifiChoice.getSelectedIndex());
				Display.getDisplay(this.midlet).setCurrent(getMainMenu());
			} else if (c == this.backCommand || c == this.cancelCommand) {
				Display.getDisplay(this.midlet).setCurrent(getMainMenu());
			}
		} else if ( d == this.connectionForm) {
			if (c == this.saveCommand) {
				LocationEngine.getStore().put("allowServerConnection",""+this.serverConnectionChoice.isSelected(0));
				try {
					// Seconds are turned back into milliseconds, "30" into "30000". Non-numeric
					// input returns early and leaves the form on screen, although the
					// server-connection checkbox was already saved on the line above.
					LocationEngine.getStore().put("mainThreaderFrequency",""+(Integer.parseInt(this.frequencyField.getString())*1000));
				} catch (NumberFormatException e) {
					return;
				}
				Display.getDisplay(this.midlet).setCurrent(getMainMenu());
			} else if (c == this.backCommand || c == this.cancelCommand) {
				Display.getDisplay(this.midlet).setCurrent(getMainMenu());
			}
		} else if ( d == this.statusForm ) {
			// Back from a status message or the About form returns to the dashboard.
			if ( c == this.backCommand) {
				showDashboard();
			}
		} else if ( d == this.aboutForm ) {
			if ( c == this.backCommand ) {
				showDashboard();
			}
		}
	}

	/**
	 * With MobiFindr enabled, Exit keeps the app running in tracking mode: the listener is
	 * disabled, the dashboard marked inactive and a new session timestamped. Otherwise the MIDlet
	 * is terminated, but only if it is a Navizon instance.
	 */
	public final void startTracking() {
		String mobiFindrEnabled = App.getInstance().getSettings().get("MobiFindrEnabled");
		if ( mobiFindrEnabled != null && mobiFindrEnabled.equals("true") ) {
			engine.setMode(LocationEngine.MODE_MOBIFINDR);	// sets tracking mode
			if ( engine.getListener() != null )
				engine.getListener().enabled = false;
			this.active = false;
			App.getInstance().startSession();
			this.sessionStart = System.currentTimeMillis();
		} else {
			if ( this.midlet instanceof Navizon)
				((Navizon) this.midlet).terminate();
		}
	}

	/**
	 * Terminates only if the MIDlet is a Navizon instance; any other MIDlet is left running.
	 */
	public final void exitApp() {
		if ( this.midlet instanceof Navizon)
			((Navizon) this.midlet).terminate();
	}

	/**
	 * Registers this screen as the engine's callback before anything else, then clears the stored
	 * track on a new login.
	 */
	public final void connectAndStart(boolean isNewLogin) {
		this.engine.setListener(this);
		if ( isNewLogin )
			this.engine.clearTrack();
		// A non-empty stored URL wins. Otherwise the "Navizon-ServerURL" application property is
		// used, and if both are missing the engine's URL is left unchanged.
		String serverUrl = LocationEngine.getStore().get("serverURL");
		if ( serverUrl == null || serverUrl.equals("") ) {
			String property = this.midlet.getAppProperty("Navizon-ServerURL");
			if ( property != null )
				serverUrl = property;
		}
		if ( serverUrl != null )
			this.engine.setServerUrl(serverUrl);

		String username = LocationEngine.getStore().get("username");
		String mobiFindrEnabled = LocationEngine.getStore().get("MobiFindrEnabled");	// MobiFindr

		// Application-property credentials are used only when no username is stored; both are
		// passed through App.decodeValue before saving.
		if ( username == null || username.equals("") ) {
			username = this.midlet.getAppProperty("Navizon-Username");
			if ( username != null ) {
				LocationEngine.getStore().put("username",App.decodeValue(username));
				LocationEngine.getStore().put("password",App.decodeValue(this.midlet.getAppProperty("Navizon-Password")));
			}
		}

		username = LocationEngine.getStore().get("username");
		// Login proceeds only with a non-empty username and a "MobiFindrEnabled" key of any value.
		// On a first run without that key the account form is shown, even if the properties
		// supplied a username.
		if  ( username != null && !username.equals("") && mobiFindrEnabled != null ) {
			// Offline, the worker thread starts and the home view is shown in connect mode.
			// Online, the dashboard is shown and a session is started and timestamped.
			if ( !App.getInstance().isOnline() ) {
				this.active = true;
				startWorker();
				this.engine.setMode(LocationEngine.MODE_CONNECT);	// sets connection mode
				showHome();
			} else {
				showDashboard();
				this.sessionStart = System.currentTimeMillis();
				App.getInstance().startSession();
			}
		} else
			Display.getDisplay(this.midlet).setCurrent(getAccountForm());
	}

	public final Display getDisplay() {
		return Display.getDisplay(this.midlet);
	}

	protected final MIDlet getMidlet() {
		return this.midlet;
	}

	protected final LocationEngine getEngine() {
		return this.engine;
	}

	/**
	 * Built once. If the logo fails to load, the error is printed, logoImage stays null and the
	 * image item shows nothing.
	 */
	private Form getAboutForm() {
		// Displays the About form on request
		if ( this.aboutForm == null ) {
			try {
	            // Loads the logo
	            	this.logoImage = Image.createImage(this.getClass().getResourceAsStream("/com/talrino/client/j2me/navizon.png"));
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			// Creates the form used to display information about the app
			this.aboutForm = new Form("About Navizon");
			// Logo and version in the first row
			StringItem topSpacer = new StringItem("","");
			topSpacer.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
			this.logoItem = new ImageItem("",this.logoImage,Item.LAYOUT_CENTER,"");
			StringItem nameItem = new StringItem("","Navizon");
			nameItem.setLayout(Item.LAYOUT_CENTER);
			StringItem spacer = new StringItem("","");
			spacer.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
			String version = App.getInstance().getSettings().get("version");
			// sets the version string according to the platform features
			boolean gpsSupport = System.getProperty("microedition.location.version") != null && DeviceUtil.isClassAvailable("javax.microedition.location.Location");
			if ( gpsSupport && DeviceInfo.getPlatform() != 3 )	// not BlackBerry
				version += "G";
			StringItem versionItem = new StringItem("","Version: "+version);
			versionItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
			StringItem copyrightItem = new StringItem("","Copyright (C) 2007 Sample Labs");
			copyrightItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
			// Appends the items in the form
			this.aboutForm.append(topSpacer);
			this.aboutForm.append(logoItem);
			this.aboutForm.append(nameItem);
			this.aboutForm.append(spacer);
			this.aboutForm.append(versionItem);
			this.aboutForm.append(copyrightItem);
			this.aboutForm.addCommand(getBackCommand());
			this.aboutForm.setCommandListener(this);
		}
		return this.aboutForm;
	}

	/**
	 * Repeats the credential fallback and routing of connectAndStart without registering the
	 * callback or setting the server URL.
	 */
	private void autoLogin() {
		// Check if user credential exist for autologin
		String username = LocationEngine.getStore().get("username");
		String mobiFindrEnabled = LocationEngine.getStore().get("MobiFindrEnabled");	// MobiFindr

		if ( username == null || username.equals("") ) {
			username = this.midlet.getAppProperty("Navizon-Username");
			if ( username != null ) {
				LocationEngine.getStore().put("username",App.decodeValue(username));
				LocationEngine.getStore().put("password",App.decodeValue(this.midlet.getAppProperty("Navizon-Password")));
			}
		}

		username = LocationEngine.getStore().get("username");
		if  ( username != null && !username.equals("") && mobiFindrEnabled != null ) {
			if ( !App.getInstance().isOnline() ) {
				this.active = true;
				startWorker();
				this.engine.setMode(LocationEngine.MODE_CONNECT);	// sets connection mode
				showHome();
			} else {
				showDashboard();
				this.sessionStart = System.currentTimeMillis();
				App.getInstance().startSession();
			}
		} else
			Display.getDisplay(this.midlet).setCurrent(getAccountForm());
	}

	/**
	 * A Command's label cannot change, so the old visibility command is removed and the getter,
	 * which rebuilds it when the stored state gives a different label, is added back. Callers must
	 * write "trackerEnabled" first.
	 */
	final void setTrackerVisible(boolean visible) {
		this.visibilityFlag = visible;
		if ( this.dashboardCanvas != null ) {
			this.dashboardCanvas.removeCommand(this.visibilityCommand);
			this.dashboardCanvas.addCommand(getVisibilityCommand());
		}
	}
	
	/**
	 * When online the dashboard is set current first, then "LastScreenSeen" decides: "Dashboard"
	 * shows the dashboard, any other value or none shows the maps.
	 */
	private void showHome() {
		if ( App.getInstance().isOnline() ) {
			Display.getDisplay(this.midlet).setCurrent(getDashboardCanvas());
		}
		String lastScreenSeen = App.getInstance().getSettings().get("LastScreenSeen");
		if ( lastScreenSeen != null && lastScreenSeen.equals("Dashboard") )
			showDashboard();
		else
			showMaps();		
	}
	
	/**
	 * The setting is written only when it changes; the dashboard is then marked active, shown and
	 * repainted.
	 */
	public final void showDashboard() {
		String lastScreenSeen = App.getInstance().getSettings().get("LastScreenSeen");
		if ( lastScreenSeen == null || !lastScreenSeen.equals("Dashboard") )
			App.getInstance().getSettings().put("LastScreenSeen","Dashboard");
		this.active = true;
		Display.getDisplay(this.midlet).setCurrent(getDashboardCanvas());
		if ( this.dashboardCanvas != null )
			this.dashboardCanvas.refresh();
	}

	/**
	 * Loading MapController by name lets the app run without it; attach(this) runs once, on first
	 * successful creation.
	 */
	public final void showMaps() {
		// Calls the maps view
		this.active = false;
		App.getInstance().getSettings().get("BBMapsAvailable");
		if ( this.mapController == null ) {
			try {
				this.mapController = (ViewHandler)(Class.forName("com.talrino.navizon.MapController").newInstance());
				this.mapController.attach(this);
			} catch (Exception ep) {
				// handles exceptions on map creation
				System.out.println(ep.toString());
			}
		}
		if ( this.mapController != null ) {
			// Recorded only when a map view exists, so a failed load leaves the last screen as the
			// dashboard.
			App.getInstance().getSettings().put("LastScreenSeen","Maps");
			this.mapController.show();
		} else {
			// the user doesn't have maps
			showDashboard();
		}
	}

	/**
	 * Created once with a back-reference to this screen; refreshDashboard and the engine callbacks
	 * repaint it only after this first call.
	 */
	private Canvas getDashboardCanvas() {
		// Calls the dashboard canvas
		if ( this.dashboardCanvas == null )
			this.dashboardCanvas = new StatusCanvas(this);
		return this.dashboardCanvas;
	}

	/**
	 * Only the first call passes true to the engine.
	 */
	protected final void startEngine() {
		this.engine.start(this.firstStart);
		this.firstStart = false;
	}

	protected final void showMainMenu() {
		Display.getDisplay(this.midlet).setCurrent(getMainMenu());
	}

	protected final void showAbout() {
		Display.getDisplay(this.midlet).setCurrent(getAboutForm());
	}

	/**
	 * Shows the hint or wait message before calling engine.connect, so it is on screen during the
	 * connection attempt.
	 */
	protected final void connectGps() {
		if (DeviceInfo.getPlatform() == 3) {	// BlackBerry
			Display.getDisplay(this.midlet).setCurrent(createAlert("Trying to connect...\r\n\r\nTip: You need to pair your GPS device in the Blackberry options.\rJust go in the main menu and hit Settings -> Bluetooth, then select \"Add device\""));
		} else {
			Display.getDisplay(this.midlet).setCurrent(createAlert("Please wait..."));
		}
		engine.connect();
	}

	/**
	 * The command getters below create each Command once and then return the same instance, which
	 * commandAction relies on for reference matching.
	 */
	private Command getExitCommand() {
		if ( this.exitCommand == null )
			this.exitCommand = new Command("Exit", Command.EXIT, 1);
		return this.exitCommand;
	}

	/**
	 * One Save instance is shared by the account, connection, WiFi and buddies forms;
	 * commandAction tells them apart by the screen that fired.
	 */
	private Command getSaveCommand() {
		if ( this.saveCommand == null )
			this.saveCommand = new Command("Save", Command.ITEM, 1);
		return this.saveCommand;
	}

	private Command getSendCommand() {
		if ( this.sendCommand == null )
			this.sendCommand = new Command("Send", Command.ITEM, 1);
		return this.sendCommand;
	}

	private Command getOptionsCommand() {
		if ( this.optionsCommand == null )
			this.optionsCommand = new Command("Options", Command.ITEM, 1);
		return this.optionsCommand;
	}

	private Command getWifiCommand() {
		if ( this.wifiCommand == null )
			this.wifiCommand = new Command("WiFi", Command.ITEM, 1);
		return this.wifiCommand;
	}

	/**
	 * Entry order must match the index cases in commandAction: 0 account, 1 connection, 2 GPS, 3
	 * WiFi, 4 buddies, 5 MobiFindr.
	 */
	private List getMainMenu() {
		// Calls the main "Options" menu form
		if ( this.mainMenu == null ) {
			LocationEngine.getStore().get("trackerEnabled");
			this.mainMenu = new List(null, List.IMPLICIT, new String[]{"Account info", "Connection","GPS","WiFi","Buddies","MobiFindr"}, new Image[]{null,null,null,null,null,null});
			this.mainMenu.addCommand(getBackCommand());
			this.mainMenu.setCommandListener(this);
			// Starts with no entry flagged as selected.
			this.mainMenu.setSelectedFlags(new boolean[]{false,false,false,false,false,false});
		}
		return this.mainMenu;
	}

	/**
	 * Builds the form once, but resets the checkbox from the stored "trackerEnabled" on every
	 * call.
	 */
	private Form getBuddiesForm() {
		// Creates the form for buddies data input
		if ( this.buddiesForm == null ) {
			this.buddiesForm = new Form("Buddies");
			this.visibleChoice = new ChoiceGroup("",ChoiceGroup.MULTIPLE);
			this.visibleChoice.append("Appear Visible", null);
			this.buddiesForm.append(this.visibleChoice);
			this.buddiesForm.addCommand(getAddBuddyCommand());
			this.buddiesForm.addCommand(getViewBuddiesCommand());
			this.buddiesForm.addCommand(getSaveCommand());
			this.buddiesForm.addCommand(getCancelCommand());
			this.buddiesForm.setCommandListener(this);
		}
		String trackerEnabled = LocationEngine.getStore().get("trackerEnabled");
		boolean visible = false;
		if ( trackerEnabled != null )
			visible = trackerEnabled.equals("true");
		this.visibleChoice.setSelectedIndex(0,visible);
		
		return this.buddiesForm;
	}

	/**
	 * Expects "wifiSettings" to hold an index from 0 to 2; it is read only when the form is first
	 * built.
	 */
	private Form getWifiForm() {
		// Creates the form for the WiFi settings
		if ( this.wifiForm == null ) {
			String setting = LocationEngine.getStore().get("wifiSettings");
			this.wifiForm = new Form("WiFi Settings");
			this.wifiChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
			this.wifiChoice.append("Always on", null);
			this.wifiChoice.append("Only when needed (recommended)", null);
			this.wifiChoice.append("Never", null);
			this.wifiChoice.setSelectedIndex(Integer.parseInt(setting),true);
			this.wifiForm.append(this.wifiChoice);

			this.wifiForm.addCommand(getSaveCommand());
			this.wifiForm.addCommand(getCancelCommand());
			this.wifiForm.setCommandListener(this);
		}
		return this.wifiForm;
	}

	/**
	 * Reads "allowServerConnection" and "mainThreaderFrequency" only on first build; frequency is
	 * shown in whole seconds.
	 */
	private Form getConnectionForm() {
		if ( this.connectionForm == null ) {
			this.connectionForm = new Form("Connection Settings");
			this.serverConnectionChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
			this.serverConnectionChoice.append("Allow server connection", null);
			this.serverConnectionChoice.setSelectedIndex(0,LocationEngine.getStore().get("allowServerConnection").equals("true"));
			this.connectionForm.append(this.serverConnectionChoice);

			int seconds = Integer.parseInt(LocationEngine.getStore().get("mainThreaderFrequency")) / 1000;
			this.frequencyField = new TextField("Connection frequency (sec)",""+seconds,30,TextField.ANY);
			this.connectionForm.append(this.frequencyField);

			this.connectionForm.addCommand(getSaveCommand());
			this.connectionForm.addCommand(getCancelCommand());
			this.connectionForm.setCommandListener(this);
		}
		return this.connectionForm;
	}

	/**
	 * Items appear in append order: intro text, spacer, user and password fields, spacer, an
	 * optional key hint, then the MobiFindr checkbox, passphrase and explanation. The key hint is
	 * added only when DeviceInfo.getPlatform() returns 10.
	 */
	private Form getAccountForm() {
		// Creates the form for account data input
		if ( this.accountForm == null ) {
			this.accountForm = new Form("Account");
			this.accountInfoItem = new StringItem("", "Please enter your user name and password. If you don't have one yet, you can create one at www.locator.example.");
			this.mobiFindrInfoItem = new StringItem("", "Mobifindr lets you find your phone in case you lose it. Send an SMS with the above passphrase to your phone and it will return its location.");
			this.accountInfoItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
			StringItem spacer = new StringItem("", "");
			spacer.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);

			this.accountForm.append(this.accountInfoItem);
			this.accountForm.append(spacer);
			// gets the text fields
			this.accountForm.append(getUserField());
			this.accountForm.append(getPasswordField());

			spacer = new StringItem("", "");
			spacer.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			this.accountForm.append(spacer);
			
			if ( DeviceInfo.getPlatform() == 10 ) {
				this.keyHintItem = new StringItem("", "Press the up or down keys to switch from one field to another");
				this.keyHintItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
				this.accountForm.append(this.keyHintItem);
			}
			
			// MobiFindr input controls
			this.accountForm.append(getMobiFindrChoice());
			this.accountForm.append(getPassphraseField());
			spacer = new StringItem("", "");
			spacer.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
			this.accountForm.append(spacer);
			this.accountForm.append(this.mobiFindrInfoItem);
			this.accountForm.addCommand(getSaveCommand());
			this.accountForm.addCommand(getCancelCommand());
			this.accountForm.setCommandListener(this);
		}
		return this.accountForm;
	}

	/**
	 * The initial text is the stored username read once at creation; at most 120 characters.
	 */
	private TextField getUserField() {
		// Inits the username field
		if ( this.userField == null )
			this.userField = new TextField("User", LocationEngine.getStore().get("username"), 120, TextField.ANY);
		return this.userField;
	}

	/**
	 * A missing "MobiFindrEnabled" key is treated as "false", so the box starts unchecked.
	 */
	private ChoiceGroup getMobiFindrChoice() {
		// Creates the MobiFindr checkbox
		if ( this.mobiFindrChoice == null ) {
			this.mobiFindrChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
			this.mobiFindrChoice.append("MobiFindr enabled", null);
			String enable = LocationEngine.getStore().get("MobiFindrEnabled");
			if ( enable == null ) 
				enable = "false";
			this.mobiFindrChoice.setSelectedIndex(0,enable.equals("true"));
		}
		return this.mobiFindrChoice;
	}

	private TextField getPasswordField() {
		// Inits the password field
		if ( this.passwordField == null )
			this.passwordField = new TextField("Password", LocationEngine.getStore().get("password"), 120, TextField.PASSWORD);
		return this.passwordField;
	}

	/**
	 * Password-masked and prefilled from the stored passphrase at creation.
	 */
	private TextField getPassphraseField() {
		// Inits the passphrase field for MobiFindr
		if ( this.passphraseField == null )
			this.passphraseField = new TextField("MobiFindr Passphrase", LocationEngine.getStore().get("MobiFindrPassphrase"), 120, TextField.PASSWORD);
		return this.passphraseField;
	}

	private Command getOkCommand() {
		if ( this.okCommand == null )
			this.okCommand = new Command("Ok", Command.OK, 1);
		return this.okCommand;
	}

	private Command getCancelCommand() {
		if ( this.cancelCommand == null )
			this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		return this.cancelCommand;
	}

	private Command getBackCommand() {
		if ( this.backCommand == null )
			this.backCommand = new Command("Back", Command.BACK, 1);
		return this.backCommand;
	}

	private Command getAboutCommand() {
		if ( this.aboutCommand == null )
			this.aboutCommand = new Command("About", Command.ITEM, 1);
		return this.aboutCommand;
	}

	private StringItem getPositionItem() {
		if ( this.positionItem == null )
			this.positionItem = new StringItem("Position","0,0");
		return this.positionItem;
	}

	/**
	 * Title, text and commands are fixed on first creation; later calls return the same box and
	 * ignore default_text and mode. Mode 0 titles it for email, any other value for SMS.
	 */
	private TextBox getMessageBox(String default_text, int mode) {
		if (this.messageBox == null) {
			// form title
			String title = mode == 0 ? "Send Email" : "Send Sms";			
			this.messageBox = new TextBox(title,default_text,700,TextField.ANY);
			this.messageBox.addCommand(getCancelCommand());
			this.messageBox.addCommand(getSendMessageCommand());
			this.messageBox.setCommandListener(this);
		}
		return this.messageBox;
	}

	/**
	 * The alert dismisses itself after 10 seconds; a contact-list request string is queued on
	 * commandQueue each time.
	 */
	private void showWaitAlert() {
		this.waitAlert = new Alert("Please wait");
		this.waitAlert.setTimeout(10000);
		Display.getDisplay(this.midlet).setCurrent(this.waitAlert);
		this.commandQueue.addElement("get_contactList()");
	}
	
	/// Handles all app command variables
	/**
	 * search for GPS command
	 */
	private Command searchGpsCommand;
	private Command getSearchGpsCommand() {
		if ( this.searchGpsCommand == null ) {
			// On platform code 10 the label gains "/Phone".
			String label = "Search for GPS" + (DeviceInfo.getPlatform() == 10 ? "/Phone" : "");
			this.searchGpsCommand = new Command(label, Command.ITEM, 1);
		}
		return this.searchGpsCommand;
	}
	
	/**
	 * start command
	 */
	private Command startCommand;
	private Command getStartCommand() {
		if ( this.startCommand == null )
			this.startCommand = new Command("Start",Command.ITEM, 1);
		return this.startCommand;
	}

	/**
	 * other commands
	 */
	private Command buddiesCommand;
	private Command manageAccountCommand;
	private Command viewBuddiesCommand;
	private Command addBuddyCommand;
	private Command groupConfigCommand;
	private Command sendMessageCommand;
	private Command addContactCommand;
	private Command createLoginCommand;
	private Command inviteEmailCommand;
	private Command inviteSmsCommand;
	private Command showOnMapCommand;
	private Command syncCommand;
	private Command goToMapCommand;
	private Command visibilityCommand;
	private Command extraCommand;
	private Command spareCommand;
	private Command getBuddiesCommand() {
		if ( buddiesCommand == null )
			buddiesCommand = new Command("Buddies", Command.ITEM, 1);
		return buddiesCommand;
	}
	private Command getManageAccountCommand() {
		if ( manageAccountCommand == null )
			manageAccountCommand = new Command("Manage Account", Command.ITEM, 1);
		return manageAccountCommand;
	}
	private Command getViewBuddiesCommand() {
		if ( viewBuddiesCommand == null )
			viewBuddiesCommand = new Command("View Buddies", Command.ITEM, 1);
		return viewBuddiesCommand;
	}
	private Command getAddBuddyCommand() {
		if ( addBuddyCommand == null )
			addBuddyCommand = new Command("Add Buddy", Command.ITEM, 1);
		return addBuddyCommand;
	}
	private Command getGroupConfigCommand() {
		if ( groupConfigCommand == null )
			groupConfigCommand = new Command("Group config", Command.ITEM, 1);
		return groupConfigCommand;
	}
	private Command getSendMessageCommand() {
		if ( sendMessageCommand == null )
			sendMessageCommand = new Command("Send message", Command.ITEM, 1);
		return sendMessageCommand;
	}
	private Command getAddContactCommand() {
		if ( addContactCommand == null )
			addContactCommand = new Command("Add from contact list", Command.ITEM, 1);
		return addContactCommand;
	}
	private Command getCreateLoginCommand() {
		if ( createLoginCommand == null )
			createLoginCommand = new Command("Create new login", Command.ITEM, 1);
		return createLoginCommand;
	}
	private Command getInviteEmailCommand() {
		if ( inviteEmailCommand == null )
			inviteEmailCommand = new Command("Invite by Email", Command.ITEM, 1);
		return inviteEmailCommand;
	}
	private Command getInviteSmsCommand() {
		if ( inviteSmsCommand == null )
			inviteSmsCommand = new Command("Invite by SMS", Command.ITEM, 1);
		return inviteSmsCommand;
	}
	private Command getShowOnMapCommand() {
		if ( showOnMapCommand == null )
			showOnMapCommand = new Command("Show selected on map", Command.ITEM, 1);
		return showOnMapCommand;
	}
	private Command getSyncCommand() {
		if ( syncCommand == null )
			syncCommand = new Command("Sync", Command.ITEM, 1);
		return syncCommand;
	}
	private Command getGoToMapCommand() {
		if ( goToMapCommand == null )
			goToMapCommand = new Command("Go to Map", "Switch to Maps", Command.ITEM, 1);
		return goToMapCommand;
	}
	
	/**
	 * The label is derived from the stored flag: "true" gives "Appear invisible", anything else
	 * "Appear visible". A new Command replaces the cached one whenever the label differs.
	 */
	private Command getVisibilityCommand() {
		String visibility = LocationEngine.getStore().get("trackerEnabled").equals("true") ? "invisible" : "visible";
		String cmdLabel = "Appear "+visibility;
		if ( visibilityCommand == null )
			visibilityCommand = new Command(cmdLabel, Command.ITEM, 1);
		else if ( !visibilityCommand.getLabel().equals(cmdLabel) )
			visibilityCommand = new Command(cmdLabel, Command.ITEM, 1);
		return visibilityCommand;
	}

	private StringItem getSpacerItem() {
		// Creates an empty StringItem
		if ( this.spacerItem == null ) {
			this.spacerItem = new StringItem("","");
		}
		return this.spacerItem;
	}

	/**
	 * A single StatusForm is reused; its items are cleared and replaced by a spacer and the
	 * message, while callers add any commands after this returns.
	 */
	private StatusForm createAlert(String message) {
		// Creates the StatusForm informing the user with the given message
		if ( this.statusForm == null )
			this.statusForm = new StatusForm(this);
		else
			this.statusForm.deleteAll();
		StringItem spacer = new StringItem("","");
		StringItem messageItem = new StringItem("",message);
		this.statusForm.append(spacer);
		this.statusForm.append(messageItem);
		return this.statusForm;
	}
	/// END Handles all app command variables


	public final void refreshDashboard() {
		if ( this.dashboardCanvas != null )
			this.dashboardCanvas.refresh();
	}

	/**
	 * getDashboardCanvas guarantees the canvas exists, so the refresh needs no null check.
	 */
	public final void showDashboardAndRefresh() {
		Display.getDisplay(this.midlet).setCurrent(getDashboardCanvas());
		this.dashboardCanvas.refresh();
	}

	/**
	 * The special cases match exact strings, except "trial expired", which is compared in lower
	 * case. Any other text is shown as a plain status form.
	 */
	public final void showMessage(String message) {
		// Displays a StatusForm (alert, if you will) according to the content expressed by a String
		if ( message.equals("No device found") ) {
			this.statusForm = createAlert(message);
			this.statusForm.addCustomCommand("Search again", new GpsPairingAction(this));
			Display.getDisplay(this.midlet).setCurrent(this.statusForm);
		} else if ( message.toLowerCase().equals("trial expired") ) {
			// the trial has expired, disable engine
			this.engine.stopTracking();
			if ( App.getInstance().canPurchase() ) {
				this.statusForm = createAlert("Your trial of the Virtual-GPS has expired. Would you like to purchase this option now?");
				this.statusForm.addYesCommand(new LoginAction(this));
				this.statusForm.addNoCommand(new AddCommandAction(this));
			} else {
				this.statusForm = createAlert("Your trial of the Virtual-GPS has expired. Please go to www.locator.example if you would like to purchase a license?");
			}
			Display.getDisplay(this.midlet).setCurrent(this.statusForm);
		} else if ( message.equals("A new version is available") ) {
			if ( App.getInstance().canPurchase() ) {
				this.statusForm = createAlert("A new version is available. Would you like to upgrade now?");
				this.statusForm.addYesCommand(new DownloadAction(this));
				this.statusForm.addNoCommand(new RefreshAction(this));
				this.statusForm.addCustomCommand("Remind me in 10 day", new RemindLaterAction(this));
			} else {
				this.statusForm = createAlert("A new version is available. Please go to www.locator.example from your device if you wish to upgrade.");
			}
			Display.getDisplay(this.midlet).setCurrent(this.statusForm);
		} else {
			this.statusForm = createAlert(message);
			Display.getDisplay(this.midlet).setCurrent(this.statusForm);
		}
	}

	/**
	 * Both overlay inputs are replaced before the repaint, so the next paint shows the new text
	 * and label together.
	 */
	public final void onLocationUpdate(LocationFix loc) {
		this.statusText = loc.getText();
		this.locationInfo = loc.getInfo();
		if ( this.dashboardCanvas != null )
			this.dashboardCanvas.refresh();
	}

	public final void setStatusText(String newStatus) {
		this.statusText = newStatus;
		if ( this.dashboardCanvas != null )
			this.dashboardCanvas.refresh();
	}

	/**
	 * Each call starts a new thread running TickerThread; the field keeps only the latest one.
	 */
	private void startWorker() {
		// Starts the worker thread
		TickerThread worker = new TickerThread(this);
		this.thread = new Thread(worker);
		this.thread.start();
	}
	
	public final void setGpsIndicator( boolean val ) {
		this.gpsIndicator = val;	
	}
	
	/**
	 * Builds the dashboard summary from the engine's counts: 3 cells and 2 APs give "3 cells and 2
	 * WiFi APs located", and zero of both gives "". The dashboard canvas must already exist when
	 * either count is non-zero.
	 */
	private String buildLocationSummary() {
		String text = "";
		int cell_count = engine.getCellCount();
		int wifi_count = engine.getWifiCount();
		if ( cell_count != 0 ) {
			text += cell_count + " cells ";
			if ( wifi_count != 0 )
				text += "and ";
		}
		if ( wifi_count != 0 )
			text += wifi_count + " WiFi APs";
		if ( cell_count != 0 || wifi_count != 0 ) {
			// adds the sync command once something was located
			if ( this.syncCommand == null )
				this.dashboardCanvas.addCommand(getSyncCommand());
			text += " located";
		}
		return text;
	}

	private static void doNothing() {
	}
	
	private void paintSignalBar(Canvas canvas, Graphics g) {
		// draw signal indicator
		int line_height = g.getFont().stringWidth("P");

		// draw background
		g.setColor(192, 192, 192);
		g.fillRect(0, canvas.getHeight() - 16 - line_height, 20, canvas.getHeight()); 

		// draw outline for signal
		g.setColor(128, 128, 128);
		g.drawRect(2, canvas.getHeight() - 14 -line_height, 16, canvas.getHeight() - 8);

		// draw signal level
		if( gpsIndicator ) {
			g.setColor(0,0,0);
			g.fillRect(2, canvas.getHeight() - 14 -line_height, 2 + signalLevel, canvas.getHeight() - 8);	
		}
	}
	
	/**
	 * Draws a right-aligned label sized to the text, using the pixel width of "P" as the line
	 * height. On a 176 px wide canvas with 60 px of text, the box starts at x=106, the text at
	 * x=114 and the marker at x=107.
	 */
	private void paintLocationLabel(Canvas canvas, Graphics g) {
		int line_height = g.getFont().stringWidth("P");
		String location_text = this.locationInfo.getText();
		int text_width = g.getFont().stringWidth(location_text);
		
		// draw location label background
		g.setColor(0xC9F4B2);
		g.fillRect(canvas.getWidth() - text_width - 10, canvas.getHeight() - 14 - line_height, canvas.getWidth(), canvas.getHeight());
		
		// draw location label border
		g.setColor(0, 0, 0);
		g.drawRect(canvas.getWidth() - text_width - 10, canvas.getHeight() - 14 - line_height, canvas.getWidth(), canvas.getHeight() - 14);
		g.drawString(location_text, canvas.getWidth() - text_width - 5 + 3, canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
		
		// draw label marker
		g.drawString("1", canvas.getWidth() - text_width - 10 + 1, canvas.getHeight() - 5, Graphics.LEFT | Graphics.BOTTOM);
	}
	
	/**
	 * Lays out a 20 px signal box at the bottom left and a status strip across the rest of the
	 * width, with statusText drawn at x=30 on the bottom edge. The location label is drawn over
	 * the right end only when locationInfo is set.
	 */
	public final void paintOverlay(Canvas canvas, Graphics g) {
		// calculate line height and spacing, use in order to place to different labels
		int line_height = g.getFont().stringWidth("P");

		// draw signal indicator
		// draw background
		g.setColor(192, 192, 192);
		g.fillRect(0, canvas.getHeight() - 16 - line_height, 20, canvas.getHeight()); 

		// draw outline for signal
		g.setColor(128, 128, 128);
		g.drawRect(2, canvas.getHeight() - 14 -line_height, 16, canvas.getHeight() - 8);

		// draw signal level
		if( gpsIndicator ) {
			g.setColor(0,0,0);
			g.fillRect(2, canvas.getHeight() - 14 -line_height, 2 + signalLevel, canvas.getHeight() - 8);	
		}

		// draw location indicator
		// draw background
		g.setColor(192, 192, 192);
		g.fillRect(20, canvas.getHeight() - 16 - line_height, canvas.getWidth(), canvas.getHeight()); 

		// draw outline for location indicator
		g.setColor(128, 128, 128);
		g.drawRect(22, canvas.getHeight() - 14 -line_height, canvas.getWidth()-4, canvas.getHeight() - 8);

		// draw status text
		g.setColor(0, 0, 0);
		g.drawString(this.statusText, 30, canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);

		if ( this.locationInfo != null ) {
			paintLocationLabel(canvas, g);
		}
	}

	/**
	 * The static accessors below let helper classes in this package reach private state and lazily
	 * built commands of a given screen.
	 */
	static LocationEngine engineOf(MainScreen screen) {
		return screen.engine;
	}

	static StatusCanvas dashboardCanvasOf(MainScreen screen) {
		return screen.dashboardCanvas;
	}

	static boolean dashboardActiveOf(MainScreen screen) {
		return screen.active;
	}

	static void setDashboardActiveOf(MainScreen screen, boolean active) {
		screen.active = active;
	}

	static void refreshOf(MainScreen screen) {
		screen.showDashboardAndRefresh();
	}

	static MIDlet midletOf(MainScreen screen) {
		return screen.midlet;
	}

	static long sessionStartOf(MainScreen screen) {
		return screen.sessionStart;
	}

	static void setSessionStartOf(MainScreen screen, long time) {
		screen.sessionStart = time;
	}

	static StatusForm createAlertFor(MainScreen screen, String message) {
		return screen.createAlert(message);
	}

	static MainScreen selfOf(MainScreen screen) {
		return screen.self;
	}

	static TextField passphraseFieldOf(MainScreen screen) {
		return screen.getPassphraseField();
	}

	static ChoiceGroup mobiFindrChoiceOf(MainScreen screen) {
		return screen.getMobiFindrChoice();
	}

	static String buildLocationSummaryOf(MainScreen screen) {
		return screen.buildLocationSummary();
	}

	/**
	 * Returns the field as it stands, possibly null; backCommandOf below creates the command first
	 * if needed.
	 */
	static Command backCommandFieldOf(MainScreen screen) {
		return screen.backCommand;
	}

	static Command backCommandOf(MainScreen screen) {
		return screen.getBackCommand();
	}

	static Command goToMapCommandOf(MainScreen screen) {
		return screen.getGoToMapCommand();
	}

	static Command searchGpsCommandOf(MainScreen screen) {
		return screen.getSearchGpsCommand();
	}

	static Command optionsCommandOf(MainScreen screen) {
		return screen.getOptionsCommand();
	}

	static Command manageAccountCommandOf(MainScreen screen) {
		return screen.getManageAccountCommand();
	}

	static Command exitCommandOf(MainScreen screen) {
		return screen.getExitCommand();
	}

	static Command buddiesCommandOf(MainScreen screen) {
		return screen.getBuddiesCommand();
	}

	static Command aboutCommandOf(MainScreen screen) {
		return screen.getAboutCommand();
	}

	static Command startCommandOf(MainScreen screen) {
		return screen.getStartCommand();
	}

	static Command visibilityCommandOf(MainScreen screen) {
		return screen.getVisibilityCommand();
	}

	static Command syncCommandOf(MainScreen screen) {
		return screen.getSyncCommand();
	}
}

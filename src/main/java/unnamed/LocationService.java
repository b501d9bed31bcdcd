/*
 * Chooses and drives a location provider, creating each one by class name. start() picks the
 * provider from the stored BluetoothAddress setting. switchProvider() forgets that setting and
 * starts device discovery. Scanners report back through setProvider, which on failure tries the
 * location-API fallback once before showing "No device found". The flags started, startAttempted
 * and usingFallback are shared across these calls: started blocks a second start() until stop(),
 * and usingFallback keeps a failing fallback from restarting itself.
 */
package unnamed;

/**
 * This is the GPS controller class
 */
public final class LocationService implements LocationCallback
{
	private DeviceScanner provider = null;  // current location component
	private boolean usingFallback = false;
	private boolean startAttempted = false;
	private boolean started = false;


	/**
	 * @return Current location service.
	 */
	private DeviceScanner getProvider()
	{
		return provider;
	}

	/**
	 * @return True if a Bluetooth address has been stored.
	 */
	public static boolean hasBluetoothAddress()
	{
		// An empty string counts as stored here, while start() treats an empty address like a
		// missing one.
		if (App.getAppSettings().getStore().get("BluetoothAddress") != null)
			return true;
		return false;
	}


	/**
	 * Called by the device scanner when connecting to the chosen device succeeds or fails.
	 * @param locationProvider location service
	 * @param success if connected successfully
	 */
	public final void setProvider(DeviceScanner locationProvider, boolean success)
	{
		if (success)
		{
			this.provider = locationProvider;
			App.getScreen().setGpsIndicator(success);
			// Clearing the flag ends this attempt, so a later failure report shows the message
			// instead of falling back.
			startAttempted = false;
			return;
		}

		// Fallback is possible when the JSR-179 location API is present, on platform 3, or when
		// the setting enables it.
		boolean canFallback = ((System.getProperty("microedition.location.version") != null
			&& DeviceUtil.isClassAvailable("javax.microedition.location.Location")) ||
			DeviceInfo.getPlatform() == 3 ||
			App.getAppSettings().isFallbackEnabled());

		// usingFallback is already true when the fallback itself reports failure, so that failure
		// shows the message rather than looping.
		if (startAttempted && !usingFallback && canFallback)
			startFallback();
		else
		{
			App.getScreen().setGpsIndicator(false);
			App.getScreen().showMessage("No device found");
			startAttempted = false;
		}
	}


	private void startFallback()
	{
		Class providerClass = null;
		boolean canFallback = ((System.getProperty("microedition.location.version") != null
			&& DeviceUtil.isClassAvailable("javax.microedition.location.Location")) ||
			DeviceInfo.getPlatform() == 3 ||
			App.getAppSettings().isFallbackEnabled());

		if (canFallback)
		{
			try // jsr179
			{
				// Set before discovery starts, so a failure reported back through setProvider does
				// not start a second fallback.
				usingFallback = true;
				providerClass = Class.forName("unnamed.LocationApiScanner");
				DeviceScanner scanner = (DeviceScanner) providerClass.newInstance();
				scanner.startDiscovery(this);
			}
			catch (Throwable e) {
				App.getScreen().setGpsIndicator(false);
				startAttempted = false;
			}
		}
	}


	/**
	 * Starts the location service.
	 */
	public final void start()
	{
		if (!started)
			started = true;
		else
			return;

		String bluetoothAddress;  // fall back if no address was chosen previously
		// A null or empty address means no device was chosen, so the fallback starts directly.
		if ((bluetoothAddress = App.getAppSettings().getStore().get("BluetoothAddress")) == null || bluetoothAddress.equals(""))
		{
			startAttempted = true;
			startFallback();
		}
		else if (!startAttempted)
		{
			startAttempted = true;
			usingFallback = false;
			Class providerClass = null;
			try {
				// The value "JSR179" selects the location-API provider instead of a Bluetooth
				// device.
				if (bluetoothAddress.equals("JSR179"))
				{
					if ((providerClass = Class.forName("unnamed.LocationApiScanner")) != null)
						provider = (DeviceScanner) providerClass.newInstance();
				}
				else if (DeviceInfo.getPlatform() == 3)
				{
					provider = (DeviceScanner) Class.forName("com.talrino.blackberry.BBGPSLocator").newInstance();
				}
				else
				{
					provider = (DeviceScanner) Class.forName("unnamed.BluetoothScanner").newInstance();
				}
			}
			catch (Exception e) {  }
			finally
			{  // start whatever provider we have
				// Runs even after a class failed to load, and starts only a provider that was
				// actually created.
				if (provider != null)
				{
					provider.setListener(this);
					provider.start();
				}
			}
		}
	}



	/**
	 * Start simple bluetooth scanning device discovery.
	 */
	public final void switchProvider()
	{
		startAttempted = true;
		usingFallback = false;
		if (provider != null)
			provider.stop();
		provider = null;

		// With the address removed, a later start() takes the fallback branch unless a new address
		// is stored.
		App.getAppSettings().getStore().remove("BluetoothAddress");

		// first run device scan activity
		boolean canDoJsr = true;
		Class providerClass = null;

		// On platform 3 only the platform locator is tried, and any error ends the call silently.
		if (DeviceInfo.getPlatform() == 3)
		{
			try {
				DeviceScanner scanner = (DeviceScanner) (providerClass = Class.forName("com.talrino.blackberry.BBGPSLocator")).newInstance();
				scanner.startDiscovery(this);
				return;
			}
			catch (Exception e) {
				return;
			}
		}

		try {
			// Platform 10 revision 9 is excluded from Bluetooth discovery; elsewhere discovery
			// needs javax.bluetooth.LocalDevice to load.
			if (DeviceInfo.getPlatform() == 10 && DeviceInfo.getRevision() == 9)
				canDoJsr = false;
			else
				canDoJsr = canDoJsr && ((providerClass = Class.forName("javax.bluetooth.LocalDevice")) != null);
		}
		catch (Exception e) {
			canDoJsr = false;
		}

		if (canDoJsr)
		{
			try {
				DeviceScanner scanner = (DeviceScanner) (providerClass = Class.forName("unnamed.BluetoothScanner")).newInstance();
				scanner.startDiscovery(this);
			}
			catch (Exception e) {
				// startAttempted is true and usingFallback false here, so this failure lets
				// setProvider try the fallback.
				setProvider(null, false);
			}
		}
		else
		{  // no scanner available; report failure
			setProvider(null, false);
		}
	}

	/**
	 * Stops the location service.
	 */
	public final void stop()
	{
		// Clearing started lets a later start() run again.
		started = false;
		if (provider != null)
			provider.stop();
		provider = null;
	}

	private boolean isProviderReady()
	{
		return provider != null && provider.isReady();
	}
}

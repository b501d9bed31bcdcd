package unnamed;

/**
 * What the location engine tells the screen.
 */
public interface EngineCallback {

	void showMessage(String message);

	void onLocationUpdate(LocationFix fix);

	void setStatusText(String text);

	void setGpsIndicator(boolean on);

	void refreshDashboard();
}

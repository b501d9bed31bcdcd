package unnamed;

/**
 * Provide callback events from a location service.
 *
 */
public interface ServiceListener {

  /**
   * Notify the listener that the location service has changed
   * availability.
   *
   * @param available <code>true</code> if the service has become
   * available; <code>false</code> if it has become unavailable.
   */
  void onAvailabilityChanged(boolean available);
  
  /**
   * Notify the listener that the location service is providing new
   * data.
   *
   * @param satellites The currently known satellites.
   */
  void onSatellitesUpdated(Satellite[] satellites);

  /** Notify of a progress update. */  
  void onProgress(int percentComplete, int bytesDownloaded);

  /** Notify the listener of a human-readable status message. */
  void onStatus(String statusMessage);

  /** Indicate that the operation completed. */
  void onComplete();

  /** Signal an error while processing. */
  void onError(String errorMessage);
}

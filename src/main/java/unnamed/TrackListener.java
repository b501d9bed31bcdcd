package unnamed;

/**
 * Told when a track is created, has loaded (or failed to) and was saved.
 */
public interface TrackListener {
	void onTrackLoaded(Track t);

	void onTrackCreated(Track t);

	void onTrackSaved(Track t);
}

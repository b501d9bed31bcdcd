/*
 * Reads a stream, takes an error status, marks completion, and reports whether loading is in
 * progress.
 */
package unnamed;

import java.io.InputStream;

/**
 * What HttpOpener loads into.
 */
interface TrackHost {
	boolean readFrom(InputStream is);

	void onLoadError(int status);

	void markFinished();

	boolean isLoading();
}

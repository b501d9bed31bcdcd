/*
 * Declares a single check: whether the implementing item is excluded.
 */
package unnamed;

interface TrackFilter {
	boolean isExcluded();
}

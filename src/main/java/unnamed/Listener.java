/*
 * Callback for location fixes and placemarks, with start, enable and activity checks.
 */
package unnamed;

public interface Listener {
    boolean isActive();

    void start();

    void onPlacemark(Satellite placemark);

    void setEnabled(boolean enabled);

    void onFix(LocationSample sample);
}

/*
 * Adapts a LocationSample to the javax.microedition.location Location type. The location method
 * and a fixed horizontal accuracy come from the sample's source code, and the result is exposed as
 * QualifiedCoordinates that isValid checks for usability.
 */
package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.QualifiedCoordinates;

public final class QualifiedLocation extends Location {

    private static final double MIN_LONGITUDE = -180.0;
    private static final double MAX_LONGITUDE = 180.0;
    private static final double MIN_LATITUDE = -90.0;
    private static final double MAX_LATITUDE = 90.0;
    private static final double EPSILON = 1.0E-006;


    private QualifiedCoordinates coordinates;
    private int locationMethod;

    public QualifiedLocation() {
    }


    /**
     * Source 4 maps to satellite with 10 m accuracy, 2 to short range with 100 m, and 1 to cell ID
     * with 1000 m; any other source leaves accuracy and method at 0.
     */
    public QualifiedLocation(LocationSample loc) {
        float hacc = 0;
        if (loc.getSource() == 4) {
            hacc = 10;
            locationMethod = javax.microedition.location.Location.MTE_SATELLITE;
        } else if (loc.getSource() == 2) {
            hacc = 100;
            locationMethod = javax.microedition.location.Location.MTE_SHORTRANGE;
        } else if (loc.getSource() == 1) {
            hacc = 1000;
            locationMethod = javax.microedition.location.Location.MTE_CELLID;
        }

        // Altitude is fixed at 0 and vertical accuracy at 10.
        coordinates = new QualifiedCoordinates(
                loc.getLatitude(),
                loc.getLongitude(),
                0.0f,
                hacc,
                10.0f
        );
    }


    public final QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }


    public final int getLocationMethod() {
        return locationMethod;
    }

    /**
     * Bounds are exclusive and near-zero values fail, so a latitude of 90 or a longitude of
     * 0.0000005 is invalid; the no-argument constructor leaves coordinates null, which is also
     * invalid.
     */
    public final boolean isValid() {
        if (coordinates != null &&
                coordinates.getLongitude() != 0 &&
                coordinates.getLatitude() != 0 &&
                coordinates.getLatitude() > MIN_LATITUDE &&
                coordinates.getLatitude() < MAX_LATITUDE &&
                Math.abs(coordinates.getLatitude()) > EPSILON &&
                coordinates.getLongitude() > MIN_LONGITUDE &&
                coordinates.getLongitude() < MAX_LONGITUDE &&
                Math.abs(coordinates.getLongitude()) > EPSILON) {
            return true;
        } else {
            return false;
        }
    }


}

package unnamed;

/**
 * interface for formatting coordinate data
 */
public interface CoordinateFormatter {

    /**
     * formats coordinate data based on input
     */
    String formatCoordinates(int degreeLongitude,
                             int decimalLongitude,
                             int degreeLatitude,
                             int decimalLatitude,
                             boolean bShowError);

    /**
     * returns true if the information is valid
     */
    boolean isValid();

    /**
     * Returns a description of the formatter.
     */
    String describe();
}

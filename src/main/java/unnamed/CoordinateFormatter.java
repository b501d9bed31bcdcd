package unnamed;

/**
 * interface for formatting coordinate data
 */
public interface CoordinateFormatter {

    /**
     * formats the URL of the tile at x, y for the zoom; satellite asks for the satellite view
     */
    String formatCoordinates(int x,
                             int y,
                             int zoom,
                             int sliceSize,
                             boolean satellite);

    /**
     * returns true if the information is valid
     */
    boolean isValid();

    /**
     * Returns a description of the formatter.
     */
    String describe();
}

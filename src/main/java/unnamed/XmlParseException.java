package unnamed;

import java.io.IOException;

/**
 * Malformed XML, with the line and column where it was seen (-1 when unknown).
 */
public class XmlParseException extends IOException {

    public XmlParseException(String message, Exception cause, int line, int column) {
        super(line < 0 ? message : message + " at " + line + ":" + column);
    }
}

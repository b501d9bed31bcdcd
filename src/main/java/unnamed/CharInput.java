package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * The character input of an XmlLexer: reads through to the given reader.
 */
public final class CharInput extends Reader {
    private final Reader in;

    public CharInput(Reader in) {
        this.in = in;
    }

    public int read(char[] buffer, int offset, int length) throws IOException {
        return in.read(buffer, offset, length);
    }

    public void close() throws IOException {
        in.close();
    }
}
